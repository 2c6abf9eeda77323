/*
 * Runs a manual upload of pending local orders to the cloud service from the order-history dialog.
 * A health check comes first, and if it fails a dialog explains why and the function returns
 * without registering or uploading. Otherwise it registers the terminal when needed, syncs pending
 * orders with the terminal token, reloads the history list and reports the counts. Any thrown
 * exception becomes a toast, and the finally block restores the sync button on every exit path.
 */
package com.aldetra.pos.ui

import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import com.aldetra.pos.AldetraApp
import com.aldetra.pos.data.sync.TerminalRebindManager
import com.aldetra.pos.databinding.DialogOrderHistoryBinding
import com.aldetra.pos.ui.adapter.OrderHistoryAdapter

suspend fun handleManualCloudSync(
    app: AldetraApp,
    activity: MainActivity,
    dialogBinding: DialogOrderHistoryBinding,
    historyAdapter: OrderHistoryAdapter,
    storeCode: String
) {
    try {
        val cloudSyncService = app.cloudSyncService
        
        // 1. Ping Health first (Fail-Closed Preflight)
        val healthResult = cloudSyncService.checkHealth()
        if (healthResult.isFailure) {
            // Falls back to fixed text when the failure carries no exception message.
            val rawMsg = healthResult.exceptionOrNull()?.message ?: "Local/Staging Endpoint unavailable"
            // The error text goes through redactSecrets with the current terminal token before the
            // dialog shows it.
            val redactedMsg = TerminalRebindManager.redactSecrets(
                rawMsg,
                app.deviceIdentityManager.getTerminalToken()
            )
            AlertDialog.Builder(activity)
                .setTitle("ระงับการซิงก์ Cloud (Fail-Closed: Staging Endpoint ยังไม่พร้อม)")
                .setMessage(
                    "ระบบทำงานแบบ Fail-Closed และระงับการส่งข้อมูลอัตโนมัติ:\n\n" +
                    "• Endpoint เป้าหมาย: https://api.pos-cloud.example\n" +
                    "• สาเหตุ: $redactedMsg\n\n" +
                    "รับประกันความปลอดภัย: ไม่มีการส่งข้อมูลไปยัง Production API และบิลออฟไลน์ใน Room SQLite ยังคงปลอดภัย 100%"
                )
                .setPositiveButton("เข้าใจแล้ว", null)
                .show()
            // Returning here skips registration and sync, but the finally block still re-enables
            // the button.
            return
        }

        // 1.1 Register the terminal when it is not registered or has no token
        if (!app.deviceIdentityManager.isCloudRegistered() || app.deviceIdentityManager.getTerminalToken().isNullOrBlank()) {
            // Registration runs when the terminal is not flagged as registered or its token is
            // null or blank. It sends the four identity values from the device identity manager.
            val registerResult = cloudSyncService.registerTerminal(
                terminalInstallationId = app.deviceIdentityManager.getInstallationId(),
                storeId = app.deviceIdentityManager.getStoreId(),
                branchId = app.deviceIdentityManager.getBranchId(),
                terminalId = app.deviceIdentityManager.getTerminalId()
            )
            if (registerResult.isFailure) {
                // A failed registration only shows a toast. The sync below still runs, and it
                // reads the token again after this point.
                Toast.makeText(activity, "ลงทะเบียนเครื่องกับ Cloud ไม่สำเร็จ: ${registerResult.exceptionOrNull()?.message}", Toast.LENGTH_LONG).show()
                // Proceed anyway
            }
        }

        // 2. Perform Sync
        val syncResult = cloudSyncService.syncPendingOrders(
            localOrderDao = app.database.orderDao(),
            apiKey = app.deviceIdentityManager.getTerminalToken()
        )

        // 3. Refresh UI
        activity.loadHistoryOrders(dialogBinding, historyAdapter)

        // 4. Show Summary
        val summaryMsg = "ผลการซิงก์ Cloud ($storeCode):\n" +
                "• ทั้งหมดที่รอซิงก์: ${syncResult.totalPending} บิล\n" +
                "• สำเร็จใหม่: ${syncResult.successCount} บิล\n" +
                "• ซ้ำเดิม (Already Synced): ${syncResult.alreadySyncedCount} บิล\n" +
                "• ล้มเหลว: ${syncResult.failedCount} บิล"

        // The summary counts come from the sync result, and the history list has already been
        // reloaded by the time they are shown.
        AlertDialog.Builder(activity)
            .setTitle("การซิงก์ Cloud เสร็จสิ้น")
            .setMessage(summaryMsg)
            .setPositiveButton("ตกลง", null)
            .show()

    } catch (e: Exception) {
        Toast.makeText(activity, "เกิดข้อผิดพลาดในการซิงก์: ${e.localizedMessage ?: e.message}", Toast.LENGTH_LONG).show()
    } finally {
        dialogBinding.btnSyncCloud.isEnabled = true
        dialogBinding.btnSyncCloud.text = "ซิงก์ Cloud (Sync)"
    }
}
