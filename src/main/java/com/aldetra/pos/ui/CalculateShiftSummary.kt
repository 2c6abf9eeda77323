/*
 * Hands the live shift summary calculation to the activity's shift manager and returns its result
 * unchanged.
 */
package com.aldetra.pos.ui

import com.aldetra.pos.data.local.entity.PosShiftEntity
import com.aldetra.pos.data.local.shift.ShiftManager

suspend fun calculateShiftSummary(activity: MainActivity, shift: PosShiftEntity): ShiftManager.ShiftLiveSummary {
    return activity.shiftManager.calculateShiftSummary(shift)
}
