/*
 * Builds one numbered test slip, renders it to raster printer commands and sends them to a network
 * printer at the given address and port. It runs on the IO dispatcher and reports the outcome as a
 * Result instead of throwing. The steps run in a fixed order: trim and check the address, assemble
 * the elements, render them with renderElementsToRasterCommands, then send with
 * sendRawBytesToPrinter.
 */
package com.aldetra.pos.printer

import android.text.Layout
import android.util.Log
import com.aldetra.pos.printer.EscPosNetworkPrinterHelper.PrintElement
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Prints one numbered test slip.
 *
 * @param seqNo Index of the current test print.
 * @param totalCount Total number of planned test prints.
 * @param intervalSeconds Interval between prints, displayed on the slip.
 */
suspend fun EscPosNetworkPrinterHelper.printSequentialTestSlip(
    targetIp: String,
    seqNo: Int,
    totalCount: Int,
    intervalSeconds: Int,
    targetPort: Int,
): Result<String> = withContext(Dispatchers.IO) {
    val ip = targetIp.trim()
    // A blank address fails early with IllegalArgumentException, before any rendering or socket
    // work.
    if (ip.isBlank()) {
        return@withContext Result.failure(IllegalArgumentException("กรุณาระบุ IP Address ของเครื่องพิมพ์"))
    }
    try {
        val timestamp = SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale.US).format(Date())
        // Pads to at least two characters, so 3 becomes "03" while 12 and 120 stay as they are; -1
        // is already two characters and stays "-1".
        val seqLabel = seqNo.toString().padStart(2, '0')
        val totalLabel = totalCount.toString().padStart(2, '0')
        val elements = listOf(
            PrintElement.Text("ALDETRA PRINTER TEST", 26f, true, Layout.Alignment.ALIGN_CENTER),
            PrintElement.Separator(true),
            PrintElement.Text("TEST BILL #$seqLabel / $totalLabel", 38f, true, Layout.Alignment.ALIGN_CENTER),
            PrintElement.Separator(false),
            PrintElement.Text("เวลาส่ง: $timestamp", 22f, true),
            PrintElement.Text("ระยะห่างต่อบิล: $intervalSeconds วินาที", 22f),
            PrintElement.Text("ปลายทาง: $ip:$targetPort", 21f),
            PrintElement.Separator(true),
            PrintElement.Text(
                "*** ตรวจเช็กเลขเรียง #$seqLabel จาก $totalLabel ***",
                20f, true, Layout.Alignment.ALIGN_CENTER,
            ),
        )
        val rawBytes = renderElementsToRasterCommands(elements)
        sendRawBytesToPrinter(ip, targetPort, rawBytes)
        Result.success("ส่งบิลทดสอบ #$seqLabel/$totalLabel สำเร็จ")
    } catch (ex: Exception) {
        Log.e(TAG, "Sequential test print #$seqNo to $ip:$targetPort failed", ex)
        // Wraps the cause in a plain Exception that carries only its message, or the class name if
        // there is none, so callers lose the original type and the full trace reaches only the
        // log.
        Result.failure(Exception(ex.message ?: ex.javaClass.simpleName))
    }
}
