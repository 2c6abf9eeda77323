/*
 * Declares Room access to the shifts table: insert-or-replace and update writes, lookups by status
 * or id, a full wipe, and the highest shift number per store and branch.
 */
package com.aldetra.pos.data.local.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import com.aldetra.pos.data.local.entity.PosShiftEntity

@Dao
interface PosShiftDao {

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertShift(shift: PosShiftEntity): Long

    /**
     * Matches the row by primary key and returns how many rows changed, 0 when no stored shift has
     * that key.
     */
    @Update
    suspend fun updateShift(shift: PosShiftEntity): Int

    /**
     * If several rows are OPEN the most recently opened one is returned; null when none is
     * open.
     */
    @Query("SELECT * FROM shifts WHERE status = 'OPEN' ORDER BY openedAtTimestamp DESC LIMIT 1")
    suspend fun getCurrentOpenShift(): PosShiftEntity?

    @Query("SELECT * FROM shifts WHERE status = 'CLOSED' ORDER BY closedAtTimestamp DESC")
    suspend fun getClosedShifts(): List<PosShiftEntity>

    /**
     * MAX over no rows gives SQL NULL, so a store and branch with no shifts yet returns null
     * rather than 0.
     */
    @Query("SELECT MAX(shiftNumber) FROM shifts WHERE storeCode = :storeCode AND branchId = :branchId")
    suspend fun getMaxShiftNumber(storeCode: String, branchId: String): Long?

    @Query("DELETE FROM shifts")
    suspend fun clearAllShifts(): Int

    @Query("SELECT * FROM shifts ORDER BY openedAtTimestamp DESC")
    suspend fun getAllShifts(): List<PosShiftEntity>

    @Query("SELECT * FROM shifts WHERE shiftId = :shiftId LIMIT 1")
    suspend fun getShiftById(shiftId: String): PosShiftEntity?
}
