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
import kotlin.jvm.JvmStatic

@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "RemoveRedundantQualifierName"])
class OrderDao_Impl(
  private val __db: RoomDatabase,
) : OrderDao {
  public override suspend fun getOrderWithItemsById(orderId: String): OrderWithItems? {
    val _sql: String = "SELECT * FROM orders WHERE orderId = ?"
    // Declares one bind argument, and the single placeholder is bound at index 1, since bind
    // indexes start at 1.
    val _statement: RoomSQLiteQuery = acquire(_sql, 1)
    var _argIndex: Int = 1
    _statement.bindString(_argIndex, orderId)
    // Passed to execute so that cancelling the calling coroutine can abort the running query.
    val _cancellationSignal: CancellationSignal? = createCancellationSignal()
    return CoroutinesRoom.execute(__db, true, _cancellationSignal, object : Callable<OrderWithItems?> {
      public override fun call(): OrderWithItems? {
        // The order row and its item rows are read inside one transaction, so the items match the
        // order that was read.
        __db.beginTransaction()
        try {
          val _cursor: Cursor = query(__db, _statement, true, null)
          try {
            val _cursorIndexOfOrderId: Int = getColumnIndexOrThrow(_cursor, "orderId")
            val _cursorIndexOfOrderNumber: Int = getColumnIndexOrThrow(_cursor, "orderNumber")
            val _cursorIndexOfSequenceNumber: Int = getColumnIndexOrThrow(_cursor,
                "sequenceNumber")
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
            val _collectionOrderItemsEntity: ArrayMap<String, ArrayList<OrderItemEntity>> =
                ArrayMap<String, ArrayList<OrderItemEntity>>()
            // The first pass only collects each order id as a key, so the relation fetch below
            // gets every id in one call instead of one query per row.
            while (_cursor.moveToNext()) {
              val _key: String
              _key = _cursor.getString(_cursorIndexOfOrderId)
              if (!_collectionOrderItemsEntity.containsKey(_key)) {
                _collectionOrderItemsEntity.put(_key, ArrayList<OrderItemEntity>())
              }
            }
            // Rewinds to before the first row because the key pass left the cursor at the end;
            // moveToFirst below needs it repositioned.
            _cursor.moveToPosition(-1)
            __fetchRelationshiporderItemsAscomAldetraPosDataLocalEntityOrderItemEntity(_collectionOrderItemsEntity)
            val _result: OrderWithItems?
            if (_cursor.moveToFirst()) {
              val _tmpOrder: OrderEntity
              // These columns are read without a NULL check, so each one must hold a value. A NULL
              // would reach a non-null Kotlin type and throw during mapping.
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
              // Money is held as whole satang in a Long, at 100 satang to the baht, so 12050
              // stands for 120.50 baht and no fractions are stored.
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
              // The nullable columns are tested with isNull first, because getLong would turn a
              // NULL into 0 rather than null.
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
              // The arguments are positional and must stay in the order of the OrderEntity
              // constructor parameters.
              _tmpOrder = OrderEntity(_tmpOrderId,_tmpOrderNumber,_tmpSequenceNumber,_tmpStoreCode,_tmpBranchId,_tmpTerminalId,_tmpDeviceInstallationId,_tmpIdempotencyKey,_tmpTableNumber,_tmpTaxType,_tmpSubtotalSatang,_tmpVatSatang,_tmpTotalSatang,_tmpTimestamp,_tmpPaymentMethod,_tmpSyncStatus,_tmpRetryCount,_tmpLastSyncAttemptTimestamp,_tmpSyncErrorMessage,_tmpPrintStatus,_tmpPrintCount,_tmpOrderSource,_tmpPaymentStatus,_tmpCustomerNote,_tmpRemotePrintJobId,_tmpActivePrintClaimId,_tmpShiftId,_tmpCashierName,_tmpGuestCount,_tmpTableStatus)
              val _tmpItemsCollection: ArrayList<OrderItemEntity>
              val _key_1: String
              _key_1 = _cursor.getString(_cursorIndexOfOrderId)
              // The key was put in the map during the first pass, so getValue finds it as long as
              // the map keeps its keys. It throws rather than returning null when a key is absent.
              _tmpItemsCollection = _collectionOrderItemsEntity.getValue(_key_1)
              _result = OrderWithItems(_tmpOrder,_tmpItemsCollection)
            } else {
              _result = null
            }
            // Marked successful before returning. Otherwise endTransaction in the outer finally
            // rolls the transaction back.
            __db.setTransactionSuccessful()
            return _result
          } finally {
            // The cursor is closed and the pooled statement released on both success and failure.
            // The statement must not be used after release.
            _cursor.close()
            _statement.release()
          }
        } finally {
          __db.endTransaction()
        }
      }
    })
  }

  /**
   * No type converters are listed, as every column here is read directly as a String, Long or Int.
   */
  public companion object {
    @JvmStatic
    public fun getRequiredConverters(): List<Class<*>> = emptyList()
  }
}
