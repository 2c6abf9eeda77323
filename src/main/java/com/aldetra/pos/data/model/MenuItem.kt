/*
 * Describes a menu item with translated text and a price kept as whole satang, with a constructor
 * that converts a baht price through MoneyUtil. Category text shaped like "main / sub" is split
 * into parts each time it is read.
 */
package com.aldetra.pos.data.model

import com.aldetra.pos.util.MoneyUtil

data class MenuItem(
    val id: String,
    val name: String,
    val category: String,
    val priceSatang: Long,
    val description: String = "",
    val nameEn: String = "",
    val nameZh: String = "",
    val descriptionEn: String = "",
    val descriptionZh: String = "",
    val categoryEn: String = "",
    val categoryZh: String = "",
    val imageUrl: String = ""
) {
    // Constructor taking the price in baht
    constructor(
        id: String,
        name: String,
        category: String,
        price: Double,
        description: String = ""
    ) : this(
        id = id,
        name = name,
        category = category,
        priceSatang = MoneyUtil.bahtToSatang(price),
        description = description
    )

    val price: Double get() = MoneyUtil.satangToBaht(priceSatang)

    // ดึงหมวดหมู่หลัก (ตัดคำว่า / และเว้นวรรคออก)
    val mainCategory: String
        get() = if (category.contains(" / ")) {
            // "Drinks / Tea" gives "Drinks", but "Drinks/Tea" has no spaced separator and stays
            // whole.
            category.substringBefore(" / ").trim()
        } else {
            category.trim()
        }

    // ดึงหมวดหมู่ย่อย (ตัดคำว่า ... / ออก)
    val subCategory: String
        get() = if (category.contains(" / ")) {
            // Only the first separator splits, so "A / B / C" gives "B / C".
            category.substringAfter(" / ").trim()
        } else {
            ""
        }
}
