/*
 * Binds this terminal to a store through cloudSyncService, using the login, the installation id
 * and the store slug. On success it applies the returned POS config, closes the dialog and
 * refreshes the header. If a store id is then present, it also syncs the menu, rebuilds
 * categories, syncs dining tables and shows a toast. On a failed result or any exception, the
 * positive button is enabled again with its label restored so the user can retry.
 */
package com.aldetra.pos.ui

import android.widget.Button
import androidx.appcompat.app.AlertDialog
import com.aldetra.pos.AldetraApp
import com.aldetra.pos.data.local.device.DeviceIdentityManager

class EasyStoreBindLoader(
    private val app: AldetraApp,
    private val user: String,
    private val pass: String,
    private val idMgr: DeviceIdentityManager,
    private val storeSlug: String,
    private val activity: MainActivity,
    private val dialog: AlertDialog,
    private val btnPositive: Button
) {
    suspend fun run() {
        try {
            val result = app.cloudSyncService.selfBindTerminalWithLogin(user, pass, idMgr.installationId, storeSlug)
            if (result.isSuccess) {
                val config = result.getOrNull()

                // config can be null here, and a null posConfig is passed on as is.
                activity.applyCloudPosConfig(config?.posConfig, true)

                dialog.dismiss()
                activity.refreshHeaderStoreDisplay()
                
                // Auto-sync menu immediately after binding
                val sId = idMgr.storeId
                if (sId.isNotBlank()) {
                    val menuSync = activity.menuRepository.syncMenuWithCloud(app.cloudSyncService, sId)
                    // Local menu items are read and applied even when the cloud sync failed.
                    val synced = activity.menuRepository.getMenuItems()
                    activity.applyMenuItemsAndRebuildCategories(synced)
                    activity.syncDiningTables()
                    // The label falls back to the store id when storeName is null or blank.
                    val storeLabel = config?.storeName?.takeIf { it.isNotBlank() } ?: sId
                    
                    val tblMsg = if (menuSync.isSuccess) {
                        "✅ ผูกกับร้าน '$storeLabel' (${config?.branchName ?: ""}) และซิงก์เมนู ${synced.size} รายการเรียบร้อย!"
                    } else {
                        "✅ ผูกกับร้าน '$storeLabel' แล้ว แต่ซิงก์เมนูไม่สำเร็จ: ${menuSync.exceptionOrNull()?.message}"
                    }
                    android.widget.Toast.makeText(activity, tblMsg, android.widget.Toast.LENGTH_LONG).show()
                }
            } else {
                btnPositive.isEnabled = true
                btnPositive.text = "🔗 เชื่อมต่อและซิงก์เมนู"
                android.widget.Toast.makeText(activity, "❌ ${result.exceptionOrNull()?.message ?: "ไม่สามารถผูกเครื่องได้"}", android.widget.Toast.LENGTH_LONG).show()
            }
        } catch (e: Exception) {
            btnPositive.isEnabled = true
            btnPositive.text = "🔗 เชื่อมต่อและซิงก์เมนู"
            android.widget.Toast.makeText(activity, "❌ เกิดข้อผิดพลาด: ${e.message}", android.widget.Toast.LENGTH_LONG).show()
        }
    }
}
