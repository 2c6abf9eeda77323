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
import com.aldetra.pos.`data`.local.entity.OrderEntity
import com.aldetra.pos.`data`.local.entity.OrderItemEntity
import com.aldetra.pos.`data`.local.entity.OrderWithItems
import java.util.concurrent.Callable

@Suppress("UNCHECKED_CAST", "LocalVariableName", "RemoveRedundantQualifierName", "UNUSED_ANONYMOUS_PARAMETER")
class OrderDao_Impl(
  __db: RoomDatabase,
) : OrderDao {
  /**
   * The single database handle used for every query and transaction in this class.
   */
  private val __db: RoomDatabase

  init {
    this.__db = __db
  }

  override suspend fun getOrderByIdempotencyKey(idempotencyKey: String): OrderWithItems? {
    val _sql: String = "SELECT * FROM orders WHERE idempotencyKey = ?"
    // Takes one bind argument. SQLite bind positions start at 1, which is why _argIndex starts at
    // 1 and not 0.
    val _statement: RoomSQLiteQuery = acquire(_sql, 1)
    var _argIndex: Int = 1
    _statement.bindString(_argIndex, idempotencyKey)
    val _cancellationSignal: CancellationSignal? = createCancellationSignal()
    // Runs inside a transaction because the order row and its items are read by separate queries.
    // Holding one transaction means the items belong to the same database state as the order row.
    // The coroutine's cancellation signal can abort the work while it runs.
    return execute(__db, true, _cancellationSignal, object : Callable<OrderWithItems?> {
      public override fun call(): OrderWithItems? {
        __db.beginTransaction()
        try {
          val _cursor: Cursor = query(__db, _statement, true, null)
          try {
            // getColumnIndexOrThrow fails at once if the table lacks a column, so a schema
            // mismatch stops the read before any row is mapped.
            val _cursorIndexOfOrderId: Int = getColumnIndexOrThrow(_cursor, "orderId")
            val _cursorIndexOfOrderNumber: Int = getColumnIndexOrThrow(_cursor, "orderNumber")
            val _cursorIndexOfSequenceNumber: Int = getColumnIndexOrThrow(_cursor,
                "sequenceNumber")
            val _cursorIndexOfStoreCode: Int = getColumnIndexOrThrow(_cursor, "storeCode")
            val _cursorIndexOfBranchId: Int = getColumnIndexOrThrow(_cursor, "branchId")
            val _cursorIndexOfTerminalId: Int = getColumnIndexOrThrow(_cursor, "terminalId")
            val _cursorIndexOfDeviceInstallationId: Int = getColumnIndexOrThrow(_cursor,
                "deviceInstallationId")
            val _cursorIndexOfIdempotencyKey: Int = getColumnIndexOrThrow(_cursor,
                "idempotencyKey")
            val _cursorIndexOfTableNumber: Int = getColumnIndexOrThrow(_cursor, "tableNumber")
            val _cursorIndexOfTaxType: Int = getColumnIndexOrThrow(_cursor, "taxType")
            val _cursorIndexOfSubtotalSatang: Int = getColumnIndexOrThrow(_cursor,
                "subtotalSatang")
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
            val _collectionitemsList: ArrayMap<String, ArrayList<OrderItemEntity>> =
                ArrayMap<String, ArrayList<OrderItemEntity>>()
            // The first pass over the rows only collects orderIds. Each one gets an empty list, so
            // an order with no items still has an entry and ends up with an empty list rather than
            // no entry.
            while (_cursor.moveToNext()) {
              val _tmpKey: String
              _tmpKey = _cursor.getString(_cursorIndexOfOrderId)
              // Rows that share an orderId keep one list, so a repeated key never replaces items
              // already gathered.
              if (!_collectionitemsList.containsKey(_tmpKey)) {
                _collectionitemsList.put(_tmpKey, ArrayList<OrderItemEntity>())
              }
            }
            // Moves the cursor back before the first row after the key-collecting pass, so the
            // cursor is not left at its end.
            _cursor.moveToPosition(-1)
            // The map is handed over only after every key is present, so item lists are loaded for
            // all orders together before any OrderEntity is built.
            __fetchRelationshiporderItemsAscomAldetraPosDataLocalEntityOrderItemEntity(_collectionitemsList)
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
              // Arguments are passed by position, so their order must match the OrderEntity
              // constructor exactly. Swapping two fields of the same type would compile and
              // silently store values in the wrong fields.
              _tmpOrder =
                  OrderEntity(_tmpOrderId,_tmpOrderNumber,_tmpSequenceNumber,_tmpStoreCode,_tmpBranchId,_tmpTerminalId,_tmpDeviceInstallationId,_tmpIdempotencyKey,_tmpTableNumber,_tmpTaxType,_tmpSubtotalSatang,_tmpVatSatang,_tmpTotalSatang,_tmpTimestamp,_tmpPaymentMethod,_tmpSyncStatus,_tmpRetryCount,_tmpLastSyncAttemptTimestamp,_tmpSyncErrorMessage,_tmpPrintStatus,
                      _tmpPrintCount,_tmpOrderSource,_tmpPaymentStatus,_tmpCustomerNote,_tmpRemotePrintJobId,_tmpActivePrintClaimId,_tmpShiftId,_tmpCashierName,_tmpGuestCount,_tmpTableStatus)
              val _tmpItemsCollection: ArrayList<OrderItemEntity>
              val _tmpKey_1: String
              _tmpKey_1 = _cursor.getString(_cursorIndexOfOrderId)
              // getValue throws when the key is absent. Here the key is always present, because
              // every orderId read from this cursor was put into the map in the first pass.
              _tmpItemsCollection = _collectionitemsList.getValue(_tmpKey_1)
              _result = OrderWithItems(_tmpOrder,_tmpItemsCollection)
            } else {
              _result = null
            }
            // Reached only when every row was read without throwing. On any exception,
            // endTransaction below closes the transaction without marking it successful.
            __db.setTransactionSuccessful()
            return _result
          } finally {
            _cursor.close()
            _statement.release()
          }
        } finally {
          // Sits in the outer finally so the transaction is ended even when opening the cursor or
          // reading a column throws.
          __db.endTransaction()
        }
      }
    })
  }

  /**
   * Returns counter orders that still need sending: syncStatus PENDING_SYNC or SYNC_FAILED,
   * orderSource POS_COUNTER and paymentStatus PAID. For example, a SYNC_FAILED counter order that
   * is not yet PAID is left out. Rows come oldest first by timestamp.
   */
  override suspend fun getPendingSyncOrders(): List<OrderEntity> {
    val _sql: String =
        "SELECT * FROM orders WHERE (syncStatus = 'PENDING_SYNC' OR syncStatus = 'SYNC_FAILED') AND orderSource = 'POS_COUNTER' AND paymentStatus = 'PAID' ORDER BY timestamp ASC"
    val _statement: RoomSQLiteQuery = acquire(_sql, 0)
    val _cancellationSignal: CancellationSignal? = createCancellationSignal()
    // Runs without a transaction because a single query reads everything it returns. No item rows
    // are loaded, so each result is a bare OrderEntity.
    return execute(__db, false, _cancellationSignal, object : Callable<List<OrderEntity>> {
      public override fun call(): List<OrderEntity> {
        val _cursor: Cursor = query(__db, _statement, false, null)
        try {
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
          // The list is sized to the cursor's row count up front, so adding rows never grows it.
          // With no matching rows it stays empty and is returned as is.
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
            // Each row becomes its own OrderEntity in cursor order, so the ascending timestamp
            // order from the query is kept in the returned list.
            _item =
                OrderEntity(_tmpOrderId,_tmpOrderNumber,_tmpSequenceNumber,_tmpStoreCode,_tmpBranchId,_tmpTerminalId,_tmpDeviceInstallationId,_tmpIdempotencyKey,_tmpTableNumber,_tmpTaxType,_tmpSubtotalSatang,_tmpVatSatang,_tmpTotalSatang,_tmpTimestamp,_tmpPaymentMethod,_tmpSyncStatus,_tmpRetryCount,_tmpLastSyncAttemptTimestamp,_tmpSyncErrorMessage,_tmpPrintStatus,
                    _tmpPrintCount,_tmpOrderSource,_tmpPaymentStatus,_tmpCustomerNote,_tmpRemotePrintJobId,_tmpActivePrintClaimId,_tmpShiftId,_tmpCashierName,_tmpGuestCount,_tmpTableStatus)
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

  public companion object {
    /**
     * Returns an empty list because every column here maps straight to String, Long or Int and
     * needs no type converter.
     */
    @JvmStatic
    public fun getRequiredConverters(): List<Class<*>> = emptyList()
  }
}
