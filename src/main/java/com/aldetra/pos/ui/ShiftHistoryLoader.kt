/*
 * Returns all shifts exactly as shiftManager.getAllShifts gives them, with no filtering or
 * sorting; being suspend, it must be called from a coroutine.
 */
package com.aldetra.pos.ui

import com.aldetra.pos.data.local.entity.PosShiftEntity

/**
 * ShiftHistoryLoader — โหลดประวัติรอบขาย
 * แยก query/io logic จาก [MainActivity.showShiftHistoryDialog]
 */
class ShiftHistoryLoader(private val activity: MainActivity) {

    /**
     * ดึงข้อมูลรอบขายทั้งหมดที่บันทึกในฐานข้อมูล
     */
    suspend fun load(): List<PosShiftEntity> {
        val allShifts = activity.shiftManager.getAllShifts()
        return allShifts
    }
}
