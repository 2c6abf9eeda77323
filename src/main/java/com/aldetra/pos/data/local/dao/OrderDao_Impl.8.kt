package com.aldetra.pos.data.local.dao

import android.database.Cursor
import android.os.CancellationSignal
import androidx.room.CoroutinesRoom
import androidx.room.RoomDatabase
import androidx.room.RoomSQLiteQuery
import androidx.room.util.createCancellationSignal
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.query
import com.aldetra.pos.`data`.local.entity.OrderEntity
import java.util.concurrent.Callable

/**
 * Runs each order query on the given database and maps each row of the orders table into an
 * OrderEntity. Every query acquires its own statement and hands it back when the query ends.
 */
public class OrderDao_Impl(
  __db: RoomDatabase,
) : OrderDao {
  internal val __db: RoomDatabase

  init {
    this.__db = __db
  }

  /**
   * Counts every row in the orders table, whatever its payment, sync or print status.
   */
  override suspend fun getOrderCount(): Int {
    val _sql: String = "SELECT COUNT(*) FROM orders"
    val _statement: RoomSQLiteQuery = RoomSQLiteQuery.acquire(_sql, 0)
    // Lets cancelling the calling coroutine abort the query while it is still running, not only
    // after it returns.
    val _cancellationSignal: CancellationSignal = createCancellationSignal()
    // The false flag means the query does not open its own transaction, so it sees whatever state
    // the database is in when it runs.
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, object : Callable<Int> {
      override fun call(): Int {
        val _cursor: Cursor = query(__db, _statement, false, null)
        try {
          // An empty result counts as zero orders
          return if (_cursor.moveToFirst()) _cursor.getInt(0) else 0
        } finally {
          // The cursor is closed and the statement released in finally, so an exception during
          // reading still frees both. The statement must not be touched after release.
          _cursor.close()
          _statement.release()
        }
      }
    })
  }

  /**
   * Returns only orders whose payment status is exactly 'PAID' for the given shift, oldest first.
   * Orders with a NULL shiftId never match, because comparing NULL with = is never true in SQL. A
   * shift with no paid orders gives an empty list, not null.
   */
  override suspend fun getPaidOrdersByShiftId(shiftId: String): List<OrderEntity> {
    // 'PAID' is compared case-sensitively with the stored string, so any status written with other
    // casing or spelling is left out of the result.
    val _sql: String =
        "SELECT * FROM orders WHERE shiftId = ? AND paymentStatus = 'PAID' ORDER BY timestamp ASC"
    val _statement: RoomSQLiteQuery = RoomSQLiteQuery.acquire(_sql, 1)
    var _argIndex: Int = 1
    // Bind positions start at 1 and must follow the order of the ? placeholders in the SQL.
    _statement.bindString(_argIndex, shiftId)
    val _cancellationSignal: CancellationSignal = createCancellationSignal()
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, object : Callable<List<OrderEntity>> {
      override fun call(): List<OrderEntity> {
        val _cursor: Cursor = query(__db, _statement, false, null)
        try {
          // Indices are looked up by column name once before the loop, so the column order that
          // SELECT * returns does not matter. Renaming or dropping any of these columns makes the
          // lookup throw before any row is read.
          val _cursorIndexOfOrderId: Int = getColumnIndexOrThrow(_cursor, "orderId")
          val _cursorIndexOfOrderNumber: Int = getColumnIndexOrThrow(_cursor, "orderNumber")
          val _cursorIndexOfSequenceNumber: Int = getColumnIndexOrThrow(_cursor, "sequenceNumber")
          val _cursorIndexOfStoreCode: Int = getColumnIndexOrThrow(_cursor, "storeCode")
          val _cursorIndexOfBranchId: Int = getColumnIndexOrThrow(_cursor, "branchId")
          val _cursorIndexOfTerminalId: Int = getColumnIndexOrThrow(_cursor, "terminalId")
          val _cursorIndexOfDeviceInstallationId: Int = getColumnIndexOrThrow(_cursor, "deviceInstallationId")
          val _cursorIndexOfIdempotencyKey: Int = getColumnIndexOrThrow(_cursor, "idempotencyKey")
          val _cursorIndexOfTableNumber: Int = getColumnIndexOrThrow(_cursor, "tableNumber")
          val _cursorIndexOfTaxType: Int = getColumnIndexOrThrow(_cursor, "taxType")
          val _cursorIndexOfSubtotalSatang: Int = getColumnIndexOrThrow(_cursor, "subtotalSatang")
          val _cursorIndexOfVatSatang: Int = getColumnIndexOrThrow(_cursor, "vatSatang")
          val _cursorIndexOfTotalSatang: Int = getColumnIndexOrThrow(_cursor, "totalSatang")
          val _cursorIndexOfTimestamp: Int = getColumnIndexOrThrow(_cursor, "timestamp")
          val _cursorIndexOfPaymentMethod: Int = getColumnIndexOrThrow(_cursor, "paymentMethod")
          val _cursorIndexOfSyncStatus: Int = getColumnIndexOrThrow(_cursor, "syncStatus")
          val _cursorIndexOfRetryCount: Int = getColumnIndexOrThrow(_cursor, "retryCount")
          val _cursorIndexOfLastSyncAttemptTimestamp: Int = getColumnIndexOrThrow(_cursor, "lastSyncAttemptTimestamp")
          val _cursorIndexOfSyncErrorMessage: Int = getColumnIndexOrThrow(_cursor, "syncErrorMessage")
          val _cursorIndexOfPrintStatus: Int = getColumnIndexOrThrow(_cursor, "printStatus")
          val _cursorIndexOfPrintCount: Int = getColumnIndexOrThrow(_cursor, "printCount")
          val _cursorIndexOfOrderSource: Int = getColumnIndexOrThrow(_cursor, "orderSource")
          val _cursorIndexOfPaymentStatus: Int = getColumnIndexOrThrow(_cursor, "paymentStatus")
          val _cursorIndexOfCustomerNote: Int = getColumnIndexOrThrow(_cursor, "customerNote")
          val _cursorIndexOfRemotePrintJobId: Int = getColumnIndexOrThrow(_cursor, "remotePrintJobId")
          val _cursorIndexOfActivePrintClaimId: Int = getColumnIndexOrThrow(_cursor, "activePrintClaimId")
          val _cursorIndexOfShiftId: Int = getColumnIndexOrThrow(_cursor, "shiftId")
          val _cursorIndexOfCashierName: Int = getColumnIndexOrThrow(_cursor, "cashierName")
          val _cursorIndexOfGuestCount: Int = getColumnIndexOrThrow(_cursor, "guestCount")
          val _cursorIndexOfTableStatus: Int = getColumnIndexOrThrow(_cursor, "tableStatus")
          // The list is sized to the row count up front, so it does not need to grow while rows
          // are added.
          val _result: MutableList<OrderEntity> = ArrayList<OrderEntity>(_cursor.getCount())
          while (_cursor.moveToNext()) {
            val _item: OrderEntity
            val _tmpOrderId: String
            _tmpOrderId = _cursor.getString(_cursorIndexOfOrderId)
            val _tmpOrderNumber: String
            _tmpOrderNumber = _cursor.getString(_cursorIndexOfOrderNumber)
            val _tmpSequenceNumber: Long
            _tmpSequenceNumber = _cursor.getLong(_cursorIndexOfSequenceNumber)
            val _tmpStoreCode: String
            _tmpStoreCode = _cursor.getString(_cursorIndexOfStoreCode)
            val _tmpBranchId: String
            _tmpBranchId = _cursor.getString(_cursorIndexOfBranchId)
            val _tmpTerminalId: String
            _tmpTerminalId = _cursor.getString(_cursorIndexOfTerminalId)
            val _tmpDeviceInstallationId: String
            _tmpDeviceInstallationId = _cursor.getString(_cursorIndexOfDeviceInstallationId)
            val _tmpIdempotencyKey: String
            _tmpIdempotencyKey = _cursor.getString(_cursorIndexOfIdempotencyKey)
            val _tmpTableNumber: String
            _tmpTableNumber = _cursor.getString(_cursorIndexOfTableNumber)
            val _tmpTaxType: String
            _tmpTaxType = _cursor.getString(_cursorIndexOfTaxType)
            val _tmpSubtotalSatang: Long
            _tmpSubtotalSatang = _cursor.getLong(_cursorIndexOfSubtotalSatang)
            val _tmpVatSatang: Long
            _tmpVatSatang = _cursor.getLong(_cursorIndexOfVatSatang)
            val _tmpTotalSatang: Long
            _tmpTotalSatang = _cursor.getLong(_cursorIndexOfTotalSatang)
            val _tmpTimestamp: Long
            _tmpTimestamp = _cursor.getLong(_cursorIndexOfTimestamp)
            val _tmpPaymentMethod: String
            _tmpPaymentMethod = _cursor.getString(_cursorIndexOfPaymentMethod)
            val _tmpSyncStatus: String
            _tmpSyncStatus = _cursor.getString(_cursorIndexOfSyncStatus)
            val _tmpRetryCount: Int
            _tmpRetryCount = _cursor.getInt(_cursorIndexOfRetryCount)
            // Nullable columns are checked with isNull first, because getLong and getInt read a
            // SQL NULL as 0. Without the check, a missing sync attempt time would turn into
            // timestamp 0 instead of null.
            val _tmpLastSyncAttemptTimestamp: Long?
            if (_cursor.isNull(_cursorIndexOfLastSyncAttemptTimestamp)) {
              _tmpLastSyncAttemptTimestamp = null
            } else {
              _tmpLastSyncAttemptTimestamp = _cursor.getLong(_cursorIndexOfLastSyncAttemptTimestamp)
            }
            val _tmpSyncErrorMessage: String?
            if (_cursor.isNull(_cursorIndexOfSyncErrorMessage)) {
              _tmpSyncErrorMessage = null
            } else {
              _tmpSyncErrorMessage = _cursor.getString(_cursorIndexOfSyncErrorMessage)
            }
            val _tmpPrintStatus: String
            _tmpPrintStatus = _cursor.getString(_cursorIndexOfPrintStatus)
            val _tmpPrintCount: Int
            _tmpPrintCount = _cursor.getInt(_cursorIndexOfPrintCount)
            val _tmpOrderSource: String
            _tmpOrderSource = _cursor.getString(_cursorIndexOfOrderSource)
            val _tmpPaymentStatus: String
            _tmpPaymentStatus = _cursor.getString(_cursorIndexOfPaymentStatus)
            val _tmpCustomerNote: String
            _tmpCustomerNote = _cursor.getString(_cursorIndexOfCustomerNote)
            val _tmpRemotePrintJobId: String?
            if (_cursor.isNull(_cursorIndexOfRemotePrintJobId)) {
              _tmpRemotePrintJobId = null
            } else {
              _tmpRemotePrintJobId = _cursor.getString(_cursorIndexOfRemotePrintJobId)
            }
            val _tmpActivePrintClaimId: String?
            if (_cursor.isNull(_cursorIndexOfActivePrintClaimId)) {
              _tmpActivePrintClaimId = null
            } else {
              _tmpActivePrintClaimId = _cursor.getString(_cursorIndexOfActivePrintClaimId)
            }
            val _tmpShiftId: String?
            if (_cursor.isNull(_cursorIndexOfShiftId)) {
              _tmpShiftId = null
            } else {
              _tmpShiftId = _cursor.getString(_cursorIndexOfShiftId)
            }
            val _tmpCashierName: String
            _tmpCashierName = _cursor.getString(_cursorIndexOfCashierName)
            val _tmpGuestCount: Int
            _tmpGuestCount = _cursor.getInt(_cursorIndexOfGuestCount)
            val _tmpTableStatus: String
            _tmpTableStatus = _cursor.getString(_cursorIndexOfTableStatus)
            // Arguments are passed by position, so their order must match the OrderEntity
            // constructor exactly. Swapping two values of the same type, such as subtotalSatang
            // and vatSatang, would still compile but store each amount in the other field.
            _item = OrderEntity(_tmpOrderId,_tmpOrderNumber,_tmpSequenceNumber,_tmpStoreCode,_tmpBranchId,_tmpTerminalId,_tmpDeviceInstallationId,_tmpIdempotencyKey,_tmpTableNumber,_tmpTaxType,_tmpSubtotalSatang,_tmpVatSatang,_tmpTotalSatang,_tmpTimestamp,_tmpPaymentMethod,_tmpSyncStatus,_tmpRetryCount,_tmpLastSyncAttemptTimestamp,_tmpSyncErrorMessage,_tmpPrintStatus,_tmpPrintCount,_tmpOrderSource,_tmpPaymentStatus,_tmpCustomerNote,_tmpRemotePrintJobId,_tmpActivePrintClaimId,_tmpShiftId,_tmpCashierName,_tmpGuestCount,_tmpTableStatus)
            _result.add(_item)
          }
          // Rows keep the ascending timestamp order from the SQL, and the loop does not reorder or
          // filter them.
          return _result
        } finally {
          _cursor.close()
          _statement.release()
        }
      }
    })
  }

  /**
   * Returns paid orders whose timestamp falls in the closed range from startTime to endTime,
   * oldest first. Both ends are included: with startTime 1000 and endTime 2000, orders stamped
   * 1000 and 2000 are both returned. If startTime is greater than endTime, nothing matches and the
   * list is empty. The timestamps must use the same unit and epoch as the stored timestamp column.
   */
  override suspend fun getPaidOrdersBetween(startTime: Long, endTime: Long): List<OrderEntity> {
    val _sql: String =
        "SELECT * FROM orders WHERE timestamp >= ? AND timestamp <= ? AND paymentStatus = 'PAID' ORDER BY timestamp ASC"
    val _statement: RoomSQLiteQuery = RoomSQLiteQuery.acquire(_sql, 2)
    var _argIndex: Int = 1
    // startTime goes to placeholder 1, the lower bound, and endTime to placeholder 2, the upper
    // bound. Swapping them gives an empty result rather than an error.
    _statement.bindLong(_argIndex, startTime)
    _argIndex = 2
    _statement.bindLong(_argIndex, endTime)
    val _cancellationSignal: CancellationSignal = createCancellationSignal()
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, object : Callable<List<OrderEntity>> {
      override fun call(): List<OrderEntity> {
        val _cursor: Cursor = query(__db, _statement, false, null)
        try {
          val _cursorIndexOfOrderId: Int = getColumnIndexOrThrow(_cursor, "orderId")
          val _cursorIndexOfOrderNumber: Int = getColumnIndexOrThrow(_cursor, "orderNumber")
          val _cursorIndexOfSequenceNumber: Int = getColumnIndexOrThrow(_cursor, "sequenceNumber")
          val _cursorIndexOfStoreCode: Int = getColumnIndexOrThrow(_cursor, "storeCode")
          val _cursorIndexOfBranchId: Int = getColumnIndexOrThrow(_cursor, "branchId")
          val _cursorIndexOfTerminalId: Int = getColumnIndexOrThrow(_cursor, "terminalId")
          val _cursorIndexOfDeviceInstallationId: Int = getColumnIndexOrThrow(_cursor, "deviceInstallationId")
          val _cursorIndexOfIdempotencyKey: Int = getColumnIndexOrThrow(_cursor, "idempotencyKey")
          val _cursorIndexOfTableNumber: Int = getColumnIndexOrThrow(_cursor, "tableNumber")
          val _cursorIndexOfTaxType: Int = getColumnIndexOrThrow(_cursor, "taxType")
          val _cursorIndexOfSubtotalSatang: Int = getColumnIndexOrThrow(_cursor, "subtotalSatang")
          val _cursorIndexOfVatSatang: Int = getColumnIndexOrThrow(_cursor, "vatSatang")
          val _cursorIndexOfTotalSatang: Int = getColumnIndexOrThrow(_cursor, "totalSatang")
          val _cursorIndexOfTimestamp: Int = getColumnIndexOrThrow(_cursor, "timestamp")
          val _cursorIndexOfPaymentMethod: Int = getColumnIndexOrThrow(_cursor, "paymentMethod")
          val _cursorIndexOfSyncStatus: Int = getColumnIndexOrThrow(_cursor, "syncStatus")
          val _cursorIndexOfRetryCount: Int = getColumnIndexOrThrow(_cursor, "retryCount")
          val _cursorIndexOfLastSyncAttemptTimestamp: Int = getColumnIndexOrThrow(_cursor, "lastSyncAttemptTimestamp")
          val _cursorIndexOfSyncErrorMessage: Int = getColumnIndexOrThrow(_cursor, "syncErrorMessage")
          val _cursorIndexOfPrintStatus: Int = getColumnIndexOrThrow(_cursor, "printStatus")
          val _cursorIndexOfPrintCount: Int = getColumnIndexOrThrow(_cursor, "printCount")
          val _cursorIndexOfOrderSource: Int = getColumnIndexOrThrow(_cursor, "orderSource")
          val _cursorIndexOfPaymentStatus: Int = getColumnIndexOrThrow(_cursor, "paymentStatus")
          val _cursorIndexOfCustomerNote: Int = getColumnIndexOrThrow(_cursor, "customerNote")
          val _cursorIndexOfRemotePrintJobId: Int = getColumnIndexOrThrow(_cursor, "remotePrintJobId")
          val _cursorIndexOfActivePrintClaimId: Int = getColumnIndexOrThrow(_cursor, "activePrintClaimId")
          val _cursorIndexOfShiftId: Int = getColumnIndexOrThrow(_cursor, "shiftId")
          val _cursorIndexOfCashierName: Int = getColumnIndexOrThrow(_cursor, "cashierName")
          val _cursorIndexOfGuestCount: Int = getColumnIndexOrThrow(_cursor, "guestCount")
          val _cursorIndexOfTableStatus: Int = getColumnIndexOrThrow(_cursor, "tableStatus")
          val _result: MutableList<OrderEntity> = ArrayList<OrderEntity>(_cursor.getCount())
          while (_cursor.moveToNext()) {
            val _item: OrderEntity
            val _tmpOrderId: String
            _tmpOrderId = _cursor.getString(_cursorIndexOfOrderId)
            val _tmpOrderNumber: String
            _tmpOrderNumber = _cursor.getString(_cursorIndexOfOrderNumber)
            val _tmpSequenceNumber: Long
            _tmpSequenceNumber = _cursor.getLong(_cursorIndexOfSequenceNumber)
            val _tmpStoreCode: String
            _tmpStoreCode = _cursor.getString(_cursorIndexOfStoreCode)
            val _tmpBranchId: String
            _tmpBranchId = _cursor.getString(_cursorIndexOfBranchId)
            val _tmpTerminalId: String
            _tmpTerminalId = _cursor.getString(_cursorIndexOfTerminalId)
            val _tmpDeviceInstallationId: String
            _tmpDeviceInstallationId = _cursor.getString(_cursorIndexOfDeviceInstallationId)
            val _tmpIdempotencyKey: String
            _tmpIdempotencyKey = _cursor.getString(_cursorIndexOfIdempotencyKey)
            val _tmpTableNumber: String
            _tmpTableNumber = _cursor.getString(_cursorIndexOfTableNumber)
            val _tmpTaxType: String
            _tmpTaxType = _cursor.getString(_cursorIndexOfTaxType)
            val _tmpSubtotalSatang: Long
            _tmpSubtotalSatang = _cursor.getLong(_cursorIndexOfSubtotalSatang)
            val _tmpVatSatang: Long
            _tmpVatSatang = _cursor.getLong(_cursorIndexOfVatSatang)
            val _tmpTotalSatang: Long
            _tmpTotalSatang = _cursor.getLong(_cursorIndexOfTotalSatang)
            val _tmpTimestamp: Long
            _tmpTimestamp = _cursor.getLong(_cursorIndexOfTimestamp)
            val _tmpPaymentMethod: String
            _tmpPaymentMethod = _cursor.getString(_cursorIndexOfPaymentMethod)
            val _tmpSyncStatus: String
            _tmpSyncStatus = _cursor.getString(_cursorIndexOfSyncStatus)
            val _tmpRetryCount: Int
            _tmpRetryCount = _cursor.getInt(_cursorIndexOfRetryCount)
            val _tmpLastSyncAttemptTimestamp: Long?
            if (_cursor.isNull(_cursorIndexOfLastSyncAttemptTimestamp)) {
              _tmpLastSyncAttemptTimestamp = null
            } else {
              _tmpLastSyncAttemptTimestamp = _cursor.getLong(_cursorIndexOfLastSyncAttemptTimestamp)
            }
            val _tmpSyncErrorMessage: String?
            if (_cursor.isNull(_cursorIndexOfSyncErrorMessage)) {
              _tmpSyncErrorMessage = null
            } else {
              _tmpSyncErrorMessage = _cursor.getString(_cursorIndexOfSyncErrorMessage)
            }
            val _tmpPrintStatus: String
            _tmpPrintStatus = _cursor.getString(_cursorIndexOfPrintStatus)
            val _tmpPrintCount: Int
            _tmpPrintCount = _cursor.getInt(_cursorIndexOfPrintCount)
            val _tmpOrderSource: String
            _tmpOrderSource = _cursor.getString(_cursorIndexOfOrderSource)
            val _tmpPaymentStatus: String
            _tmpPaymentStatus = _cursor.getString(_cursorIndexOfPaymentStatus)
            val _tmpCustomerNote: String
            _tmpCustomerNote = _cursor.getString(_cursorIndexOfCustomerNote)
            val _tmpRemotePrintJobId: String?
            if (_cursor.isNull(_cursorIndexOfRemotePrintJobId)) {
              _tmpRemotePrintJobId = null
            } else {
              _tmpRemotePrintJobId = _cursor.getString(_cursorIndexOfRemotePrintJobId)
            }
            val _tmpActivePrintClaimId: String?
            if (_cursor.isNull(_cursorIndexOfActivePrintClaimId)) {
              _tmpActivePrintClaimId = null
            } else {
              _tmpActivePrintClaimId = _cursor.getString(_cursorIndexOfActivePrintClaimId)
            }
            val _tmpShiftId: String?
            if (_cursor.isNull(_cursorIndexOfShiftId)) {
              _tmpShiftId = null
            } else {
              _tmpShiftId = _cursor.getString(_cursorIndexOfShiftId)
            }
            val _tmpCashierName: String
            _tmpCashierName = _cursor.getString(_cursorIndexOfCashierName)
            val _tmpGuestCount: Int
            _tmpGuestCount = _cursor.getInt(_cursorIndexOfGuestCount)
            val _tmpTableStatus: String
            _tmpTableStatus = _cursor.getString(_cursorIndexOfTableStatus)
            // This mapping repeats the one in getPaidOrdersByShiftId column for column. A change
            // to either copy has to be made in both, or the two queries will build different
            // entities from the same row.
            _item = OrderEntity(_tmpOrderId,_tmpOrderNumber,_tmpSequenceNumber,_tmpStoreCode,_tmpBranchId,_tmpTerminalId,_tmpDeviceInstallationId,_tmpIdempotencyKey,_tmpTableNumber,_tmpTaxType,_tmpSubtotalSatang,_tmpVatSatang,_tmpTotalSatang,_tmpTimestamp,_tmpPaymentMethod,_tmpSyncStatus,_tmpRetryCount,_tmpLastSyncAttemptTimestamp,_tmpSyncErrorMessage,_tmpPrintStatus,_tmpPrintCount,_tmpOrderSource,_tmpPaymentStatus,_tmpCustomerNote,_tmpRemotePrintJobId,_tmpActivePrintClaimId,_tmpShiftId,_tmpCashierName,_tmpGuestCount,_tmpTableStatus)
            _result.add(_item)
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
   * The list is empty because every column in these queries maps straight to a String, Long or
   * Int, so no type converters are needed to read them.
   */
  public companion object {
    @JvmStatic
    public fun getRequiredConverters(): List<Class<*>> = emptyList()
  }
}
