/*
 * Sends a shift report payload to the activity's printer helper and returns its print execution
 * result.
 */
package com.aldetra.pos.ui

import com.aldetra.pos.printer.ReceiptRenderer
import com.aldetra.pos.printer.SunmiPrinterHelper

fun MainActivity.executeShiftReportPrint(
    payload: ReceiptRenderer.ShiftReceiptPayload,
): SunmiPrinterHelper.PrintExecutionResult = printerHelper.executePrintShiftReport(payload)
