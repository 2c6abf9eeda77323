/*
 * Shared UPDATE that sets one order's satang subtotal, VAT and total, its note and its timestamp,
 * with orderId bound last.
 */
package com.aldetra.pos.data.local.dao

import androidx.room.RoomDatabase
import androidx.room.SharedSQLiteStatement

class UpdateOrderTotalsStatement(
  database: RoomDatabase,
) : SharedSQLiteStatement(database) {
  public override fun createQuery(): String = "UPDATE orders SET subtotalSatang = ?, vatSatang = ?, totalSatang = ?, customerNote = ?, timestamp = ? WHERE orderId = ?"
}
