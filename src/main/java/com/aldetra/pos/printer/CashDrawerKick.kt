/*
 * Opens the cash drawer through the network printer helper at that helper's own address and port,
 * and logs the outcome under the Sunmi helper's tag.
 */
package com.aldetra.pos.printer

import android.util.Log

/**
 * Sends a cash drawer kick through the IP printer and logs the outcome.
 */
class CashDrawerKick(
    private val netPrinter: EscPosNetworkPrinterHelper,
    private val printer: SunmiPrinterHelper,
) {
    suspend fun kick() {
        try {
            val result = netPrinter.openCashDrawerAttempt(netPrinter.ipAddress, netPrinter.port)
            // A failed Result is only logged as a warning, and exceptions thrown by the attempt
            // are caught below and logged rather than rethrown.
            if (result.isSuccess) {
                Log.i(printer.TAG, "Cash drawer kick sent to IP printer ${netPrinter.ipAddress}")
            } else {
                Log.w(
                    printer.TAG,
                    "IP printer drawer kick failed: ${result.exceptionOrNull()?.message}",
                )
            }
        } catch (e: Exception) {
            Log.e(printer.TAG, "Error kicking drawer via IP printer", e)
        }
    }
}
