/*
 * Sends a test print to a kitchen station's printer and shows the result as a toast. The caller
 * gives only the IP address, and the helper supplies the port for that station.
 */
package com.aldetra.pos.ui

import android.widget.Toast
import com.aldetra.pos.printer.EscPosNetworkPrinterHelper

/**
 * Kitchen station test print helper extracted from MainActivity.
 */

suspend fun MainActivity.testStation(ip: String, helper: EscPosNetworkPrinterHelper, station: EscPosNetworkPrinterHelper.KitchenStation) {
    Toast.makeText(this, "กำลังทดสอบพิมพ์ไปยัง $ip...", Toast.LENGTH_SHORT).show()
    // Each station maps to its own port, so two stations can share one IP and be told apart by
    // port.
    val port = helper.getStationPort(station)
    val result = helper.testPrint(ip, port)
    if (result.isSuccess) {
        Toast.makeText(this, "✅ พิมพ์ ${station.thaiName} สำเร็จ!", Toast.LENGTH_SHORT).show()
    } else {
        Toast.makeText(this, "❌ เชื่อมต่อล้มเหลว: ${result.exceptionOrNull()?.message}", Toast.LENGTH_LONG).show()
    }
}
