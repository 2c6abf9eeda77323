/*
 * Builds and hands out the app's shared services, lets tests swap them, and at launch runs a
 * one-time rebind recovery followed by a settlement-queue flush. The lifecycle manager, backup
 * coordinator, default identity manager and default rebind manager are created lazily, once each.
 * The cloud sync service, order repository and menu repository are built anew on every read. Each
 * public getter prefers a test override set through setTestingOverrides, which also clears the
 * cached recovery state. A crash handler writes the stack trace to files, then passes the crash on
 * to the previously installed handler.
 */
package com.aldetra.pos

import android.app.Application
import com.aldetra.pos.data.backup.BackupCoordinator
import com.aldetra.pos.data.local.DatabaseLifecycleManager
import com.aldetra.pos.data.local.AldetraDatabase
import com.aldetra.pos.data.local.device.DeviceIdentityManager
import com.aldetra.pos.data.repository.MenuRepository
import com.aldetra.pos.data.repository.OrderRepository
import com.aldetra.pos.data.sync.CloudSyncService
import com.aldetra.pos.data.sync.PendingSettlementQueue
import com.aldetra.pos.data.sync.RebindFsmState
import com.aldetra.pos.data.sync.TerminalRebindManager
import com.aldetra.pos.printer.MenuTranslationCatalog
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class AldetraApp : Application() {

    // ── Default production instances ────────────────────────────────

    val databaseLifecycleManager by lazy { DatabaseLifecycleManager(this) }
    val backupCoordinator by lazy { BackupCoordinator() }

    /**
     * Delegates to the lifecycle manager on every access instead of caching, so it returns
     * whatever database that manager currently exposes.
     */
    private val _database: AldetraDatabase
        get() = databaseLifecycleManager.database

    private val _deviceIdentityManager: DeviceIdentityManager by lazy {
        DeviceIdentityManager(this)
    }

    /**
     * This is a plain getter, not lazy, so each read constructs a new CloudSyncService. It is
     * wired to the public deviceIdentityManager, so an identity override is picked up.
     */
    private val _cloudSyncService: CloudSyncService
        get() = CloudSyncService(deviceIdentityManager = deviceIdentityManager)

    /**
     * Wired to the private default identity manager rather than the public getter. It is built
     * once on first use, so an identity override set afterwards does not reach this default
     * instance.
     */
    private val _terminalRebindManager: TerminalRebindManager by lazy {
        TerminalRebindManager(deviceIdentityManager = _deviceIdentityManager)
    }

    // ── Testing-only overridable delegates ──────────────────────────

    private var customDeviceIdentityManager: DeviceIdentityManager? = null
    private var customTerminalRebindManager: TerminalRebindManager? = null
    private var customDatabase: AldetraDatabase? = null
    private var customCloudSyncService: CloudSyncService? = null

    /**
     * Each public accessor returns the matching override when one is non-null and the default
     * otherwise.
     */
    val database: AldetraDatabase get() = customDatabase ?: _database
    val deviceIdentityManager: DeviceIdentityManager get() = customDeviceIdentityManager ?: _deviceIdentityManager
    /**
     * A new OrderRepository is created on every read, using the current database's DAO and the
     * current, possibly overridden, identity manager.
     */
    val orderRepository: OrderRepository get() = OrderRepository(
        orderDao = database.orderDao(),
        deviceIdentityManager = deviceIdentityManager
    )
    /**
     * Also rebuilt on every read, against whichever database is current at that moment.
     */
    val menuRepository: MenuRepository get() = MenuRepository(database.menuDao())
    val cloudSyncService: CloudSyncService get() = customCloudSyncService ?: _cloudSyncService
    val terminalRebindManager: TerminalRebindManager get() = customTerminalRebindManager ?: _terminalRebindManager

    /** Sets instrumented or unit-test override delegates. */
    fun setTestingOverrides(
        identityManager: DeviceIdentityManager? = null,
        rebindManager: TerminalRebindManager? = null,
        databaseOverride: AldetraDatabase? = null,
        cloudSyncServiceOverride: CloudSyncService? = null
    ) {
        // Every parameter defaults to null, so a call that omits an argument clears any override
        // previously set for it.
        this.customDeviceIdentityManager = identityManager
        this.customTerminalRebindManager = rebindManager
        this.customDatabase = databaseOverride
        this.customCloudSyncService = cloudSyncServiceOverride
        // Clearing these flags makes the next executeStartupRebindRecovery call re-run the state
        // check against the new delegates instead of returning a cached result.
        this.hasCompletedInitialStartupCheck = false
        this.lastStartupRecoveryResult = null
        this.isStartupRecoveryInProgress = false
    }

    /** Completely resets the startup recovery cycle for deterministic test environments. */
    fun resetStartupRecoveryCycleForTesting() {
        // Performs the same recovery-state reset as setTestingOverrides but leaves the delegates
        // untouched.
        hasCompletedInitialStartupCheck = false
        lastStartupRecoveryResult = null
        isStartupRecoveryInProgress = false
    }

    // ── Application singleton coroutine scope ───────────────────────

    private val appScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    // ── Cold-start recovery caching and Mutex ───────────────────────

    @Volatile
    private var hasCompletedInitialStartupCheck = false

    /**
     * Written only while holding the mutex. It is volatile so readers on other threads see the
     * latest result without locking.
     */
    @Volatile
    var lastStartupRecoveryResult: TerminalRebindManager.RecoveryResult? = null
        private set

    /**
     * True only while a recovery pass holds the mutex. It is reset in the finally block even when
     * the pass throws.
     */
    @Volatile
    var isStartupRecoveryInProgress = false
        private set

    /**
     * Serializes recovery passes. A caller arriving during a pass waits for it and then normally
     * receives the cached result.
     */
    private val startupRecoveryMutex = Mutex()

    /**
     * Coordinates cold-start crash recovery safely using a Mutex and process-lifetime flag.
     */
    suspend fun executeStartupRebindRecovery(forceRefresh: Boolean = false): TerminalRebindManager.RecoveryResult =
        withContext(Dispatchers.IO) {
            startupRecoveryMutex.withLock {
                // Return cached result if check already completed, unless explicit refresh is called
                if (!forceRefresh && hasCompletedInitialStartupCheck) {
                    // The flag and the result are set together below. If the flag is set but the
                    // result is null, execution falls through and the check runs again.
                    lastStartupRecoveryResult?.let { return@withLock it }
                }

                isStartupRecoveryInProgress = true
                try {
                    // The persisted rebind state decides whether any recovery work is needed.
                    val currentState = deviceIdentityManager.getRebindState()

                    val result = try {
                        when (currentState) {
                            // NOT_STARTED and COMPLETED are answered locally, without calling the
                            // rebind manager, and report no operation id.
                            RebindFsmState.NOT_STARTED -> {
                                TerminalRebindManager.RecoveryResult(
                                    success = true,
                                    state = RebindFsmState.NOT_STARTED,
                                    operationId = null,
                                    message = "Cold start: no pending rebind operation",
                                    requiresAdminAction = false
                                )
                            }
                            RebindFsmState.COMPLETED -> {
                                TerminalRebindManager.RecoveryResult(
                                    success = true,
                                    state = RebindFsmState.COMPLETED,
                                    operationId = null,
                                    message = "Rebind already completed",
                                    requiresAdminAction = false
                                )
                            }
                            else -> {
                                // Any other state is handed to the rebind manager for recovery
                                terminalRebindManager.recoverOnColdStart(null)
                            }
                        }
                    } catch (e: Exception) {
                        // Any exception becomes a failed result that requires admin action. The
                        // state and pending op id are read again for the report; if those reads
                        // throw, the exception leaves this function after the finally block runs.
                        // The message passes through redactSecrets, with fallback text when the
                        // exception has none.
                        TerminalRebindManager.RecoveryResult(
                            success = false,
                            state = deviceIdentityManager.getRebindState(),
                            operationId = deviceIdentityManager.getPendingRebindOpId(),
                            message = TerminalRebindManager.redactSecrets(e.message ?: "Startup recovery deferred"),
                            requiresAdminAction = true
                        )
                    }

                    // A failed result is cached too and marks the check complete. Later non-forced
                    // calls return that failure without retrying.
                    lastStartupRecoveryResult = result
                    hasCompletedInitialStartupCheck = true
                    result
                } finally {
                    isStartupRecoveryInProgress = false
                }
            }
        }

    // ── Application lifecycle ────────────────────────────────────────

    override fun onCreate() {
        super.onCreate()
        // The catalog and crash handler are set up synchronously before any background work
        // starts.
        MenuTranslationCatalog.init(applicationContext)
        setupCrashHandler()

        // Runs on the IO supervisor scope so onCreate is not blocked. The flush starts only after
        // recovery returns, because both steps are sequential in one coroutine.
        appScope.launch {
            // ── Cold-start recovery executed asynchronously with safe error handling ──
            try {
                executeStartupRebindRecovery()
            } catch (t: Throwable) {
                // Catches anything thrown by recovery, including re-read failures from the catch
                // branch, so the settlement flush below still runs.
                android.util.Log.e("AldetraApp", "Cold-start recovery caught safe exception", t)
            }

            // ── Retry pending settlement uploads once a terminal token exists ──
            try {
                // The flush is attempted only when a non-blank terminal token is stored. A null or
                // blank token skips it.
                val token = deviceIdentityManager.getTerminalToken()
                if (!token.isNullOrBlank()) {
                    PendingSettlementQueue.flushQueue(applicationContext, cloudSyncService, 2)
                }
            } catch (t: Throwable) {
                // Flush failures are ignored here
            }
        }
    }

    private fun setupCrashHandler() {
        // The previous handler is captured before replacement so that crashes can be chained to it
        // afterwards.
        val oldHandler = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { thread, throwable ->
            android.util.Log.e("AldetraCrash", "CRASH in ${thread.name}: ${throwable.message}", throwable)
            try {
                // Renders the full stack trace into a string so that it can be written to files.
                val writer = java.io.StringWriter()
                val printer = java.io.PrintWriter(writer)
                throwable.printStackTrace(printer)
                val stackTrace = writer.toString()

                // Write to internal file dir
                val internalFile = java.io.File(filesDir, "crash_latest.txt")
                // writeText overwrites the file, so only the most recent crash is kept.
                internalFile.writeText(stackTrace)

                // Write to external files dir if available
                getExternalFilesDir(null)?.let { externalDir ->
                    val externalFile = java.io.File(externalDir, "aldetra_crash.txt")
                    // Skipped when getExternalFilesDir returns null. Any write failure is
                    // swallowed by the catch below.
                    externalFile.writeText(stackTrace)
                }
            } catch (e: Throwable) {
            }
            // Reached even when the file writes fail. When no previous handler existed, nothing
            // further happens here.
            oldHandler?.uncaughtException(thread, throwable)
        }
    }
}
