/*
 * Returns shiftManager's open shift, which may be null.
 */
package com.aldetra.pos.ui

import com.aldetra.pos.data.local.entity.PosShiftEntity

//โหลดกะปัจจุบัน
internal suspend fun MainActivity.loadCurrentShiftTask(): PosShiftEntity? {
    return shiftManager.getCurrentOpenShift()
}
