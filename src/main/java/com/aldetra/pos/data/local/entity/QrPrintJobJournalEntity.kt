/*
 * Defines a Room row that journals one print job, keyed by jobId, holding its order and device
 * identifiers, reprint and attempt counters, a string stage, and error and manual-reason text.
 * Three helper predicates read only localStage or pendingReportOutcome, so callers can classify a
 * row without comparing strings themselves.
 */
package com.aldetra.pos.data.local.entity

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * The indexes on claimId, orderId and localStage speed lookups by those columns; none is unique,
 * so several rows may share a claim or an order.
 */
@Entity(
    tableName = "local_print_job_journal",
    indices = [Index(value = ["claimId"]), Index(value = ["orderId"]), Index(value = ["localStage"])]
)
/**
 * A row built with defaults starts in CLAIMED with attemptCount 1, and both timestamps take the
 * time of construction.
 */
data class QrPrintJobJournalEntity(
    @PrimaryKey val jobId: String,
    val claimId: String,
    val orderId: String,
    val orderNumber: String,
    val tableNumber: String,
    val storeCode: String,
    val branchId: String,
    val terminalId: String,
    val deviceInstallationId: String,
    val isReprint: Boolean = false,
    val reprintCount: Int = 0,
    val attemptCount: Int = 1,
    val localStage: String = STAGE_CLAIMED,
    val pendingReportOutcome: String? = null,
    val lastErrorCode: String? = null,
    val lastErrorMessage: String? = null,
    val manualReason: String? = null,
    val claimedAtTimestamp: Long = System.currentTimeMillis(),
    val updatedAtTimestamp: Long = System.currentTimeMillis()
) {
    /**
     * True only for OUTCOME_UNKNOWN and PRE_DISPATCH_FAILED; every other stage, including
     * REPORTED_FAILED, gives false.
     */
    fun requiresStaffRecovery(): Boolean =
        localStage == STAGE_OUTCOME_UNKNOWN || localStage == STAGE_PRE_DISPATCH_FAILED

    /**
     * A blank outcome string counts as no pending report, the same as null.
     */
    fun hasPendingNetworkReport(): Boolean = !pendingReportOutcome.isNullOrBlank()

    fun isPreClaimIntent(): Boolean = localStage == STAGE_PRE_CLAIM

    /**
     * The predicates use exact, case-sensitive string equality, so stored stages must match these
     * constants character for character.
     */
    companion object {
        const val STAGE_PRE_CLAIM = "PRE_CLAIM"
        const val STAGE_CLAIMED = "CLAIMED"
        const val STAGE_DISPATCH_INTENT = "DISPATCH_INTENT"
        const val STAGE_SPOOLER_SUBMITTED = "SPOOLER_SUBMITTED"
        const val STAGE_PRINTED_PENDING_REPORT = "PRINTED_PENDING_REPORT"
        const val STAGE_REPORTED_PRINTED = "REPORTED_PRINTED"
        const val STAGE_REPORTED_FAILED = "REPORTED_FAILED"
        const val STAGE_OUTCOME_UNKNOWN = "OUTCOME_UNKNOWN"
        const val STAGE_PRE_DISPATCH_FAILED = "PRE_DISPATCH_FAILED"
        const val STAGE_MANUAL_REPRINT_AUTHORIZED = "MANUAL_REPRINT_AUTHORIZED"
        const val STAGE_STALE_CLAIM_SUPERSEDED = "STALE_CLAIM_SUPERSEDED"
        const val INTENT_STATE_NEEDS_STAFF_REVIEW = "NEEDS_STAFF_REVIEW"
        const val INTENT_STATE_PREPARED_NOT_SENT = "PREPARED_NOT_SENT"
        const val INTENT_STATE_REQUEST_MAY_HAVE_BEEN_SENT = "REQUEST_MAY_HAVE_BEEN_SENT"
        const val INTENT_STATE_AMBIGUOUS_RESPONSE = "AMBIGUOUS_RESPONSE"
        const val OUTCOME_PRINTED = "PRINTED"
        const val OUTCOME_FAILED_RETRYABLE = "FAILED_RETRYABLE"
        const val OUTCOME_FAILED_FATAL = "FAILED_FATAL"
        const val OUTCOME_UNKNOWN = "UNKNOWN"
        const val ACTION_MARK_PRINTED = "MARK_PRINTED"
        const val ACTION_AUTHORIZE_REPRINT = "AUTHORIZE_REPRINT"
    }
}
