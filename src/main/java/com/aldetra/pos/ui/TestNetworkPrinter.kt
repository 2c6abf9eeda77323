/*
 * Shows the printer's address and port, runs a test print, then shows the returned success message
 * or the error message from the failure.
 */
package com.aldetra.pos.ui

import android.widget.Toast
import com.aldetra.pos.printer.EscPosNetworkPrinterHelper

suspend fun MainActivity.testNetworkPrinter(networkHelper: EscPosNetworkPrinterHelper) {
    Toast.makeText(this, "กำลังเชื่อมต่อไปยัง ${networkHelper.ipAddress}:${networkHelper.port}...", Toast.LENGTH_SHORT).show()
    networkHelper.testPrint()
        .onSuccess { msg -> Toast.makeText(this, "✅ $msg", Toast.LENGTH_LONG).show() }
        .onFailure { e -> Toast.makeText(this, "❌ เชื่อมต่อล้มเหลว: ${e.message}", Toast.LENGTH_LONG).show() }
}
