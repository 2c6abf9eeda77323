/*
 * Adds a suspending alias on the network ESC/POS helper that prints a daily dashboard payload.
 */
package com.aldetra.pos.ui

import com.aldetra.pos.printer.EscPosNetworkPrinterHelper
import com.aldetra.pos.printer.ReceiptRenderer

suspend fun EscPosNetworkPrinterHelper.printDailyDashboardForResult(
    payload: ReceiptRenderer.DailyDashboardReceiptPayload,
) = printDailyDashboard(payload)
