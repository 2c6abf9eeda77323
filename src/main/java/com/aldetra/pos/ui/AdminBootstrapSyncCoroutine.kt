/*
 * Fetches terminal config from the cloud and applies it; the admin session opens only if a PIN is
 * configured after that. A failed fetch, a missing config or a still-missing PIN all end in the
 * same error toast.
 */
package com.aldetra.pos.ui

import android.widget.Button
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import com.aldetra.pos.AldetraApp

suspend fun MainActivity.adminBootstrapSyncCoroutine(app: AldetraApp, dialog: AlertDialog, btnSyncPin: Button) {
    try {
        val fetchResult = app.cloudSyncService.fetchTerminalConfigAndCommand()
        val baseConfig = fetchResult.getOrNull()?.posConfig
        
        if (fetchResult.isSuccess && baseConfig != null) {
            applyCloudPosConfig(baseConfig, true)
            if (adminAuthManager.isPinConfigured()) {
                isAdminSessionAuthenticated = true
                dialog.dismiss()
                Toast.makeText(this@adminBootstrapSyncCoroutine, "✅ ดึง Admin PIN และการตั้งค่าจาก Web Portal เรียบร้อย!", Toast.LENGTH_LONG).show()
                showAdminTokenRecoveryDialog()
                return
            }
        }
        Toast.makeText(this@adminBootstrapSyncCoroutine, "❌ ยังไม่พบการตั้งค่า PIN จากเว็บ กรุณายืนยันด้วยบัญชีร้านค้าด้านบน", Toast.LENGTH_LONG).show()
    } finally {
        btnSyncPin.isEnabled = true
        btnSyncPin.text = "🔄 ดึง PIN จากเว็บ"
    }
}
