package com.aldetra.pos.data.local.dao

import android.database.Cursor
import android.os.CancellationSignal
import androidx.room.CoroutinesRoom.Companion.execute
import androidx.room.RoomDatabase
import androidx.room.RoomSQLiteQuery
import androidx.room.RoomSQLiteQuery.Companion.acquire
import androidx.room.util.createCancellationSignal
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.query
import com.aldetra.pos.data.local.entity.QrPrintJobJournalEntity
import java.util.concurrent.Callable

@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION"])
public class OrderDao_Impl(
  __db: RoomDatabase,
) : OrderDao {
  private val __db: RoomDatabase

  init {
                this.__db = __db
  }

  override suspend fun getAllActivePreClaimIntents(): List<QrPrintJobJournalEntity> {
    // Only rows whose localStage is exactly the text PRE_CLAIM are returned, so this literal must
    // match the stored stage value character for character. Ascending order puts the row with the
    // oldest updatedAtTimestamp first.
    val _sql: String = "SELECT * FROM local_print_job_journal WHERE localStage = 'PRE_CLAIM' ORDER BY updatedAtTimestamp ASC"
    val _statement: RoomSQLiteQuery = acquire(_sql, 0)
    val _cancellationSignal: CancellationSignal? = createCancellationSignal()
    // The query runs outside a transaction. The cancellation signal lets cancelling the calling
    // coroutine abort the read.
    return execute(__db, false, _cancellationSignal, object : Callable<List<QrPrintJobJournalEntity>> {
      public override fun call(): List<QrPrintJobJournalEntity> {
        val _cursor: Cursor = query(__db, _statement, false, null)
        try {
          // Each column index is resolved once per query, not once per row. A missing column makes
          // the whole read throw instead of returning partial rows, so this list must match the
          // table schema.
          val _cursorIndexOfJobId: Int = getColumnIndexOrThrow(_cursor, "jobId")
          val _cursorIndexOfClaimId: Int = getColumnIndexOrThrow(_cursor, "claimId")
          val _cursorIndexOfOrderId: Int = getColumnIndexOrThrow(_cursor, "orderId")
          val _cursorIndexOfOrderNumber: Int = getColumnIndexOrThrow(_cursor, "orderNumber")
          val _cursorIndexOfTableNumber: Int = getColumnIndexOrThrow(_cursor, "tableNumber")
          val _cursorIndexOfStoreCode: Int = getColumnIndexOrThrow(_cursor, "storeCode")
          val _cursorIndexOfBranchId: Int = getColumnIndexOrThrow(_cursor, "branchId")
          val _cursorIndexOfTerminalId: Int = getColumnIndexOrThrow(_cursor, "terminalId")
          val _cursorIndexOfDeviceInstallationId: Int = getColumnIndexOrThrow(_cursor, "deviceInstallationId")
          val _cursorIndexOfIsReprint: Int = getColumnIndexOrThrow(_cursor, "isReprint")
          val _cursorIndexOfReprintCount: Int = getColumnIndexOrThrow(_cursor, "reprintCount")
          val _cursorIndexOfAttemptCount: Int = getColumnIndexOrThrow(_cursor, "attemptCount")
          val _cursorIndexOfLocalStage: Int = getColumnIndexOrThrow(_cursor, "localStage")
          val _cursorIndexOfPendingReportOutcome: Int = getColumnIndexOrThrow(_cursor, "pendingReportOutcome")
          val _cursorIndexOfLastErrorCode: Int = getColumnIndexOrThrow(_cursor, "lastErrorCode")
          val _cursorIndexOfLastErrorMessage: Int = getColumnIndexOrThrow(_cursor, "lastErrorMessage")
          val _cursorIndexOfManualReason: Int = getColumnIndexOrThrow(_cursor, "manualReason")
          val _cursorIndexOfClaimedAtTimestamp: Int = getColumnIndexOrThrow(_cursor, "claimedAtTimestamp")
          val _cursorIndexOfUpdatedAtTimestamp: Int = getColumnIndexOrThrow(_cursor, "updatedAtTimestamp")
          // The list is sized from the row count, so an empty table yields an empty list, never
          // null.
          val _result: MutableList<QrPrintJobJournalEntity> = ArrayList<QrPrintJobJournalEntity>(_cursor.getCount())
          while (_cursor.moveToNext()) {
            val _item: QrPrintJobJournalEntity
            val _tmpJobId: String
            // The text columns before pendingReportOutcome are read without a null check. The
            // entity treats them as always present.
            _tmpJobId = _cursor.getString(_cursorIndexOfJobId)
            val _tmpClaimId: String
            _tmpClaimId = _cursor.getString(_cursorIndexOfClaimId)
            val _tmpOrderId: String
            _tmpOrderId = _cursor.getString(_cursorIndexOfOrderId)
            val _tmpOrderNumber: String
            _tmpOrderNumber = _cursor.getString(_cursorIndexOfOrderNumber)
            val _tmpTableNumber: String
            _tmpTableNumber = _cursor.getString(_cursorIndexOfTableNumber)
            val _tmpStoreCode: String
            _tmpStoreCode = _cursor.getString(_cursorIndexOfStoreCode)
            val _tmpBranchId: String
            _tmpBranchId = _cursor.getString(_cursorIndexOfBranchId)
            val _tmpTerminalId: String
            _tmpTerminalId = _cursor.getString(_cursorIndexOfTerminalId)
            val _tmpDeviceInstallationId: String
            _tmpDeviceInstallationId = _cursor.getString(_cursorIndexOfDeviceInstallationId)
            val _tmpIsReprint: Boolean
            val _tmp: Int
            // isReprint is stored as an integer flag.
            _tmp = _cursor.getInt(_cursorIndexOfIsReprint)
            // Any non-zero value counts as true: 1 or 2 both give true, and only 0 gives false.
            _tmpIsReprint = _tmp != 0
            val _tmpReprintCount: Int
            _tmpReprintCount = _cursor.getInt(_cursorIndexOfReprintCount)
            val _tmpAttemptCount: Int
            _tmpAttemptCount = _cursor.getInt(_cursorIndexOfAttemptCount)
            val _tmpLocalStage: String
            _tmpLocalStage = _cursor.getString(_cursorIndexOfLocalStage)
            // The four nullable text columns are checked with isNull first, so a stored NULL
            // becomes a Kotlin null.
            val _tmpPendingReportOutcome: String?
            if (_cursor.isNull(_cursorIndexOfPendingReportOutcome)) {
              _tmpPendingReportOutcome = null
            } else {
              _tmpPendingReportOutcome = _cursor.getString(_cursorIndexOfPendingReportOutcome)
            }
            val _tmpLastErrorCode: String?
            if (_cursor.isNull(_cursorIndexOfLastErrorCode)) {
              _tmpLastErrorCode = null
            } else {
              _tmpLastErrorCode = _cursor.getString(_cursorIndexOfLastErrorCode)
            }
            val _tmpLastErrorMessage: String?
            if (_cursor.isNull(_cursorIndexOfLastErrorMessage)) {
              _tmpLastErrorMessage = null
            } else {
              _tmpLastErrorMessage = _cursor.getString(_cursorIndexOfLastErrorMessage)
            }
            val _tmpManualReason: String?
            if (_cursor.isNull(_cursorIndexOfManualReason)) {
              _tmpManualReason = null
            } else {
              _tmpManualReason = _cursor.getString(_cursorIndexOfManualReason)
            }
            val _tmpClaimedAtTimestamp: Long
            _tmpClaimedAtTimestamp = _cursor.getLong(_cursorIndexOfClaimedAtTimestamp)
            val _tmpUpdatedAtTimestamp: Long
            _tmpUpdatedAtTimestamp = _cursor.getLong(_cursorIndexOfUpdatedAtTimestamp)
            // Arguments are passed by position, so their order must match the
            // QrPrintJobJournalEntity constructor. Swapping two String columns here would compile
            // and silently mix up the fields.
            _item =
                QrPrintJobJournalEntity(_tmpJobId,_tmpClaimId,_tmpOrderId,_tmpOrderNumber,_tmpTableNumber,_tmpStoreCode,_tmpBranchId,_tmpTerminalId,_tmpDeviceInstallationId,_tmpIsReprint,_tmpReprintCount,_tmpAttemptCount,_tmpLocalStage,_tmpPendingReportOutcome,_tmpLastErrorCode,_tmpLastErrorMessage,_tmpManualReason,_tmpClaimedAtTimestamp,_tmpUpdatedAtTimestamp)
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

  override suspend fun getAllPrintJobJournals(): List<QrPrintJobJournalEntity> {
    // Unlike the pre-claim query, this reads every row in the journal regardless of stage.
    // Descending order puts the most recently updated row first.
    val _sql: String = "SELECT * FROM local_print_job_journal ORDER BY updatedAtTimestamp DESC"
    val _statement: RoomSQLiteQuery = acquire(_sql, 0)
    val _cancellationSignal: CancellationSignal? = createCancellationSignal()
    // Same execution path as the pre-claim read: no transaction, cancellable with the calling
    // coroutine.
    return execute(__db, false, _cancellationSignal, object : Callable<List<QrPrintJobJournalEntity>> {
      public override fun call(): List<QrPrintJobJournalEntity> {
        val _cursor: Cursor = query(__db, _statement, false, null)
        try {
          // Same column lookup as the pre-claim read. A schema change must be applied to both
          // methods, because each maps rows on its own.
          val _cursorIndexOfJobId: Int = getColumnIndexOrThrow(_cursor, "jobId")
          val _cursorIndexOfClaimId: Int = getColumnIndexOrThrow(_cursor, "claimId")
          val _cursorIndexOfOrderId: Int = getColumnIndexOrThrow(_cursor, "orderId")
          val _cursorIndexOfOrderNumber: Int = getColumnIndexOrThrow(_cursor, "orderNumber")
          val _cursorIndexOfTableNumber: Int = getColumnIndexOrThrow(_cursor, "tableNumber")
          val _cursorIndexOfStoreCode: Int = getColumnIndexOrThrow(_cursor, "storeCode")
          val _cursorIndexOfBranchId: Int = getColumnIndexOrThrow(_cursor, "branchId")
          val _cursorIndexOfTerminalId: Int = getColumnIndexOrThrow(_cursor, "terminalId")
          val _cursorIndexOfDeviceInstallationId: Int = getColumnIndexOrThrow(_cursor, "deviceInstallationId")
          val _cursorIndexOfIsReprint: Int = getColumnIndexOrThrow(_cursor, "isReprint")
          val _cursorIndexOfReprintCount: Int = getColumnIndexOrThrow(_cursor, "reprintCount")
          val _cursorIndexOfAttemptCount: Int = getColumnIndexOrThrow(_cursor, "attemptCount")
          val _cursorIndexOfLocalStage: Int = getColumnIndexOrThrow(_cursor, "localStage")
          val _cursorIndexOfPendingReportOutcome: Int = getColumnIndexOrThrow(_cursor, "pendingReportOutcome")
          val _cursorIndexOfLastErrorCode: Int = getColumnIndexOrThrow(_cursor, "lastErrorCode")
          val _cursorIndexOfLastErrorMessage: Int = getColumnIndexOrThrow(_cursor, "lastErrorMessage")
          val _cursorIndexOfManualReason: Int = getColumnIndexOrThrow(_cursor, "manualReason")
          val _cursorIndexOfClaimedAtTimestamp: Int = getColumnIndexOrThrow(_cursor, "claimedAtTimestamp")
          val _cursorIndexOfUpdatedAtTimestamp: Int = getColumnIndexOrThrow(_cursor, "updatedAtTimestamp")
          val _result: MutableList<QrPrintJobJournalEntity> = ArrayList<QrPrintJobJournalEntity>(_cursor.getCount())
          while (_cursor.moveToNext()) {
            val _item: QrPrintJobJournalEntity
            val _tmpJobId: String
            _tmpJobId = _cursor.getString(_cursorIndexOfJobId)
            val _tmpClaimId: String
            _tmpClaimId = _cursor.getString(_cursorIndexOfClaimId)
            val _tmpOrderId: String
            _tmpOrderId = _cursor.getString(_cursorIndexOfOrderId)
            val _tmpOrderNumber: String
            _tmpOrderNumber = _cursor.getString(_cursorIndexOfOrderNumber)
            val _tmpTableNumber: String
            _tmpTableNumber = _cursor.getString(_cursorIndexOfTableNumber)
            val _tmpStoreCode: String
            _tmpStoreCode = _cursor.getString(_cursorIndexOfStoreCode)
            val _tmpBranchId: String
            _tmpBranchId = _cursor.getString(_cursorIndexOfBranchId)
            val _tmpTerminalId: String
            _tmpTerminalId = _cursor.getString(_cursorIndexOfTerminalId)
            val _tmpDeviceInstallationId: String
            _tmpDeviceInstallationId = _cursor.getString(_cursorIndexOfDeviceInstallationId)
            val _tmpIsReprint: Boolean
            val _tmp: Int
            _tmp = _cursor.getInt(_cursorIndexOfIsReprint)
            // Non-zero means reprint; only 0 reads as false.
            _tmpIsReprint = _tmp != 0
            val _tmpReprintCount: Int
            _tmpReprintCount = _cursor.getInt(_cursorIndexOfReprintCount)
            val _tmpAttemptCount: Int
            _tmpAttemptCount = _cursor.getInt(_cursorIndexOfAttemptCount)
            val _tmpLocalStage: String
            _tmpLocalStage = _cursor.getString(_cursorIndexOfLocalStage)
            // Nullable columns keep NULL as null rather than reading a value from them.
            val _tmpPendingReportOutcome: String?
            if (_cursor.isNull(_cursorIndexOfPendingReportOutcome)) {
              _tmpPendingReportOutcome = null
            } else {
              _tmpPendingReportOutcome = _cursor.getString(_cursorIndexOfPendingReportOutcome)
            }
            val _tmpLastErrorCode: String?
            if (_cursor.isNull(_cursorIndexOfLastErrorCode)) {
              _tmpLastErrorCode = null
            } else {
              _tmpLastErrorCode = _cursor.getString(_cursorIndexOfLastErrorCode)
            }
            val _tmpLastErrorMessage: String?
            if (_cursor.isNull(_cursorIndexOfLastErrorMessage)) {
              _tmpLastErrorMessage = null
            } else {
              _tmpLastErrorMessage = _cursor.getString(_cursorIndexOfLastErrorMessage)
            }
            val _tmpManualReason: String?
            if (_cursor.isNull(_cursorIndexOfManualReason)) {
              _tmpManualReason = null
            } else {
              _tmpManualReason = _cursor.getString(_cursorIndexOfManualReason)
            }
            val _tmpClaimedAtTimestamp: Long
            _tmpClaimedAtTimestamp = _cursor.getLong(_cursorIndexOfClaimedAtTimestamp)
            val _tmpUpdatedAtTimestamp: Long
            _tmpUpdatedAtTimestamp = _cursor.getLong(_cursorIndexOfUpdatedAtTimestamp)
            // Positional arguments must follow the entity constructor's parameter order.
            _item =
                QrPrintJobJournalEntity(_tmpJobId,_tmpClaimId,_tmpOrderId,_tmpOrderNumber,_tmpTableNumber,_tmpStoreCode,_tmpBranchId,_tmpTerminalId,_tmpDeviceInstallationId,_tmpIsReprint,_tmpReprintCount,_tmpAttemptCount,_tmpLocalStage,_tmpPendingReportOutcome,_tmpLastErrorCode,_tmpLastErrorMessage,_tmpManualReason,_tmpClaimedAtTimestamp,_tmpUpdatedAtTimestamp)
            _result.add(_item)
          }
          return _result
        } finally {
          // Cleanup runs on both success and failure, so the statement is released exactly once
          // per call.
          _cursor.close()
          _statement.release()
        }
      }
    })
  }

  /**
   * No type converters are needed, because every column maps directly to a String, Int, Long or
   * Boolean.
   */
  public companion object {
    @JvmStatic
    public fun getRequiredConverters(): List<Class<*>> {
      return emptyList()
    }
  }
}
