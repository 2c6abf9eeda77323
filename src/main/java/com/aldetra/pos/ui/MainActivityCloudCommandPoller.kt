package com.aldetra.pos.ui

import android.widget.Toast
import androidx.lifecycle.lifecycleScope
import com.aldetra.pos.AldetraApp
import com.aldetra.pos.printer.EscPosNetworkPrinterHelper
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

private const val CLOUD_COMMAND_POLL_INTERVAL_MS = 5000L

/**
 * Asks the backend for this terminal's pending command (Web Portal) while the screen lives; a
 * terminal without a token is not bound yet and is skipped until it is. A failed fetch waits for
 * the next round.
 */
fun MainActivity.startCloudCommandPoller(app: AldetraApp) {
    lifecycleScope.launch {
        while (isActive) {
            if (!app.deviceIdentityManager.terminalToken.isNullOrBlank()) {
                val result = app.cloudSyncService.fetchTerminalConfigAndCommand().getOrNull()
                val cmd = result?.pendingCommand
                if (cmd != null) handleCloudCommand(result, cmd, app)
            }
            delay(CLOUD_COMMAND_POLL_INTERVAL_MS)
        }
    }
}

// ทดสอบพิมพ์ไปยังเครื่องพิมพ์ครัวตามคำสั่งจาก Cloud
suspend fun printKitchenTestTicket(activity: MainActivity) {
    val printer = EscPosNetworkPrinterHelper(activity)
    // A blank IP means no kitchen printer is set, so no print is attempted.
    if (printer.ipAddress.isBlank()) {
        Toast.makeText(activity, "⚠️ ยังไม่ได้ระบุ IP เครื่องพิมพ์ครัวในระบบ", Toast.LENGTH_LONG).show()
    } else {
        val testRes = printer.testPrint()
        val toastMsg = if (testRes.isSuccess) "✅ ${testRes.getOrNull()}" else "❌ พิมพ์ครัวไม่สำเร็จ: ${testRes.exceptionOrNull()?.message}"
        Toast.makeText(activity, toastMsg, Toast.LENGTH_LONG).show()
    }
}
