package com.aldetra.pos.data.sync

// Holds the banner state enum, the UI status holder for the print banner,
// and the exception used to simulate a process crash.
object QrKitchenPrintManager {
    enum class QrPrintBannerState {
        IDLE,
        POLLING_ACTIVE,
        SINGLE_JOB_ACTIVE,
        PRINTER_UNAVAILABLE,
        PAPER_OUT_OR_HARDWARE_ERROR,
        OUTCOME_UNKNOWN_NEEDS_STAFF_DECISION,
        REPORT_RETRY_PENDING,
        PRE_CLAIM_PENDING_CONFIRMATION
    }

    /**
     * Only the state, both Thai texts and the recovery flag must be given; the blocking
     * identifiers stay null unless set.
     */
    data class QrPrintUiStatus(
        val bannerState: QrPrintBannerState,
        val titleThai: String,
        val messageThai: String,
        val requiresStaffRecoveryAction: Boolean,
        val blockingJobId: String? = null,
        val blockingClaimId: String? = null,
        val blockingOrderId: String? = null,
        val blockingOrderNumber: String? = null,
        val blockingTableNumber: String? = null,
        val errorCode: String = ""
    )

    /**
     * Unchecked, so it can be thrown through callers that declare no exceptions.
     */
    class SimulatedProcessCrashException(message: String) : RuntimeException(message)

}
