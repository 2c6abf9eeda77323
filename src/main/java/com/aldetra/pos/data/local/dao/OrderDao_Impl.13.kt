package com.aldetra.pos.data.local.dao

import android.database.Cursor
import android.os.CancellationSignal
import androidx.collection.ArrayMap
import androidx.room.CoroutinesRoom
import androidx.room.RoomDatabase
import androidx.room.RoomSQLiteQuery
import androidx.room.RoomSQLiteQuery.Companion.acquire
import androidx.room.util.CursorUtil
import androidx.room.util.DBUtil
import androidx.room.util.RelationUtil
import androidx.room.util.StringUtil
import androidx.sqlite.db.SupportSQLiteQuery
import com.aldetra.pos.data.local.entity.OrderItemEntity
import java.util.concurrent.Callable

@Suppress("CAST_NEVER_SUCCEEDS", "UNCHECKED_CAST", "LocalVariableName",
    "REDUNDANT_PROJECTION", "RemoveRedundantQualifierName", "UNUSED_VARIABLE")
/**
 * Room DAO for order_items that reads rows into OrderItemEntity and runs the kitchen-send update.
 * Every read takes the order id as its only filter key and returns an empty list or null, never an
 * exception, when nothing matches.
 */
class OrderDao_Impl(
  __db: RoomDatabase,
) : OrderDao {
  private val __db: RoomDatabase

  init {
    this.__db = __db
  }

  public override suspend fun getUnsentItemsForOrder(orderId: String):
      List<OrderItemEntity> {
    // Cancelled lines are left out even though they are unsent. Ascending id keeps the lines in
    // the order they were inserted.
    val _sql: String =
        "SELECT * FROM order_items WHERE orderId = ? AND isSentToKitchen = 0 AND kitchenStatus != 'CANCELLED' ORDER BY id ASC"
    // SQLite bind indices start at 1, so the single orderId goes in slot 1.
    val _statement: RoomSQLiteQuery = acquire(_sql, 1)
    var _argIndex: Int = 1
    _statement.bindString(_argIndex, orderId)
    // The signal lets Room abort the running query when the calling coroutine is cancelled.
    val _cancellationSignal: CancellationSignal? = DBUtil.createCancellationSignal()
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, Callable<List<OrderItemEntity>>
        {
      val _cursor: Cursor = DBUtil.query(__db, _statement, false, null)
      try {
        // Columns are looked up by name, so a schema that lacks one of these columns fails here
        // instead of reading the wrong column.
        val _cursorIndexOfId: Int = CursorUtil.getColumnIndexOrThrow(_cursor, "id")
        val _cursorIndexOfOrderId: Int = CursorUtil.getColumnIndexOrThrow(_cursor, "orderId")
        val _cursorIndexOfMenuItemId: Int = CursorUtil.getColumnIndexOrThrow(_cursor, "menuItemId")
        val _cursorIndexOfMenuItemName: Int = CursorUtil.getColumnIndexOrThrow(_cursor,
            "menuItemName")
        val _cursorIndexOfCategory: Int = CursorUtil.getColumnIndexOrThrow(_cursor, "category")
        val _cursorIndexOfUnitPriceSatang: Int = CursorUtil.getColumnIndexOrThrow(_cursor,
            "unitPriceSatang")
        val _cursorIndexOfQuantity: Int = CursorUtil.getColumnIndexOrThrow(_cursor, "quantity")
        val _cursorIndexOfLineTotalSatang: Int = CursorUtil.getColumnIndexOrThrow(_cursor,
            "lineTotalSatang")
        val _cursorIndexOfItemNote: Int = CursorUtil.getColumnIndexOrThrow(_cursor, "itemNote")
        val _cursorIndexOfIsSentToKitchen: Int = CursorUtil.getColumnIndexOrThrow(_cursor,
            "isSentToKitchen")
        val _cursorIndexOfKitchenStatus: Int = CursorUtil.getColumnIndexOrThrow(_cursor,
            "kitchenStatus")
        val _cursorIndexOfRound: Int = CursorUtil.getColumnIndexOrThrow(_cursor, "round")
        val _cursorIndexOfSentAtTimestamp: Int = CursorUtil.getColumnIndexOrThrow(_cursor,
            "sentAtTimestamp")
        val _result: MutableList<OrderItemEntity> = ArrayList<OrderItemEntity>(_cursor.getCount())
        while (_cursor.moveToNext()) {
          val _item: OrderItemEntity
          val _tmpId: Long
          _tmpId = _cursor.getLong(_cursorIndexOfId)
          val _tmpOrderId: String
          _tmpOrderId = _cursor.getString(_cursorIndexOfOrderId)
          val _tmpMenuItemId: String
          _tmpMenuItemId = _cursor.getString(_cursorIndexOfMenuItemId)
          val _tmpMenuItemName: String
          _tmpMenuItemName = _cursor.getString(_cursorIndexOfMenuItemName)
          val _tmpCategory: String
          _tmpCategory = _cursor.getString(_cursorIndexOfCategory)
          val _tmpUnitPriceSatang: Long
          _tmpUnitPriceSatang = _cursor.getLong(_cursorIndexOfUnitPriceSatang)
          val _tmpQuantity: Int
          _tmpQuantity = _cursor.getInt(_cursorIndexOfQuantity)
          val _tmpLineTotalSatang: Long
          _tmpLineTotalSatang = _cursor.getLong(_cursorIndexOfLineTotalSatang)
          val _tmpItemNote: String
          _tmpItemNote = _cursor.getString(_cursorIndexOfItemNote)
          val _tmpIsSentToKitchen: Boolean
          val _tmp: Int
          // The flag is stored as an integer, and any non-zero value reads as true.
          _tmp = _cursor.getInt(_cursorIndexOfIsSentToKitchen)
          _tmpIsSentToKitchen = _tmp != 0
          val _tmpKitchenStatus: String
          _tmpKitchenStatus = _cursor.getString(_cursorIndexOfKitchenStatus)
          val _tmpRound: Int
          _tmpRound = _cursor.getInt(_cursorIndexOfRound)
          val _tmpSentAtTimestamp: Long?
          if (_cursor.isNull(_cursorIndexOfSentAtTimestamp)) {
            _tmpSentAtTimestamp = null
          } else {
            _tmpSentAtTimestamp = _cursor.getLong(_cursorIndexOfSentAtTimestamp)
          }
          _item = OrderItemEntity(_tmpId,_tmpOrderId,_tmpMenuItemId,_tmpMenuItemName,_tmpCategory,_tmpUnitPriceSatang,_tmpQuantity,_tmpLineTotalSatang,_tmpItemNote,_tmpIsSentToKitchen,_tmpKitchenStatus,_tmpRound,_tmpSentAtTimestamp)
          _result.add(_item)
        }
        _result
      } finally {
        // The cursor is closed before the statement goes back to Room's pool, and both happen even
        // when mapping throws.
        _cursor.close()
        _statement.release()
      }
    })
  }

  public override suspend fun getSentItemsForOrder(orderId: String): List<OrderItemEntity> {
    val _sql: String =
        "SELECT * FROM order_items WHERE orderId = ? AND isSentToKitchen = 1 ORDER BY round ASC, id ASC"
    val _statement: RoomSQLiteQuery = acquire(_sql, 1)
    var _argIndex: Int = 1
    _statement.bindString(_argIndex, orderId)
    val _cancellationSignal: CancellationSignal? = DBUtil.createCancellationSignal()
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, Callable<List<OrderItemEntity>>
        {
      val _cursor: Cursor = DBUtil.query(__db, _statement, false, null)
      try {
        val _cursorIndexOfId: Int = CursorUtil.getColumnIndexOrThrow(_cursor, "id")
        val _cursorIndexOfOrderId: Int = CursorUtil.getColumnIndexOrThrow(_cursor, "orderId")
        val _cursorIndexOfMenuItemId: Int = CursorUtil.getColumnIndexOrThrow(_cursor, "menuItemId")
        val _cursorIndexOfMenuItemName: Int = CursorUtil.getColumnIndexOrThrow(_cursor,
            "menuItemName")
        val _cursorIndexOfCategory: Int = CursorUtil.getColumnIndexOrThrow(_cursor, "category")
        val _cursorIndexOfUnitPriceSatang: Int = CursorUtil.getColumnIndexOrThrow(_cursor,
            "unitPriceSatang")
        val _cursorIndexOfQuantity: Int = CursorUtil.getColumnIndexOrThrow(_cursor, "quantity")
        val _cursorIndexOfLineTotalSatang: Int = CursorUtil.getColumnIndexOrThrow(_cursor,
            "lineTotalSatang")
        val _cursorIndexOfItemNote: Int = CursorUtil.getColumnIndexOrThrow(_cursor, "itemNote")
        val _cursorIndexOfIsSentToKitchen: Int = CursorUtil.getColumnIndexOrThrow(_cursor,
            "isSentToKitchen")
        val _cursorIndexOfKitchenStatus: Int = CursorUtil.getColumnIndexOrThrow(_cursor,
            "kitchenStatus")
        val _cursorIndexOfRound: Int = CursorUtil.getColumnIndexOrThrow(_cursor, "round")
        val _cursorIndexOfSentAtTimestamp: Int = CursorUtil.getColumnIndexOrThrow(_cursor,
            "sentAtTimestamp")
        val _result: MutableList<OrderItemEntity> = ArrayList<OrderItemEntity>(_cursor.getCount())
        while (_cursor.moveToNext()) {
          val _item: OrderItemEntity
          val _tmpId: Long
          _tmpId = _cursor.getLong(_cursorIndexOfId)
          val _tmpOrderId: String
          _tmpOrderId = _cursor.getString(_cursorIndexOfOrderId)
          val _tmpMenuItemId: String
          _tmpMenuItemId = _cursor.getString(_cursorIndexOfMenuItemId)
          val _tmpMenuItemName: String
          _tmpMenuItemName = _cursor.getString(_cursorIndexOfMenuItemName)
          val _tmpCategory: String
          _tmpCategory = _cursor.getString(_cursorIndexOfCategory)
          val _tmpUnitPriceSatang: Long
          _tmpUnitPriceSatang = _cursor.getLong(_cursorIndexOfUnitPriceSatang)
          val _tmpQuantity: Int
          _tmpQuantity = _cursor.getInt(_cursorIndexOfQuantity)
          val _tmpLineTotalSatang: Long
          _tmpLineTotalSatang = _cursor.getLong(_cursorIndexOfLineTotalSatang)
          val _tmpItemNote: String
          _tmpItemNote = _cursor.getString(_cursorIndexOfItemNote)
          val _tmpIsSentToKitchen: Boolean
          val _tmp: Int
          _tmp = _cursor.getInt(_cursorIndexOfIsSentToKitchen)
          _tmpIsSentToKitchen = _tmp != 0
          val _tmpKitchenStatus: String
          _tmpKitchenStatus = _cursor.getString(_cursorIndexOfKitchenStatus)
          val _tmpRound: Int
          _tmpRound = _cursor.getInt(_cursorIndexOfRound)
          val _tmpSentAtTimestamp: Long?
          if (_cursor.isNull(_cursorIndexOfSentAtTimestamp)) {
            _tmpSentAtTimestamp = null
          } else {
            _tmpSentAtTimestamp = _cursor.getLong(_cursorIndexOfSentAtTimestamp)
          }
          _item = OrderItemEntity(_tmpId,_tmpOrderId,_tmpMenuItemId,_tmpMenuItemName,_tmpCategory,_tmpUnitPriceSatang,_tmpQuantity,_tmpLineTotalSatang,_tmpItemNote,_tmpIsSentToKitchen,_tmpKitchenStatus,_tmpRound,_tmpSentAtTimestamp)
          _result.add(_item)
        }
        _result
      } finally {
        _cursor.close()
        _statement.release()
      }
    })
  }

  public override suspend fun getMaxRoundForOrder(orderId: String): Int? {
    val _sql: String =
        "SELECT MAX(round) FROM order_items WHERE orderId = ? AND isSentToKitchen = 1"
    val _statement: RoomSQLiteQuery = acquire(_sql, 1)
    var _argIndex: Int = 1
    _statement.bindString(_argIndex, orderId)
    val _cancellationSignal: CancellationSignal? = DBUtil.createCancellationSignal()
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, Callable<Int?> {
      val _cursor: Cursor = DBUtil.query(__db, _statement, false, null)
      try {
        val _result: Int?
        if (_cursor.moveToFirst()) {
          val _tmp: Int?
          if (_cursor.isNull(0)) {
            _tmp = null
          } else {
            _tmp = _cursor.getInt(0)
          }
          _result = _tmp
        } else {
          _result = null
        }
        _result
      } finally {
        _cursor.close()
        _statement.release()
      }
    })
  }

  /**
   * The true flag runs the update inside a database transaction. The Int returned is whatever the
   * callable reports.
   */
  public override suspend fun markItemsSentToKitchen(
    itemIds: List<Long>,
    round: Int,
    timestamp: Long,
  ): Int = CoroutinesRoom.execute(__db, true, MarkItemsSentToKitchenCallable(itemIds, round,
      timestamp))

  /**
   * Fills each list already placed in the map, keyed by orderId, with that order's items. Only
   * keys present beforehand receive rows. The lists are appended to, not cleared.
   */
  private fun
      __fetchRelationshiporderItemsAscomAldetraPosDataLocalEntityOrderItemEntity(_map: ArrayMap<String, ArrayList<OrderItemEntity>>):
      Unit {
    val __mapKeySet: Set<String> = _map.keys
    // No keys means no query, so an empty IN () is never built.
    if (__mapKeySet.isEmpty()) {
      return
    }
    // Large key sets are split into batches that stay under SQLite's bind-argument limit
    if (_map.size > 999) {
      RelationUtil.recursiveFetchArrayMap(_map, true) {
        __fetchRelationshiporderItemsAscomAldetraPosDataLocalEntityOrderItemEntity(it)
      }
      return
    }
    val _stringBuilder: StringBuilder = StringUtil.newStringBuilder()
    // Columns are listed explicitly so that the fixed indices below match this order. Reordering
    // this list requires renumbering them.
    _stringBuilder.append("SELECT `id`,`orderId`,`menuItemId`,`menuItemName`,`category`,`unitPriceSatang`,`quantity`,`lineTotalSatang`,`itemNote`,`isSentToKitchen`,`kitchenStatus`,`round`,`sentAtTimestamp` FROM `order_items` WHERE `orderId` IN (")
    val _inputSize: Int = __mapKeySet.size
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize)
    _stringBuilder.append(")")
    val _sql: String = _stringBuilder.toString()
    // There is one bind argument per key. For example, 3 order ids produce "IN (?,?,?)" and an
    // argument count of 3.
    val _argCount: Int = 0 + _inputSize
    val _stmt: RoomSQLiteQuery = acquire(_sql, _argCount)
    var _argIndex: Int = 1
    for (_item: String in __mapKeySet) {
      _stmt.bindString(_argIndex, _item)
      _argIndex++
    }
    val _cursor: Cursor = DBUtil.query(__db, _stmt, false, null)
    try {
      // If the cursor has no orderId column, rows cannot be matched to keys, so every list is left
      // as it was.
      val _itemKeyIndex: Int = CursorUtil.getColumnIndex(_cursor, "orderId")
      if (_itemKeyIndex == -1) {
        return
      }
      val _cursorIndexOfId: Int = 0
      val _cursorIndexOfOrderId: Int = 1
      val _cursorIndexOfMenuItemId: Int = 2
      val _cursorIndexOfMenuItemName: Int = 3
      val _cursorIndexOfCategory: Int = 4
      val _cursorIndexOfUnitPriceSatang: Int = 5
      val _cursorIndexOfQuantity: Int = 6
      val _cursorIndexOfLineTotalSatang: Int = 7
      val _cursorIndexOfItemNote: Int = 8
      val _cursorIndexOfIsSentToKitchen: Int = 9
      val _cursorIndexOfKitchenStatus: Int = 10
      val _cursorIndexOfRound: Int = 11
      val _cursorIndexOfSentAtTimestamp: Int = 12
      while (_cursor.moveToNext()) {
        val _tmpKey: String
        _tmpKey = _cursor.getString(_itemKeyIndex)
        val _tmpRelation: ArrayList<OrderItemEntity>? = _map[_tmpKey]
        // Rows whose orderId has no entry in the map are skipped.
        if (_tmpRelation != null) {
          val _item_1: OrderItemEntity
          val _tmpId: Long
          _tmpId = _cursor.getLong(_cursorIndexOfId)
          val _tmpOrderId: String
          _tmpOrderId = _cursor.getString(_cursorIndexOfOrderId)
          val _tmpMenuItemId: String
          _tmpMenuItemId = _cursor.getString(_cursorIndexOfMenuItemId)
          val _tmpMenuItemName: String
          _tmpMenuItemName = _cursor.getString(_cursorIndexOfMenuItemName)
          val _tmpCategory: String
          _tmpCategory = _cursor.getString(_cursorIndexOfCategory)
          val _tmpUnitPriceSatang: Long
          _tmpUnitPriceSatang = _cursor.getLong(_cursorIndexOfUnitPriceSatang)
          val _tmpQuantity: Int
          _tmpQuantity = _cursor.getInt(_cursorIndexOfQuantity)
          val _tmpLineTotalSatang: Long
          _tmpLineTotalSatang = _cursor.getLong(_cursorIndexOfLineTotalSatang)
          val _tmpItemNote: String
          _tmpItemNote = _cursor.getString(_cursorIndexOfItemNote)
          val _tmpIsSentToKitchen: Boolean
          val _tmp: Int
          _tmp = _cursor.getInt(_cursorIndexOfIsSentToKitchen)
          _tmpIsSentToKitchen = _tmp != 0
          val _tmpKitchenStatus: String
          _tmpKitchenStatus = _cursor.getString(_cursorIndexOfKitchenStatus)
          val _tmpRound: Int
          _tmpRound = _cursor.getInt(_cursorIndexOfRound)
          val _tmpSentAtTimestamp: Long?
          if (_cursor.isNull(_cursorIndexOfSentAtTimestamp)) {
            _tmpSentAtTimestamp = null
          } else {
            _tmpSentAtTimestamp = _cursor.getLong(_cursorIndexOfSentAtTimestamp)
          }
          _item_1 = OrderItemEntity(_tmpId,_tmpOrderId,_tmpMenuItemId,_tmpMenuItemName,_tmpCategory,_tmpUnitPriceSatang,_tmpQuantity,_tmpLineTotalSatang,_tmpItemNote,_tmpIsSentToKitchen,_tmpKitchenStatus,_tmpRound,_tmpSentAtTimestamp)
          _tmpRelation.add(_item_1)
        }
      }
    } finally {
      // This cursor is closed here, but the statement acquired above is never released in this
      // function.
      _cursor.close()
    }
  }

  public companion object {
    @JvmStatic
    public fun getRequiredConverters(): List<Class<*>> = emptyList()
  }
}
