package com.aldetra.pos.ui

import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import com.aldetra.pos.AldetraApp
import com.aldetra.pos.data.local.device.DeviceIdentityManager

/**
 * ⚡ Always (re)claim the terminal binding FIRST, then sync the menu of the
 * store the device is bound to.
 */
internal suspend fun MainActivity.claimAndSyncFromCloud(app: AldetraApp, idMgr: DeviceIdentityManager) {
    try {
        // ── Step 1: Claim the terminal binding from the cloud ──
        val claim = app.cloudSyncService.claimTerminalBinding(idMgr.installationId)
        if (claim.isSuccess) {
            val info = claim.getOrNull()
            applyCloudPosConfig(info?.posConfig, true)
            refreshHeaderStoreDisplay()
            // Read only after the claim step, so the menu comes from whichever store idMgr holds
            // once claiming is done.
            val effectiveStoreId = idMgr.storeId

            // A successful claim with no store ID syncs nothing and shows no message.
            if (!effectiveStoreId.isNullOrBlank()) {
                // ── Step 2: Sync menu from the bound store ──
                val syncResult = menuRepository.syncMenuWithCloud(app.cloudSyncService, effectiveStoreId)
                // The menu is reloaded even when the sync fails, so the screen still shows the
                // locally stored items.
                val cloudItems = menuRepository.getMenuItems()
                applyMenuItemsAndRebuildCategories(cloudItems)
                syncDiningTables()
                // A null or blank store name falls back to the store ID.
                val storeName = info?.storeName?.takeIf { it.isNotBlank() } ?: effectiveStoreId
                if (syncResult.isSuccess) {
                    Toast.makeText(this, "✅ เชื่อมต่อร้าน '$storeName' และซิงก์เมนู (${cloudItems.size} รายการ) สำเร็จ!", Toast.LENGTH_LONG).show()
                } else {
                    Toast.makeText(this, "✅ เชื่อมต่อร้าน '$storeName' แล้ว แต่ซิงก์เมนูไม่สำเร็จ: ${syncResult.exceptionOrNull()?.message}", Toast.LENGTH_LONG).show()
                }
            }
        } else {
            // Claim failed.
            // Fall back to syncing from the local storeId if we have one and a token —
            // otherwise the device is not bound: tell the user.
            val localStoreId = idMgr.storeId
            val localToken = idMgr.terminalToken
            // The fallback needs both a store ID and a token. If either is blank, the dialog shows
            // the installation ID so the user can bind this device.
            if (localStoreId.isNullOrBlank() || localToken.isNullOrBlank()) {
                val err = claim.exceptionOrNull()?.message ?: "ไม่พบการผูกเครื่องบน Web Portal"
                AlertDialog.Builder(this)
                    .setTitle("⚠️ ยังไม่พบการผูกเครื่องนี้")
                    .setMessage(
                        "$err\n\n" +
                            "รหัสเครื่องของคุณคือ:\n${idMgr.installationId}\n\n" +
                            "ต้องการเข้าสู่ระบบร้านค้าเพื่อผูกเครื่องนี้ทันทีหรือไม่?"
                    )
                    .setPositiveButton("🔗 ผูกด้วยบัญชีร้านค้าเลย") { _, _ -> showEasyStoreBindDialog() }
                    .setNegativeButton("ปิด", null)
                    .show()
                // Returning here still runs the finally block.
                return
            }
            // Has local store and token → sync menu only
            val syncResult = menuRepository.syncMenuWithCloud(app.cloudSyncService, localStoreId)
            val cloudItems = menuRepository.getMenuItems()
            applyMenuItemsAndRebuildCategories(cloudItems)
            syncDiningTables()
            if (syncResult.isSuccess) {
                Toast.makeText(this, "✅ ซิงก์เมนูสำเร็จ (${cloudItems.size} รายการ)", Toast.LENGTH_LONG).show()
            } else {
                Toast.makeText(this, "❌ ซิงก์เมนูไม่สำเร็จ: ${syncResult.exceptionOrNull()?.message}", Toast.LENGTH_LONG).show()
            }
        }
    } catch (e: Exception) {
        Toast.makeText(this, "❌ เกิดข้อผิดพลาด: ${e.message}", Toast.LENGTH_LONG).show()
    } finally {
        // This runs on every path, including exceptions, so the sync button never stays disabled.
        binding.btnEmptySyncCloud.isEnabled = true
        binding.btnEmptySyncCloud.text = "🔄 ซิงก์เมนู & เชื่อมต่อจากคลาวด์"
    }
}
