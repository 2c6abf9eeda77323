package com.aldetra.pos.data.local.entity

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Menu item entity for the restaurant menu catalog.
 */
@Entity(tableName = "menus")
data class MenuEntity(
    @PrimaryKey val id: String,
    val name: String,                // Menu item name
    val category: String,            // e.g., "อาหารจานหลัก", "เครื่องดื่ม", "ของทานเล่น"
    val priceSatang: Long,           // Price in satang
    val description: String = "",    // Optional description
    val isAvailable: Boolean = true  // Whether the item is currently available
)
