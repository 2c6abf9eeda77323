/*
 * Runs the terminal's QR kitchen-ticket pipeline: it claims print jobs from the cloud service,
 * stores each claimed order and a per-job journal in the local database through OrderDao, prints
 * the ticket on the Sunmi printer and reports the outcome back. A journal stage is written before
 * the claim request and before the printer is called, so recoverInterruptedJournalsOnStartup can
 * tell after a restart whether a job may go back to the server as retryable or must wait for
 * staff. Polling runs on a private IO scope, either continuously or as a single-job loop, and
 * pollOnce holds pollMutex for the whole of a cycle. Most cycle outcomes end by rebuilding the
 * banner status from the unresolved journals, which updates latestUiStatus and calls
 * onUiStatusChanged.
 */
package com.aldetra.pos.data.sync

import com.aldetra.pos.data.local.dao.OrderDao
import com.aldetra.pos.data.local.device.DeviceIdentityManager
import com.aldetra.pos.data.local.entity.OrderEntity
import com.aldetra.pos.data.local.entity.OrderItemEntity
import com.aldetra.pos.data.local.entity.OrderWithItems
import com.aldetra.pos.data.local.entity.PrintAttemptLogEntity
import com.aldetra.pos.data.local.entity.QrPrintJobJournalEntity
import com.aldetra.pos.data.model.CartItem
import com.aldetra.pos.data.model.MenuItem
import com.aldetra.pos.data.model.Order
import com.aldetra.pos.printer.SunmiPrinterHelper
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

/**
 * canPollProvider is checked before each continuous tick and by the single-job loop.
 * pollIntervalMs is the pause between polls. callbackTimeoutMs bounds the wait for the printer's
 * hardware callback once the spooler has accepted a ticket.
 */
