/*
 * Marks a batch of order items as sent to the kitchen, with status PRINTED, a round number and a
 * send time. It builds an UPDATE with one placeholder per item id and binds round, timestamp, then
 * the ids. It runs the UPDATE in a transaction on the DAO's database and returns the number of
 * rows changed.
 */
package com.aldetra.pos.data.local.dao

import androidx.room.util.appendPlaceholders
import androidx.room.util.newStringBuilder
import androidx.sqlite.db.SupportSQLiteStatement
import java.util.concurrent.Callable

class MarkItemsSentToKitchenCallable(
  private val itemIds: List<Long>,
  private val dao: OrderDao_Impl,
  private val round: Int,
  private val timestamp: Long,
) : Callable<Int> {
  override fun call(): Int {
    val _stringBuilder: StringBuilder = newStringBuilder()
    _stringBuilder.append("UPDATE order_items SET isSentToKitchen = 1, kitchenStatus = 'PRINTED', round = ")
    _stringBuilder.append("?")
    _stringBuilder.append(", sentAtTimestamp = ")
    _stringBuilder.append("?")
    _stringBuilder.append(" WHERE id IN (")
    val _inputSize: Int = itemIds.size
    // Writes one comma-separated ? per id, so three ids give IN (?,?,?); the loop below must bind
    // exactly itemIds.size values.
    appendPlaceholders(_stringBuilder, _inputSize)
    _stringBuilder.append(")")
    val _sql: String = _stringBuilder.toString()
    val _stmt: SupportSQLiteStatement = dao.__db.compileStatement(_sql)
    var _argIndex: Int = 1
    _stmt.bindLong(_argIndex, round.toLong())
    _argIndex = 2
    _stmt.bindLong(_argIndex, timestamp)
    // Ids start at index 3 because indexes 1 and 2 hold round and timestamp; ids [7, 9] bind at 3
    // and 4.
    _argIndex = 3
    for (_item: Long in itemIds) {
      _stmt.bindLong(_argIndex, _item)
      _argIndex++
    }
    dao.__db.beginTransaction()
    try {
      val _result: Int = _stmt.executeUpdateDelete()
      dao.__db.setTransactionSuccessful()
      return _result
    } finally {
      dao.__db.endTransaction()
    }
  }
}
