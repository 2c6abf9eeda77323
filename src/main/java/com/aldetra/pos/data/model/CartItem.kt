/*
 * Represents one order line for a menu item, with its kitchen-send state, round and stored
 * order-item id.
 */
package com.aldetra.pos.data.model

import com.aldetra.pos.util.MoneyUtil

data class CartItem(
    val menuItem: MenuItem,
    var quantity: Int = 1,
    val itemNote: String = "",
    var isSentToKitchen: Boolean = false, // ✅ บอกว่าส่งครัวไปแล้วหรือยัง
    var kitchenStatus: String = "PENDING",
    var round: Int = 1,
    var orderItemId: Long? = null
) {
    /**
     * Uses whole-satang math, so 4500 satang times 2 gives 9000.
     */
    val lineTotalSatang: Long
        get() = menuItem.priceSatang * quantity
    val lineTotal: Double
        get() = MoneyUtil.satangToBaht(lineTotalSatang)
}
