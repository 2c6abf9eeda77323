package com.aldetra.pos.ui

import android.widget.Toast

import com.aldetra.pos.printer.EscPosNetworkPrinterHelper

// ทดสอบพิมพ์ไปยังเครื่องพิมพ์ครัวตามคำสั่งจาก Cloud
private suspend fun MainActivity.runCloudCommandPrintTest() {
    val printer = EscPosNetworkPrinterHelper(this)
    // A blank IP means no kitchen printer is set, so no print is attempted.
    if (printer.ipAddress.isBlank()) {
        Toast.makeText(this, "⚠️ ยังไม่ได้ระบุ IP เครื่องพิมพ์ครัวในระบบ", Toast.LENGTH_LONG).show()
    } else {
        val testRes = printer.testPrint()
        val toastMsg = if (testRes.isSuccess) "✅ ${testRes.getOrNull()}" else "❌ พิมพ์ครัวไม่สำเร็จ: ${testRes.exceptionOrNull()?.message}"
        Toast.makeText(this, toastMsg, Toast.LENGTH_LONG).show()
    }
}
