package com.aldetra.pos.data.sync

import com.aldetra.pos.data.local.dao.OrderDao
import com.aldetra.pos.data.local.entity.PrintAttemptLogEntity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class QrKitchenPrintManager(
    private val orderDao: OrderDao,
    private val cloudSyncService: CloudSyncService
) {

    /**
     * Handles a print whose outcome cannot be determined. It never retries; every path ends in a
     * staff decision.
     */
    private suspend fun handleAmbiguousPrintOutcome(
        job: CloudSyncContract.ClaimedKitchenPrintJob,
        errorCode: String,
        errorMessage: String
    ): PollCycleOutcome {
        val now = System.currentTimeMillis()

        // 1. Persist UNKNOWN journal before any server call.
        orderDao.updatePrintJobJournalStage(
            jobId = job.jobId,
            stage = "OUTCOME_UNKNOWN",
            printerOutcome = "UNKNOWN",
            errorCode = errorCode,
            errorMessage = errorMessage,
            now = now
        )

        // The order is marked PRINT_UNCONFIRMED whatever the server later replies.
        orderDao.updatePrintStatus(job.order.orderId, "PRINT_UNCONFIRMED")
        orderDao.insertPrintLog(
            PrintAttemptLogEntity(
                0L,
                job.order.orderId,
                now,
                job.isReprint,
                "PRINT_UNCONFIRMED",
                "[QR_KITCHEN_UNKNOWN] jobId=${job.jobId}, claimId=${job.claimId}, " +
                        "code=$errorCode: $errorMessage",
                1,
                null
            )
        )

        // 2. Report UNKNOWN outcome to the server.
        val reportResult = cloudSyncService.reportKitchenPrintJobOutcome(
            jobId = job.jobId,
            claimId = job.claimId,
            outcome = "UNKNOWN",
            isReprint = job.isReprint,
            errorCode = errorCode,
            errorMessage = errorMessage
        )

        if (reportResult.isSuccess) {
            // This cannot throw because isSuccess was checked first.
            val reportResponse = reportResult.getOrThrow()
            // A stale or conflicting claim moves the journal to STALE_CLAIM_SUPERSEDED instead of
            // OUTCOME_UNKNOWN.
            if (reportResponse.isStaleOrConflict()) {
                // A fresh timestamp is taken because the report call took time after `now`.
                val nowLocal = System.currentTimeMillis()
                orderDao.updatePrintJobJournalStage(
                    jobId = job.jobId,
                    stage = "STALE_CLAIM_SUPERSEDED",
                    printerOutcome = null,
                    errorCode = reportResponse.errorCode,
                    errorMessage = "Stale claim rejected during UNKNOWN report: ${reportResponse.message}",
                    now = nowLocal
                )
            } else {
                // Refresh the UNKNOWN journal stage after an acknowledged report.
                val nowLocal = System.currentTimeMillis()
                orderDao.updatePrintJobJournalStage(
                    jobId = job.jobId,
                    stage = "OUTCOME_UNKNOWN",
                    printerOutcome = null,
                    errorCode = errorCode,
                    errorMessage = errorMessage,
                    now = nowLocal
                )
            }
        }
        // If the report fails, the UNKNOWN journal persisted above stays as it is.

        // 3. Refresh UI state.
        refreshUiStatusFromJournals()

        // This is returned even if the report failed or the claim was stale, so staff must still
        // resolve the job.
        return PollCycleOutcome.OutcomeUnknownRequiresStaff(
            jobId = job.jobId,
            claimId = job.claimId,
            reason = errorCode
        )
    }

    /**
     * Only forwards the decision to the server on the IO dispatcher. No local journal or order
     * status changes here.
     */
    suspend fun confirmJobAlreadyPrintedByStaff(
        jobId: String,
        reason: String
    ): Result<CloudSyncContract.PrintJobManualRecoveryResponse> = withContext(Dispatchers.IO) {
        cloudSyncService.confirmKitchenPrintJobAlreadyPrinted(
            jobId = jobId,
            reason = reason
        )
    }

    suspend fun authorizeManualReprintByStaff(
        jobId: String,
        reason: String
    ): Result<CloudSyncContract.PrintJobManualRecoveryResponse> = withContext(Dispatchers.IO) {
        cloudSyncService.authorizeKitchenPrintJobManualReprint(
            jobId = jobId,
            reason = reason
        )
    }
}
