/*
 * Declares Room access to the menus table: REPLACE-on-conflict inserts, a full wipe, a count, and
 * reads that return only rows with isAvailable = 1, sorted by category then id, or by id within
 * one category.
 */
package com.aldetra.pos.data.local.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.aldetra.pos.data.local.entity.MenuEntity

@Dao
interface MenuDao {

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertAll(menus: List<MenuEntity>): List<Long>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(menu: MenuEntity): Long

    @Query("DELETE FROM menus")
    suspend fun clearAll(): Int

    @Query("SELECT * FROM menus WHERE isAvailable = 1 ORDER BY category ASC, id ASC")
    suspend fun getAllAvailableMenus(): List<MenuEntity>

    @Query("SELECT * FROM menus WHERE category = :category AND isAvailable = 1 ORDER BY id ASC")
    suspend fun getMenusByCategory(category: String): List<MenuEntity>

    /**
     * Counts every row, unavailable ones included, unlike the two reads above.
     */
    @Query("SELECT COUNT(*) FROM menus")
    suspend fun getMenuCount(): Int
}
