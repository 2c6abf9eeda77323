package com.aldetra.pos.data.local.dao

import android.database.Cursor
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

/**
 * Room-backed access to the orders table. Every read maps rows into OrderEntity by column name,
 * and a missing column fails at the lookup rather than reading the wrong data.
 */
@Suppress("UNCHECKED_CAST", "LocalVariableName", "RemoveExplicitTypeArguments", "ConstPropertyName")
public class OrderDao_Impl(
  __db: RoomDatabase,
) : OrderDao {
  private val __db: RoomDatabase

  public companion object {
    @JvmStatic
    public fun getRequiredConverters(): List<Class<*>> = emptyList()
  }

  init {
    this.__db = __db
  }

  /**
   * Returns every order whose paymentStatus is exactly the text UNPAID. The match is a plain
   * string comparison. The query has no ORDER BY, so callers must not rely on row order. An empty
   * table gives an empty list.
   */
  public override suspend fun getAllLocalUnpaidOrders(): List<OrderEntity> {
    val _sql: String = "SELECT * FROM orders WHERE paymentStatus = 'UNPAID'"
    val _statement: RoomSQLiteQuery = acquire(_sql, 0)
    return CoroutinesRoom.execute(__db, false, createCancellationSignal(), object :
        Callable<List<OrderEntity>> {
      public override fun call(): List<OrderEntity> {
        val _cursor: Cursor = query(__db, _statement, false, null)
        try {
          // Throws if the column is absent from the result set, so a renamed or dropped column
          // fails here instead of silently shifting indexes.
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
          // Sized from the row count up front. Zero rows yields an empty list, not null.
          val _result: MutableList<OrderEntity> = ArrayList<OrderEntity>(_cursor.getCount())
          while (_cursor.moveToNext()) {
            val _item: OrderEntity
            val _tmpOrderId: String
            // Assigning a Cursor string to a non-null String makes Kotlin check it, so a NULL
            // stored in a column declared non-null throws here instead of producing a partial
            // entity.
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
            // Amounts are read as whole Long values. Subtotal, VAT and total are each read as
            // stored and are not recomputed from one another here.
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
            // getLong cannot return null, so isNull is checked first. This keeps "never attempted"
            // (null) distinct from a real timestamp of 0.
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
            // Arguments are positional and must follow OrderEntity's constructor order exactly.
            // Several neighbours share a type (String, Long), so a swap would still compile.
            _item = OrderEntity(_tmpOrderId,_tmpOrderNumber,_tmpSequenceNumber,_tmpStoreCode,_tmpBranchId,_tmpTerminalId,_tmpDeviceInstallationId,_tmpIdempotencyKey,_tmpTableNumber,_tmpTaxType,_tmpSubtotalSatang,_tmpVatSatang,_tmpTotalSatang,_tmpTimestamp,_tmpPaymentMethod,_tmpSyncStatus,_tmpRetryCount,_tmpLastSyncAttemptTimestamp,_tmpSyncErrorMessage,_tmpPrintStatus,_tmpPrintCount,_tmpOrderSource,_tmpPaymentStatus,_tmpCustomerNote,_tmpRemotePrintJobId,_tmpActivePrintClaimId,_tmpShiftId,_tmpCashierName,_tmpGuestCount,_tmpTableStatus)
            _result.add(_item)
          }
          return _result
        } finally {
          // Runs on success and on failure. The cursor is closed and the acquired statement is
          // released even when a column lookup or a null check throws.
          _cursor.close()
          // The statement is released after its one use, so it must not be touched again once call
          // returns.
          _statement.release()
        }
      }
    })
  }

  /**
   * Same filter as getAllLocalUnpaidOrders, but newest timestamp first, with each order paired
   * with its items. Orders with equal timestamps come back in no fixed order.
   */
  public override suspend fun getAllLocalUnpaidOrdersWithItems(): List<OrderWithItems> {
    val _sql: String = "SELECT * FROM orders WHERE paymentStatus = 'UNPAID' ORDER BY timestamp DESC"
    val _statement: RoomSQLiteQuery = acquire(_sql, 0)
    // The second argument is true here because the callable opens its own transaction. The
    // single-query read above passes false.
    return CoroutinesRoom.execute(__db, true, createCancellationSignal(), object :
        Callable<List<OrderWithItems>> {
      public override fun call(): List<OrderWithItems> {
        // The order rows and their items are read inside one transaction, so writes from elsewhere
        // cannot land between the two reads and pair an order with a stale item set.
        __db.beginTransaction()
        try {
          val _cursor: Cursor = query(__db, _statement, true, null)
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
            // First pass collects the order ids so their items can be loaded in one go.
            val _collectionItems: ArrayMap<String, ArrayList<OrderItemEntity>> = ArrayMap<String, ArrayList<OrderItemEntity>>()
            while (_cursor.moveToNext()) {
              val _tmpKey: String
              _tmpKey = _cursor.getString(_cursorIndexOfOrderId)
              // Repeated ids keep a single list. For example, rows with ids A, B, A give two map
              // keys and three results, and both A results share one list.
              if (!_collectionItems.containsKey(_tmpKey)) {
                _collectionItems.put(_tmpKey, ArrayList<OrderItemEntity>())
              }
            }
            // Rewinds to before the first row so the second pass sees every row again. Without
            // this, the cursor would sit past the last row and the result list would always be
            // empty.
            _cursor.moveToPosition(-1)
            // Runs after the map holds every id and before any result is built. Each
            // OrderWithItems therefore receives the same list instance that this call was handed
            // for its order.
            __fetchRelationshiporderItemsAscomAldetraPosDataLocalEntityOrderItemEntity(_collectionItems)
            val _result: MutableList<OrderWithItems> = ArrayList<OrderWithItems>(_cursor.getCount())
            while (_cursor.moveToNext()) {
              val _item: OrderWithItems
              val _tmpOrder: OrderEntity
              val _tmpOrderId: String
              _tmpOrderId = _cursor.getString(_cursorIndexOfOrderId)
              val _tmpOrderNumber: String
              _tmpOrderNumber = _cursor.getString(_cursorIndexOfOrderNumber)
              val _tmpSequenceNumber: Long
              // The second pass repeats the column mapping of getAllLocalUnpaidOrders. A column
              // added to OrderEntity needs the same change in both methods.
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
              _tmpOrder = OrderEntity(_tmpOrderId,_tmpOrderNumber,_tmpSequenceNumber,_tmpStoreCode,_tmpBranchId,_tmpTerminalId,_tmpDeviceInstallationId,_tmpIdempotencyKey,_tmpTableNumber,_tmpTaxType,_tmpSubtotalSatang,_tmpVatSatang,_tmpTotalSatang,_tmpTimestamp,_tmpPaymentMethod,_tmpSyncStatus,_tmpRetryCount,_tmpLastSyncAttemptTimestamp,_tmpSyncErrorMessage,_tmpPrintStatus,_tmpPrintCount,_tmpOrderSource,_tmpPaymentStatus,_tmpCustomerNote,_tmpRemotePrintJobId,_tmpActivePrintClaimId,_tmpShiftId,_tmpCashierName,_tmpGuestCount,_tmpTableStatus)
              val _tmpItemsCollection: ArrayList<OrderItemEntity>
              val _tmpKey_1: String
              // The id is read again from the current row rather than reused from _tmpOrderId, and
              // it selects this order's list from the map.
              _tmpKey_1 = _cursor.getString(_cursorIndexOfOrderId)
              // getValue throws if the key is absent. That cannot happen here, because every
              // orderId read in this pass was put into the map in the first pass, on the same
              // cursor and inside the same transaction. The list stored in the result is the same
              // object held in the map, not a copy.
              _tmpItemsCollection = _collectionItems.getValue(_tmpKey_1)
              _item = OrderWithItems(_tmpOrder,_tmpItemsCollection)
              _result.add(_item)
            }
            // Marked successful only after both passes finish. If anything above throws,
            // endTransaction below closes the transaction without this mark, and the exception
            // propagates to the caller.
            __db.setTransactionSuccessful()
            return _result
          } finally {
            _cursor.close()
            _statement.release()
          }
        } finally {
          // Always ends the transaction, whether or not setTransactionSuccessful was reached.
          __db.endTransaction()
        }
      }
    })
  }

}
