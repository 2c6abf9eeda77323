/*
 * Sends a fixed three-part command sequence to the printer at the given address to open the cash
 * drawer. Success or failure comes back as a Result rather than being thrown.
 */
package com.aldetra.pos.printer

import android.util.Log
import java.io.ByteArrayOutputStream

internal suspend fun EscPosNetworkPrinterHelper.openCashDrawerAttempt(targetIp: String, targetPort: Int): Result<Unit> {
    val cleanIp = targetIp.trim()
    // A blank or whitespace-only address fails at once, before any bytes are built or sent.
    if (cleanIp.isBlank()) return Result.failure(IllegalStateException("ไม่ได้ระบุ IP Address ของเครื่องพิมพ์"))

    return try {
        // The three sequences are buffered and sent in a single call, so they arrive as one
        // payload. Any exception from sending becomes a failed Result.
        val bos = ByteArrayOutputStream()
        bos.write(byteArrayOf(0x1B, 0x70, 0x00, 0x32, 0xFA.toByte()))
        bos.write(byteArrayOf(0x1B, 0x70, 0x01, 0x32, 0xFA.toByte()))
        bos.write(byteArrayOf(0x10, 0x14, 0x01, 0x00, 0x05))
        sendRawBytesToPrinter(cleanIp, targetPort, bos.toByteArray())
        Log.i(TAG, "Open cash drawer command sent successfully to $cleanIp:$targetPort")
        Result.success(Unit)
    } catch (e: Exception) {
        Log.e(TAG, "Open cash drawer command failed on $cleanIp:$targetPort", e)
        Result.failure(e)
    }
}
