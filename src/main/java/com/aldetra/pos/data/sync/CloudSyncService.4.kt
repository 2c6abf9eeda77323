package com.aldetra.pos.data.sync

import com.aldetra.pos.data.local.dao.OrderDao
import com.aldetra.pos.data.local.device.DeviceIdentityManager
import com.aldetra.pos.data.model.MenuItem
import com.aldetra.pos.data.model.Order
import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Fetches menu and table data, syncs orders, and handles kitchen print jobs.
 */
class CloudSyncService(
    private val baseUrl: String,
    private val deviceIdentityManager: DeviceIdentityManager? = null
) {
    /**
     * Runs on Dispatchers.IO so the caller's thread is not blocked while the network work
     * completes.
     */
    suspend fun fetchMenuItems(storeCode: String): Result<List<MenuItem>> = withContext(Dispatchers.IO) {
        loadMenuItems(storeCode)
    }

    suspend fun fetchDiningTables(storeCode: String): Result<List<String>> = withContext(Dispatchers.IO) {
        loadDiningTables(storeCode)
    }

    /**
     * The default token is read from the manager at each call, so it is null when no manager was
     * supplied.
     */
    suspend fun syncOrder(order: Order, terminalToken: String? = deviceIdentityManager?.terminalToken): Result<SyncResponse> =
        withContext(Dispatchers.IO) { sendOrderSync(order, terminalToken) }

    suspend fun syncPendingOrders(
        orderDao: OrderDao,
        terminalToken: String? = deviceIdentityManager?.terminalToken
    ): SyncBatchResult = withContext(Dispatchers.IO) {
        sendPendingOrders(orderDao, terminalToken)
    }

    // Reads the error stream for non-2xx responses when one is available, otherwise the input stream.
    private fun readResponse(conn: HttpURLConnection): String {
        val stream = if (conn.responseCode in 200..299) conn.inputStream else (conn.errorStream ?: conn.inputStream)
        return BufferedReader(InputStreamReader(stream, "UTF-8")).use { it.readText() }
    }

    fun getRebindManager(): TerminalRebindManager {
        val manager = deviceIdentityManager ?: throw IllegalStateException(
            "DeviceIdentityManager is required for rebind operations"
        )
        return TerminalRebindManager(baseUrl, manager)
    }

    private fun resolveAndVerifyTerminalContext(
        explicitToken: String?
    ): BoundTerminalContext {
        // A missing manager is reported as a tenant-isolation failure here, while getRebindManager
        // throws IllegalStateException for the same condition.
        val manager = deviceIdentityManager ?: throw ProductionSyncGuard.TenantIsolationException(
            "DeviceIdentityManager is required for print-job operations"
        )
        // Values are trimmed so that whitespace-only IDs count as blank and surrounding spaces
        // never reach the bound context.
        val storeId = manager.storeId.trim()
        val branchId = manager.branchId.trim()
        val terminalId = manager.terminalId.trim()
        val installationId = manager.installationId.trim()
        // An explicit token takes precedence over the stored one. If both are null, the empty
        // string fails the blank check below, so a missing token is rejected rather than sent.
        val token = (explicitToken ?: manager.terminalToken ?: "").trim()

        // The store check runs before the branch, terminal and installation checks, so its failure
        // is the one reported when several fields are bad.
        ProductionSyncGuard.assertCanSync(storeId)
        if (branchId.isBlank() || terminalId.isBlank() || installationId.isBlank()) {
            throw ProductionSyncGuard.TenantIsolationException(
                "Terminal Binding Incomplete: branchId/terminalId/installationId must not be blank"
            )
        }
        if (token.isBlank()) {
            throw ProductionSyncGuard.TenantIsolationException(
                "Token Mismatch: ไม่พบรหัสยืนยันตัวตนของเครื่องสำหรับดึงงานพิมพ์ครัว"
            )
        }

        return BoundTerminalContext(
            storeId,
            branchId,
            terminalId,
            installationId,
            token
        )
    }

    suspend fun claimNextKitchenPrintJob(
        claimId: String,
        terminalToken: String? = deviceIdentityManager?.terminalToken
    ): Result<CloudSyncContract.PrintJobClaimResult> = withContext(Dispatchers.IO) {
        claimKitchenJob(claimId, terminalToken)
    }

    suspend fun reportKitchenPrintJobOutcome(
        jobId: String,
        claimId: String,
        outcome: String,
        isReprint: Boolean,
        errorCode: String = "",
        message: String = "",
        terminalToken: String? = deviceIdentityManager?.terminalToken
    ): Result<CloudSyncContract.PrintJobReportResponse> = withContext(Dispatchers.IO) {
        reportKitchenJob(jobId, claimId, outcome, terminalToken, isReprint, errorCode, message)
    }

    suspend fun executeKitchenPrintJobManualRecovery(
        jobId: String,
        action: String,
        reason: String,
        terminalToken: String? = deviceIdentityManager?.terminalToken
    ): Result<CloudSyncContract.PrintJobManualRecoveryResponse> = withContext(Dispatchers.IO) {
        recoverKitchenJob(jobId, action, reason, terminalToken)
    }
}
