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
        // A blank token leaves the stored token and registration status unchanged.
        if (newToken.isNotBlank()) {
            idMgr.setTerminalTokenDurable(newToken)
            idMgr.setCloudRegistrationStatus(true)
        }
        // A failed Result here does not reach the catch. The success message shows unless
        // something throws.
        menuRepository.syncMenuWithCloud(app.cloudSyncService, newStore)
        loadMenuData()
        Toast.makeText(this@updateStoreConfiguration, "บันทึกการตั้งค่าเครื่องและสาขาสำเร็จ", Toast.LENGTH_LONG).show()
    } catch (e: Exception) {
        Toast.makeText(this@updateStoreConfiguration, "บันทึกล้มเหลว: ${e.message}", Toast.LENGTH_LONG).show()
    }
}
