package com.aldetra.pos.data.local.dao

import android.database.Cursor
import android.os.CancellationSignal
import androidx.room.CoroutinesRoom
import androidx.room.RoomDatabase
import androidx.room.RoomSQLiteQuery
import androidx.room.RoomSQLiteQuery.Companion.acquire
import androidx.room.SharedSQLiteStatement
import androidx.room.util.createCancellationSignal
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.query
import androidx.sqlite.db.SupportSQLiteStatement
import com.aldetra.pos.data.local.entity.PrintAttemptLogEntity
import java.util.concurrent.Callable

@Suppress(names = ["UNCHECKED_CAST", "LocalVariableName"])
public class OrderDao_Impl(
  __db: RoomDatabase,
) : OrderDao {
  private val __db: RoomDatabase

  /**
   * Each shared statement is compiled once and reused. Every acquire must be matched by a release,
   * or later callers compile a fresh copy.
   */
  private val __preparedStmtOfUpdateOrderItemKitchenStatus: SharedSQLiteStatement

  private val __preparedStmtOfUpdateOrderTotals: SharedSQLiteStatement

  private val __preparedStmtOfUpdateOrderTaxType: SharedSQLiteStatement

  private val __preparedStmtOfUpdateOrderTableStatus: SharedSQLiteStatement

  private val __preparedStmtOfUpdateOrderGuestCount: SharedSQLiteStatement
  init {
    this.__db = __db
    this.__preparedStmtOfUpdateOrderItemKitchenStatus = object : SharedSQLiteStatement(__db) {
      public override fun createQuery(): String {
        val _query: String = "UPDATE order_items SET kitchenStatus = ? WHERE id = ?"
        return _query
      }
    }
    this.__preparedStmtOfUpdateOrderTotals = object : SharedSQLiteStatement(__db) {
      public override fun createQuery(): String {
        val _query: String = "UPDATE orders SET subtotalSatang = ?, vatSatang = ?, totalSatang = ? WHERE id = ?"
        return _query
      }
    }
    this.__preparedStmtOfUpdateOrderTaxType = object : SharedSQLiteStatement(__db) {
      public override fun createQuery(): String {
        val _query: String = "UPDATE orders SET taxType = ? WHERE id = ?"
        return _query
      }
    }
    this.__preparedStmtOfUpdateOrderTableStatus = object : SharedSQLiteStatement(__db) {
      public override fun createQuery(): String {
        val _query: String = "UPDATE orders SET tableStatus = ? WHERE id = ?"
        return _query
      }
    }
    this.__preparedStmtOfUpdateOrderGuestCount = object : SharedSQLiteStatement(__db) {
      public override fun createQuery(): String {
        val _query: String = "UPDATE orders SET guestCount = ? WHERE id = ?"
        return _query
      }
    }
  }

  /**
   * Arguments are bound in the order of the SQL placeholders, so status goes first and itemId
   * second, the reverse of the parameter order. The result is the number of rows changed, and 0
   * means no item has that id.
   */
  public override suspend fun updateOrderItemKitchenStatus(itemId: Long, status: String): Int = CoroutinesRoom.execute(__db, true, object : Callable<Int> {
    public override fun call(): Int {
      val _stmt: SupportSQLiteStatement = __preparedStmtOfUpdateOrderItemKitchenStatus.acquire()
      var _argIndex: Int = 1
      _stmt.bindString(_argIndex, status)
      _argIndex = 2
      _stmt.bindLong(_argIndex, itemId)
      // The statement is acquired before the transaction begins, and the outer finally returns it
      // to the shared slot even when the update or the transaction throws.
      try {
        __db.beginTransaction()
        try {
          val _tmp: Int = _stmt.executeUpdateDelete()
          // The update is committed only if this call is reached. An exception skips it, and
          // endTransaction then rolls the change back.
          __db.setTransactionSuccessful()
          return _tmp
        } finally {
          __db.endTransaction()
        }
      } finally {
        __preparedStmtOfUpdateOrderItemKitchenStatus.release(_stmt)
      }
    }
  })

  /**
   * Amounts are whole satang stored exactly as passed. Nothing here checks that subtotal plus VAT
   * equals the total.
   */
  public override suspend fun updateOrderTotals(
    orderId: String,
    subtotalSatang: Long,
    vatSatang: Long,
    totalSatang: Long,
  ): Int = CoroutinesRoom.execute(__db, true, object : Callable<Int> {
    public override fun call(): Int {
      val _stmt: SupportSQLiteStatement = __preparedStmtOfUpdateOrderTotals.acquire()
      var _argIndex: Int = 1
      _stmt.bindLong(_argIndex, subtotalSatang)
      _argIndex = 2
      _stmt.bindLong(_argIndex, vatSatang)
      _argIndex = 3
      _stmt.bindLong(_argIndex, totalSatang)
      _argIndex = 4
      _stmt.bindString(_argIndex, orderId)
      try {
        __db.beginTransaction()
        try {
          val _tmp: Int = _stmt.executeUpdateDelete()
          __db.setTransactionSuccessful()
          return _tmp
        } finally {
          __db.endTransaction()
        }
      } finally {
        __preparedStmtOfUpdateOrderTotals.release(_stmt)
      }
    }
  })

  public override suspend fun updateOrderTaxType(orderId: String, taxType: String): Int = CoroutinesRoom.execute(__db, true, object : Callable<Int> {
    public override fun call(): Int {
      val _stmt: SupportSQLiteStatement = __preparedStmtOfUpdateOrderTaxType.acquire()
      var _argIndex: Int = 1
      _stmt.bindString(_argIndex, taxType)
      _argIndex = 2
      _stmt.bindString(_argIndex, orderId)
      try {
        __db.beginTransaction()
        try {
          val _tmp: Int = _stmt.executeUpdateDelete()
          __db.setTransactionSuccessful()
          return _tmp
        } finally {
          __db.endTransaction()
        }
      } finally {
        __preparedStmtOfUpdateOrderTaxType.release(_stmt)
      }
    }
  })

  public override suspend fun updateOrderTableStatus(orderId: String, tableStatus: String): Int = CoroutinesRoom.execute(__db, true, object : Callable<Int> {
    public override fun call(): Int {
      val _stmt: SupportSQLiteStatement = __preparedStmtOfUpdateOrderTableStatus.acquire()
      var _argIndex: Int = 1
      _stmt.bindString(_argIndex, tableStatus)
      _argIndex = 2
      _stmt.bindString(_argIndex, orderId)
      try {
        __db.beginTransaction()
        try {
          val _tmp: Int = _stmt.executeUpdateDelete()
          __db.setTransactionSuccessful()
          return _tmp
        } finally {
          __db.endTransaction()
        }
      } finally {
        __preparedStmtOfUpdateOrderTableStatus.release(_stmt)
      }
    }
  })

  public override suspend fun updateOrderGuestCount(orderId: String, guestCount: Int): Int = CoroutinesRoom.execute(__db, true, object : Callable<Int> {
    public override fun call(): Int {
      val _stmt: SupportSQLiteStatement = __preparedStmtOfUpdateOrderGuestCount.acquire()
      var _argIndex: Int = 1
      // SQLite binds integers as 64-bit values, so guestCount is widened to Long before binding.
      _stmt.bindLong(_argIndex, guestCount.toLong())
      _argIndex = 2
      _stmt.bindString(_argIndex, orderId)
      try {
        __db.beginTransaction()
        try {
          val _tmp: Int = _stmt.executeUpdateDelete()
          __db.setTransactionSuccessful()
          return _tmp
        } finally {
          __db.endTransaction()
        }
      } finally {
        __preparedStmtOfUpdateOrderGuestCount.release(_stmt)
      }
    }
  })

  public override suspend fun getPrintLogsByOrder(orderId: String): List<PrintAttemptLogEntity> {
    // Attempts for the order come back newest first. An order with no attempts returns an empty
    // list, not null.
    val _sql: String = "SELECT * FROM print_logs WHERE orderId = ? ORDER BY attemptTimestamp DESC"
    val _statement: RoomSQLiteQuery = acquire(_sql, 1)
    var _argIndex: Int = 1
    _statement.bindString(_argIndex, orderId)
    // The signal lets a cancelled coroutine interrupt the running query.
    val _cancellationSignal: CancellationSignal? = createCancellationSignal()
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, object : Callable<List<PrintAttemptLogEntity>> {
      public override fun call(): List<PrintAttemptLogEntity> {
        val _cursor: Cursor = query(__db, _statement, false, null)
        try {
          // With SELECT *, a renamed or dropped column fails here with an exception instead of
          // being read from the wrong index.
          val _cursorIndexOfId: Int = getColumnIndexOrThrow(_cursor, "id")
          val _cursorIndexOfOrderId: Int = getColumnIndexOrThrow(_cursor, "orderId")
          val _cursorIndexOfAttemptTimestamp: Int = getColumnIndexOrThrow(_cursor, "attemptTimestamp")
          val _cursorIndexOfIsReprint: Int = getColumnIndexOrThrow(_cursor, "isReprint")
          val _cursorIndexOfStatus: Int = getColumnIndexOrThrow(_cursor, "status")
          val _cursorIndexOfMessage: Int = getColumnIndexOrThrow(_cursor, "message")
          // The list is presized to the row count so it never grows while filling.
          val _result: MutableList<PrintAttemptLogEntity> = ArrayList<PrintAttemptLogEntity>(_cursor.getCount())
          while (_cursor.moveToNext()) {
            val _item: PrintAttemptLogEntity
            val _tmpId: Long
            _tmpId = _cursor.getLong(_cursorIndexOfId)
            val _tmpOrderId: String
            _tmpOrderId = _cursor.getString(_cursorIndexOfOrderId)
            val _tmpAttemptTimestamp: Long
            _tmpAttemptTimestamp = _cursor.getLong(_cursorIndexOfAttemptTimestamp)
            val _tmpIsReprint: Boolean
            val _tmp: Int
            _tmp = _cursor.getInt(_cursorIndexOfIsReprint)
            // isReprint is stored as an integer, and any nonzero value reads as true.
            _tmpIsReprint = _tmp != 0
            val _tmpStatus: String
            _tmpStatus = _cursor.getString(_cursorIndexOfStatus)
            val _tmpMessage: String
            _tmpMessage = _cursor.getString(_cursorIndexOfMessage)
            _item = PrintAttemptLogEntity(_tmpId,_tmpOrderId,_tmpAttemptTimestamp,_tmpIsReprint,_tmpStatus,_tmpMessage)
            _result.add(_item)
          }
          return _result
        } finally {
          // The cursor is closed before the query object is released, on both normal return and
          // exception.
          _cursor.close()
          _statement.release()
        }
      }
    })
  }

  public override suspend fun getMaxSequenceNumber(
    storeCode: String,
    branchId: String,
    terminalId: String,
  ): Long? {
    // Only orders whose orderSource is 'POS_COUNTER' count toward the highest sequence number;
    // orders from any other source never raise it.
    val _sql: String = "SELECT MAX(sequenceNumber) FROM orders WHERE storeCode = ? AND branchId = ? AND terminalId = ? AND orderSource = 'POS_COUNTER'"
    val _statement: RoomSQLiteQuery = acquire(_sql, 3)
    var _argIndex: Int = 1
    _statement.bindString(_argIndex, storeCode)
    _argIndex = 2
    _statement.bindString(_argIndex, branchId)
    _argIndex = 3
    _statement.bindString(_argIndex, terminalId)
    val _cancellationSignal: CancellationSignal? = createCancellationSignal()
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, object : Callable<Long?> {
      public override fun call(): Long? {
        val _cursor: Cursor = query(__db, _statement, false, null)
        try {
          val _result: Long?
          if (_cursor.moveToFirst()) {
            val _tmp: Long?
            if (_cursor.isNull(0)) {
              _tmp = null
            } else {
              _tmp = _cursor.getLong(0)
            }
            _result = _tmp
          } else {
            // An aggregate query should always yield a row; this branch keeps the result null if
            // the cursor is empty anyway.
            _result = null
          }
          return _result
        } finally {
          _cursor.close()
          _statement.release()
        }
      }
    })
  }

  /**
   * Without branchId, this takes the highest number across every branch of the store for that
   * terminal, so it can exceed the per-branch result.
   */
  public override suspend fun getMaxSequenceNumber(storeCode: String, terminalId: String): Long? {
    val _sql: String = "SELECT MAX(sequenceNumber) FROM orders WHERE storeCode = ? AND terminalId = ? AND orderSource = 'POS_COUNTER'"
    val _statement: RoomSQLiteQuery = acquire(_sql, 2)
    var _argIndex: Int = 1
    _statement.bindString(_argIndex, storeCode)
    _argIndex = 2
    _statement.bindString(_argIndex, terminalId)
    val _cancellationSignal: CancellationSignal? = createCancellationSignal()
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, object : Callable<Long?> {
      public override fun call(): Long? {
        val _cursor: Cursor = query(__db, _statement, false, null)
        try {
          val _result: Long?
          if (_cursor.moveToFirst()) {
            val _tmp: Long?
            if (_cursor.isNull(0)) {
              _tmp = null
            } else {
              _tmp = _cursor.getLong(0)
            }
            _result = _tmp
          } else {
            _result = null
          }
          return _result
        } finally {
          _cursor.close()
          _statement.release()
        }
      }
    })
  }

  /**
   * No type converters are required, since every column maps to a plain Long, Int, Boolean or
   * String.
   */
  public companion object {
    @JvmStatic
    public fun getRequiredConverters(): List<Class<*>> = emptyList()
  }
}
