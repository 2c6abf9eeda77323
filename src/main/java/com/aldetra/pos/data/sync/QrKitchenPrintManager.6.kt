package com.aldetra.pos.data.sync

import com.aldetra.pos.data.local.entity.QrPrintJobJournalEntity

/**
 * Defaults to always returning true, so a manager built without this argument treats sync as
 * enabled. It is a function, so the value is read at each call, not fixed at construction.
 */
class QrKitchenPrintManager(
    private val isSyncEnabled: () -> Boolean = { true },
) {
    companion object

    /**
     * Result of a single poll cycle of the kitchen print poller.
     */
    sealed class PollCycleOutcome {
        /**
         * Outcomes with no payload are singletons and match by identity; the data classes below
         * compare by their fields.
         */
        object SkippedSyncDisabled : PollCycleOutcome()
        object SkippedAlreadyRunning : PollCycleOutcome()
        object NoPendingJob : PollCycleOutcome()
        data class BlockedByUnresolvedJob(
            val journal: QrPrintJobJournalEntity
        ) : PollCycleOutcome()

        data class PreDispatchFailedRetryable(
            val jobId: String,
            val claimId: String,
        ) : PollCycleOutcome()

        data class PrintedReportPending(
            val jobId: String,
            val claimId: String,
            val orderId: String,
        ) : PollCycleOutcome()

        data class PrintedAndReported(
            val jobId: String,
            val claimId: String,
            val orderId: String,
        ) : PollCycleOutcome()

        data class OutcomeUnknownRequiresStaff(
            val jobId: String,
            val claimId: String,
            val errorCode: String,
        ) : PollCycleOutcome()

        data class ReportOnlyRetried(
            val jobId: String,
            val reportedSuccess: Boolean,
        ) : PollCycleOutcome()

        data class PollError(
            val error: Throwable,
        ) : PollCycleOutcome()
    }

    enum class PollerMode {
        STOPPED,
        CONTINUOUS,
        SINGLE_JOB,
    }

    /**
     * States shown by the QR print status banner.
     */
    enum class QrPrintBannerState {
        IDLE,
        POLLING_ACTIVE,
        SINGLE_JOB_ACTIVE,
        PRINTER_UNAVAILABLE,
        PAPER_OUT_OR_HARDWARE_ERROR,
        OUTCOME_UNKNOWN_NEEDS_STAFF_DECISION,
        REPORT_RETRY_PENDING,
        PRE_CLAIM_PENDING_CONFIRMATION,
    }

    // Private to this class; errorMessage may be null.
    private data class HardwareCallbackOutcome(
        val isSuccess: Boolean,
        val errorMessage: String?,
    )
    
}
