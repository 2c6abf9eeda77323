/*
 * Turns the pre-formatted lines of a daily dashboard payload into print elements, one per line. It
 * renders them with renderElementsToRasterCommands and sends the bytes to the printer in one call.
 * Any exception is logged and returned as a failed Result.
 */
package com.aldetra.pos.printer

import android.text.Layout
import android.util.Log
import com.aldetra.pos.printer.EscPosNetworkPrinterHelper.PrintElement

internal suspend fun EscPosNetworkPrinterHelper.printDailyDashboardJob(
    targetIp: String,
    payload: ReceiptRenderer.DailyDashboardReceiptPayload,
    targetPort: Int
): Result<Unit> {
    val cleanIp = targetIp.trim()
    if (cleanIp.isBlank()) return Result.failure(IllegalStateException("ไม่ได้ระบุ IP Address ของเครื่องพิมพ์"))

    return try {
        // Checks run in order and the first match wins: an '=' separator line becomes a double
        // rule, and a '-' separator line becomes a single rule. Title lines print centered at 25f
        // bold, key money lines at 24f bold, and all others at 21f regular. Separators are tested
        // first, so a line that isSeparatorLine accepts never becomes text, whatever it contains.
        val elements = payload.allLines.map { line ->
            when {
                isSeparatorLine(line, '=') -> PrintElement.Separator(isDouble = true)
                isSeparatorLine(line, '-') -> PrintElement.Separator(isDouble = false)
                line.contains("แดชบอร์ดรายวัน") || line.contains("ALDETRA RESTAURANT") -> {
                    // Only title lines are trimmed, so padding cannot shift their centering. Every
                    // other line keeps its leading and trailing spaces.
                    PrintElement.Text(line.trim(), 25f, true, Layout.Alignment.ALIGN_CENTER)
                }
                // เน้นฟอนต์ใหญ่เป็นพิเศษสำหรับข้อมูลการเงินหลัก
                line.contains("ยอดขายรวม") || line.contains("ยอดเฉลี่ยต่อหัว") || line.contains("ยอดเฉลี่ยต่อบิล") -> {
                    PrintElement.Text(line, 24f, true)
                }
                else -> PrintElement.Text(line, 21f, false)
            }
        }
        val finalBitmapData = renderElementsToRasterCommands(elements)
        sendRawBytesToPrinter(cleanIp, targetPort, finalBitmapData)
        Result.success(Unit)
    } catch (e: Exception) {
        Log.e(TAG, "Print daily dashboard to $cleanIp:$targetPort failed", e)
        Result.failure(e)
    }
}