class QrKitchenPrintManager(
    internal val orderDao: OrderDao,
    internal val cloudSyncService: CloudSyncService,
    private val printerHelper: SunmiPrinterHelper,
    private val deviceIdentityManager: DeviceIdentityManager,
    private val canPollProvider: () -> Boolean = { true },
    private val pollIntervalMs: Long = DEFAULT_POLL_INTERVAL_MS,
    private val callbackTimeoutMs: Long = DEFAULT_CALLBACK_TIMEOUT_MS
) {

    // Held for the whole of pollOnce, so two cycles never claim or report at the same time; it is
    // internal so other code in the module can take the same lock.
    internal val pollMutex = Mutex()
    // SupervisorJob keeps one failed child from cancelling the scope and its other jobs. Once
    // dispose cancels the scope, jobs launched on it later never run their bodies.
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    // Holds the loop currently running, continuous or single-job, and is null when stopped. The
    // single-job loop compares this field with its own Job before clearing it.
    private var pollingJob: Job? = null
    // Holds the refresh launched by stopPolling; a later stop cancels the older refresh before
    // launching its own.
    @Volatile
    private var uiRefreshJob: Job? = null
    // Called with jobId and claimId on the polling coroutine, right after the DISPATCH_INTENT
    // stage is written and before the printer is called.
    var onAfterDispatchIntentPersistedForTesting: ((String, String) -> Unit)? = null
    // Called only after the printer confirmed the ticket and the journal moved to
    // PRINTED_PENDING_REPORT, and before the report is sent. It receives the printed order and the
    // round items, or all order items when the job carries no round items.
    var onKitchenJobExecuted: ((Order, List<CartItem>) -> Unit)? = null
    // Invoked synchronously from updateUiStatus on whatever thread computed the status, which is
    // most often an IO dispatcher thread.
    var onUiStatusChanged: ((QrPrintUiStatus) -> Unit)? = null
    // Holds IDLE until the first start or refresh replaces it; only updateUiStatus writes it.
    @Volatile var latestUiStatus: QrPrintUiStatus = QrPrintUiStatus(QrPrintBannerState.IDLE, "ระบบพิมพ์ใบสั่งครัวอัตโนมัติ (QR Auto-Print)", "รอการเริ่มต้นระบบตรวจสอบคิวงานพิมพ์ใบสั่งครัว", false)
        private set

    // SINGLE_JOB makes startPolling refuse. stopPolling, dispose and the single-job loop's own
    // finally block reset it to STOPPED.
    @Volatile
    var currentPollerMode: PollerMode = PollerMode.STOPPED
        private set

    enum class PollerMode {
        STOPPED,
        CONTINUOUS,
        SINGLE_JOB
    }

    // refreshUiStatusFromJournals chooses every state except IDLE, which is the initial value, and
    // SINGLE_JOB_ACTIVE, which is set only when a single-job loop starts; startPolling also sets
    // POLLING_ACTIVE.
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

    // The field is written before the listener runs, so a listener that reads latestUiStatus sees
    // the new value.
    private fun updateUiStatus(newStatus: QrPrintUiStatus) {
        latestUiStatus = newStatus
        onUiStatusChanged?.invoke(newStatus)
    }

    // Returns false when no loop was started, after stop or dispose, and once a loop has completed
    // or been cancelled.
    fun isPollingActive(): Boolean {
        return pollingJob?.isActive == true
    }

    // Returns false while a single-job loop owns the poller, and returns true without launching a
    // second loop when one is already active. canPollProvider is not checked here.
    fun startPolling(): Boolean {
        if (currentPollerMode == PollerMode.SINGLE_JOB) return false
        if (pollingJob?.isActive == true) return true
        currentPollerMode = PollerMode.CONTINUOUS
        updateUiStatus(QrPrintUiStatus(QrPrintBannerState.POLLING_ACTIVE, "ระบบพิมพ์ใบสั่งครัวอัตโนมัติ (QR Auto-Print)", "กำลังตรวจสอบคิวงานพิมพ์ใบสั่งครัวทุก 3 วินาที", false))
        pollingJob = scope.launch {
            // Recovery runs once per launched loop, before its first poll, so journals left by a
            // crash are reclassified before any new claim.
            recoverInterruptedJournalsOnStartup()
            while (isActive) {
                // A false provider skips only the poll; the delay still runs, so the loop resumes
                // by itself once the provider returns true.
                if (canPollProvider()) {
                    // The returned outcome is dropped; the journals and the banner carry the
                    // state.
                    pollOnce()
                }
                // Also runs after skipped ticks, so with the default 3000 ms a disabled provider
                // is checked again every 3 s.
                delay(pollIntervalMs)
            }
        }
        return true
    }

    /**
     * Polls for QR kitchen print jobs and drives the op-center banner state.
     *
     * Poller modes:
     * - CONTINUOUS: periodic polling until [QrKitchenPrintManager.stopPolling].
     * - SINGLE_JOB: runs a poll loop until the first outcome other than
     *   [PollCycleOutcome.NoPendingJob] or the timeout, then stops. Mutual exclusion:
     *   a trigger while a poller job is active returns SkippedAlreadyRunning.
     */
    /**
     * Starts a one-shot intake poll for Thai QR kitchen tickets.
     *
     * @param timeoutMs Maximum wall-clock duration of the loop. When `<= 0`, runs a
     *   single [pollOnce] and stops (no re-poll window regardless of interval).
     * @param onComplete Invoked at most once per trigger attempt. Fires with
     *   [PollCycleOutcome.SkippedAlreadyRunning] for mutual-exclusion rejects,
     *   [PollCycleOutcome.SkippedSyncDisabled] when [canPollProvider] is false.
     * @return `true` if a new SINGLE_JOB loop was started; `false` if blocked.
     *
     * The loop keeps polling while [pollOnce] returns [PollCycleOutcome.NoPendingJob]
     * and ends on any other outcome; a throw from recovery or polling ends it with
     * [PollCycleOutcome.PollError].
     */
    fun startPollingSingleJob(
        timeoutMs: Long,
        onComplete: ((PollCycleOutcome) -> Unit)? = null,
    ): Boolean {
        // Any active job blocks this call, including a continuous loop. In that case onComplete
        // fires here on the caller's thread and no loop is launched.
        if (pollingJob?.isActive == true) {
            onComplete?.invoke(PollCycleOutcome.SkippedAlreadyRunning)
            return false
        }
        if (!canPollProvider()) {
            onComplete?.invoke(PollCycleOutcome.SkippedSyncDisabled)
            return false
        }

        currentPollerMode = PollerMode.SINGLE_JOB
        updateUiStatus(
            QrPrintUiStatus(
                bannerState = QrPrintBannerState.SINGLE_JOB_ACTIVE,
                titleThai = "ระบบพิมพ์ใบสั่งครัวอัตโนมัติ (โหมดพิมพ์งานเดียว)",
                messageThai = "กำลังตรวจสอบงานพิมพ์ 1 รายการ (จะหยุดทำงานอัตโนมัติเมื่อเสร็จสิ้น)",
                false,
            ),
        )
        // This local flag is captured by the launched coroutine. deliverOutcomeOnce is reached
        // only from the finally block, so onComplete runs once per started loop.
        var callbackInvoked = false
        fun deliverOutcomeOnce(outcome: PollCycleOutcome) {
            if (callbackInvoked) return
            callbackInvoked = true
            onComplete?.invoke(outcome)
        }
        pollingJob = scope.launch {
            // Stays NoPendingJob only if the when block takes its !isActive branch or the timeout
            // ends the loop. A cancellation while suspended in recovery, pollOnce or delay throws
            // and is caught below as PollError.
            var outcome: PollCycleOutcome = PollCycleOutcome.NoPendingJob
            try {
                recoverInterruptedJournalsOnStartup()
                // startedAt is taken after recovery, so recovery time does not count against
                // timeoutMs.
                val startedAt = System.currentTimeMillis()
                when {
                    // With timeoutMs <= 0 there is exactly one pollOnce call and canPollProvider
                    // is not checked again.
                    timeoutMs <= 0L -> {
                        outcome = pollOnce()
                    }
                    !isActive -> Unit
                    !canPollProvider() -> {
                        outcome = PollCycleOutcome.SkippedSyncDisabled
                    }
                    else -> {
                        outcome = pollOnce()
                        // Worked example with timeoutMs 60000, an interval of 3000 and instant
                        // polls: polls run at 0, 3000, …, 60000, which is 21 polls. The
                        // elapsed-time check then sees 60000 >= 60000 and breaks, so the loop can
                        // overrun the timeout by up to one interval plus one poll.
                        while (outcome is PollCycleOutcome.NoPendingJob) {
                            if (System.currentTimeMillis() - startedAt >= timeoutMs) {
                                outcome = PollCycleOutcome.NoPendingJob
                                break
                            }
                            delay(pollIntervalMs)
                            if (!isActive) {
                                outcome = PollCycleOutcome.NoPendingJob
                                break
                            }
                            // If the provider turns false mid-loop, the loop ends at once with
                            // SkippedSyncDisabled instead of waiting out the timeout.
                            if (!canPollProvider()) {
                                outcome = PollCycleOutcome.SkippedSyncDisabled
                                break
                            }
                            outcome = pollOnce()
                        }
                    }
                }
            } catch (throwable: Throwable) {
                // Catches everything, including cancellation from stopPolling or dispose and
                // SimulatedProcessCrashException, so onComplete sees PollError for those cases
                // too.
                outcome = PollCycleOutcome.PollError(throwable)
            } finally {
                // Clears the fields only if pollingJob is still this coroutine's Job or was
                // already nulled by stopPolling. Example: stopPolling nulls the field, then
                // startPolling stores job B; when this finally block runs, pollingJob is B, so B's
                // mode and job are left alone.
                if (pollingJob == null || pollingJob === coroutineContext[Job]) {
                    currentPollerMode = PollerMode.STOPPED
                    pollingJob = null
                }
                // Runs after this loop's mode and job are cleared, so onComplete does not see this
                // loop as running.
                deliverOutcomeOnce(outcome)
                // If the loop ended by cancellation, the withContext inside this call throws at
                // once and the refresh is skipped; stopPolling launches its own refresh for that
                // case.
                refreshUiStatusFromJournals()
            }
        }
        return true
    }

    // Cancels the loop and resets the job and mode synchronously, then launches a banner refresh
    // from the journals. The returned refresh Job can be joined.
    fun stopPolling(): Job {
        pollingJob?.cancel()
        pollingJob = null
        currentPollerMode = PollerMode.STOPPED
        uiRefreshJob?.cancel()
        val refreshJob = scope.launch {
            try {
                refreshUiStatusFromJournals()
            } catch (cancellation: CancellationException) {
                throw cancellation
            } catch (error: IllegalStateException) {
                // Only state errors mentioning "closed" or "pointer" are ignored; anything else propagates.
                val message = error.message
                val isClosedError = message != null &&
                    (message.contains("closed", ignoreCase = true) || message.contains("pointer", ignoreCase = true))
                if (!isClosedError) throw error
            }
        }
        uiRefreshJob = refreshJob
        return refreshJob
    }

    // Waits only for the banner refresh; the cancelled poll loop may still be running its finally
    // block when this returns.
    suspend fun stopPollingAndAwait() {
        stopPolling().join()
    }

    /** Cancels polling, the pending UI refresh and [scope]. */
    fun dispose() {
        pollingJob?.cancel()
        pollingJob = null
        uiRefreshJob?.cancel()
        uiRefreshJob = null
        currentPollerMode = PollerMode.STOPPED
        // Launches made on this scope afterwards never run their bodies.
        scope.cancel()
    }

    // Reclassifies journals left by an interrupted run, then returns the re-read unresolved
    // journals. Entries that were reclassified are fetched again by jobId, and any fetch that
    // returns null is left out of the result.
    suspend fun recoverInterruptedJournalsOnStartup(): List<QrPrintJobJournalEntity> = withContext(Dispatchers.IO) {
        try {
            // Stale entries are cleared only while the printer reports a connection. Any throw
            // from that check or from the DAO call is swallowed so that recovery goes on.
            if (printerHelper.isConnected) {
                orderDao.clearStalePreClaimAndDisconnectedJournals()
            }
        } catch (t: Throwable) { }

        val now = System.currentTimeMillis()

        val unresolved = orderDao.getUnresolvedPrintJobJournals()
        val recoveredResolvedJournals = mutableListOf<QrPrintJobJournalEntity>()
        
        val unresolvedPreClaim = unresolved.filter { it.localStage == "PRE_CLAIM" }
        // With two or more PRE_CLAIM intents, none can be chosen to resend, so all of them become
        // OUTCOME_UNKNOWN with MULTIPLE_PRE_CLAIM_INTENTS. For example, two intents give two
        // staff-blocking journals.
        if (unresolvedPreClaim.size > 1) {
            for (journal in unresolvedPreClaim) {
                orderDao.updatePrintJobJournalStage(
                    jobId = journal.jobId,
                    stage = "OUTCOME_UNKNOWN",
                    pendingOutcome = "UNKNOWN",
                    errorCode = "MULTIPLE_PRE_CLAIM_INTENTS",
                    errorMessage = "พบเจตนารับงานพิมพ์ค้างมากกว่า 1 รายการ (${unresolvedPreClaim.size}) — ระงับการทำงานเพื่อความปลอดภัย",
                    updatedAt = now
                )
            }
        } else if (unresolvedPreClaim.size == 1) {
            val journal = unresolvedPreClaim.first()
            val activeStoreId = deviceIdentityManager.storeId
            val activeBranchId = deviceIdentityManager.branchId
            val activeTerminalId = deviceIdentityManager.terminalId
            val activeInstallationId = deviceIdentityManager.installationId

            // A single intent is kept for resending only when all four identity fields equal the
            // current device's values; journal.storeCode is compared with storeId. Any difference
            // moves the intent to OUTCOME_UNKNOWN with IDENTITY_MISMATCH.
            if (journal.storeCode != activeStoreId ||
                journal.branchId != activeBranchId ||
                journal.terminalId != activeTerminalId ||
                journal.deviceInstallationId != activeInstallationId) {
                orderDao.updatePrintJobJournalStage(
                    jobId = journal.jobId,
                    stage = "OUTCOME_UNKNOWN",
                    pendingOutcome = "UNKNOWN",
                    errorCode = "IDENTITY_MISMATCH",
                    errorMessage = "Pre-claim identity (${journal.terminalId}/${journal.deviceInstallationId}) mismatches active terminal ($activeTerminalId/$activeInstallationId)",
                    updatedAt = now
                )
            }
        }

        // The journals are read again so that pre-claims reclassified above now show
        // OUTCOME_UNKNOWN and fall into the else branch unchanged.
        val refreshedUnresolved = orderDao.getUnresolvedPrintJobJournals()
        for (journal in refreshedUnresolved) {
            when (journal.localStage) {
                "DISPATCH_INTENT", "SPOOLER_SUBMITTED" -> {
                    // Crash after the dispatch intent was recorded: mark the outcome UNKNOWN
                    // and suppress automatic reprint.
                    val errMsg = "พบงานพิมพ์ค้างหลังบันทึกเจตนาส่งพิมพ์ (${journal.localStage}) — จัดสถานะเป็น UNKNOWN และระงับการพิมพ์ซ้ำอัตโนมัติ"
                    orderDao.updatePrintJobJournalStage(
                        jobId = journal.jobId,
                        stage = "OUTCOME_UNKNOWN",
                        pendingOutcome = "UNKNOWN",
                        errorCode = "CRASH_AFTER_DISPATCH_INTENT",
                        errorMessage = errMsg,
                        updatedAt = now
                    )
                    // The order row and the print log are updated as well, so the order itself
                    // shows the unconfirmed print alongside the journal.
                    orderDao.updatePrintStatus(journal.orderId, "PRINT_UNCONFIRMED")
                    orderDao.insertPrintLog(
                        PrintAttemptLogEntity(
                            orderId = journal.orderId,
                            attemptTimestamp = now,
                            isReprint = journal.isReprint,
                            status = "PRINT_UNCONFIRMED",
                            message = "[CRASH_RECOVERY:UNKNOWN] jobId=${journal.jobId}, claimId=${journal.claimId}: $errMsg"
                        )
                    )
                    orderDao.getPrintJobJournalById(journal.jobId)?.let { 
                        recoveredResolvedJournals.add(it) 
                    }
                }
                "CLAIMED" -> {
                    // Claimed but no AIDL was sent
                    val errMsg = "แอปหยุดทำงานก่อนถึงขั้นตอนส่งคำสั่งพิมพ์ (0 AIDL calls) — คืนสถานะให้เซิร์ฟเวอร์แบบ Retryable"
                    // The CLAIMED stage means no dispatch intent was written and the printer was
                    // never called, so the job is left with FAILED_RETRYABLE as its pending
                    // outcome for a later report.
                    orderDao.updatePrintJobJournalStage(
                        jobId = journal.jobId,
                        stage = "PRE_DISPATCH_FAILED",
                        pendingOutcome = "FAILED_RETRYABLE",
                        errorCode = "CRASH_BEFORE_DISPATCH_INTENT",
                        errorMessage = errMsg,
                        updatedAt = now
                    )
                    orderDao.getPrintJobJournalById(journal.jobId)?.let { 
                        recoveredResolvedJournals.add(it) 
                    }
                }
                else -> {
                    // Any other unresolved stage, including a single intent that matched the
                    // device identity, is returned unchanged.
                    recoveredResolvedJournals.add(journal)
                }
            }
        }

        // Synchronize UI status on startup
        refreshUiStatusFromJournals()
        recoveredResolvedJournals
    }

    // Used when the printer may or may not have printed: after a remote exception, a callback
    // timeout or a hardware failure. It returns OutcomeUnknownRequiresStaff whether or not the
    // report succeeds, so the job waits for a staff decision and is never reprinted automatically.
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
            pendingOutcome = "UNKNOWN",
            errorCode = errorCode,
            errorMessage = errorMessage,
            updatedAt = now
        )

        // The order row is marked PRINT_UNCONFIRMED and a log line records jobId, claimId and the
        // error code before the server is contacted.
        orderDao.updatePrintStatus(job.order.orderId, "PRINT_UNCONFIRMED")
        orderDao.insertPrintLog(
            PrintAttemptLogEntity(
                0L,
                job.order.orderId,
                now,
                job.isReprint,
                "PRINT_UNCONFIRMED",
                "[QR_KITCHEN_UNKNOWN] jobId=${job.jobId}, claimId=${job.claimId}, " +
                        "code=$errorCode: $errorMessage"
            )
        )

        // 2. Report UNKNOWN outcome to the server.
        val reportResult = cloudSyncService.reportKitchenPrintJobOutcome(
            jobId = job.jobId,
            claimId = job.claimId,
            outcome = "UNKNOWN",
            isReprint = job.isReprint,
            errorCode = errorCode,
            message = errorMessage
        )

        if (reportResult.isSuccess) {
            // getOrThrow cannot throw here because isSuccess was checked just above.
            val reportResponse = reportResult.getOrThrow()
            // A stale or conflicting claim moves the journal to STALE_CLAIM_SUPERSEDED. An
            // accepted report keeps OUTCOME_UNKNOWN but clears the pending outcome.
            if (reportResponse.isStaleOrConflict) {
                val nowLocal = System.currentTimeMillis()
                orderDao.updatePrintJobJournalStage(
                    jobId = job.jobId,
                    stage = "STALE_CLAIM_SUPERSEDED",
                    pendingOutcome = null,
                    errorCode = reportResponse.errorCode,
                    errorMessage = "Stale claim rejected during UNKNOWN report: ${reportResponse.message}",
                    updatedAt = nowLocal
                )
            } else {
                // Refresh the UNKNOWN journal stage after an acknowledged report.
                val nowLocal = System.currentTimeMillis()
                orderDao.updatePrintJobJournalStage(
                    jobId = job.jobId,
                    stage = "OUTCOME_UNKNOWN",
                    pendingOutcome = null,
                    errorCode = errorCode,
                    errorMessage = errorMessage,
                    updatedAt = nowLocal
                )
            }
        }
        // If the report fails, the UNKNOWN journal persisted above stays as it is.

        // 3. Refresh UI state.
        refreshUiStatusFromJournals()

        return PollCycleOutcome.OutcomeUnknownRequiresStaff(
            jobId = job.jobId,
            claimId = job.claimId,
            errorCode = errorCode
        )
    }

    /**
     * Runs the staff decision on the IO dispatcher through the journal recovery logic: the server
     * is asked first, and the local journal and order status change only once it accepts.
     */
    suspend fun confirmJobAlreadyPrintedByStaff(
        jobId: String,
        reason: String
    ): Result<CloudSyncContract.PrintJobManualRecoveryResponse> = withContext(Dispatchers.IO) {
        confirmJobAlreadyPrintedByStaffRecovery(
            jobId = jobId,
            reason = reason
        )
    }

    // Switches to the IO dispatcher and returns the result of authorizeManualReprintByStaffLocked
    // unchanged.
    suspend fun authorizeManualReprintByStaff(
        jobId: String,
        reason: String
    ): Result<CloudSyncContract.PrintJobManualRecoveryResponse> = withContext(Dispatchers.IO) {
        authorizeManualReprintByStaffLocked(
            jobId = jobId,
            reason = reason
        )
    }

    suspend fun refreshUiStatusFromJournals(): QrPrintUiStatus = withContext(Dispatchers.IO) {
        val staffJournals = orderDao.getUnresolvedPrintJobJournals()
        // find returns the first match in DAO order, so when several journals are OUTCOME_UNKNOWN
        // the banner names only one of them.
        val outcomeUnknown = staffJournals.find { it.localStage == "OUTCOME_UNKNOWN" }
        val preClaim = staffJournals.find { it.localStage == "PRE_CLAIM" }
        
        // Order of checks sets priority: unknown outcome, pending claim, printer, pending report, idle polling.
        val status = if (outcomeUnknown != null) {
            val errDetails = outcomeUnknown.lastErrorCode ?: ""
            // The check is case-insensitive. Example: lastErrorCode PAPER_OUT_OR_HARDWARE_ERROR
            // contains PAPER_OUT and selects the paper banner, while HARDWARE_CALLBACK_TIMEOUT
            // does not and gets the general unknown-outcome banner.
            val state = if (errDetails.contains("PAPER_OUT", ignoreCase = true)) {
                QrPrintBannerState.PAPER_OUT_OR_HARDWARE_ERROR
            } else {
                QrPrintBannerState.OUTCOME_UNKNOWN_NEEDS_STAFF_DECISION
            }
            
            val messageTH = if (state == QrPrintBannerState.PAPER_OUT_OR_HARDWARE_ERROR) {
                "ออเดอร์ ${outcomeUnknown.orderNumber} (โต๊ะ ${outcomeUnknown.tableNumber}) หยุดพิมพ์กลางคัน ระบบระงับการพิมพ์ซ้ำอัตโนมัติ กรุณาเติมกระดาษและตรวจสอบใบสั่งครัวก่อนเลือก 'ยืนยันว่าพิมพ์ออกแล้ว' หรือ 'อนุมัติพิมพ์ซ้ำ'"
            } else {
                // AMBIGUOUS_204_AFTER_TIMEOUT gets its own message because that journal began as a
                // pre-claim intent whose order number and table were stored empty.
                if (errDetails == "AMBIGUOUS_204_AFTER_TIMEOUT") {
                    "พบเจตนารับงานพิมพ์ที่รอยืนยันผล (claimId=${outcomeUnknown.claimId}) ได้รับ HTTP 204 หลังเครือข่ายขัดข้อง กรุณาตรวจสอบสถานะกับเซิร์ฟเวอร์"
                } else {
                    "ออเดอร์ ${outcomeUnknown.orderNumber} (โต๊ะ ${outcomeUnknown.tableNumber}) ส่งคำสั่งพิมพ์แล้วแต่ไม่ได้รับสัญญาณยืนยัน ห้ามพิมพ์ซ้ำอัตโนมัติ กรุณาตรวจสอบที่เครื่องพิมพ์แล้วเลือก 'ยืนยันว่าพิมพ์ออกแล้ว' หรือ 'อนุมัติพิมพ์ซ้ำ'"
                }
            }
            
            QrPrintUiStatus(
                bannerState = state,
                titleThai = if (state == QrPrintBannerState.PAPER_OUT_OR_HARDWARE_ERROR) {
                    "กระดาษหมดหรือเครื่องพิมพ์ขัดข้องระหว่างพิมพ์ใบสั่งครัว"
                } else {
                    "สถานะการพิมพ์ใบสั่งครัวไม่แน่นอน (UNKNOWN)"
                },
                messageThai = messageTH,
                requiresStaffRecoveryAction = true,
                blockingJobId = outcomeUnknown.jobId,
                blockingClaimId = outcomeUnknown.claimId,
                blockingOrderId = outcomeUnknown.orderId,
                blockingOrderNumber = outcomeUnknown.orderNumber,
                blockingTableNumber = outcomeUnknown.tableNumber,
                errorCode = errDetails
            )
        } else if (preClaim != null) {
            // A missing error code is shown as PRE_CLAIM_IN_FLIGHT. Staff action is requested only
            // for the AMBIGUOUS_RESPONSE or NEEDS_STAFF_REVIEW pending outcomes, so a fresh intent
            // shows this banner without asking staff for anything.
            val errPreClaim = preClaim.lastErrorCode ?: "PRE_CLAIM_IN_FLIGHT"
            val isPendingReview = preClaim.pendingReportOutcome == "AMBIGUOUS_RESPONSE" || preClaim.pendingReportOutcome == "NEEDS_STAFF_REVIEW"
            QrPrintUiStatus(
                bannerState = QrPrintBannerState.PRE_CLAIM_PENDING_CONFIRMATION,
                titleThai = "กำลังตรวจสอบสถานะการรับงานพิมพ์ (Pre-Claim Pending)",
                messageThai = "พบเจตนารับงานพิมพ์ที่รอยืนยันผล (claimId=${preClaim.claimId}) ระบบจะส่ง claimId เดิมเพื่อยืนยันสถานะ",
                requiresStaffRecoveryAction = isPendingReview,
                blockingJobId = preClaim.jobId,
                blockingClaimId = preClaim.claimId,
                errorCode = errPreClaim
            )
        } else if (!printerHelper.isConnected) {
            // This check is reached only when there is no unknown-outcome or pre-claim journal. It
            // names the first PRE_DISPATCH_FAILED job, if one exists; otherwise the blocking
            // fields stay null and the error code is PRINTER_DISCONNECTED.
            val unresolved = staffJournals.find { it.localStage == "PRE_DISPATCH_FAILED" }
            QrPrintUiStatus(
                bannerState = QrPrintBannerState.PRINTER_UNAVAILABLE,
                titleThai = "เครื่องพิมพ์ใบสั่งครัวยังไม่พร้อมใช้งาน (Printer Unavailable)",
                messageThai = "ไม่สามารถเชื่อมต่อเครื่องพิมพ์ความร้อน SUNMI ได้ กรุณาตรวจสอบเครื่องพิมพ์ ระบบจะระงับการดึงงานพิมพ์ใบสั่งครัวใหม่ชั่วคราวจนกว่าเครื่องพิมพ์จะพร้อม",
                requiresStaffRecoveryAction = false,
                blockingJobId = unresolved?.jobId,
                blockingClaimId = unresolved?.claimId,
                blockingOrderId = unresolved?.orderId,
                blockingOrderNumber = unresolved?.orderNumber,
                blockingTableNumber = unresolved?.tableNumber,
                errorCode = unresolved?.lastErrorCode ?: "PRINTER_DISCONNECTED"
            )
        } else if (staffJournals.any { it.localStage == "PRINTED_PENDING_REPORT" }) {
            val activePrint = staffJournals.first { it.localStage == "PRINTED_PENDING_REPORT" }
            QrPrintUiStatus(
                bannerState = QrPrintBannerState.REPORT_RETRY_PENDING,
                titleThai = "พิมพ์ใบสั่งครัวสำเร็จแล้ว — รอส่งผลยืนยันขึ้นเซิร์ฟเวอร์",
                messageThai = "ออเดอร์ ${activePrint.orderNumber} (โต๊ะ ${activePrint.tableNumber}) พิมพ์ออกแล้ว กำลังลองส่งรายงานสถานะ PRINTED ซ้ำโดยไม่พิมพ์กระดาษใหม่",
                requiresStaffRecoveryAction = false,
                blockingJobId = activePrint.jobId,
                blockingClaimId = activePrint.claimId,
                blockingOrderId = activePrint.orderId,
                blockingOrderNumber = activePrint.orderNumber,
                blockingTableNumber = activePrint.tableNumber
            )
        } else {
            // This fallback is POLLING_ACTIVE even when no loop is running, because the decision
            // here rests only on the journals and the printer connection.
            QrPrintUiStatus(
                bannerState = QrPrintBannerState.POLLING_ACTIVE,
                titleThai = "ระบบรับออเดอร์ QR และพิมพ์ใบสั่งครัวอัตโนมัติพร้อมใช้งาน",
                messageThai = "เชื่อมต่อคิวงานพิมพ์ใบสั่งครัวปกติ (ตรวจสอบทุก 3 วินาที)",
                requiresStaffRecoveryAction = false,
            )
        }
        
        updateUiStatus(status)
        status
    }

    /**
     * One poll cycle, under pollMutex so staff recovery never interleaves with it. A result that
     * has not reached the server yet is re-sent first (nothing is printed again), a job waiting for
     * a staff decision blocks new claims, and nothing is claimed while the printer is unavailable.
     * Otherwise the next job is claimed, journaled, printed and reported.
     */
    suspend fun pollOnce(): PollCycleOutcome = withContext(Dispatchers.IO) {
        pollMutex.withLock {
            try {
                // Pre-claim intents are left out here, so they neither count as pending reports
                // nor block a cycle; claimAndPrintNextJob handles them itself.
                val unresolved = orderDao.getUnresolvedPrintJobJournals().filter { !it.isPreClaimIntent() }
                val pendingReport = unresolved.firstOrNull { it.hasPendingNetworkReport() }
                val blocking = unresolved.firstOrNull { it.requiresStaffRecovery() }
                when {
                    // A pending report is checked first, so a finished print whose result has not
                    // reached the server is re-sent even while another journal would block new
                    // claims.
                    pendingReport != null -> {
                        val reported = reportAndAdvanceJournal(
                            pendingReport.jobId,
                            pendingReport.claimId,
                            pendingReport.pendingReportOutcome.orEmpty(),
                            pendingReport.isReprint,
                            pendingReport.lastErrorCode,
                            pendingReport.lastErrorMessage
                        )
                        refreshUiStatusFromJournals()
                        PollCycleOutcome.ReportOnlyRetried(pendingReport.jobId, reported)
                    }
                    blocking != null -> {
                        refreshUiStatusFromJournals()
                        PollCycleOutcome.BlockedByUnresolvedJob(blocking)
                    }
                    // Nothing is claimed while the printer is disconnected. The result is
                    // NoPendingJob, so a single-job loop keeps waiting until its timeout instead
                    // of ending.
                    !printerHelper.isConnected -> {
                        refreshUiStatusFromJournals()
                        PollCycleOutcome.NoPendingJob
                    }
                    else -> claimAndPrintNextJob()
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: SimulatedProcessCrashException) {
                throw e
            } catch (e: Exception) {
                // Any other exception, such as a DAO or network error, becomes PollError, and
                // withLock still releases the mutex.
                PollCycleOutcome.PollError(e)
            }
        }
    }

    // Pre-claim intent on disk -> claim -> claimed journal and QR order committed together ->
    // dispatch intent on disk -> print -> printed result on disk -> report.
    private suspend fun claimAndPrintNextJob(): PollCycleOutcome {
        // An intent left by an earlier cycle is sent again with its claimId, so the server can tell
        // a retry from a new claim.
        val preClaim = orderDao.getAllActivePreClaimIntents().firstOrNull() ?: UUID.randomUUID().toString().let { claimId ->
            QrPrintJobJournalEntity(
                jobId = "PRE_CLAIM:$claimId",
                claimId = claimId,
                orderId = "",
                orderNumber = "",
                tableNumber = "",
                storeCode = deviceIdentityManager.storeId,
                branchId = deviceIdentityManager.branchId,
                terminalId = deviceIdentityManager.terminalId,
                deviceInstallationId = deviceIdentityManager.installationId,
                localStage = "PRE_CLAIM"
            ).also { orderDao.insertPreClaimIntent(it) }
        }
        // On either failure the cycle returns PollError. A kept intent does not block pollOnce, so
        // the next cycle reaches this point again with the same claimId.
        val claim = cloudSyncService.claimNextKitchenPrintJob(preClaim.claimId).getOrElse { error ->
            if (error is SecurityException) {
                // Refused by a guard or by the job's binding: no job is taken for this intent.
                orderDao.deletePrintJobJournalById(preClaim.jobId)
            } else {
                // The request may have reached the server, so the intent stays, marked ambiguous.
                orderDao.updatePrintJobJournalStage(
                    jobId = preClaim.jobId,
                    stage = "PRE_CLAIM",
                    pendingOutcome = "AMBIGUOUS_RESPONSE",
                    errorCode = "CLAIM_REQUEST_FAILED",
                    errorMessage = error.message,
                    updatedAt = System.currentTimeMillis()
                )
            }
            refreshUiStatusFromJournals()
            return PollCycleOutcome.PollError(error)
        }
        val job = when (claim) {
            is CloudSyncContract.PrintJobClaimResult.Claimed -> claim.job
            // Only an intent already marked AMBIGUOUS_RESPONSE is escalated. Example: the first
            // request times out and the intent is marked; the next cycle resends the claimId and
            // gets no job, so whether the first request took a job cannot be known and staff must
            // decide.
            CloudSyncContract.PrintJobClaimResult.NoPendingJob -> {
                if (preClaim.pendingReportOutcome == "AMBIGUOUS_RESPONSE") {
                    // No job for a claimId whose earlier request got no answer: staff checks it.
                    orderDao.updatePrintJobJournalStage(
                        jobId = preClaim.jobId,
                        stage = "OUTCOME_UNKNOWN",
                        pendingOutcome = null,
                        errorCode = "AMBIGUOUS_204_AFTER_TIMEOUT",
                        errorMessage = "HTTP 204 for claimId=${preClaim.claimId} after an unanswered claim request",
                        updatedAt = System.currentTimeMillis()
                    )
                    refreshUiStatusFromJournals()
                    return PollCycleOutcome.OutcomeUnknownRequiresStaff(preClaim.jobId, preClaim.claimId, "AMBIGUOUS_204_AFTER_TIMEOUT")
                }
                // A fresh intent with no job is simply deleted, and in this case the banner is not
                // refreshed.
                orderDao.deletePrintJobJournalById(preClaim.jobId)
                return PollCycleOutcome.NoPendingJob
            }
        }

        val order = job.order
        val now = System.currentTimeMillis()
        // The QR order is stored as already SYNCED with print status JOB_SUBMITTED, and its
        // installation id comes from the claim, not from the order payload.
        val qrOrder = OrderEntity(
            orderId = order.orderId,
            orderNumber = order.orderNumber,
            sequenceNumber = order.sequenceNumber,
            storeCode = order.storeCode,
            branchId = order.branchId,
            terminalId = order.terminalId,
            deviceInstallationId = job.claimedByInstallationId,
            idempotencyKey = order.idempotencyKey,
            tableNumber = order.tableNumber,
            taxType = order.taxType,
            subtotalSatang = order.subtotalSatang,
            vatSatang = order.vatSatang,
            totalSatang = order.totalSatang,
            timestamp = order.clientTimestamp,
            paymentMethod = order.paymentMethod,
            syncStatus = "SYNCED",
            printStatus = "JOB_SUBMITTED",
            orderSource = order.orderSource,
            paymentStatus = order.paymentStatus,
            customerNote = order.customerNote,
            remotePrintJobId = job.jobId,
            activePrintClaimId = job.claimId
        )
        // Every item is marked as sent to the kitchen with job.round and the same timestamp.
        val qrItems = order.items.map {
            OrderItemEntity(
                orderId = order.orderId,
                menuItemId = it.menuItemId,
                menuItemName = it.menuItemName,
                category = it.category,
                unitPriceSatang = it.unitPriceSatang,
                quantity = it.quantity,
                lineTotalSatang = it.lineTotalSatang,
                itemNote = it.itemNote,
                isSentToKitchen = true,
                kitchenStatus = "SENT",
                round = job.round,
                sentAtTimestamp = now
            )
        }
        // The journal's terminal and installation come from the claim fields, while store and
        // branch come from the order.
        val journal = QrPrintJobJournalEntity(
            jobId = job.jobId,
            claimId = job.claimId,
            orderId = order.orderId,
            orderNumber = order.orderNumber,
            tableNumber = order.tableNumber,
            storeCode = order.storeCode,
            branchId = order.branchId,
            terminalId = job.claimedByTerminal,
            deviceInstallationId = job.claimedByInstallationId,
            isReprint = job.isReprint,
            reprintCount = job.reprintCount,
            attemptCount = job.attemptCount,
            claimedAtTimestamp = now,
            updatedAtTimestamp = now
        )
        // The order, its items and the claimed journal are handed to the DAO in one call together
        // with the intent's jobId.
        orderDao.commitClaimedJobAtomically(preClaim.jobId, qrOrder, qrItems, journal)

        // The dispatch intent is on disk before the printer is touched: after a crash from here on
        // the job is recovered as UNKNOWN and never reprinted by itself.
        orderDao.updatePrintJobJournalStage(
            jobId = job.jobId,
            stage = "DISPATCH_INTENT",
            pendingOutcome = null,
            errorCode = null,
            errorMessage = null,
            updatedAt = System.currentTimeMillis()
        )
        onAfterDispatchIntentPersistedForTesting?.invoke(job.jobId, job.claimId)

        // The printed order is built from the same entities that were just stored.
        val printOrder = Order.fromEntity(OrderWithItems(qrOrder, qrItems))
        // An empty round list becomes null. Example: a job with zero round items passes null to
        // the printer, and onKitchenJobExecuted then receives all of the order's items.
        val roundItems = job.roundItems.map {
            CartItem(MenuItem(it.menuItemId, it.menuItemName, it.category, it.unitPriceSatang), it.quantity, it.itemNote, isSentToKitchen = true, round = job.round)
        }.ifEmpty { null }
        // CompletableDeferred keeps the first completion, so a callback that fires before the
        // await is not lost and any later calls are ignored.
        val hardwareCallback = CompletableDeferred<HardwareCallbackOutcome>()
        val printResult = printerHelper.executePrintKitchenTicket(
            printOrder, job.jobId, job.claimId, job.isReprint, job.reprintCount, job.round, roundItems
        ) { _, success, errorMessage -> hardwareCallback.complete(HardwareCallbackOutcome(success, errorMessage)) }

        // Only a failure whose status is PRINT_FAILED counts as not dispatched; any other failed
        // status is handled as possibly printed.
        if (!printResult.isSuccess && printResult.status == "PRINT_FAILED") {
            // Nothing reached the printer, so the job goes back to the server as retryable.
            orderDao.updatePrintJobJournalStage(
                jobId = job.jobId,
                stage = "PRE_DISPATCH_FAILED",
                pendingOutcome = "FAILED_RETRYABLE",
                errorCode = "PRINTER_UNAVAILABLE",
                errorMessage = printResult.message,
                updatedAt = System.currentTimeMillis()
            )
            orderDao.updatePrintStatus(order.orderId, "PRINT_FAILED")
            // The report result is not checked here; if the report fails, the journal keeps its
            // pending FAILED_RETRYABLE outcome.
            reportAndAdvanceJournal(job.jobId, job.claimId, "FAILED_RETRYABLE", job.isReprint, "PRINTER_UNAVAILABLE", printResult.message)
            refreshUiStatusFromJournals()
            return PollCycleOutcome.PreDispatchFailedRetryable(job.jobId, job.claimId)
        }
        if (!printResult.isSuccess) {
            return handleAmbiguousPrintOutcome(job, "PRINTER_REMOTE_EXCEPTION", printResult.message)
        }
        // From this stage on, a crash is recovered as UNKNOWN, exactly like DISPATCH_INTENT.
        orderDao.updatePrintJobJournalStage(
            jobId = job.jobId,
            stage = "SPOOLER_SUBMITTED",
            pendingOutcome = null,
            errorCode = null,
            errorMessage = null,
            updatedAt = System.currentTimeMillis()
        )
        // With the default of 5000 ms, a printer that gives no callback within 5 s ends the job as
        // HARDWARE_CALLBACK_TIMEOUT.
        val hardware = withTimeoutOrNull(callbackTimeoutMs) { awaitHardwareOutcome(hardwareCallback) }
            ?: return handleAmbiguousPrintOutcome(job, "HARDWARE_CALLBACK_TIMEOUT", "No printer callback within $callbackTimeoutMs ms")
        if (!hardware.isSuccess) {
            return handleAmbiguousPrintOutcome(job, "PAPER_OUT_OR_HARDWARE_ERROR", hardware.errorMessage ?: "Printer run failed")
        }

        // The printed result is on disk before it is reported, so a failed report is re-sent by a
        // later cycle without printing again.
        orderDao.updatePrintJobJournalStage(
            jobId = job.jobId,
            stage = "PRINTED_PENDING_REPORT",
            pendingOutcome = "PRINTED",
            errorCode = null,
            errorMessage = null,
            updatedAt = System.currentTimeMillis()
        )
        // The order row and the print log are confirmed locally before the report, whatever the
        // server later answers.
        orderDao.updatePrintStatus(order.orderId, "PRINT_CONFIRMED")
        orderDao.insertPrintLog(
            PrintAttemptLogEntity(
                orderId = order.orderId,
                isReprint = job.isReprint,
                status = "PRINT_CONFIRMED",
                message = "[QR_KITCHEN_PRINTED] jobId=${job.jobId}, claimId=${job.claimId}"
            )
        )
        onKitchenJobExecuted?.invoke(printOrder, roundItems ?: printOrder.items)
        val reported = reportAndAdvanceJournal(job.jobId, job.claimId, "PRINTED", job.isReprint, null, null)
        refreshUiStatusFromJournals()
        // reported is false for a failed report and also for a stale claim; in the stale case the
        // journal is already STALE_CLAIM_SUPERSEDED rather than pending.
        return if (reported) {
            PollCycleOutcome.PrintedAndReported(job.jobId, job.claimId, order.orderId)
        } else {
            PollCycleOutcome.PrintedReportPending(job.jobId, job.claimId, order.orderId)
        }
    }

    // Reports an outcome and, once the server has it, moves the journal on and clears the pending
    // report. False when the report failed or the claim was stale.
    private suspend fun reportAndAdvanceJournal(
        jobId: String,
        claimId: String,
        outcome: String,
        isReprint: Boolean,
        errorCode: String?,
        errorMessage: String?
    ): Boolean {
        // A null error code or message is sent as an empty string. A failed call returns false
        // before any write, so the journal and its pending outcome stay as they were.
        val response = cloudSyncService.reportKitchenPrintJobOutcome(
            jobId, claimId, outcome, isReprint, errorCode.orEmpty(), errorMessage.orEmpty()
        ).getOrNull() ?: return false
        // Examples: FAILED_RETRYABLE that is not stale becomes REPORTED_FAILED. UNKNOWN stays
        // OUTCOME_UNKNOWN, but with its pending outcome cleared.
        val stage = when {
            response.isStaleOrConflict -> "STALE_CLAIM_SUPERSEDED"
            outcome == "PRINTED" -> "REPORTED_PRINTED"
            outcome == "UNKNOWN" -> "OUTCOME_UNKNOWN"
            else -> "REPORTED_FAILED"
        }
        orderDao.updatePrintJobJournalStage(
            jobId = jobId,
            stage = stage,
            pendingOutcome = null,
            errorCode = errorCode,
            errorMessage = errorMessage,
            updatedAt = System.currentTimeMillis()
        )
        return !response.isStaleOrConflict
    }

    // All durations are in milliseconds: a 5 s hardware-callback wait and a 3 s poll interval.
    companion object {
        const val DEFAULT_CALLBACK_TIMEOUT_MS = 5000L
        const val DEFAULT_POLL_INTERVAL_MS = 3000L
        const val DEFAULT_SINGLE_JOB_TIMEOUT_MS = 60_000L
        const val RECOVERY_ACTION_AUTHORIZE_REPRINT = "AUTHORIZE_REPRINT"
        const val RECOVERY_ACTION_MARK_PRINTED = "MARK_PRINTED"
    }

    /**
     * Result of a single poll cycle of the kitchen print poller.
     */
    sealed class PollCycleOutcome {
        /**
         * Produced only by startPollingSingleJob, either at start or when the provider turns false
         * during the loop.
         */
        object SkippedSyncDisabled : PollCycleOutcome()
        /**
         * Produced only when startPollingSingleJob finds an active poller job.
         */
        object SkippedAlreadyRunning : PollCycleOutcome()
        /**
         * Also returned while the printer is disconnected, and when a single-job loop is cancelled
         * or times out without finding a job.
         */
        object NoPendingJob : PollCycleOutcome()
        /**
         * Carries the first non-pre-claim journal that requires staff recovery.
         */
        data class BlockedByUnresolvedJob(
            val journal: QrPrintJobJournalEntity
        ) : PollCycleOutcome()

        /**
         * The printer rejected the ticket before dispatch, and the job was reported to the server
         * as retryable.
         */
        data class PreDispatchFailedRetryable(
            val jobId: String,
            val claimId: String,
        ) : PollCycleOutcome()

        /**
         * The ticket printed, but the report failed or the claim was stale.
         */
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

        /**
         * errorCode is the code given to handleAmbiguousPrintOutcome, or
         * AMBIGUOUS_204_AFTER_TIMEOUT for an intent that stayed ambiguous.
         */
        data class OutcomeUnknownRequiresStaff(
            val jobId: String,
            val claimId: String,
            val errorCode: String,
        ) : PollCycleOutcome()

        /**
         * reportedSuccess is false when the report failed or the claim was stale.
         */
        data class ReportOnlyRetried(
            val jobId: String,
            val reportedSuccess: Boolean,
        ) : PollCycleOutcome()

        /**
         * Wraps the claim failure, the exception caught in pollOnce, or any throw inside the
         * single-job loop, cancellation included.
         */
        data class PollError(
            val error: Throwable,
        ) : PollCycleOutcome()
    }

    // errorMessage may be null.
    internal data class HardwareCallbackOutcome(
        val isSuccess: Boolean,
        val errorMessage: String?,
    )

    // The blocking fields stay null unless a journal drives the banner; errorCode defaults to an
    // empty string.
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

    // pollOnce rethrows this exception instead of mapping it to PollError, so it escapes the cycle
    // with every journal stage left as it was.
    class SimulatedProcessCrashException(message: String) : RuntimeException(message)
}
