/*
 * Turns a shift report payload's text lines into styled print elements, renders them to raster
 * commands and sends them to a network printer on the IO dispatcher. It returns
 * Result.success(Unit), or the caught exception as a failure.
 */
package com.aldetra.pos.printer

import android.text.Layout
import android.util.Log
import com.aldetra.pos.printer.EscPosNetworkPrinterHelper.PrintElement
import com.aldetra.pos.printer.ReceiptRenderer.ShiftReceiptPayload
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun EscPosNetworkPrinterHelper.printShiftReport(
    targetIp: String,
    payload: ShiftReceiptPayload,
    targetPort: Int,
): Result<Unit> = withContext(Dispatchers.IO) {
    val ip = targetIp.trim()
    if (ip.isBlank()) {
        return@withContext Result.failure(IllegalStateException("ไม่ได้ระบุ IP Address ของเครื่องพิมพ์"))
    }
    try {
        val lines = payload.allLines
        // Branch order matters: a line is tested as a separator first, then for the report title
        // keywords, then for the listed totals keywords. A line matching several conditions takes
        // the first matching style.
        val elements = lines.map { line ->
            when {
                isSeparatorLine(line, '=') -> PrintElement.Separator(true)
                isSeparatorLine(line, '-') -> PrintElement.Separator(false)
                line.contains("Z-REPORT") || line.contains("X-REPORT") || line.contains("ALDETRA") ->
                    PrintElement.Text(line.trim(), 25f, true, Layout.Alignment.ALIGN_CENTER)
                line.contains("ยอดขายรวม") || line.contains("เงินสดที่ควรมี") || line.contains("ส่วนต่าง") ->
                    PrintElement.Text(line, 24f, true)
                else -> PrintElement.Text(line, 21f, false)
            }
        }
        val rawBytes = renderElementsToRasterCommands(elements)
        sendRawBytesToPrinter(ip, targetPort, rawBytes)
        Result.success(Unit)
    } catch (ex: Exception) {
        Log.e(TAG, "Print shift report to $ip:$targetPort failed", ex)
        // Unlike the test-print functions, this returns the original exception unwrapped, so
        // callers can inspect its type.
        Result.failure(ex)
    }
}
