/*
 * Sends a fixed demo slip to a network printer so a user can confirm that the address and port
 * accept a print. The slip shows connection details and a sample kitchen order with Thai and
 * English text. It runs on the IO dispatcher and reports success or failure as a Result carrying a
 * Thai message.
 */
package com.aldetra.pos.printer

import android.text.Layout
import android.util.Log
import com.aldetra.pos.printer.EscPosNetworkPrinterHelper.PrintElement
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun EscPosNetworkPrinterHelper.testPrint(
    targetIp: String,
    targetPort: Int
): Result<String> = withContext(Dispatchers.IO) {
    val ip = targetIp.trim()
    // An address that is blank after trimming fails before any network access is attempted.
    if (ip.isBlank()) {
        return@withContext Result.failure(IllegalArgumentException("กรุณาระบุ IP Address ของเครื่องพิมพ์"))
    }
    try {
        // Build the test slip's print elements
        val elements = listOf(
            PrintElement.Text("ALDETRA POS", 34f, true, Layout.Alignment.ALIGN_CENTER),
            PrintElement.Text("ทดสอบเครื่องพิมพ์ Xprinter XP-C260M", 23f, true, Layout.Alignment.ALIGN_CENTER),
            PrintElement.Separator(true),
            PrintElement.Text("สถานะ: เชื่อมต่อสำเร็จสมบูรณ์ (ONLINE OK)", 23f, true),
            PrintElement.Text("IP Address: $ip (Port: $targetPort)", 23f),
            PrintElement.Text("โหมดการพิมพ์: 80mm HD Thai/EN/ZH Graphic Raster", 22f),
            PrintElement.Text("การตัดกระดาษ: สั่งตัดอัตโนมัติ (AUTO-CUT OK)", 22f),
            PrintElement.Separator(false),
            PrintElement.Text("ตัวอย่างใบสั่งครัว:", 24f, true),
            PrintElement.Text("โต๊ะ / TABLE: T-01 (2 ท่าน)", 32f, true),
            PrintElement.Text("[x1] 1. Bacon Ham Cheese Pizza", 27f, true),
            PrintElement.Text("[x1] 2. พิซซ่าซีฟู้ดคลาสสิก (ไม่ใส่พริก)", 27f, true),
            PrintElement.Separator(false),
            PrintElement.Text("*** ระบบพร้อมพิมพ์ใบสั่งครัวภาษาไทย-อังกฤษ-จีน ***", 21f, true, Layout.Alignment.ALIGN_CENTER)
        )

        // Rendering happens before the socket send and inside the same try, so a rendering error
        // is reported through the same catch as a connection failure.
        val rawBytes = renderElementsToRasterCommands(elements)
        sendRawBytesToPrinter(ip, targetPort, rawBytes)
        Result.success("เชื่อมต่อและสั่งพิมพ์ทดสอบออกเครื่อง Xprinter ($ip:$targetPort) สำเร็จ!")
    } catch (ex: Exception) {
        Log.e(TAG, "Test print to $ip:$targetPort failed", ex)
        // The failure message always names the target and appends the cause's message, which
        // appears as "null" when the exception has none.
        Result.failure(Exception("ไม่สามารถเชื่อมต่อ $ip:$targetPort (${ex.message})"))
    }
}
