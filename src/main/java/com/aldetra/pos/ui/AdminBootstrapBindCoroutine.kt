/*
 * Binds this terminal by logging in to the cloud with the device's installation id; on success it
 * applies the returned POS config, saves the PIN, opens the admin session and moves on to the
 * recovery-token dialog, otherwise it restores the confirm button and toasts the error.
 */
package com.aldetra.pos.ui

import android.widget.Button
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import com.aldetra.pos.AldetraApp
import com.aldetra.pos.data.local.device.DeviceIdentityManager

suspend fun MainActivity.adminBootstrapBindCoroutine(
    app: AldetraApp,
    username: String,
    password: String,
    idMgr: DeviceIdentityManager,
    pin: String,
    dialog: AlertDialog,
    btnPositive: Button
) {
    val cloudSyncService = app.cloudSyncService
    val bindResult = cloudSyncService.selfBindTerminalWithLogin(username, password, idMgr.getInstallationId())
    
    if (bindResult.isSuccess) {
        val bindInfo = bindResult.getOrNull()
        applyCloudPosConfig(bindInfo?.posConfig, true)
        // The PIN is saved only after the bind succeeds, so a rejected login never reaches this
        // call.
        adminAuthManager.setPinFromCloudOrStoreAuth(pin)
        isAdminSessionAuthenticated = true
        refreshHeaderStoreDisplay()
        dialog.dismiss()
        Toast.makeText(this@adminBootstrapBindCoroutine, "✅ ตั้งค่ารหัส Admin PIN สำเร็จ!", Toast.LENGTH_LONG).show()
        showAdminTokenRecoveryDialog()
    } else {
        btnPositive.isEnabled = true
        btnPositive.text = "✅ ยืนยันและตั้งรหัส PIN"
        Toast.makeText(this@adminBootstrapBindCoroutine, "❌ ${bindResult.exceptionOrNull()?.message}", Toast.LENGTH_LONG).show()
    }
}
