package com.aldetra.pos.data.sync

import com.aldetra.pos.data.local.entity.PrintAttemptLogEntity
import kotlinx.coroutines.sync.withLock

/**
 * Manual staff recovery: confirm that the kitchen ticket of [jobId] already printed.
 *
 * Synthetic `PRE_CLAIM:` journal rows were never sent to the cloud, so they are
 * only removed locally. For any other job, a pending UNKNOWN outcome is reported
 * first, then the MARK_PRINTED recovery is requested from the cloud; only when
 * the cloud accepts it are the journal, the order print status and the print log
 * updated locally.
 */
internal suspend fun QrKitchenPrintManager.confirmJobAlreadyPrintedByStaffRecovery(
    reason: String,
    jobId: String
): Result<CloudSyncContract.PrintJobManualRecoveryResponse> {
    // The trimmed reason is what the cloud receives and what the journal and log store; a blank
    // reason fails before any change.
    val trimmedReason = reason.trim()
    if (trimmedReason.isEmpty()) {
        return Result.failure(
            IllegalArgumentException(
                "กรุณาระบุเหตุผลการยืนยันว่าใบสั่งครัวพิมพ์ออกแล้ว"
            )
        )
    }

    // These rows are deleted without taking pollMutex or calling the cloud, and the accepted
    // response is built locally.
    if (jobId.startsWith("PRE_CLAIM:")) {
        orderDao.deletePrintJobJournalById(jobId)
        refreshUiStatusFromJournals()
        return Result.success(
            CloudSyncContract.PrintJobManualRecoveryResponse(
                "OK",
                "MARK_PRINTED",
                jobId,
                "PRINTED",
                "ACCEPTED",
                0
            )
        )
    }

    // Held across both cloud calls and the local writes, so they run one at a time with other
    // pollMutex holders.
    return pollMutex.withLock {
        val journal = orderDao.getPrintJobJournalById(jobId)
            ?: return@withLock Result.failure(
                IllegalStateException("ไม่พบข้อมูลงานพิมพ์ $jobId ในเครื่อง")
            )

        // Sent before the recovery request; its result is not checked, so recovery proceeds either
        // way.
        if (journal.pendingReportOutcome == "UNKNOWN") {
            cloudSyncService.reportKitchenPrintJobOutcome(
                journal.jobId,
                journal.claimId,
                "UNKNOWN",
                journal.isReprint,
                journal.lastErrorCode ?: "",
                journal.lastErrorMessage ?: ""
            )
        }

        val response = cloudSyncService.confirmKitchenPrintJobAlreadyPrinted(
            jobId,
            trimmedReason
        )
        if (response.isFailure) {
            // Nothing is written locally unless the cloud accepted the recovery.
            return@withLock response
        }

        // One timestamp is shared by the journal resolution and the log row.
        val now = System.currentTimeMillis()
        orderDao.updatePrintJobJournalManualResolution(
            jobId,
            "REPORTED_PRINTED",
            null,
            trimmedReason,
            now
        )
        orderDao.incrementAndSetPrintStatus(journal.orderId, "PRINT_CONFIRMED")

        orderDao.insertPrintLog(
            PrintAttemptLogEntity(
                orderId = journal.orderId,
                attemptTimestamp = now,
                isReprint = journal.isReprint,
                status = "PRINT_CONFIRMED",
                message = "[STAFF_RECOVERY:MARK_PRINTED] jobId=$jobId, claimId=${journal.claimId}, reason=$trimmedReason"
            )
        )

        refreshUiStatusFromJournals()
        // Returns the cloud's own response, not a locally built one.
        response
    }
}
