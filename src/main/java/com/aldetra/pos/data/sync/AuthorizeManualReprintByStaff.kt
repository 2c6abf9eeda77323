/*
 * Lets staff authorize a manual reprint of a kitchen print job, with a reason. Input is checked
 * first. Under pollMutex, the local journal is loaded, any pending UNKNOWN outcome is reported,
 * and the server authorization is requested. On success, the journal is marked
 * MANUAL_REPRINT_AUTHORIZED, a reprint log row is written and the UI status is refreshed.
 */
package com.aldetra.pos.data.sync

import com.aldetra.pos.data.local.entity.PrintAttemptLogEntity
import kotlinx.coroutines.sync.withLock

internal suspend fun QrKitchenPrintManager.authorizeManualReprintByStaffLocked(
    reason: String,
    jobId: String,
): Result<CloudSyncContract.PrintJobManualRecoveryResponse> {
    val cleanReason = reason.trim()
    // A blank or whitespace-only reason fails before the lock is taken or the network is used.
    if (cleanReason.isEmpty()) {
        return Result.failure(IllegalArgumentException("\u0e01\u0e23\u0e38\u0e13\u0e32\u0e23\u0e30\u0e1a\u0e38\u0e40\u0e2b\u0e15\u0e38\u0e1c\u0e25\u0e01\u0e32\u0e23\u0e2d\u0e19\u0e38\u0e21\u0e31\u0e15\u0e34\u0e1e\u0e34\u0e21\u0e1e\u0e4c\u0e43\u0e1a\u0e2a\u0e31\u0e48\u0e07\u0e04\u0e23\u0e31\u0e27\u0e0b\u0e49\u0e33"))
    }
    // Ids with this prefix are rejected outright.
    if (jobId.startsWith("PRE_CLAIM:")) {
        return Result.failure(IllegalArgumentException("\u0e44\u0e21\u0e48\u0e2a\u0e32\u0e21\u0e32\u0e23\u0e16\u0e17\u0e33 manual reprint \u0e1a\u0e19 pre-claim intent \u0e44\u0e14\u0e49"))
    }
    return pollMutex.withLock {
        // An unknown job id returns a failure from inside the lock, with no server call.
        val journal = orderDao.getPrintJobJournalById(jobId)
            ?: return@withLock Result.failure(
                IllegalStateException("\u0e44\u0e21\u0e48\u0e1e\u0e1a\u0e02\u0e49\u0e2d\u0e21\u0e39\u0e25\u0e07\u0e32\u0e19\u0e1e\u0e34\u0e21\u0e1e\u0e4c " + jobId + " \u0e43\u0e19\u0e40\u0e04\u0e23\u0e37\u0e48\u0e2d\u0e07")
            )
        // A pending UNKNOWN outcome is reported to the server before the recovery is requested.
        if (journal.pendingReportOutcome == "UNKNOWN") {
            // The return value of this report is not checked, so authorization proceeds
            // regardless.
            cloudSyncService.reportKitchenPrintJobOutcome(
                jobId = journal.jobId,
                claimId = journal.claimId,
                outcome = "UNKNOWN",
                isReprint = journal.isReprint,
                errorCode = journal.lastErrorCode.orEmpty(),
                message = journal.lastErrorMessage.orEmpty(),
            )
        }
        // This Result is returned as is, and the local writes below run only when it succeeds.
        cloudSyncService.authorizeKitchenPrintJobManualReprint(
            jobId = jobId,
            reason = cleanReason,
        ).onSuccess {
            // One timestamp is shared by the journal update and the log row.
            val recoveredAt = System.currentTimeMillis()
            orderDao.updatePrintJobJournalManualResolution(
                jobId = jobId,
                stage = "MANUAL_REPRINT_AUTHORIZED",
                pendingOutcome = null,
                manualReason = cleanReason,
                updatedAt = recoveredAt,
            )
            orderDao.insertPrintLog(
                PrintAttemptLogEntity(
                    orderId = journal.orderId,
                    attemptTimestamp = recoveredAt,
                    isReprint = true,
                    status = "JOB_SUBMITTED",
                    message = "[STAFF_RECOVERY:AUTHORIZE_REPRINT] jobId=$jobId, claimId=${journal.claimId}, reason=$cleanReason",
                )
            )
            // This runs after both writes, so the refresh sees the new stage.
            refreshUiStatusFromJournals()
        }
    }
}
