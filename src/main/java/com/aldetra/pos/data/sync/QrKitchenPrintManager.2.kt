package com.aldetra.pos.data.sync

import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Polls for QR kitchen print jobs and drives the op-center banner state.
 *
 * Poller modes:
 * - CONTINUOUS: periodic polling until [QrKitchenPrintManager.stopPolling].
 * - SINGLE_JOB: runs a poll loop until the first outcome other than
 *   [PollCycleOutcome.NoPendingJob] or the timeout, then stops. Mutual exclusion:
 *   a trigger while a poller job is active returns SkippedAlreadyRunning.
 */
class QrKitchenPrintManager(
    private val scope: CoroutineScope,
    private val canPollProvider: () -> Boolean,
    private val pollIntervalMs: Long,
) {
    enum class PollerMode {
        STOPPED,
        CONTINUOUS,
        SINGLE_JOB,
    }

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

    var pollingJob: Job? = null
        private set

    @Volatile
    var currentPollerMode: PollerMode = PollerMode.STOPPED
        private set

    /** UI refresh launched by [stopPolling]; cancelled and cleared by [dispose]. */
    @Volatile
    private var uiRefreshJob: Job? = null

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
        // Only an active job blocks a new trigger. A finished or cancelled job left in pollingJob
        // does not.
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
                bannerTitle = "ระบบพิมพ์ใบสั่งครัวอัตโนมัติ (โหมดพิมพ์งานเดียว)",
                bannerDetail = "กำลังตรวจสอบงานพิมพ์ 1 รายการ (จะหยุดทำงานอัตโนมัติเมื่อเสร็จสิ้น)",
                false,
            ),
        )
        // Guards onComplete so it fires at most once for a started loop. Early rejects above call
        // it directly before any loop exists.
        var callbackInvoked = false
        fun deliverOutcomeOnce(outcome: PollCycleOutcome) {
            if (callbackInvoked) return
            callbackInvoked = true
            onComplete?.invoke(outcome)
        }
        pollingJob = scope.launch {
            // Stays NoPendingJob when the loop ends by timeout or inactivity without finding work.
            var outcome: PollCycleOutcome = PollCycleOutcome.NoPendingJob
            try {
                recoverInterruptedJournalsOnStartup()
                val startedAt = System.currentTimeMillis()
                when {
                    timeoutMs <= 0L -> {
                        outcome = pollOnce()
                    }
                    // Leaves outcome as NoPendingJob if the job was cancelled during journal
                    // recovery.
                    !isActive -> Unit
                    !canPollProvider() -> {
                        outcome = PollCycleOutcome.SkippedSyncDisabled
                    }
                    else -> {
                        outcome = pollOnce()
                        // Timeout is checked only between polls, so the loop can run past it. With
                        // timeoutMs 5000 and pollIntervalMs 2000, polls run at about 0, 2000, 4000
                        // and 6000 ms.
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
                            if (!canPollProvider()) {
                                outcome = PollCycleOutcome.SkippedSyncDisabled
                                break
                            }
                            outcome = pollOnce()
                        }
                    }
                }
            } catch (throwable: Throwable) {
                outcome = PollCycleOutcome.PollError(throwable)
            } finally {
                currentPollerMode = PollerMode.STOPPED
                pollingJob = null
                // Runs after mode and job are cleared, so onComplete sees the poller as stopped.
                deliverOutcomeOnce(outcome)
                refreshUiStatusFromJournals()
            }
        }
        return true
    }

    fun stopPolling(): Job {
        pollingJob?.cancel()
        pollingJob = null
        currentPollerMode = PollerMode.STOPPED
        // Cancels any earlier refresh so only the latest one runs.
        uiRefreshJob?.cancel()
        val refreshJob = scope.launch {
            try {
                refreshUiStatusFromJournals()
            } catch (cancellation: CancellationException) {
                throw cancellation
            } catch (error: IllegalStateException) {
                // Only state errors mentioning "closed" or "pointer" are ignored; anything else propagates.
                val message = error.message
                // A null message counts as not closed, so the error propagates.
                val isClosedError = message != null &&
                    (message.contains("closed", ignoreCase = true) || message.contains("pointer", ignoreCase = true))
                if (!isClosedError) throw error
            }
        }
        uiRefreshJob = refreshJob
        return refreshJob
    }

    suspend fun stopPollingAndAwait() {
        // Waits only for the UI refresh. The cancelled polling job is not joined.
        stopPolling().join()
    }

    /** Cancels polling, the pending UI refresh and [scope]. */
    fun dispose() {
        pollingJob?.cancel()
        pollingJob = null
        uiRefreshJob?.cancel()
        uiRefreshJob = null
        currentPollerMode = PollerMode.STOPPED
        // Also cancels every other coroutine in scope, and the scope cannot launch new polling
        // afterwards.
        scope.cancel()
    }
}
