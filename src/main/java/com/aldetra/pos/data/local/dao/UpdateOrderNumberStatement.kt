/*
 * Shared UPDATE that gives orders holding an order number a new one, skipping one orderId; binds
 * new, old, excluded orderId.
 */
package com.aldetra.pos.data.local.dao

import androidx.room.RoomDatabase
import androidx.room.SharedSQLiteStatement

class UpdateOrderNumberStatement(
  database: RoomDatabase,
) : SharedSQLiteStatement(database) {
  public override fun createQuery(): String = "UPDATE orders SET orderNumber = ? WHERE orderNumber = ? AND orderId != ?"
}
