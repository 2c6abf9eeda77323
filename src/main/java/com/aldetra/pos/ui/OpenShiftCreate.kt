package com.aldetra.pos.ui

import com.aldetra.pos.data.local.entity.PosShiftEntity

/**
 * Open-shift create helper extracted from MainActivity.
 */

internal suspend fun MainActivity.openShiftFor(cashierName: String, openingFloatSatang: Long): PosShiftEntity {
    // The float is in satang, so 50000 means 500 baht.
    return shiftManager.openShift(cashierName, openingFloatSatang)
}
