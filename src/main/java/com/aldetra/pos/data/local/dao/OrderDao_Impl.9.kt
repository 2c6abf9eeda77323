package com.aldetra.pos.data.local.dao

import android.database.Cursor
import android.os.CancellationSignal
import androidx.room.CoroutinesRoom
import androidx.room.RoomDatabase
import androidx.room.RoomSQLiteQuery
import androidx.room.util.createCancellationSignal
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.query
import com.aldetra.pos.data.local.entity.QrPrintJobJournalEntity
import java.util.concurrent.Callable

// Room implementation of OrderDao: the print job journal queries read rows of
// local_print_job_journal into QrPrintJobJournalEntity objects.
public class OrderDao_Impl(
  __db: RoomDatabase,
) : OrderDao {
  /**
   * This is the database every query in this class runs against. It is set once in init and never
   * reassigned.
   */
  private val __db: RoomDatabase

  init {
    this.__db = __db
  }

  override suspend fun getPrintJobJournalById(jobId: String): QrPrintJobJournalEntity? {
    val _sql: String = "SELECT * FROM local_print_job_journal WHERE jobId = ?"
    // The second argument is the number of ? placeholders and must match the SQL, here 1.
    val _statement: RoomSQLiteQuery = RoomSQLiteQuery.acquire(_sql, 1)
    // SQLite bind indexes start at 1, not 0.
    var _argIndex: Int = 1
    _statement.bindString(_argIndex, jobId)
    // The signal lets cancellation of the calling coroutine abort the running query. It can be
    // null, and the call handles that.
    val _cancellationSignal: CancellationSignal? = createCancellationSignal()
    // false means the read is not wrapped in a transaction; the single SELECT sees one consistent
    // snapshot on its own.
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, object : Callable<QrPrintJobJournalEntity?> {
      public override fun call(): QrPrintJobJournalEntity? {
        val _cursor: Cursor = query(__db, _statement, false, null)
        try {
          // Each lookup throws IllegalArgumentException if the column is absent, so a renamed or
          // dropped column fails here rather than reading the wrong index. The indexes are
          // resolved once, before the row loop.
          val _cursorIndexOfJobId: Int = getColumnIndexOrThrow(_cursor, "jobId")
          val _cursorIndexOfClaimId: Int = getColumnIndexOrThrow(_cursor, "claimId")
          val _cursorIndexOfOrderId: Int = getColumnIndexOrThrow(_cursor, "orderId")
          val _cursorIndexOfOrderNumber: Int = getColumnIndexOrThrow(_cursor, "orderNumber")
          val _cursorIndexOfTableNumber: Int = getColumnIndexOrThrow(_cursor, "tableNumber")
          val _cursorIndexOfStoreCode: Int = getColumnIndexOrThrow(_cursor, "storeCode")
          val _cursorIndexOfBranchId: Int = getColumnIndexOrThrow(_cursor, "branchId")
          val _cursorIndexOfTerminalId: Int = getColumnIndexOrThrow(_cursor, "terminalId")
          val _cursorIndexOfDeviceInstallationId: Int = getColumnIndexOrThrow(_cursor,
              "deviceInstallationId")
          val _cursorIndexOfIsReprint: Int = getColumnIndexOrThrow(_cursor, "isReprint")
          val _cursorIndexOfReprintCount: Int = getColumnIndexOrThrow(_cursor, "reprintCount")
          val _cursorIndexOfAttemptCount: Int = getColumnIndexOrThrow(_cursor, "attemptCount")
          val _cursorIndexOfLocalStage: Int = getColumnIndexOrThrow(_cursor, "localStage")
          val _cursorIndexOfPendingReportOutcome: Int = getColumnIndexOrThrow(_cursor,
              "pendingReportOutcome")
          val _cursorIndexOfLastErrorCode: Int = getColumnIndexOrThrow(_cursor, "lastErrorCode")
          val _cursorIndexOfLastErrorMessage: Int = getColumnIndexOrThrow(_cursor,
              "lastErrorMessage")
          val _cursorIndexOfManualReason: Int = getColumnIndexOrThrow(_cursor, "manualReason")
          val _cursorIndexOfClaimedAtTimestamp: Int = getColumnIndexOrThrow(_cursor,
              "claimedAtTimestamp")
          val _cursorIndexOfUpdatedAtTimestamp: Int = getColumnIndexOrThrow(_cursor,
              "updatedAtTimestamp")
          val _result: QrPrintJobJournalEntity?
          if (_cursor.moveToFirst()) {
            val _tmpJobId: String
            // jobId through deviceInstallationId and localStage are read without a null check. A
            // NULL in any of them fails when it is assigned to the non-null String.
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
            // isReprint is stored as an integer, and any non-zero value reads as true; for
            // example, 2 gives true and only 0 gives false.
            _tmpIsReprint = _tmp != 0
            val _tmpReprintCount: Int
            _tmpReprintCount = _cursor.getInt(_cursorIndexOfReprintCount)
            val _tmpAttemptCount: Int
            _tmpAttemptCount = _cursor.getInt(_cursorIndexOfAttemptCount)
            val _tmpLocalStage: String
            _tmpLocalStage = _cursor.getString(_cursorIndexOfLocalStage)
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
            // The arguments are positional and must follow the constructor's parameter order
            // exactly. Two adjacent String arguments swapped would still compile but store values
            // in the wrong fields.
            _result = QrPrintJobJournalEntity(_tmpJobId,_tmpClaimId,_tmpOrderId,_tmpOrderNumber,_tmpTableNumber,_tmpStoreCode,_tmpBranchId,_tmpTerminalId,_tmpDeviceInstallationId,_tmpIsReprint,_tmpReprintCount,_tmpAttemptCount,_tmpLocalStage,_tmpPendingReportOutcome,_tmpLastErrorCode,_tmpLastErrorMessage,_tmpManualReason,_tmpClaimedAtTimestamp,_tmpUpdatedAtTimestamp)
          } else {
            // No matching row gives null rather than an exception.
            _result = null
          }
          return _result
        } finally {
          _cursor.close()
          // release returns the statement to Room's shared pool; it must not be touched after this
          // line, and it comes after close so the cursor is finished with it first.
          _statement.release()
        }
      }
    })
  }

  override suspend fun getPrintJobJournalsByOrder(orderId: String): List<QrPrintJobJournalEntity> {
    // Newest updatedAtTimestamp comes first. An order with no journal rows yields an empty list.
    val _sql: String = "SELECT * FROM local_print_job_journal WHERE orderId = ? ORDER BY updatedAtTimestamp DESC"
    val _statement: RoomSQLiteQuery = RoomSQLiteQuery.acquire(_sql, 1)
    var _argIndex: Int = 1
    _statement.bindString(_argIndex, orderId)
    val _cancellationSignal: CancellationSignal? = createCancellationSignal()
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, object : Callable<List<QrPrintJobJournalEntity>> {
      public override fun call(): List<QrPrintJobJournalEntity> {
        val _cursor: Cursor = query(__db, _statement, false, null)
        try {
          val _cursorIndexOfJobId: Int = getColumnIndexOrThrow(_cursor, "jobId")
          val _cursorIndexOfClaimId: Int = getColumnIndexOrThrow(_cursor, "claimId")
          val _cursorIndexOfOrderId: Int = getColumnIndexOrThrow(_cursor, "orderId")
          val _cursorIndexOfOrderNumber: Int = getColumnIndexOrThrow(_cursor, "orderNumber")
          val _cursorIndexOfTableNumber: Int = getColumnIndexOrThrow(_cursor, "tableNumber")
          val _cursorIndexOfStoreCode: Int = getColumnIndexOrThrow(_cursor, "storeCode")
          val _cursorIndexOfBranchId: Int = getColumnIndexOrThrow(_cursor, "branchId")
          val _cursorIndexOfTerminalId: Int = getColumnIndexOrThrow(_cursor, "terminalId")
          val _cursorIndexOfDeviceInstallationId: Int = getColumnIndexOrThrow(_cursor,
              "deviceInstallationId")
          val _cursorIndexOfIsReprint: Int = getColumnIndexOrThrow(_cursor, "isReprint")
          val _cursorIndexOfReprintCount: Int = getColumnIndexOrThrow(_cursor, "reprintCount")
          val _cursorIndexOfAttemptCount: Int = getColumnIndexOrThrow(_cursor, "attemptCount")
          val _cursorIndexOfLocalStage: Int = getColumnIndexOrThrow(_cursor, "localStage")
          val _cursorIndexOfPendingReportOutcome: Int = getColumnIndexOrThrow(_cursor,
              "pendingReportOutcome")
          val _cursorIndexOfLastErrorCode: Int = getColumnIndexOrThrow(_cursor, "lastErrorCode")
          val _cursorIndexOfLastErrorMessage: Int = getColumnIndexOrThrow(_cursor,
              "lastErrorMessage")
          val _cursorIndexOfManualReason: Int = getColumnIndexOrThrow(_cursor, "manualReason")
          val _cursorIndexOfClaimedAtTimestamp: Int = getColumnIndexOrThrow(_cursor,
              "claimedAtTimestamp")
          val _cursorIndexOfUpdatedAtTimestamp: Int = getColumnIndexOrThrow(_cursor,
              "updatedAtTimestamp")
          // The capacity comes from the row count so the list is sized once. A zero count gives an
          // empty list, not null.
          val _result: MutableList<QrPrintJobJournalEntity> = ArrayList<QrPrintJobJournalEntity>(_cursor.getCount())
          // moveToNext starts before the first row, so every row, including the first, is visited
          // exactly once.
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
            _tmpIsReprint = _tmp != 0
            val _tmpReprintCount: Int
            _tmpReprintCount = _cursor.getInt(_cursorIndexOfReprintCount)
            val _tmpAttemptCount: Int
            _tmpAttemptCount = _cursor.getInt(_cursorIndexOfAttemptCount)
            val _tmpLocalStage: String
            _tmpLocalStage = _cursor.getString(_cursorIndexOfLocalStage)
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
            // The arguments are positional, in the same order as the single-row read; keep all
            // three construction sites in step when the entity changes.
            _item = QrPrintJobJournalEntity(_tmpJobId,_tmpClaimId,_tmpOrderId,_tmpOrderNumber,_tmpTableNumber,_tmpStoreCode,_tmpBranchId,_tmpTerminalId,_tmpDeviceInstallationId,_tmpIsReprint,_tmpReprintCount,_tmpAttemptCount,_tmpLocalStage,_tmpPendingReportOutcome,_tmpLastErrorCode,_tmpLastErrorMessage,_tmpManualReason,_tmpClaimedAtTimestamp,_tmpUpdatedAtTimestamp)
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

  override suspend fun getUnresolvedPrintJobJournals(): List<QrPrintJobJournalEntity> {
    // Only rows whose localStage is one of these seven literal names count as unresolved; any
    // other stage value is never returned here, so a new in-flight stage has to be added to this
    // list. Oldest updatedAtTimestamp comes first.
    val _sql: String = "SELECT * FROM local_print_job_journal WHERE localStage IN ('PRE_CLAIM', 'CLAIMED', 'DISPATCH_INTENT', 'SPOOLER_SUBMITTED', 'PRINTED_PENDING_REPORT', 'OUTCOME_UNKNOWN', 'PRE_DISPATCH_FAILED') ORDER BY updatedAtTimestamp ASC"
    // The argument count is zero because the stage names are written into the SQL as literals, not
    // bound.
    val _statement: RoomSQLiteQuery = RoomSQLiteQuery.acquire(_sql, 0)
    val _cancellationSignal: CancellationSignal? = createCancellationSignal()
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, object : Callable<List<QrPrintJobJournalEntity>> {
      public override fun call(): List<QrPrintJobJournalEntity> {
        val _cursor: Cursor = query(__db, _statement, false, null)
        try {
          val _cursorIndexOfJobId: Int = getColumnIndexOrThrow(_cursor, "jobId")
          val _cursorIndexOfClaimId: Int = getColumnIndexOrThrow(_cursor, "claimId")
          val _cursorIndexOfOrderId: Int = getColumnIndexOrThrow(_cursor, "orderId")
          val _cursorIndexOfOrderNumber: Int = getColumnIndexOrThrow(_cursor, "orderNumber")
          val _cursorIndexOfTableNumber: Int = getColumnIndexOrThrow(_cursor, "tableNumber")
          val _cursorIndexOfStoreCode: Int = getColumnIndexOrThrow(_cursor, "storeCode")
          val _cursorIndexOfBranchId: Int = getColumnIndexOrThrow(_cursor, "branchId")
          val _cursorIndexOfTerminalId: Int = getColumnIndexOrThrow(_cursor, "terminalId")
          val _cursorIndexOfDeviceInstallationId: Int = getColumnIndexOrThrow(_cursor,
              "deviceInstallationId")
          val _cursorIndexOfIsReprint: Int = getColumnIndexOrThrow(_cursor, "isReprint")
          val _cursorIndexOfReprintCount: Int = getColumnIndexOrThrow(_cursor, "reprintCount")
          val _cursorIndexOfAttemptCount: Int = getColumnIndexOrThrow(_cursor, "attemptCount")
          val _cursorIndexOfLocalStage: Int = getColumnIndexOrThrow(_cursor, "localStage")
          val _cursorIndexOfPendingReportOutcome: Int = getColumnIndexOrThrow(_cursor,
              "pendingReportOutcome")
          val _cursorIndexOfLastErrorCode: Int = getColumnIndexOrThrow(_cursor, "lastErrorCode")
          val _cursorIndexOfLastErrorMessage: Int = getColumnIndexOrThrow(_cursor,
              "lastErrorMessage")
          val _cursorIndexOfManualReason: Int = getColumnIndexOrThrow(_cursor, "manualReason")
          val _cursorIndexOfClaimedAtTimestamp: Int = getColumnIndexOrThrow(_cursor,
              "claimedAtTimestamp")
          val _cursorIndexOfUpdatedAtTimestamp: Int = getColumnIndexOrThrow(_cursor,
              "updatedAtTimestamp")
          // The capacity comes from the row count. With no unresolved rows the result is an empty
          // list.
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
            _tmpIsReprint = _tmp != 0
            val _tmpReprintCount: Int
            _tmpReprintCount = _cursor.getInt(_cursorIndexOfReprintCount)
            val _tmpAttemptCount: Int
            _tmpAttemptCount = _cursor.getInt(_cursorIndexOfAttemptCount)
            val _tmpLocalStage: String
            _tmpLocalStage = _cursor.getString(_cursorIndexOfLocalStage)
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
            // The arguments are positional, in the same order as the other two reads in this
            // class.
            _item = QrPrintJobJournalEntity(_tmpJobId,_tmpClaimId,_tmpOrderId,_tmpOrderNumber,_tmpTableNumber,_tmpStoreCode,_tmpBranchId,_tmpTerminalId,_tmpDeviceInstallationId,_tmpIsReprint,_tmpReprintCount,_tmpAttemptCount,_tmpLocalStage,_tmpPendingReportOutcome,_tmpLastErrorCode,_tmpLastErrorMessage,_tmpManualReason,_tmpClaimedAtTimestamp,_tmpUpdatedAtTimestamp)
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
     * The list is empty because every column maps straight to String, Int, Long or Boolean, so no
     * type converter is involved.
     */
    @JvmStatic
    public fun getRequiredConverters(): List<Class<*>> = emptyList()
  }
}
