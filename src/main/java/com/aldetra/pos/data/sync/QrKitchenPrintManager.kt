package com.aldetra.pos.data.sync

import com.aldetra.pos.data.local.dao.OrderDao
import com.aldetra.pos.data.local.device.DeviceIdentityManager
import com.aldetra.pos.data.model.CartItem
import com.aldetra.pos.data.model.Order
import com.aldetra.pos.printer.SunmiPrinterHelper
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex

class QrKitchenPrintManager(
    private val orderDao: OrderDao,
    private val cloudSyncService: CloudSyncService,
    private val printerHelper: SunmiPrinterHelper,
    private val deviceIdentityManager: DeviceIdentityManager,
    private val canPollProvider: () -> Boolean = { true },
    private val pollIntervalMs: Long = DEFAULT_POLL_INTERVAL_MS,
    private val callbackTimeoutMs: Long = DEFAULT_CALLBACK_TIMEOUT_MS
) {

    private val pollMutex = Mutex()
    // SupervisorJob keeps one failed child coroutine from cancelling the others in this scope.
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private var pollingJob: Job? = null
    @Volatile
    private var uiRefreshJob: Job? = null
    var onAfterDispatchIntentPersistedForTesting: ((String, String) -> Unit)? = null
    var onKitchenJobExecuted: ((Order, List<CartItem>) -> Unit)? = null
    var onUiStatusChanged: ((QrPrintUiStatus) -> Unit)? = null
    @Volatile var latestUiStatus: QrPrintUiStatus = QrPrintUiStatus(QrPrintBannerState.IDLE, "ระบบพิมพ์ใบสั่งครัวอัตโนมัติ (QR Auto-Print)", "รอการเริ่มต้นระบบตรวจสอบคิวงานพิมพ์ใบสั่งครัว", false)
        private set

    @Volatile
    var currentPollerMode: PollerMode = PollerMode.STOPPED
        private set

    enum class PollerMode {
        STOPPED,
        CONTINUOUS,
        SINGLE_JOB
    }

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

    private fun updateUiStatus(newStatus: QrPrintUiStatus) {
        // Stored before the callback fires, so a listener reading latestUiStatus sees the value it
        // was passed.
        latestUiStatus = newStatus
        onUiStatusChanged?.invoke(newStatus)
    }

    fun isPollingActive(): Boolean {
        // False when no job was started or the last one has finished or been cancelled.
        return pollingJob?.isActive == true
    }

    fun startPolling(): Boolean {
        // A single-job run owns the poller, so continuous polling refuses to start and returns
        // false rather than run alongside it.
        if (currentPollerMode == PollerMode.SINGLE_JOB) return false
        // An already running loop counts as success, and no second loop is launched.
        if (pollingJob?.isActive == true) return true
        currentPollerMode = PollerMode.CONTINUOUS
        updateUiStatus(QrPrintUiStatus(QrPrintBannerState.POLLING_ACTIVE, "ระบบพิมพ์ใบสั่งครัวอัตโนมัติ (QR Auto-Print)", "กำลังตรวจสอบคิวงานพิมพ์ใบสั่งครัวทุก 3 วินาที", false))
        pollingJob = scope.launch {
            // Interrupted journals are recovered once per launched loop, before its first poll.
            recoverInterruptedJournalsOnStartup()
            while (isActive) {
                if (canPollProvider()) {
                    pollOnce()
                }
                // The delay runs even when polling is gated off, so the gate is rechecked once per
                // interval instead of spinning.
                delay(pollIntervalMs)
            }
        }
        return true
    }

    companion object {
        const val DEFAULT_CALLBACK_TIMEOUT_MS = 5000L
        const val DEFAULT_POLL_INTERVAL_MS = 3000L
        const val DEFAULT_SINGLE_JOB_TIMEOUT_MS = 60_000L
        const val RECOVERY_ACTION_AUTHORIZE_REPRINT = "AUTHORIZE_REPRINT"
        const val RECOVERY_ACTION_MARK_PRINTED = "MARK_PRINTED"
    }
}
