/*
 * Sends a daily dashboard payload to the activity's printer helper and returns its print execution
 * result.
 */
package com.aldetra.pos.ui

import com.aldetra.pos.printer.ReceiptRenderer
import com.aldetra.pos.printer.SunmiPrinterHelper

fun MainActivity.executeDailyDashboardPrint(payload: ReceiptRenderer.DailyDashboardReceiptPayload): SunmiPrinterHelper.PrintExecutionResult = printerHelper.executePrintDailyDashboard(payload)
