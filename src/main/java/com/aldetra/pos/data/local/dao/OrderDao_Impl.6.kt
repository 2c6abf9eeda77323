package com.aldetra.pos.data.local.dao

import android.database.Cursor
import android.os.CancellationSignal
import androidx.collection.ArrayMap
import androidx.room.CoroutinesRoom.Companion.execute
import androidx.room.RoomDatabase
import androidx.room.RoomSQLiteQuery
import androidx.room.RoomSQLiteQuery.Companion.acquire
import androidx.room.util.createCancellationSignal
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.query
import com.aldetra.pos.data.local.entity.OrderEntity
import com.aldetra.pos.data.local.entity.OrderItemEntity
import com.aldetra.pos.data.local.entity.OrderWithItems
import java.util.concurrent.Callable

@Suppress("UNCHECKED_CAST", "LocalVariableName")
class OrderDao_Impl(
  __db: RoomDatabase,
) : OrderDao {
  private val __db: RoomDatabase

  init {
    this.__db = __db
  }

  public override suspend fun getOrderWithItemsByNumber(orderNumber: String): OrderWithItems? {
    val _sql: String = "SELECT * FROM orders WHERE orderNumber = ?"
    // Takes a pooled statement with one bind slot. It must be released after use, which the
    // finally block does.
    val _statement: RoomSQLiteQuery = acquire(_sql, 1)
    // SQLite bind indices start at 1.
    var _argIndex: Int = 1
    _statement.bindString(_argIndex, orderNumber)
    val _cancellationSignal: CancellationSignal? = createCancellationSignal()
    // Runs on Room's query executor inside a transaction; the cancellation signal lets a cancelled
    // coroutine abort the running query.
    return execute(__db, true, _cancellationSignal, Callable<OrderWithItems?> {
      // The order row and its items are read by separate queries, so one transaction keeps both
      // reads consistent with each other.
      __db.beginTransaction()
      try {
        val _cursor: Cursor = query(__db, _statement, true, null)
        try {
          // Throws if the table lacks this column, so schema drift fails here rather than reading
          // a wrong index.
          val _cursorIndexOfOrderId: Int = getColumnIndexOrThrow(_cursor, "orderId")
          val _cursorIndexOfOrderNumber: Int = getColumnIndexOrThrow(_cursor, "orderNumber")
          val _cursorIndexOfSequenceNumber: Int = getColumnIndexOrThrow(_cursor, "sequenceNumber")
          val _cursorIndexOfStoreCode: Int = getColumnIndexOrThrow(_cursor, "storeCode")
          val _cursorIndexOfBranchId: Int = getColumnIndexOrThrow(_cursor, "branchId")
          val _cursorIndexOfTerminalId: Int = getColumnIndexOrThrow(_cursor, "terminalId")
          val _cursorIndexOfDeviceInstallationId: Int = getColumnIndexOrThrow(_cursor,
              "deviceInstallationId")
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
          val _cursorIndexOfLastSyncAttemptTimestamp: Int = getColumnIndexOrThrow(_cursor,
              "lastSyncAttemptTimestamp")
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
          // Every matched orderId gets a list up front, so an order with no items still maps to an
          // empty list and getValue below cannot miss.
          val _collectionItems: ArrayMap<String, ArrayList<OrderItemEntity>> =
              ArrayMap<String, ArrayList<OrderItemEntity>>()
          while (_cursor.moveToNext()) {
            val _tmpKey: String
            _tmpKey = _cursor.getString(_cursorIndexOfOrderId)
            // Several rows may share an orderNumber, and each orderId is kept once, so the item
            // fetch gets no duplicate keys.
            if (!_collectionItems.containsKey(_tmpKey)) {
              _collectionItems.put(_tmpKey, ArrayList<OrderItemEntity>())
            }
          }
          // Rewinds after the key-collecting pass so the row can be read again.
          _cursor.moveToPosition(-1)
          // Fills the lists in place with each order's items. It must run before the row is read
          // below and inside the same transaction.
          __fetchRelationshiporderItemsAscomAldetraPosDataLocalEntityOrderItemEntity(_collectionItems)
          val _result: OrderWithItems?
          if (_cursor.moveToFirst()) {
            val _tmpOrder: OrderEntity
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
            // Amounts are whole satang, 1/100 baht, so 12,345 here means 123.45 baht with no
            // floating-point rounding.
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
            // Nullable columns are checked with isNull first, because getLong on a NULL column
            // does not give null.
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
            // Arguments are positional and must follow OrderEntity's constructor order exactly;
            // swapping two Long amounts would still compile.
            _tmpOrder = OrderEntity(_tmpOrderId,_tmpOrderNumber,_tmpSequenceNumber,_tmpStoreCode,_tmpBranchId,_tmpTerminalId,_tmpDeviceInstallationId,_tmpIdempotencyKey,_tmpTableNumber,_tmpTaxType,_tmpSubtotalSatang,_tmpVatSatang,_tmpTotalSatang,_tmpTimestamp,
                _tmpPaymentMethod,_tmpSyncStatus,_tmpRetryCount,_tmpLastSyncAttemptTimestamp,_tmpSyncErrorMessage,_tmpPrintStatus,_tmpPrintCount,_tmpOrderSource,_tmpPaymentStatus,_tmpCustomerNote,_tmpRemotePrintJobId,_tmpActivePrintClaimId,_tmpShiftId,_tmpCashierName,_tmpGuestCount,_tmpTableStatus)
            val _tmpItemsCollection: ArrayList<OrderItemEntity>
            val _tmpKey_1: String
            _tmpKey_1 = _cursor.getString(_cursorIndexOfOrderId)
            // The key is always present because the first pass added every orderId from this
            // cursor.
            _tmpItemsCollection = _collectionItems.getValue(_tmpKey_1)
            _result = OrderWithItems(_tmpOrder,_tmpItemsCollection)
          } else {
            _result = null
          }
          // Without this mark, endTransaction rolls back instead of committing.
          __db.setTransactionSuccessful()
          return@Callable _result
        } finally {
          // Runs even when mapping throws. The cursor is closed and the pooled statement is
          // released exactly once.
          _cursor.close()
          _statement.release()
        }
      } finally {
        __db.endTransaction()
      }
    })
  }

  /**
   * No type converters are registered because every column maps to a plain String, Long or Int.
   */
  public companion object {
    @JvmStatic
    public fun getRequiredConverters(): List<Class<*>> = emptyList()
  }
}
