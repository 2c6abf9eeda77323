/*
 * Sends a shift-report payload to the network ESC/POS printer and returns its Result unchanged;
 * the activity receiver is unused.
 */
package com.aldetra.pos.ui

import com.aldetra.pos.printer.EscPosNetworkPrinterHelper
import com.aldetra.pos.printer.ReceiptRenderer

suspend fun MainActivity.printShiftReportTask(
    helper: EscPosNetworkPrinterHelper,
    payload: ReceiptRenderer.ShiftReceiptPayload
): Result<Unit> = helper.printShiftReport(payload)
