/*
 * Shared UPDATE that swaps one idempotency key for another on every order except the given
 * orderId; binds new key, old key, orderId.
 */
package com.aldetra.pos.data.local.dao

import androidx.room.RoomDatabase
import androidx.room.SharedSQLiteStatement

class UpdateIdempotencyKeyStatement(
  database: RoomDatabase,
) : SharedSQLiteStatement(database) {
  public override fun createQuery(): String = "UPDATE orders SET idempotencyKey = ? WHERE idempotencyKey = ? AND orderId != ?"
}
