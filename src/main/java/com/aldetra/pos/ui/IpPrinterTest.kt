/*
 * Sends a test print to a network printer at the given IP and port, and shows the progress and
 * then the outcome as toasts.
 */
package com.aldetra.pos.ui

import android.widget.Toast
import com.aldetra.pos.printer.EscPosNetworkPrinterHelper

/**
 * IpPrinter network-print helpers extracted from MainActivity.
 */

suspend fun MainActivity.testIpPrinter(ip: String, port: Int, helper: EscPosNetworkPrinterHelper) {
    Toast.makeText(this, "กำลังเชื่อมต่อไปยัง $ip:$port...", Toast.LENGTH_SHORT).show()
    // testPrint returns a Result, and on success the toast shows the value it carries.
    val result = helper.testPrint(ip, port)
    if (result.isSuccess) {
        Toast.makeText(this, "✅ ${result.getOrNull()}", Toast.LENGTH_LONG).show()
    } else {
        // If the failure has no exception or no message, a fixed fallback text is shown.
        val errMsg = result.exceptionOrNull()?.message ?: "ไม่ทราบสาเหตุ"
        Toast.makeText(this, "❌ $errMsg", Toast.LENGTH_LONG).show()
    }
}
