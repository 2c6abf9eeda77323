package com.aldetra.pos.data.local.entity

/**
 * Menu item entity for the restaurant menu catalog.
 */
data class MenuEntity(
    val id: String,
    val name: String,                // Menu item name
    val category: String,            // e.g., "อาหารจานหลัก", "เครื่องดื่ม", "ของทานเล่น"
    val priceSatang: Long,           // Price in satang
    val description: String = "",    // Optional description
    val isAvailable: Boolean = true  // Whether the item is currently available
)
