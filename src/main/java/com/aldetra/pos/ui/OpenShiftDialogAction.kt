/*
 * Opens a sales shift for a cashier with an opening float in satang, makes it the current shift,
 * sets the active cashier, confirms by toast, then runs the optional callback.
 */
package com.aldetra.pos.ui

import android.widget.Toast
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Open-shift dialog action helper extracted from MainActivity.
 */

internal suspend fun MainActivity.openShiftAndReport(cashierName: String, openingFloatSatang: Long, onSuccess: (() -> Unit)?) {
    try {
        // The shift is created on the IO dispatcher, and the steps after it run back on the
        // caller's context.
        val shift = withContext(Dispatchers.IO) { openShiftFor(cashierName, openingFloatSatang) }
        currentOpenShift = shift
        setActiveCashier(cashierName)
        Toast.makeText(this, "✅ เปิดรอบขาย #${shift.shiftNumber} สำเร็จ!", Toast.LENGTH_LONG).show()
        onSuccess?.invoke()
    } catch (e: Exception) {
        Toast.makeText(this, "เกิดข้อผิดพลาดในการเปิดรอบ: ${e.message}", Toast.LENGTH_LONG).show()
    }
}
