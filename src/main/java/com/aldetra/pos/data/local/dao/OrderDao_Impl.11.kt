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
import com.aldetra.pos.data.local.entity.OrderEntity
import com.aldetra.pos.data.local.entity.OrderItemEntity
import com.aldetra.pos.data.local.entity.OrderWithItems
import java.util.concurrent.Callable
import javax.`annotation`.processing.Generated

@Generated("androidx.room.RoomProcessor")
@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL"])
class OrderDao_Impl(
  __db: RoomDatabase,
) : OrderDao {
  private val __db: RoomDatabase

  init {
    this.__db = __db
  }

  override suspend fun getActiveUnpaidOrderForTable(cleanTable: String,
      rawTable: String): OrderWithItems? {
    val _statement: RoomSQLiteQuery = acquire("""
        SELECT o.* FROM orders o
        LEFT JOIN (
            SELECT orderId, COUNT(*) as activeItemCount 
            FROM order_items 
            WHERE kitchenStatus != 'CANCELLED' 
            GROUP BY orderId
        ) i ON o.orderId = i.orderId
        WHERE (o.tableNumber = ? OR o.tableNumber = ? OR o.tableNumber = ('โต๊ะ ' || ?))
          AND o.paymentStatus = 'UNPAID'
        ORDER BY COALESCE(i.activeItemCount, 0) DESC, o.timestamp DESC
        LIMIT 1
    """, 3)
    var _argIndex: Int = 1
    _statement.bindString(_argIndex, cleanTable)
    _argIndex = 2
    _statement.bindString(_argIndex, rawTable)
    _argIndex = 3
    _statement.bindString(_argIndex, cleanTable)
    val _cancellationSignal: CancellationSignal? = DBUtil.createCancellationSignal()
    return CoroutinesRoom.execute(__db, true, _cancellationSignal, Callable<OrderWithItems?> {
      __db.beginTransaction()
      try {
        val _cursor: Cursor = DBUtil.query(__db, _statement, true, null)
        try {
          val _cursorIndexOfOrderId: Int = CursorUtil.getColumnIndexOrThrow(_cursor, "orderId")
          val _cursorIndexOfOrderNumber: Int = CursorUtil.getColumnIndexOrThrow(_cursor,
              "orderNumber")
          val _cursorIndexOfSequenceNumber: Int = CursorUtil.getColumnIndexOrThrow(_cursor,
              "sequenceNumber")
          val _cursorIndexOfStoreCode: Int = CursorUtil.getColumnIndexOrThrow(_cursor, "storeCode")
          val _cursorIndexOfBranchId: Int = CursorUtil.getColumnIndexOrThrow(_cursor, "branchId")
          val _cursorIndexOfTerminalId: Int = CursorUtil.getColumnIndexOrThrow(_cursor, "terminalId")
          val _cursorIndexOfDeviceInstallationId: Int = CursorUtil.getColumnIndexOrThrow(_cursor,
              "deviceInstallationId")
          val _cursorIndexOfIdempotencyKey: Int = CursorUtil.getColumnIndexOrThrow(_cursor, "idempotencyKey")
          val _cursorIndexOfTableNumber: Int = CursorUtil.getColumnIndexOrThrow(_cursor, "tableNumber")
          val _cursorIndexOfTaxType: Int = CursorUtil.getColumnIndexOrThrow(_cursor, "taxType")
          val _cursorIndexOfSubtotalSatang: Int = CursorUtil.getColumnIndexOrThrow(_cursor,
              "subtotalSatang")
          val _cursorIndexOfVatSatang: Int = CursorUtil.getColumnIndexOrThrow(_cursor, "vatSatang")
          val _cursorIndexOfTotalSatang: Int = CursorUtil.getColumnIndexOrThrow(_cursor, "totalSatang")
          val _cursorIndexOfTimestamp: Int = CursorUtil.getColumnIndexOrThrow(_cursor, "timestamp")
          val _cursorIndexOfPaymentMethod: Int = CursorUtil.getColumnIndexOrThrow(_cursor,
              "paymentMethod")
          val _cursorIndexOfSyncStatus: Int = CursorUtil.getColumnIndexOrThrow(_cursor, "syncStatus")
          val _cursorIndexOfRetryCount: Int = CursorUtil.getColumnIndexOrThrow(_cursor, "retryCount")
          val _cursorIndexOfLastSyncAttemptTimestamp: Int = CursorUtil.getColumnIndexOrThrow(_cursor,
              "lastSyncAttemptTimestamp")
          val _cursorIndexOfSyncErrorMessage: Int = CursorUtil.getColumnIndexOrThrow(_cursor,
              "syncErrorMessage")
          val _cursorIndexOfPrintStatus: Int = CursorUtil.getColumnIndexOrThrow(_cursor,
              "printStatus")
          val _cursorIndexOfPrintCount: Int = CursorUtil.getColumnIndexOrThrow(_cursor, "printCount")
          val _cursorIndexOfOrderSource: Int = CursorUtil.getColumnIndexOrThrow(_cursor, "orderSource")
          val _cursorIndexOfPaymentStatus: Int = CursorUtil.getColumnIndexOrThrow(_cursor,
              "paymentStatus")
          val _cursorIndexOfCustomerNote: Int = CursorUtil.getColumnIndexOrThrow(_cursor,
              "customerNote")
          val _cursorIndexOfRemotePrintJobId: Int = CursorUtil.getColumnIndexOrThrow(_cursor,
              "remotePrintJobId")
          val _cursorIndexOfActivePrintClaimId: Int = CursorUtil.getColumnIndexOrThrow(_cursor,
              "activePrintClaimId")
          val _cursorIndexOfShiftId: Int = CursorUtil.getColumnIndexOrThrow(_cursor, "shiftId")
          val _cursorIndexOfCashierName: Int = CursorUtil.getColumnIndexOrThrow(_cursor, "cashierName")
          val _cursorIndexOfGuestCount: Int = CursorUtil.getColumnIndexOrThrow(_cursor, "guestCount")
          val _cursorIndexOfTableStatus: Int = CursorUtil.getColumnIndexOrThrow(_cursor, "tableStatus")
          val _collectionorderItems: ArrayMap<String, ArrayList<OrderItemEntity>> =
              ArrayMap<String, ArrayList<OrderItemEntity>>()
          while (_cursor.moveToNext()) {
            val _tmpKey: String
            _tmpKey = _cursor.getString(_cursorIndexOfOrderId)
            if (!_collectionorderItems.containsKey(_tmpKey)) {
              _collectionorderItems.put(_tmpKey, ArrayList<OrderItemEntity>())
            }
          }
          _cursor.moveToPosition(-1)
          __fetchRelationshiporderItemsAscomAldetraPosDataLocalEntityOrderItemEntity(_collectionorderItems)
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
            _tmpOrder = OrderEntity(_tmpOrderId,_tmpOrderNumber,_tmpSequenceNumber,_tmpStoreCode,_tmpBranchId,_tmpTerminalId,_tmpDeviceInstallationId,_tmpIdempotencyKey,_tmpTableNumber,_tmpTaxType,_tmpSubtotalSatang,_tmpVatSatang,_tmpTotalSatang,_tmpTimestamp,_tmpPaymentMethod,_tmpSyncStatus,_tmpRetryCount,_tmpLastSyncAttemptTimestamp,_tmpSyncErrorMessage,_tmpPrintStatus,_tmpPrintCount,_tmpOrderSource,_tmpPaymentStatus,_tmpCustomerNote,_tmpRemotePrintJobId,_tmpActivePrintClaimId,_tmpShiftId,_tmpCashierName,_tmpGuestCount,_tmpTableStatus)
            val _tmpOrderId_1: String
            _tmpOrderId_1 = _cursor.getString(_cursorIndexOfOrderId)
            val _tmpOrderItemsCollection: ArrayList<OrderItemEntity> =
                _collectionorderItems.getValue(_tmpOrderId_1)
            _result = OrderWithItems(_tmpOrder,_tmpOrderItemsCollection)
          } else {
            _result = null
          }
          __db.setTransactionSuccessful()
          return@Callable _result
        } finally {
          _cursor.close()
          _statement.release()
        }
      } finally {
        __db.endTransaction()
      }
    })
  }

  override suspend fun getTableNumbersWithUnpaidOrders(): List<String> {
    val _statement: RoomSQLiteQuery = acquire("""
        SELECT DISTINCT tableNumber FROM orders 
        WHERE paymentStatus = 'UNPAID'
    """, 0)
    val _cancellationSignal: CancellationSignal? = DBUtil.createCancellationSignal()
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, Callable<List<String>> {
      val _cursor: Cursor = DBUtil.query(__db, _statement, false, null)
      try {
        val _result: MutableList<String> = ArrayList<String>(_cursor.getCount())
        while (_cursor.moveToNext()) {
          val _item: String
          _item = _cursor.getString(0)
          _result.add(_item)
        }
        return@Callable _result
      } finally {
        _cursor.close()
        _statement.release()
      }
    })
  }

  public companion object {
    @JvmStatic
    public fun getRequiredConverters(): List<Class<*>> = emptyList()
  }
}
