package com.aldetra.pos.data.local.dao

import android.database.Cursor
import android.os.CancellationSignal
import androidx.collection.ArrayMap
import androidx.room.CoroutinesRoom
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

@Suppress("UNCHECKED_CAST", "LocalVariableName", "ArrayPrimitive")
class OrderDao_Impl(
  __db: RoomDatabase,
) : OrderDao {
  private val __db: RoomDatabase

  override suspend fun getAllOrdersWithItems(): List<OrderWithItems> {
    // Newest orders come first. Rows with equal timestamps have no defined order relative to each
    // other.
    val _sql: String = "SELECT * FROM orders ORDER BY timestamp DESC"
    // Takes no bind arguments. It is released in the inner finally once the cursor is closed.
    val _statement: RoomSQLiteQuery = acquire(_sql, 0)
    // Passed to execute so cancelling the calling coroutine can signal cancellation.
    val _cancellationSignal: CancellationSignal? = createCancellationSignal()
    // Runs as a transaction because the item lookup is a second query, and both reads must see the
    // same rows for every order to find its list.
    return CoroutinesRoom.execute(__db, true, _cancellationSignal, object : Callable<List<OrderWithItems>> {
      public override fun call(): List<OrderWithItems> {
        // Also opened here so that if mapping fails, the transaction is ended without being marked
        // successful.
        __db.beginTransaction()
        try {
          val _cursor: Cursor = query(__db, _statement, true, null)
          try {
            // Throws at once if the table lacks a column, before any row is read.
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
            val _cursorIndexOfSyncErrorMessage: Int = getColumnIndexOrThrow(_cursor,
                "syncErrorMessage")
            val _cursorIndexOfPrintStatus: Int = getColumnIndexOrThrow(_cursor, "printStatus")
            val _cursorIndexOfPrintCount: Int = getColumnIndexOrThrow(_cursor, "printCount")
            val _cursorIndexOfOrderSource: Int = getColumnIndexOrThrow(_cursor, "orderSource")
            val _cursorIndexOfPaymentStatus: Int = getColumnIndexOrThrow(_cursor, "paymentStatus")
            val _cursorIndexOfCustomerNote: Int = getColumnIndexOrThrow(_cursor, "customerNote")
            val _cursorIndexOfRemotePrintJobId: Int = getColumnIndexOrThrow(_cursor,
                "remotePrintJobId")
            val _cursorIndexOfActivePrintClaimId: Int = getColumnIndexOrThrow(_cursor,
                "activePrintClaimId")
            val _cursorIndexOfShiftId: Int = getColumnIndexOrThrow(_cursor, "shiftId")
            val _cursorIndexOfCashierName: Int = getColumnIndexOrThrow(_cursor, "cashierName")
            val _cursorIndexOfGuestCount: Int = getColumnIndexOrThrow(_cursor, "guestCount")
            val _cursorIndexOfTableStatus: Int = getColumnIndexOrThrow(_cursor, "tableStatus")
            // First pass collects the order ids so the items of all orders are loaded at once.
            val _collectionItems: ArrayMap<String, ArrayList<OrderItemEntity>> = ArrayMap<String, ArrayList<OrderItemEntity>>()
            while (_cursor.moveToNext()) {
              val _tmpKey: String
              _tmpKey = _cursor.getString(_cursorIndexOfOrderId)
              // Rows that share an order id share one list, so the relation lookup is keyed once
              // per id.
              if (!_collectionItems.containsKey(_tmpKey)) {
                _collectionItems.put(_tmpKey, ArrayList<OrderItemEntity>())
              }
            }
            // Rewinds to before the first row so the next loop's first moveToNext lands on row 0.
            // Without it the second pass would see no rows and return an empty list.
            _cursor.moveToPosition(-1)
            // Fills the lists in the map in place. An order with no items keeps the empty list
            // made in the first pass, so it never maps to null.
            __fetchRelationshiporderItemsAscomAldetraPosDataLocalEntityOrderItemEntity(_collectionItems)
            // Sized from the row count so the list does not grow while filling, for example 40
            // orders in 40 slots.
            val _result: MutableList<OrderWithItems> = ArrayList<OrderWithItems>(_cursor.getCount())
            while (_cursor.moveToNext()) {
              val _item: OrderWithItems
              val _tmpEntity: OrderEntity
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
              // Arguments are positional, so their order must follow the OrderEntity constructor
              // exactly. Swapping two Long totals would still compile.
              _tmpEntity = OrderEntity(_tmpOrderId,_tmpOrderNumber,_tmpSequenceNumber,_tmpStoreCode,_tmpBranchId,_tmpTerminalId,_tmpDeviceInstallationId,_tmpIdempotencyKey,_tmpTableNumber,_tmpTaxType,_tmpSubtotalSatang,_tmpVatSatang,_tmpTotalSatang,_tmpTimestamp,_tmpPaymentMethod,_tmpSyncStatus,_tmpRetryCount,_tmpLastSyncAttemptTimestamp,_tmpSyncErrorMessage,_tmpPrintStatus,_tmpPrintCount,_tmpOrderSource,_tmpPaymentStatus,_tmpCustomerNote,_tmpRemotePrintJobId,_tmpActivePrintClaimId,_tmpShiftId,_tmpCashierName,_tmpGuestCount,_tmpTableStatus)
              val _tmpItemsCollection: ArrayList<OrderItemEntity>
              val _tmpKey_1: String
              _tmpKey_1 = _cursor.getString(_cursorIndexOfOrderId)
              // getValue cannot throw here, because the first pass added a key for every order id
              // this same cursor yields, and the transaction keeps those rows unchanged.
              _tmpItemsCollection = _collectionItems.getValue(_tmpKey_1)
              _item = OrderWithItems(_tmpEntity,_tmpItemsCollection)
              _result.add(_item)
            }
            // Marked successful only after every row is mapped. A throw before this point skips
            // it, and the finally block still ends the transaction.
            __db.setTransactionSuccessful()
            return _result
          } finally {
            // Runs on every path. The cursor is closed and the statement released before the
            // transaction ends.
            _cursor.close()
            _statement.release()
          }
        } finally {
          __db.endTransaction()
        }
      }
    })
  }

  init {
    this.__db = __db
  }

  public companion object {
    @JvmStatic
    public fun getRequiredConverters(): List<Class<*>> = emptyList()
  }
}
