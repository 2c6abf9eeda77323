/*
 * Saves a new store, branch and terminal identity with forced override, and stores a terminal
 * token only when one is given. It then syncs the menu for the new store and reloads it. A toast
 * reports full success, a sync failure after saving, or an exception.
 */
package com.aldetra.pos.ui

import android.widget.Toast
import com.aldetra.pos.data.local.device.DeviceIdentityManager

/**
 * อัปเดตการตั้งค่าร้าน สาขา และเครื่อง แล้วซิงก์เมนูจาก Cloud
 */
suspend fun MainActivity.updateStoreConfiguration(
    idMgr: DeviceIdentityManager,
    newStore: String,
    newBranch: String,
    newTerminal: String,
    newToken: String,
    app: com.aldetra.pos.AldetraApp
) {
    try {
        idMgr.updateConfiguration(newStore, newBranch, newTerminal, forceOverride = true)
        // A blank token leaves the existing token and registration status untouched.
        if (newToken.isNotBlank()) {
            idMgr.setTerminalTokenDurable(newToken)
            idMgr.setCloudRegistrationStatus(true)
        }
        // A failed menu sync does not undo the saved settings; the message reports it instead.
        val syncResult = menuRepository.syncMenuWithCloud(app.cloudSyncService, newStore)
        // Reloads even after a failed sync.
        loadMenuData()
        val message = if (syncResult.isSuccess) {
            "บันทึกการตั้งค่าเครื่องและสาขาสำเร็จ"
        } else {
            "บันทึกการตั้งค่าเครื่องและสาขาแล้ว แต่ซิงก์เมนูไม่สำเร็จ: ${syncResult.exceptionOrNull()?.message}"
        }
        Toast.makeText(this@updateStoreConfiguration, message, Toast.LENGTH_LONG).show()
    } catch (e: Exception) {
        Toast.makeText(this@updateStoreConfiguration, "บันทึกล้มเหลว: ${e.message}", Toast.LENGTH_LONG).show()
    }
}
