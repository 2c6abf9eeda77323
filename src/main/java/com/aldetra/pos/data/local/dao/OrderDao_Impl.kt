/*
 * Persists point-of-sale orders, their line items, print-attempt logs and a local journal of QR
 * print jobs in SQLite through Room, and reads them back as entities. Single writes run a prebuilt
 * insertion adapter or a shared UPDATE or DELETE statement on Room's write path, each inside a
 * transaction of its own. Multi-step operations hand an inherited OrderDao body to
 * withTransaction, so its steps commit or roll back as one. Reads bind arguments into pooled
 * RoomSQLiteQuery objects and map cursor columns to entity fields by name. Order-with-items reads
 * collect the order ids first, then load the items of all those orders in one IN query through a
 * shared helper.
 */
package com.aldetra.pos.data.local.dao

import android.database.Cursor
import android.os.CancellationSignal
import androidx.collection.ArrayMap
import androidx.room.CoroutinesRoom
import androidx.room.CoroutinesRoom.Companion.execute
import androidx.room.EntityInsertionAdapter
import androidx.room.RoomDatabase
import androidx.room.RoomSQLiteQuery
import androidx.room.RoomSQLiteQuery.Companion.acquire
import androidx.room.SharedSQLiteStatement
import androidx.room.util.appendPlaceholders
import androidx.room.util.createCancellationSignal
import androidx.room.util.getColumnIndex
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.newStringBuilder
import androidx.room.util.query
import androidx.room.util.recursiveFetchArrayMap
import androidx.room.withTransaction
import androidx.sqlite.db.SupportSQLiteQuery
import androidx.sqlite.db.SupportSQLiteStatement
import com.aldetra.pos.data.local.entity.OrderEntity
import com.aldetra.pos.data.local.entity.OrderItemEntity
import com.aldetra.pos.data.local.entity.OrderWithItems
import com.aldetra.pos.data.local.entity.PrintAttemptLogEntity
import com.aldetra.pos.data.local.entity.QrPrintJobJournalEntity
import java.util.concurrent.Callable
import kotlin.jvm.JvmStatic

/**
 * Implements OrderDao on the RoomDatabase passed in. The suppression covers unchecked-cast
 * warnings and the naming warning raised by underscore-prefixed locals such as _argIndex and
 * _cursor. Adapters and statements are built once in init and reused by each call, so nothing is
 * rebuilt per operation.
 */
@Suppress("UNCHECKED_CAST", "LocalVariableName")
public class OrderDao_Impl(
  __db: RoomDatabase,
) : OrderDao {
  /**
   * The database every method reads and writes. The anonymous adapter and statement objects in
   * init capture the constructor argument of the same name, which is this same instance, so all of
   * them work on one database.
   */
  internal val __db: RoomDatabase

  /**
   * INSERT OR REPLACE adapter for orders, used by insertOrder. REPLACE deletes a conflicting row
   * before inserting, so an order inserted twice with the same orderId ends up as one row holding
   * the later values.
   */
  private val __insertionAdapterOfOrderEntity: EntityInsertionAdapter<OrderEntity>

  /**
   * Adapter for order_items, used by insertOrderItems. Its query passes id through nullif, so a
   * new item built with id 0 gets a fresh SQLite row id, while a non-zero id replaces the stored
   * row with that id.
   */
  private val __insertionAdapterOfOrderItemEntity: EntityInsertionAdapter<OrderItemEntity>

  /**
   * Adapter for print_logs, used by insertPrintLog. Unlike the order adapters it uses OR ABORT, so
   * a conflicting row is kept and the insert fails instead of overwriting earlier history.
   */
  private val __insertionAdapterOfPrintAttemptLogEntity: EntityInsertionAdapter<PrintAttemptLogEntity>

  /**
   * Journal adapter with OR REPLACE, used by upsertPrintJobJournal: an entry that conflicts with a
   * stored row takes its place.
   */
  private val __insertionAdapterOfQrPrintJobJournalEntity: EntityInsertionAdapter<QrPrintJobJournalEntity>

  /**
   * Journal adapter with OR IGNORE, used by insertPreClaimIntent: a conflicting entry is dropped
   * and the stored row stays.
   */
  private val __insertionAdapterOfQrPrintJobJournalEntity_1: EntityInsertionAdapter<QrPrintJobJournalEntity>

  /**
   * Journal adapter used by insertPrintJobJournal. It is a plain QrPrintJobJournalInsertAdapter,
   * without the createQuery override the two adapters above add, so its SQL is whatever that class
   * defines.
   */
  private val __insertionAdapterOfQrPrintJobJournalEntity_2: EntityInsertionAdapter<QrPrintJobJournalEntity>

  /**
   * Renames the other orders that hold a given orderNumber; private, and used only by
   * deconflictCollidingOrderNumber.
   */
  private val __preparedStmtOfDeconflictCollidingOrderNumber: SharedSQLiteStatement

  /**
   * Same renaming as above for idempotencyKey; private, and used only by
   * deconflictCollidingIdempotencyKey.
   */
  private val __preparedStmtOfDeconflictCollidingIdempotencyKey: SharedSQLiteStatement

  /**
   * Partial update of the QR claim columns. Its SQL keeps or clears each column depending on
   * whether the matching argument is empty; see updateQrOrderClaimMetadata.
   */
  private val __preparedStmtOfUpdateQrOrderClaimMetadata: SharedSQLiteStatement

  /**
   * Overwrites the three money columns, customerNote and timestamp of one order; used by
   * updateQrOrderTotals.
   */
  private val __preparedStmtOfUpdateQrOrderTotals: SharedSQLiteStatement

  /**
   * Delete of finished pre-claim journal rows. It takes no arguments, so its method acquires and
   * executes it without binding anything.
   */
  private val __preparedStmtOfClearStalePreClaimAndDisconnectedJournals: SharedSQLiteStatement

  /**
   * From here down to __preparedStmtOfUpdateOrderSettled, each statement also has a lateinit twin
   * below without the leading underscores. init stores the same object in both, so the twin and
   * this field share one cached compiled statement and its acquire lock.
   */
  private val __preparedStmtOfIncrementAndSetPrintStatus: SharedSQLiteStatement

  /**
   * Sets printStatus without counting a print, unlike the increment statement above.
   */
  private val __preparedStmtOfUpdatePrintStatus: SharedSQLiteStatement

  /**
   * Writes syncStatus only, leaving retryCount and the error columns as they are.
   */
  private val __preparedStmtOfUpdateSyncStatus: SharedSQLiteStatement

  /**
   * Records one failed sync attempt for an order and raises its retry counter in the same
   * statement.
   */
  private val __preparedStmtOfRecordSyncFailure: SharedSQLiteStatement

  /**
   * Deletes a journal row by jobId; deletePrintJobJournalById uses it through its twin.
   */
  private val __preparedStmtOfDeletePrintJobJournalById: SharedSQLiteStatement

  /**
   * Updates the claim-intent outcome and error columns of a journal row without changing its
   * localStage.
   */
  private val __preparedStmtOfUpdateClaimIntentRequestState: SharedSQLiteStatement

  /**
   * Moves a journal row to a new localStage and rewrites its outcome and error columns in the same
   * statement.
   */
  private val __preparedStmtOfUpdatePrintJobJournalStage: SharedSQLiteStatement

  /**
   * Sets localStage, outcome and manualReason of a journal row, leaving the last error code and
   * message in place.
   */
  private val __preparedStmtOfUpdatePrintJobJournalManualResolution: SharedSQLiteStatement

  /**
   * Empties order_items with no WHERE clause; like the three deletes that follow, it touches one
   * table only.
   */
  private val __preparedStmtOfDeleteAllOrderItems: SharedSQLiteStatement

  private val __preparedStmtOfDeleteAllPrintLogs: SharedSQLiteStatement

  private val __preparedStmtOfDeleteAllOrders: SharedSQLiteStatement

  private val __preparedStmtOfDeleteAllPrintJobJournals: SharedSQLiteStatement

  /**
   * Voids the other unpaid orders of a table while sparing one orderId.
   */
  private val __preparedStmtOfVoidOtherUnpaidOrdersForTable: SharedSQLiteStatement

  /**
   * Removes the items of a single order and keeps the order row itself.
   */
  private val __preparedStmtOfDeleteOrderItemsByOrderId: SharedSQLiteStatement

  /**
   * Writes a paymentStatus and tableStatus chosen by the caller to one order.
   */
  private val __preparedStmtOfVoidTableOrder: SharedSQLiteStatement

  /**
   * Voids all unpaid orders that match the table, with no order spared.
   */
  private val __preparedStmtOfVoidAllUnpaidOrdersForTable: SharedSQLiteStatement

  /**
   * Marks one order paid and closed while storing settlement details and totals.
   */
  private val __preparedStmtOfUpdateOrderSettled: SharedSQLiteStatement

  /**
   * This statement and the four after it have no lateinit twin; their methods use these fields and
   * __db directly.
   */
  private val __preparedStmtOfUpdateOrderItemKitchenStatus: SharedSQLiteStatement

  private val __preparedStmtOfUpdateOrderTotals: SharedSQLiteStatement

  private val __preparedStmtOfUpdateOrderTaxType: SharedSQLiteStatement

  private val __preparedStmtOfUpdateOrderTableStatus: SharedSQLiteStatement

  private val __preparedStmtOfUpdateOrderGuestCount: SharedSQLiteStatement

    /**
     * lateinit handle used by the write methods that go through the twin statements. init assigns
     * it the constructor's database, so it is the same object as __db; reading it before that
     * assignment would throw UninitializedPropertyAccessException.
     */
    lateinit var db: RoomDatabase
    /**
     * Twins of the underscore-prefixed statements above. Each is assigned at the end of init to
     * the very same SharedSQLiteStatement object, so acquiring through either name gives the same
     * cached statement.
     */
    private lateinit var preparedStmtOfIncrementAndSetPrintStatus: SharedSQLiteStatement
    private lateinit var preparedStmtOfUpdatePrintStatus: SharedSQLiteStatement
    private lateinit var preparedStmtOfUpdateSyncStatus: SharedSQLiteStatement
    private lateinit var preparedStmtOfRecordSyncFailure: SharedSQLiteStatement
    private lateinit var preparedStmtOfDeletePrintJobJournalById: SharedSQLiteStatement
    private lateinit var preparedStmtOfUpdateClaimIntentRequestState: SharedSQLiteStatement
    private lateinit var preparedStmtOfUpdatePrintJobJournalStage: SharedSQLiteStatement
    private lateinit var preparedStmtOfUpdatePrintJobJournalManualResolution: SharedSQLiteStatement
    private lateinit var preparedStmtOfDeleteAllOrderItems: SharedSQLiteStatement
    private lateinit var preparedStmtOfDeleteAllPrintLogs: SharedSQLiteStatement
    private lateinit var preparedStmtOfDeleteAllOrders: SharedSQLiteStatement
    private lateinit var preparedStmtOfDeleteAllPrintJobJournals: SharedSQLiteStatement
    private lateinit var preparedStmtOfVoidOtherUnpaidOrdersForTable: SharedSQLiteStatement
    private lateinit var preparedStmtOfDeleteOrderItemsByOrderId: SharedSQLiteStatement
    private lateinit var preparedStmtOfVoidTableOrder: SharedSQLiteStatement
    private lateinit var preparedStmtOfVoidAllUnpaidOrdersForTable: SharedSQLiteStatement
    private lateinit var preparedStmtOfUpdateOrderSettled: SharedSQLiteStatement

  /**
   * Builds each adapter and shared statement eagerly but compiles nothing yet:
   * SharedSQLiteStatement compiles its SQL on the first acquire, so a malformed query shows up
   * only when the owning method first runs.
   */
  init {
    this.__db = __db
    // Anonymous subclass holding the orders insert. EntityInsertionAdapter compiles createQuery
    // once and reuses the statement, binding each entity through bind below.
    this.__insertionAdapterOfOrderEntity = object : EntityInsertionAdapter<OrderEntity>(__db) {
      // A conflict on orderId or on any unique column removes the existing row before the insert.
      // Nullable fields that are null in the entity overwrite stored values with NULL.
      protected override fun createQuery(): String =
          "INSERT OR REPLACE INTO `orders` (`orderId`,`orderNumber`,`sequenceNumber`,`storeCode`,`branchId`,`terminalId`,`deviceInstallationId`,`idempotencyKey`,`tableNumber`,`taxType`,`subtotalSatang`,`vatSatang`,`totalSatang`,`timestamp`,`paymentMethod`,`syncStatus`,`retryCount`,`lastSyncAttemptTimestamp`,`syncErrorMessage`,`printStatus`,`printCount`,`orderSource`,`paymentStatus`,`customerNote`,`remotePrintJobId`,`activePrintClaimId`,`shiftId`,`cashierName`,`guestCount`,`tableStatus`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

      // Binds all 30 columns by position. Index n must line up with the nth column name in
      // createQuery, so adding or reordering a column means editing both; orderId goes to 1 and
      // tableStatus to 30.
      protected override fun bind(statement: SupportSQLiteStatement, entity: OrderEntity) {
        statement.bindString(1, entity.orderId)
        statement.bindString(2, entity.orderNumber)
        statement.bindLong(3, entity.sequenceNumber)
        statement.bindString(4, entity.storeCode)
        statement.bindString(5, entity.branchId)
        statement.bindString(6, entity.terminalId)
        statement.bindString(7, entity.deviceInstallationId)
        statement.bindString(8, entity.idempotencyKey)
        statement.bindString(9, entity.tableNumber)
        statement.bindString(10, entity.taxType)
        statement.bindLong(11, entity.subtotalSatang)
        statement.bindLong(12, entity.vatSatang)
        statement.bindLong(13, entity.totalSatang)
        statement.bindLong(14, entity.timestamp)
        statement.bindString(15, entity.paymentMethod)
        statement.bindString(16, entity.syncStatus)
        // retryCount is an Int widened for bindLong; reads later take it back with getInt.
        statement.bindLong(17, entity.retryCount.toLong())
        // Each nullable field is read into a local first, so the null check and the bind see one
        // value. A null binds SQL NULL at that position, and the same pattern follows for columns
        // 19, 25, 26 and 27.
        val _tmpLastSyncAttemptTimestamp: Long? = entity.lastSyncAttemptTimestamp
        if (_tmpLastSyncAttemptTimestamp == null) {
          statement.bindNull(18)
        } else {
          statement.bindLong(18, _tmpLastSyncAttemptTimestamp)
        }
        val _tmpSyncErrorMessage: String? = entity.syncErrorMessage
        if (_tmpSyncErrorMessage == null) {
          statement.bindNull(19)
        } else {
          statement.bindString(19, _tmpSyncErrorMessage)
        }
        statement.bindString(20, entity.printStatus)
        statement.bindLong(21, entity.printCount.toLong())
        statement.bindString(22, entity.orderSource)
        statement.bindString(23, entity.paymentStatus)
        statement.bindString(24, entity.customerNote)
        val _tmpRemotePrintJobId: String? = entity.remotePrintJobId
        if (_tmpRemotePrintJobId == null) {
          statement.bindNull(25)
        } else {
          statement.bindString(25, _tmpRemotePrintJobId)
        }
        val _tmpActivePrintClaimId: String? = entity.activePrintClaimId
        if (_tmpActivePrintClaimId == null) {
          statement.bindNull(26)
        } else {
          statement.bindString(26, _tmpActivePrintClaimId)
        }
        val _tmpShiftId: String? = entity.shiftId
        if (_tmpShiftId == null) {
          statement.bindNull(27)
        } else {
          statement.bindString(27, _tmpShiftId)
        }
        statement.bindString(28, entity.cashierName)
        statement.bindLong(29, entity.guestCount.toLong())
        statement.bindString(30, entity.tableStatus)
      }
    }
    this.__insertionAdapterOfOrderItemEntity = object : EntityInsertionAdapter<OrderItemEntity>(__db) {
      // An id of 0 becomes NULL, so SQLite assigns the next row id.
      protected override fun createQuery(): String =
          "INSERT OR REPLACE INTO `order_items` (`id`,`orderId`,`menuItemId`,`menuItemName`,`category`,`unitPriceSatang`,`quantity`,`lineTotalSatang`,`itemNote`,`isSentToKitchen`,`kitchenStatus`,`round`,`sentAtTimestamp`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?)"

      // Example: an item with id 0 binds 0, nullif turns it into NULL and SQLite picks the next
      // row id, say 42. An item with id 17 binds 17 and, under OR REPLACE, replaces stored item
      // 17.
      protected override fun bind(statement: SupportSQLiteStatement, entity: OrderItemEntity) {
        statement.bindLong(1, entity.id)
        statement.bindString(2, entity.orderId)
        statement.bindString(3, entity.menuItemId)
        statement.bindString(4, entity.menuItemName)
        statement.bindString(5, entity.category)
        statement.bindLong(6, entity.unitPriceSatang)
        statement.bindLong(7, entity.quantity.toLong())
        statement.bindLong(8, entity.lineTotalSatang)
        statement.bindString(9, entity.itemNote)
        // Booleans are stored as 1 for true and 0 for false, as isReprint is below.
        val _tmpIsSentToKitchen: Int = if (entity.isSentToKitchen) 1 else 0
        statement.bindLong(10, _tmpIsSentToKitchen.toLong())
        statement.bindString(11, entity.kitchenStatus)
        // round is an Int widened for bindLong; getMaxRoundForOrder later reads the highest stored
        // value of this column.
        statement.bindLong(12, entity.round.toLong())
        // sentAtTimestamp is optional. A null binds NULL, which the item reads turn back into a
        // null Long through their isNull check.
        val _tmpSentAtTimestamp: Long? = entity.sentAtTimestamp
        if (_tmpSentAtTimestamp == null) {
          statement.bindNull(13)
        } else {
          statement.bindLong(13, _tmpSentAtTimestamp)
        }
      }
    }
    // Writes one row per print attempt. OR ABORT makes a conflicting insert fail and undoes only
    // this statement, so earlier log rows stay untouched.
    this.__insertionAdapterOfPrintAttemptLogEntity = object : EntityInsertionAdapter<PrintAttemptLogEntity>(__db) {
      protected override fun createQuery(): String =
          "INSERT OR ABORT INTO `print_logs` (`id`,`orderId`,`attemptTimestamp`,`isReprint`,`status`,`message`) VALUES (nullif(?, 0),?,?,?,?,?)"

      // The id is bound as given: id 0 goes through nullif and yields a new row id, while a
      // non-zero id that already exists makes the insert fail.
      protected override fun bind(statement: SupportSQLiteStatement, entity: PrintAttemptLogEntity) {
        statement.bindLong(1, entity.id)
        statement.bindString(2, entity.orderId)
        statement.bindLong(3, entity.attemptTimestamp)
        val _tmpIsReprint: Int = if (entity.isReprint) 1 else 0
        statement.bindLong(4, _tmpIsReprint.toLong())
        statement.bindString(5, entity.status)
        statement.bindString(6, entity.message)
      }
    }
    // Overrides only createQuery, so binding comes from QrPrintJobJournalInsertAdapter, whose bind
    // step has to fill the 19 placeholders in the column order listed here.
    this.__insertionAdapterOfQrPrintJobJournalEntity = object : QrPrintJobJournalInsertAdapter(__db) {
      protected override fun createQuery(): String =
          "INSERT OR REPLACE INTO `local_print_job_journal` (`jobId`,`claimId`,`orderId`,`orderNumber`,`tableNumber`,`storeCode`,`branchId`,`terminalId`,`deviceInstallationId`,`isReprint`,`reprintCount`,`attemptCount`,`localStage`,`pendingReportOutcome`,`lastErrorCode`,`lastErrorMessage`,`manualReason`,`claimedAtTimestamp`,`updatedAtTimestamp`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"
    }
    // Same 19 columns as the upsert query, with only the conflict clause changed, so a column
    // change has to be made in both overridden queries and in the shared bind step.
    this.__insertionAdapterOfQrPrintJobJournalEntity_1 = object : QrPrintJobJournalInsertAdapter(__db) {
      // With OR IGNORE, an existing journal row with the same jobId is left untouched.
      // insertAndReturnId then returns -1 instead of throwing, so callers can tell a duplicate
      // from a new row.
      protected override fun createQuery(): String =
          "INSERT OR IGNORE INTO `local_print_job_journal` (`jobId`,`claimId`,`orderId`,`orderNumber`,`tableNumber`,`storeCode`,`branchId`,`terminalId`,`deviceInstallationId`,`isReprint`,`reprintCount`,`attemptCount`,`localStage`,`pendingReportOutcome`,`lastErrorCode`,`lastErrorMessage`,`manualReason`,`claimedAtTimestamp`,`updatedAtTimestamp`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"
    }
    // OR ABORT: a jobId that already exists fails insertPrintJobJournal.
    this.__insertionAdapterOfQrPrintJobJournalEntity_2 = QrPrintJobJournalInsertAdapter(__db)
    // Example: orders A and B both have orderNumber N1, and keepOrderId is A. Binding new N2, old
    // N1 and keep A renames B to N2 and leaves A. If a unique index on orderNumber already puts N2
    // on some row C, OR REPLACE deletes C so that B can take the number.
    this.__preparedStmtOfDeconflictCollidingOrderNumber = object : SharedSQLiteStatement(__db) {
      public override fun createQuery(): String {
        val _query: String = "UPDATE OR REPLACE orders SET orderNumber = ? WHERE orderNumber = ? AND orderId <> ?"
        return _query
      }
    }
    // Works like the orderNumber version: rows other than keepOrderId that hold the old key get
    // the new one. If the key column is unique, a row already holding the new key is deleted by OR
    // REPLACE.
    this.__preparedStmtOfDeconflictCollidingIdempotencyKey = object : SharedSQLiteStatement(__db) {
      public override fun createQuery(): String {
        val _query: String = "UPDATE OR REPLACE orders SET idempotencyKey = ? WHERE idempotencyKey = ? AND orderId <> ?"
        return _query
      }
    }
    this.__preparedStmtOfUpdateQrOrderClaimMetadata = object : SharedSQLiteStatement(__db) {
      public override fun createQuery(): String {
        // NULLIF(?, '') turns an empty argument into NULL. COALESCE then keeps the stored
        // remotePrintJobId or paymentStatus when that argument is null or empty.
        // activePrintClaimId has no COALESCE, so it becomes NULL in that case. Example: arguments
        // ('', '', '', X) keep order X's job id and payment status but clear its claim.
        val _query: String = "UPDATE orders SET remotePrintJobId = COALESCE(NULLIF(?, ''), remotePrintJobId), activePrintClaimId = NULLIF(?, ''), paymentStatus = COALESCE(NULLIF(?, ''), paymentStatus) WHERE orderId = ?"
        return _query
      }
    }
    // Also overwrites timestamp, so an order updated here moves in queries sorted by timestamp,
    // such as getAllOrdersWithItems and getPendingSyncOrders.
    this.__preparedStmtOfUpdateQrOrderTotals = object : SharedSQLiteStatement(__db) {
      public override fun createQuery(): String {
        // A null note stores ''. The note is replaced on every call, never kept.
        val _query: String = "UPDATE orders SET subtotalSatang = ?, vatSatang = ?, totalSatang = ?, customerNote = COALESCE(?, ''), timestamp = ? WHERE orderId = ?"
        return _query
      }
    }
    this.__preparedStmtOfClearStalePreClaimAndDisconnectedJournals = object : SharedSQLiteStatement(__db) {
      public override fun createQuery(): String {
        // Deletes only PRE_CLAIM rows whose claim intent, kept in pendingReportOutcome, ended as
        // SUCCESS_STABLE or AMBIGUOUS_DISCONNECT. Other rows stay.
        val _query: String = "DELETE FROM local_print_job_journal WHERE localStage = 'PRE_CLAIM' AND pendingReportOutcome IN ('SUCCESS_STABLE', 'AMBIGUOUS_DISCONNECT')"
        return _query
      }
    }
    // printCount is raised inside SQL, so two calls for one order raise it by two even when they
    // run back to back. Example: printCount 1 becomes 2, and printStatus takes the bound value.
    this.__preparedStmtOfIncrementAndSetPrintStatus = object : SharedSQLiteStatement(__db) {
      public override fun createQuery(): String {
        val _query: String = "UPDATE orders SET printCount = printCount + 1, printStatus = ? WHERE orderId = ?"
        return _query
      }
    }
    // Leaves printCount unchanged, unlike the statement above.
    this.__preparedStmtOfUpdatePrintStatus = object : SharedSQLiteStatement(__db) {
      public override fun createQuery(): String {
        val _query: String = "UPDATE orders SET printStatus = ? WHERE orderId = ?"
        return _query
      }
    }
    this.__preparedStmtOfUpdateSyncStatus = object : SharedSQLiteStatement(__db) {
      public override fun createQuery(): String {
        val _query: String = "UPDATE orders SET syncStatus = ? WHERE orderId = ?"
        return _query
      }
    }
    this.__preparedStmtOfRecordSyncFailure = object : SharedSQLiteStatement(__db) {
      public override fun createQuery(): String {
        // retryCount is incremented in SQL. Each recorded failure adds exactly one, whatever
        // the caller last read.
        val _query: String = "UPDATE orders SET lastSyncAttemptTimestamp = ?, syncErrorMessage = ?, syncStatus = ?, retryCount = retryCount + 1 WHERE orderId = ?"
        return _query
      }
    }
    // Removes the journal row for one jobId. A missing row is not an error and yields a count of
    // 0.
    this.__preparedStmtOfDeletePrintJobJournalById = object : SharedSQLiteStatement(__db) {
      public override fun createQuery(): String {
        val _query: String = "DELETE FROM local_print_job_journal WHERE jobId = ?"
        return _query
      }
    }
    this.__preparedStmtOfUpdateClaimIntentRequestState = object : SharedSQLiteStatement(__db) {
      public override fun createQuery(): String {
        // Leaves localStage untouched. Each column in SET is overwritten, so a null errorCode or
        // errorMessage clears an earlier stored error rather than keeping it.
        val _query: String = "UPDATE local_print_job_journal SET pendingReportOutcome = ?, lastErrorCode = ?, lastErrorMessage = ?, updatedAtTimestamp = ? WHERE jobId = ?"
        return _query
      }
    }
    this.__preparedStmtOfUpdatePrintJobJournalStage = object : SharedSQLiteStatement(__db) {
      public override fun createQuery(): String {
        // Same columns as the claim-intent update plus localStage; errors passed as null are
        // cleared in the same way.
        val _query: String = "UPDATE local_print_job_journal SET localStage = ?, pendingReportOutcome = ?, lastErrorCode = ?, lastErrorMessage = ?, updatedAtTimestamp = ? WHERE jobId = ?"
        return _query
      }
    }
    this.__preparedStmtOfUpdatePrintJobJournalManualResolution = object : SharedSQLiteStatement(__db) {
      public override fun createQuery(): String {
        // Unlike the stage update, it writes manualReason and leaves lastErrorCode and
        // lastErrorMessage as stored, so the last error stays visible next to the manual reason.
        val _query: String = "UPDATE local_print_job_journal SET localStage = ?, pendingReportOutcome = ?, manualReason = ?, updatedAtTimestamp = ? WHERE jobId = ?"
        return _query
      }
    }
    // No WHERE clause, so the count from executeUpdateDelete equals the number of rows the table
    // held.
    this.__preparedStmtOfDeleteAllOrderItems = object : SharedSQLiteStatement(__db) {
      public override fun createQuery(): String {
        val _query: String = "DELETE FROM order_items"
        return _query
      }
    }
    this.__preparedStmtOfDeleteAllPrintLogs = object : SharedSQLiteStatement(__db) {
      public override fun createQuery(): String {
        val _query: String = "DELETE FROM print_logs"
        return _query
      }
    }
    this.__preparedStmtOfDeleteAllOrders = object : SharedSQLiteStatement(__db) {
      public override fun createQuery(): String {
        val _query: String = "DELETE FROM orders"
        return _query
      }
    }
    this.__preparedStmtOfDeleteAllPrintJobJournals = object : SharedSQLiteStatement(__db) {
      public override fun createQuery(): String {
        val _query: String = "DELETE FROM local_print_job_journal"
        return _query
      }
    }
    this.__preparedStmtOfVoidOtherUnpaidOrdersForTable = object : SharedSQLiteStatement(__db) {
      public override fun createQuery(): String {
        // Voids only UNPAID orders on the table, sparing the order with the given id. The table
        // matches as cleanTable, rawTable or "โต๊ะ " + cleanTable.
        val _query: String = "UPDATE orders SET paymentStatus = 'VOID', tableStatus = 'CLOSED', paymentMethod = 'REPLACED_BY_QR' WHERE (tableNumber = ? OR tableNumber = ? OR tableNumber = ('โต๊ะ ' || ?)) AND paymentStatus = 'UNPAID' AND orderId <> ?"
        return _query
      }
    }
    // Touches order_items only; the order row with this orderId is kept.
    this.__preparedStmtOfDeleteOrderItemsByOrderId = object : SharedSQLiteStatement(__db) {
      public override fun createQuery(): String {
        val _query: String = "DELETE FROM order_items WHERE orderId = ?"
        return _query
      }
    }
    this.__preparedStmtOfVoidTableOrder = object : SharedSQLiteStatement(__db) {
      public override fun createQuery(): String {
        // Matches the row by orderId alone, whatever its payment status.
        val _query: String = "UPDATE orders SET paymentStatus = ?, tableStatus = ? WHERE orderId = ?"
        return _query
      }
    }
    this.__preparedStmtOfVoidAllUnpaidOrdersForTable = object : SharedSQLiteStatement(__db) {
      public override fun createQuery(): String {
        // Only UNPAID orders change; PAID and already VOID orders on the table keep their
        // status.
        val _query: String = "UPDATE orders SET paymentStatus = 'VOID', tableStatus = 'CLOSED', paymentMethod = 'REPLACED_BY_QR' WHERE (tableNumber = ? OR tableNumber = ? OR tableNumber = ('โต๊ะ ' || ?)) AND paymentStatus = 'UNPAID'"
        return _query
      }
    }
    this.__preparedStmtOfUpdateOrderSettled = object : SharedSQLiteStatement(__db) {
      public override fun createQuery(): String {
        // The WHERE has no status check, so the row becomes PAID with tableStatus CLOSED whatever
        // status it had before.
        val _query: String = "UPDATE orders SET paymentStatus = 'PAID', tableStatus = 'CLOSED', paymentMethod = ?, shiftId = ?, cashierName = ?, guestCount = ?, subtotalSatang = ?, vatSatang = ?, totalSatang = ?, timestamp = ? WHERE orderId = ?"
        return _query
      }
    }
    // Finds the item by its numeric id, not by orderId, so the caller needs the id that was
    // assigned on insert.
    this.__preparedStmtOfUpdateOrderItemKitchenStatus = object : SharedSQLiteStatement(__db) {
      public override fun createQuery(): String {
        val _query: String = "UPDATE order_items SET kitchenStatus = ? WHERE id = ?"
        return _query
      }
    }
    // Totals only; unlike the QR totals statement, it leaves timestamp and customerNote alone.
    this.__preparedStmtOfUpdateOrderTotals = object : SharedSQLiteStatement(__db) {
      public override fun createQuery(): String {
        val _query: String = "UPDATE orders SET subtotalSatang = ?, vatSatang = ?, totalSatang = ? WHERE orderId = ?"
        return _query
      }
    }
    // This statement and the next two each write a single column of one order found by orderId.
    this.__preparedStmtOfUpdateOrderTaxType = object : SharedSQLiteStatement(__db) {
      public override fun createQuery(): String {
        val _query: String = "UPDATE orders SET taxType = ? WHERE orderId = ?"
        return _query
      }
    }
    this.__preparedStmtOfUpdateOrderTableStatus = object : SharedSQLiteStatement(__db) {
      public override fun createQuery(): String {
        val _query: String = "UPDATE orders SET tableStatus = ? WHERE orderId = ?"
        return _query
      }
    }
    this.__preparedStmtOfUpdateOrderGuestCount = object : SharedSQLiteStatement(__db) {
      public override fun createQuery(): String {
        val _query: String = "UPDATE orders SET guestCount = ? WHERE orderId = ?"
        return _query
      }
    }
    // The single-statement writes further down reach the same handle and statements under these names.
    this.db = __db
    // Each twin receives the object just built above rather than a new statement, so a release
    // through one name frees the statement for the other.
    this.preparedStmtOfIncrementAndSetPrintStatus = __preparedStmtOfIncrementAndSetPrintStatus
    this.preparedStmtOfUpdatePrintStatus = __preparedStmtOfUpdatePrintStatus
    this.preparedStmtOfUpdateSyncStatus = __preparedStmtOfUpdateSyncStatus
    this.preparedStmtOfRecordSyncFailure = __preparedStmtOfRecordSyncFailure
    this.preparedStmtOfDeletePrintJobJournalById = __preparedStmtOfDeletePrintJobJournalById
    this.preparedStmtOfUpdateClaimIntentRequestState = __preparedStmtOfUpdateClaimIntentRequestState
    this.preparedStmtOfUpdatePrintJobJournalStage = __preparedStmtOfUpdatePrintJobJournalStage
    this.preparedStmtOfUpdatePrintJobJournalManualResolution = __preparedStmtOfUpdatePrintJobJournalManualResolution
    this.preparedStmtOfDeleteAllOrderItems = __preparedStmtOfDeleteAllOrderItems
    this.preparedStmtOfDeleteAllPrintLogs = __preparedStmtOfDeleteAllPrintLogs
    this.preparedStmtOfDeleteAllOrders = __preparedStmtOfDeleteAllOrders
    this.preparedStmtOfDeleteAllPrintJobJournals = __preparedStmtOfDeleteAllPrintJobJournals
    this.preparedStmtOfVoidOtherUnpaidOrdersForTable = __preparedStmtOfVoidOtherUnpaidOrdersForTable
    this.preparedStmtOfDeleteOrderItemsByOrderId = __preparedStmtOfDeleteOrderItemsByOrderId
    this.preparedStmtOfVoidTableOrder = __preparedStmtOfVoidTableOrder
    this.preparedStmtOfVoidAllUnpaidOrdersForTable = __preparedStmtOfVoidAllUnpaidOrdersForTable
    this.preparedStmtOfUpdateOrderSettled = __preparedStmtOfUpdateOrderSettled
  }

  /**
   * Writes through CoroutinesRoom.execute with inTransaction true, then opens its own transaction.
   * The result is the row id SQLite reports for the new row. If insertAndReturnId throws,
   * setTransactionSuccessful is skipped and endTransaction rolls the insert back.
   */
  public override suspend fun insertOrder(order: OrderEntity): Long = CoroutinesRoom.execute(__db,
      true, object : Callable<Long> {
    // Room's execute runs call on its transaction executor, unless the caller is already inside a
    // Room transaction; in that case it runs in place on the caller's thread.
    public override fun call(): Long {
      // This transaction nests inside any transaction the caller already holds. If it ends without
      // setTransactionSuccessful, the outer transaction is marked failed as well.
      __db.beginTransaction()
      try {
        val _result: Long = __insertionAdapterOfOrderEntity.insertAndReturnId(order)
        // Reached only when the insert returned normally; marking success here is what lets
        // endTransaction commit.
        __db.setTransactionSuccessful()
        return _result
      } finally {
        __db.endTransaction()
      }
    }
  })

  /**
   * Inserts the whole list in one transaction, so a failure part way rolls back the items already
   * written. The returned ids follow the input order; two items with id 0 might get [41, 42]. An
   * empty list inserts nothing and returns an empty list.
   */
  public override suspend fun insertOrderItems(items: List<OrderItemEntity>): List<Long> =
      CoroutinesRoom.execute(__db, true, object : Callable<List<Long>> {
    public override fun call(): List<Long> {
      __db.beginTransaction()
      try {
        // insertAndReturnIdsList binds and executes the cached statement once per item, in list
        // order.
        val _result: List<Long> = __insertionAdapterOfOrderItemEntity.insertAndReturnIdsList(items)
        __db.setTransactionSuccessful()
        return _result
      } finally {
        __db.endTransaction()
      }
    }
  })

  /**
   * Appends one print attempt and returns its new row id. A conflict under the adapter's OR ABORT
   * throws, and the transaction is rolled back.
   */
  public override suspend fun insertPrintLog(log: PrintAttemptLogEntity): Long =
      CoroutinesRoom.execute(__db, true, object : Callable<Long> {
    public override fun call(): Long {
      __db.beginTransaction()
      try {
        val _result: Long = __insertionAdapterOfPrintAttemptLogEntity.insertAndReturnId(log)
        __db.setTransactionSuccessful()
        return _result
      } finally {
        __db.endTransaction()
      }
    }
  })

  /**
   * Uses the OR REPLACE adapter, so a conflicting journal row is replaced as a whole. Each column
   * takes the entry's value, so counters the caller wants to keep must be carried in the entry.
   */
  public override suspend fun upsertPrintJobJournal(entry: QrPrintJobJournalEntity): Long =
      CoroutinesRoom.execute(__db, true, object : Callable<Long> {
    public override fun call(): Long {
      __db.beginTransaction()
      try {
        val _result: Long = __insertionAdapterOfQrPrintJobJournalEntity.insertAndReturnId(entry)
        __db.setTransactionSuccessful()
        return _result
      } finally {
        __db.endTransaction()
      }
    }
  })

  /**
   * Uses the third journal adapter. Any exception from the insert skips setTransactionSuccessful,
   * so endTransaction rolls back and the exception propagates out of the suspending call.
   */
  public override suspend fun insertPrintJobJournal(entry: QrPrintJobJournalEntity): Long =
      CoroutinesRoom.execute(__db, true, object : Callable<Long> {
    public override fun call(): Long {
      __db.beginTransaction()
      try {
        val _result: Long = __insertionAdapterOfQrPrintJobJournalEntity_2.insertAndReturnId(entry)
        __db.setTransactionSuccessful()
        return _result
      } finally {
        __db.endTransaction()
      }
    }
  })

  /**
   * Uses the OR IGNORE adapter, so a second intent for a job that already has a row leaves the
   * first row, with its stage and counters, exactly as it was.
   */
  public override suspend fun insertPreClaimIntent(entry: QrPrintJobJournalEntity): Long =
      CoroutinesRoom.execute(__db, true, object : Callable<Long> {
    public override fun call(): Long {
      __db.beginTransaction()
      try {
        val _result: Long = __insertionAdapterOfQrPrintJobJournalEntity_1.insertAndReturnId(entry)
        __db.setTransactionSuccessful()
        return _result
      } finally {
        __db.endTransaction()
      }
    }
  })

  /**
   * Runs the inherited OrderDao implementation inside Room's withTransaction. Room DAO calls that
   * the inherited body makes from this coroutine join the same transaction, and an exception
   * anywhere inside rolls all of them back before reaching the caller. The Boolean is whatever the
   * inherited body returns.
   */
  public override suspend fun ensureUniqueOrderConstraintsBeforeInsert(order: OrderEntity): Boolean = __db.withTransaction {
    // super@OrderDao_Impl selects the implementation inherited from OrderDao; calling it without
    // the qualifier would recurse into this override.
    super@OrderDao_Impl.ensureUniqueOrderConstraintsBeforeInsert(order)
  }

  /**
   * Wraps the inherited insertOrderWithItems in one transaction, so whatever writes it performs
   * commit together or not at all.
   */
  public override suspend fun insertOrderWithItems(order: OrderEntity, items: List<OrderItemEntity>): Boolean = __db.withTransaction {
    super@OrderDao_Impl.insertOrderWithItems(order, items)
  }

  /**
   * Same transactional wrapping for importOrUpdateQrOrderFromPrintJob: its reads see what its own
   * writes leave, and a thrown exception undoes all of them.
   */
  public override suspend fun importOrUpdateQrOrderFromPrintJob(order: OrderEntity, items: List<OrderItemEntity>): Boolean = __db.withTransaction {
    super@OrderDao_Impl.importOrUpdateQrOrderFromPrintJob(order, items)
  }

  /**
   * Receives preClaimJobId, the order, its items and the claimed journal entry, and runs the
   * inherited body under one withTransaction, so the changes it makes either all commit or all
   * roll back.
   */
  public override suspend fun commitClaimedJobAtomically(
    preClaimJobId: String,
    qrOrder: OrderEntity,
    qrItems: List<OrderItemEntity>,
    claimedJournal: QrPrintJobJournalEntity,
  ): Boolean = __db.withTransaction {
    // The four arguments pass straight through; this override adds only the transaction.
    super@OrderDao_Impl.commitClaimedJobAtomically(preClaimJobId, qrOrder, qrItems, claimedJournal)
  }

  /**
   * Runs the inherited clearAllOfflineOrderHistory inside one transaction, so a failure part way
   * leaves the tables as they were rather than half cleared.
   */
  public override suspend fun clearAllOfflineOrderHistory(): Int = __db.withTransaction {
    super@OrderDao_Impl.clearAllOfflineOrderHistory()
  }

  /**
   * Receives the settlement details, totals, item list and paidTimestamp. The transaction makes
   * the inherited body's writes visible to other readers only once all of them have succeeded.
   */
  public override suspend fun settleExistingOrderWithItems(
    orderId: String,
    method: String,
    shiftId: String,
    cashierName: String,
    guestCount: Int,
    subtotalSatang: Long,
    vatSatang: Long,
    totalSatang: Long,
    items: List<OrderItemEntity>,
    paidTimestamp: Long,
  ): Int = __db.withTransaction {
    // Arguments are passed in declaration order; none of them is checked or changed here.
    super@OrderDao_Impl.settleExistingOrderWithItems(orderId, method, shiftId, cashierName,
        guestCount, subtotalSatang, vatSatang, totalSatang, items, paidTimestamp)
  }

  /**
   * Runs the inherited updatePaidOrderItemsAndTotals in one transaction, so no reader sees some of
   * its writes without the others.
   */
  public override suspend fun updatePaidOrderItemsAndTotals(
    orderId: String,
    items: List<OrderItemEntity>,
    subtotalSatang: Long,
    vatSatang: Long,
    totalSatang: Long,
  ): Int = __db.withTransaction {
    super@OrderDao_Impl.updatePaidOrderItemsAndTotals(orderId, items, subtotalSatang,
        vatSatang, totalSatang)
  }

  /**
   * Returns the OrderEntity produced by the inherited body. The transaction commits before that
   * value reaches the caller.
   */
  public override suspend fun saveOrUpdateOpenTableOrder(order: OrderEntity,
      items: List<OrderItemEntity>): OrderEntity = __db.withTransaction {
    // This override adds no mapping of its own; the entity comes back exactly as the inherited
    // body built it.
    super@OrderDao_Impl.saveOrUpdateOpenTableOrder(order, items)
  }

  /**
   * Totals, guest count and the replaced items commit together.
   */
  public override suspend fun updateOpenOrderWithItems(
    orderId: String,
    guestCount: Int,
    subtotalSatang: Long,
    vatSatang: Long,
    totalSatang: Long,
    orderItems: List<OrderItemEntity>,
  ): Int = __db.withTransaction {
    // Parameters pass through in the same order. withTransaction suspends rather than blocking the
    // caller's thread while the inherited body runs.
    super@OrderDao_Impl.updateOpenOrderWithItems(orderId, guestCount, subtotalSatang, vatSatang,
        totalSatang, orderItems)
  }

  /**
   * The log row and the order's print status are written in one transaction.
   */
  public override suspend fun confirmPrintTransaction(
    orderId: String,
    isReprint: Boolean,
    status: String,
    errorMessage: String?,
    printStatus: String,
  ): Long = __db.withTransaction {
    // errorMessage may be null and is passed on as is. The inherited body's Long result is
    // returned once the transaction has committed.
    super@OrderDao_Impl.confirmPrintTransaction(orderId, isReprint, status, errorMessage,
        printStatus)
  }

  /**
   * Binds newOrderNumber first because it fills the SET placeholder, then oldOrderNumber and
   * keepOrderId for the WHERE clause. Returns how many rows were renamed, 0 when no other order
   * held the old number.
   */
  public override suspend fun deconflictCollidingOrderNumber(
    oldOrderNumber: String,
    newOrderNumber: String,
    keepOrderId: String,
  ): Int = CoroutinesRoom.execute(__db, true, object : Callable<Int> {
    public override fun call(): Int {
      // acquire hands out the cached compiled statement, or a fresh one if another thread holds
      // it, so the binds below cannot clash with a concurrent caller.
      val _stmt: SupportSQLiteStatement = __preparedStmtOfDeconflictCollidingOrderNumber.acquire()
      var _argIndex: Int = 1
      _stmt.bindString(_argIndex, newOrderNumber)
      _argIndex = 2
      _stmt.bindString(_argIndex, oldOrderNumber)
      _argIndex = 3
      _stmt.bindString(_argIndex, keepOrderId)
      // Binding happens before the transaction opens. The outer try makes sure the statement is
      // released whether the update succeeds or throws.
      try {
        __db.beginTransaction()
        try {
          val _result: Int = _stmt.executeUpdateDelete()
          __db.setTransactionSuccessful()
          return _result
        } finally {
          __db.endTransaction()
        }
      } finally {
        __preparedStmtOfDeconflictCollidingOrderNumber.release(_stmt)
      }
    }
  })

  /**
   * Same sequence as deconflictCollidingOrderNumber, applied to idempotency keys; a return of 0
   * means no other order shared oldIdempotencyKey.
   */
  public override suspend fun deconflictCollidingIdempotencyKey(
    oldIdempotencyKey: String,
    newIdempotencyKey: String,
    keepOrderId: String,
  ): Int = CoroutinesRoom.execute(__db, true, object : Callable<Int> {
    public override fun call(): Int {
      val _stmt: SupportSQLiteStatement = __preparedStmtOfDeconflictCollidingIdempotencyKey.acquire()
      var _argIndex: Int = 1
      _stmt.bindString(_argIndex, newIdempotencyKey)
      _argIndex = 2
      _stmt.bindString(_argIndex, oldIdempotencyKey)
      _argIndex = 3
      _stmt.bindString(_argIndex, keepOrderId)
      try {
        __db.beginTransaction()
        try {
          val _result: Int = _stmt.executeUpdateDelete()
          __db.setTransactionSuccessful()
          return _result
        } finally {
          __db.endTransaction()
        }
      } finally {
        __preparedStmtOfDeconflictCollidingIdempotencyKey.release(_stmt)
      }
    }
  })

  /**
   * A null remotePrintJobId keeps the stored job id, while a null activePrintClaimId clears the
   * stored claim. Example: (X, J, null, PAID) sets order X's job id to J, clears its claim and
   * writes PAID. Returns 0 when no order has orderId.
   */
  public override suspend fun updateQrOrderClaimMetadata(
    orderId: String,
    remotePrintJobId: String?,
    activePrintClaimId: String?,
    paymentStatus: String,
  ): Int = CoroutinesRoom.execute(__db, true, object : Callable<Int> {
    public override fun call(): Int {
      val _stmt: SupportSQLiteStatement = __preparedStmtOfUpdateQrOrderClaimMetadata.acquire()
      var _argIndex: Int = 1
      // A Kotlin null binds SQL NULL, which NULLIF passes through and COALESCE then replaces with
      // the stored job id.
      if (remotePrintJobId == null) {
        _stmt.bindNull(_argIndex)
      } else {
        _stmt.bindString(_argIndex, remotePrintJobId)
      }
      _argIndex = 2
      // For the claim column, a NULL binding is stored as is, because the SQL has no COALESCE
      // around it.
      if (activePrintClaimId == null) {
        _stmt.bindNull(_argIndex)
      } else {
        _stmt.bindString(_argIndex, activePrintClaimId)
      }
      // paymentStatus is non-null here, so only an empty string can make the SQL keep the stored
      // status.
      _argIndex = 3
      _stmt.bindString(_argIndex, paymentStatus)
      _argIndex = 4
      _stmt.bindString(_argIndex, orderId)
      try {
        __db.beginTransaction()
        try {
          val _result: Int = _stmt.executeUpdateDelete()
          __db.setTransactionSuccessful()
          return _result
        } finally {
          __db.endTransaction()
        }
      } finally {
        __preparedStmtOfUpdateQrOrderClaimMetadata.release(_stmt)
      }
    }
  })

  /**
   * The three totals are written as given; nothing here checks that subtotal plus VAT equals the
   * total. Example: 10000, 700 and 10700 satang are stored unchanged. Returns the number of orders
   * changed.
   */
  public override suspend fun updateQrOrderTotals(
    orderId: String,
    subtotalSatang: Long,
    vatSatang: Long,
    totalSatang: Long,
    customerNote: String?,
    timestamp: Long,
  ): Int = CoroutinesRoom.execute(__db, true, object : Callable<Int> {
    public override fun call(): Int {
      val _stmt: SupportSQLiteStatement = __preparedStmtOfUpdateQrOrderTotals.acquire()
      var _argIndex: Int = 1
      _stmt.bindLong(_argIndex, subtotalSatang)
      _argIndex = 2
      _stmt.bindLong(_argIndex, vatSatang)
      _argIndex = 3
      _stmt.bindLong(_argIndex, totalSatang)
      _argIndex = 4
      if (customerNote == null) {
        _stmt.bindNull(_argIndex)
      } else {
        _stmt.bindString(_argIndex, customerNote)
      }
      _argIndex = 5
      _stmt.bindLong(_argIndex, timestamp)
      _argIndex = 6
      _stmt.bindString(_argIndex, orderId)
      try {
        __db.beginTransaction()
        try {
          val _result: Int = _stmt.executeUpdateDelete()
          __db.setTransactionSuccessful()
          return _result
        } finally {
          __db.endTransaction()
        }
      } finally {
        __preparedStmtOfUpdateQrOrderTotals.release(_stmt)
      }
    }
  })

  /**
   * Returns how many PRE_CLAIM rows were deleted. Rows in later stages survive even when their
   * outcome column holds one of the two listed values.
   */
  public override suspend fun clearStalePreClaimAndDisconnectedJournals(): Int =
      CoroutinesRoom.execute(__db, true, object : Callable<Int> {
    public override fun call(): Int {
      val _stmt: SupportSQLiteStatement = __preparedStmtOfClearStalePreClaimAndDisconnectedJournals.acquire()
      try {
        __db.beginTransaction()
        try {
          val _result: Int = _stmt.executeUpdateDelete()
          __db.setTransactionSuccessful()
          return _result
        } finally {
          __db.endTransaction()
        }
      } finally {
        __preparedStmtOfClearStalePreClaimAndDisconnectedJournals.release(_stmt)
      }
    }
  })

    /**
     * Uses the lateinit db and twin statement, which hold the same objects as __db and its
     * underscore field. Binds status, then orderId, in placeholder order, and returns the number
     * of rows changed, 0 when no order has this id.
     */
    override suspend fun incrementAndSetPrintStatus(orderId: String, status: String): Int =
        CoroutinesRoom.execute(db, true, object : java.util.concurrent.Callable<Int> {
            override fun call(): Int {
                // acquire on the twin returns the same cached statement that
                // __preparedStmtOfIncrementAndSetPrintStatus would give.
                val _stmt = preparedStmtOfIncrementAndSetPrintStatus.acquire()
                var _argIndex = 1
                _stmt.bindString(_argIndex, status)
                _argIndex = 2
                _stmt.bindString(_argIndex, orderId)
                try {
                    db.beginTransaction()
                    try {
                        val _result = _stmt.executeUpdateDelete()
                        db.setTransactionSuccessful()
                        return _result
                    } finally {
                        db.endTransaction()
                    }
                } finally {
                    preparedStmtOfIncrementAndSetPrintStatus.release(_stmt)
                }
            }
        })

    /**
     * Sets printStatus for one order and returns the rows changed; printCount is left as stored.
     */
    override suspend fun updatePrintStatus(orderId: String, status: String): Int =
        CoroutinesRoom.execute(db, true, object : java.util.concurrent.Callable<Int> {
            override fun call(): Int {
                val _stmt = preparedStmtOfUpdatePrintStatus.acquire()
                var _argIndex = 1
                _stmt.bindString(_argIndex, status)
                _argIndex = 2
                _stmt.bindString(_argIndex, orderId)
                try {
                    db.beginTransaction()
                    try {
                        val _result = _stmt.executeUpdateDelete()
                        db.setTransactionSuccessful()
                        return _result
                    } finally {
                        db.endTransaction()
                    }
                } finally {
                    preparedStmtOfUpdatePrintStatus.release(_stmt)
                }
            }
        })

    /**
     * Overwrites syncStatus for one order and returns the rows changed. retryCount and the error
     * fields keep their values, so a status set here does not reset the failure history.
     */
    override suspend fun updateSyncStatus(orderId: String, status: String): Int =
        CoroutinesRoom.execute(db, true, object : java.util.concurrent.Callable<Int> {
            override fun call(): Int {
                val _stmt = preparedStmtOfUpdateSyncStatus.acquire()
                var _argIndex = 1
                _stmt.bindString(_argIndex, status)
                _argIndex = 2
                _stmt.bindString(_argIndex, orderId)
                try {
                    db.beginTransaction()
                    try {
                        val _result = _stmt.executeUpdateDelete()
                        db.setTransactionSuccessful()
                        return _result
                    } finally {
                        db.endTransaction()
                    }
                } finally {
                    preparedStmtOfUpdateSyncStatus.release(_stmt)
                }
            }
        })

    /**
     * Binds in SQL order, not parameter order: timestamp, errorMessage, status, orderId. Example:
     * an order with retryCount 2 called with SYNC_FAILED, t=5000 and 'timeout' ends with
     * retryCount 3, lastSyncAttemptTimestamp 5000 and that message.
     */
    override suspend fun recordSyncFailure(
        orderId: String,
        status: String,
        timestamp: Long,
        errorMessage: String,
    ): Int = CoroutinesRoom.execute(db, true, object : java.util.concurrent.Callable<Int> {
        override fun call(): Int {
            val _stmt = preparedStmtOfRecordSyncFailure.acquire()
            var _argIndex = 1
            // The first placeholder is lastSyncAttemptTimestamp, so timestamp binds at index 1
            // even though it is the third parameter.
            _stmt.bindLong(_argIndex, timestamp)
            _argIndex = 2
            _stmt.bindString(_argIndex, errorMessage)
            _argIndex = 3
            _stmt.bindString(_argIndex, status)
            _argIndex = 4
            _stmt.bindString(_argIndex, orderId)
            try {
                db.beginTransaction()
                try {
                    val _result = _stmt.executeUpdateDelete()
                    db.setTransactionSuccessful()
                    return _result
                } finally {
                    db.endTransaction()
                }
            } finally {
                preparedStmtOfRecordSyncFailure.release(_stmt)
            }
        }
    })

    /**
     * Deletes one journal row by jobId in its own transaction and returns the count, 0 when the
     * job is unknown.
     */
    override suspend fun deletePrintJobJournalById(jobId: String): Int =
        CoroutinesRoom.execute(db, true, object : java.util.concurrent.Callable<Int> {
            override fun call(): Int {
                val _stmt = preparedStmtOfDeletePrintJobJournalById.acquire()
                var _argIndex = 1
                _stmt.bindString(_argIndex, jobId)
                try {
                    db.beginTransaction()
                    try {
                        val _result = _stmt.executeUpdateDelete()
                        db.setTransactionSuccessful()
                        return _result
                    } finally {
                        db.endTransaction()
                    }
                } finally {
                    preparedStmtOfDeletePrintJobJournalById.release(_stmt)
                }
            }
        })

    /**
     * intentState is stored in pendingReportOutcome. updatedAt is written as given; no clock is
     * read here.
     */
    override suspend fun updateClaimIntentRequestState(
        jobId: String,
        intentState: String,
        errorCode: String?,
        errorMessage: String?,
        updatedAt: Long,
    ): Int = CoroutinesRoom.execute(db, true, object : java.util.concurrent.Callable<Int> {
        override fun call(): Int {
            val _stmt = preparedStmtOfUpdateClaimIntentRequestState.acquire()
            var _argIndex = 1
            _stmt.bindString(_argIndex, intentState)
            _argIndex = 2
            // This statement has no COALESCE, so a null here erases the stored code.
            if (errorCode == null) {
                _stmt.bindNull(_argIndex)
            } else {
                _stmt.bindString(_argIndex, errorCode)
            }
            _argIndex = 3
            if (errorMessage == null) {
                _stmt.bindNull(_argIndex)
            } else {
                _stmt.bindString(_argIndex, errorMessage)
            }
            _argIndex = 4
            _stmt.bindLong(_argIndex, updatedAt)
            _argIndex = 5
            _stmt.bindString(_argIndex, jobId)
            try {
                db.beginTransaction()
                try {
                    val _result = _stmt.executeUpdateDelete()
                    db.setTransactionSuccessful()
                    return _result
                } finally {
                    db.endTransaction()
                }
            } finally {
                preparedStmtOfUpdateClaimIntentRequestState.release(_stmt)
            }
        }
    })

    /**
     * Writes stage, pending outcome, error code, error message and then updatedAt, matching the
     * six placeholders in order with jobId last.
     */
    override suspend fun updatePrintJobJournalStage(
        jobId: String,
        stage: String,
        pendingOutcome: String?,
        errorCode: String?,
        errorMessage: String?,
        updatedAt: Long,
    ): Int = CoroutinesRoom.execute(db, true, object : java.util.concurrent.Callable<Int> {
        override fun call(): Int {
            val _stmt = preparedStmtOfUpdatePrintJobJournalStage.acquire()
            var _argIndex = 1
            _stmt.bindString(_argIndex, stage)
            _argIndex = 2
            // A null pendingOutcome binds NULL and clears pendingReportOutcome;
            // clearStalePreClaimAndDisconnectedJournals then no longer matches that row.
            if (pendingOutcome == null) {
                _stmt.bindNull(_argIndex)
            } else {
                _stmt.bindString(_argIndex, pendingOutcome)
            }
            _argIndex = 3
            if (errorCode == null) {
                _stmt.bindNull(_argIndex)
            } else {
                _stmt.bindString(_argIndex, errorCode)
            }
            _argIndex = 4
            if (errorMessage == null) {
                _stmt.bindNull(_argIndex)
            } else {
                _stmt.bindString(_argIndex, errorMessage)
            }
            _argIndex = 5
            _stmt.bindLong(_argIndex, updatedAt)
            _argIndex = 6
            _stmt.bindString(_argIndex, jobId)
            try {
                db.beginTransaction()
                try {
                    val _result = _stmt.executeUpdateDelete()
                    db.setTransactionSuccessful()
                    return _result
                } finally {
                    db.endTransaction()
                }
            } finally {
                preparedStmtOfUpdatePrintJobJournalStage.release(_stmt)
            }
        }
    })

    /**
     * manualReason is required and written on each call. lastErrorCode and lastErrorMessage are
     * not in the statement and keep their values.
     */
    override suspend fun updatePrintJobJournalManualResolution(
        jobId: String,
        stage: String,
        pendingOutcome: String?,
        manualReason: String,
        updatedAt: Long,
    ): Int = CoroutinesRoom.execute(db, true, object : java.util.concurrent.Callable<Int> {
        override fun call(): Int {
            val _stmt = preparedStmtOfUpdatePrintJobJournalManualResolution.acquire()
            var _argIndex = 1
            _stmt.bindString(_argIndex, stage)
            _argIndex = 2
            // Same nullable handling as the stage update: a null clears the stored outcome.
            if (pendingOutcome == null) {
                _stmt.bindNull(_argIndex)
            } else {
                _stmt.bindString(_argIndex, pendingOutcome)
            }
            _argIndex = 3
            _stmt.bindString(_argIndex, manualReason)
            _argIndex = 4
            _stmt.bindLong(_argIndex, updatedAt)
            _argIndex = 5
            _stmt.bindString(_argIndex, jobId)
            try {
                db.beginTransaction()
                try {
                    val _result = _stmt.executeUpdateDelete()
                    db.setTransactionSuccessful()
                    return _result
                } finally {
                    db.endTransaction()
                }
            } finally {
                preparedStmtOfUpdatePrintJobJournalManualResolution.release(_stmt)
            }
        }
    })

    /**
     * Deletes all order items in a transaction of its own. Calling this and the other delete-all
     * methods one after another gives separate commits, so a crash between them can leave some
     * tables emptied and others not.
     */
    override suspend fun deleteAllOrderItems(): Int =
        CoroutinesRoom.execute(db, true, object : java.util.concurrent.Callable<Int> {
            override fun call(): Int {
                val _stmt = preparedStmtOfDeleteAllOrderItems.acquire()
                try {
                    db.beginTransaction()
                    try {
                        val _result = _stmt.executeUpdateDelete()
                        db.setTransactionSuccessful()
                        return _result
                    } finally {
                        db.endTransaction()
                    }
                } finally {
                    preparedStmtOfDeleteAllOrderItems.release(_stmt)
                }
            }
        })

    /**
     * Returns the number of print log rows removed; other tables are untouched.
     */
    override suspend fun deleteAllPrintLogs(): Int =
        CoroutinesRoom.execute(db, true, object : java.util.concurrent.Callable<Int> {
            override fun call(): Int {
                val _stmt = preparedStmtOfDeleteAllPrintLogs.acquire()
                try {
                    db.beginTransaction()
                    try {
                        val _result = _stmt.executeUpdateDelete()
                        db.setTransactionSuccessful()
                        return _result
                    } finally {
                        db.endTransaction()
                    }
                } finally {
                    preparedStmtOfDeleteAllPrintLogs.release(_stmt)
                }
            }
        })

    /**
     * The statement touches the orders table only and returns how many order rows it removed.
     */
    override suspend fun deleteAllOrders(): Int =
        CoroutinesRoom.execute(db, true, object : java.util.concurrent.Callable<Int> {
            override fun call(): Int {
                val _stmt = preparedStmtOfDeleteAllOrders.acquire()
                try {
                    db.beginTransaction()
                    try {
                        val _result = _stmt.executeUpdateDelete()
                        db.setTransactionSuccessful()
                        return _result
                    } finally {
                        db.endTransaction()
                    }
                } finally {
                    preparedStmtOfDeleteAllOrders.release(_stmt)
                }
            }
        })

    /**
     * Clears the print job journal, including unresolved entries, since the statement has no stage
     * filter.
     */
    override suspend fun deleteAllPrintJobJournals(): Int =
        CoroutinesRoom.execute(db, true, object : java.util.concurrent.Callable<Int> {
            override fun call(): Int {
                val _stmt = preparedStmtOfDeleteAllPrintJobJournals.acquire()
                try {
                    db.beginTransaction()
                    try {
                        val _result = _stmt.executeUpdateDelete()
                        db.setTransactionSuccessful()
                        return _result
                    } finally {
                        db.endTransaction()
                    }
                } finally {
                    preparedStmtOfDeleteAllPrintJobJournals.release(_stmt)
                }
            }
        })

    /**
     * Example: cleanTable '5', rawTable 'T5' and keepOrderId K void the unpaid orders stored as
     * '5', 'T5' or the prefixed '5', except K. Returns the number of orders voided.
     */
    override suspend fun voidOtherUnpaidOrdersForTable(
        cleanTable: String,
        rawTable: String,
        keepOrderId: String,
    ): Int = CoroutinesRoom.execute(db, true, object : java.util.concurrent.Callable<Int> {
        override fun call(): Int {
            val _stmt = preparedStmtOfVoidOtherUnpaidOrdersForTable.acquire()
            var _argIndex = 1
            _stmt.bindString(_argIndex, cleanTable)
            _argIndex = 2
            _stmt.bindString(_argIndex, rawTable)
            _argIndex = 3
            // The third placeholder is the one joined after the Thai prefix, so cleanTable is
            // bound again here.
            _stmt.bindString(_argIndex, cleanTable)
            _argIndex = 4
            _stmt.bindString(_argIndex, keepOrderId)
            try {
                db.beginTransaction()
                try {
                    val _result = _stmt.executeUpdateDelete()
                    db.setTransactionSuccessful()
                    return _result
                } finally {
                    db.endTransaction()
                }
            } finally {
                preparedStmtOfVoidOtherUnpaidOrdersForTable.release(_stmt)
            }
        }
    })

    /**
     * Returns how many item rows of the order were deleted, 0 when it had none.
     */
    override suspend fun deleteOrderItemsByOrderId(orderId: String): Int =
        CoroutinesRoom.execute(db, true, object : java.util.concurrent.Callable<Int> {
            override fun call(): Int {
                val _stmt = preparedStmtOfDeleteOrderItemsByOrderId.acquire()
                var _argIndex = 1
                _stmt.bindString(_argIndex, orderId)
                try {
                    db.beginTransaction()
                    try {
                        val _result = _stmt.executeUpdateDelete()
                        db.setTransactionSuccessful()
                        return _result
                    } finally {
                        db.endTransaction()
                    }
                } finally {
                    preparedStmtOfDeleteOrderItemsByOrderId.release(_stmt)
                }
            }
        })

    /**
     * paymentStatus and tableStatus are written exactly as passed; nothing in the SQL forces VOID.
     * Returns the rows changed.
     */
    override suspend fun voidTableOrder(
        orderId: String,
        paymentStatus: String,
        tableStatus: String,
    ): Int = CoroutinesRoom.execute(db, true, object : java.util.concurrent.Callable<Int> {
        override fun call(): Int {
            val _stmt = preparedStmtOfVoidTableOrder.acquire()
            var _argIndex = 1
            _stmt.bindString(_argIndex, paymentStatus)
            _argIndex = 2
            _stmt.bindString(_argIndex, tableStatus)
            _argIndex = 3
            _stmt.bindString(_argIndex, orderId)
            try {
                db.beginTransaction()
                try {
                    val _result = _stmt.executeUpdateDelete()
                    db.setTransactionSuccessful()
                    return _result
                } finally {
                    db.endTransaction()
                }
            } finally {
                preparedStmtOfVoidTableOrder.release(_stmt)
            }
        }
    })

    /**
     * Binds cleanTable twice and rawTable once, like voidOtherUnpaidOrdersForTable but with no
     * order spared. Returns the count of orders voided, 0 if the table had no unpaid order.
     */
    override suspend fun voidAllUnpaidOrdersForTable(cleanTable: String, rawTable: String): Int =
        CoroutinesRoom.execute(db, true, object : java.util.concurrent.Callable<Int> {
            override fun call(): Int {
                val _stmt = preparedStmtOfVoidAllUnpaidOrdersForTable.acquire()
                var _argIndex = 1
                _stmt.bindString(_argIndex, cleanTable)
                _argIndex = 2
                _stmt.bindString(_argIndex, rawTable)
                _argIndex = 3
                _stmt.bindString(_argIndex, cleanTable)
                try {
                    db.beginTransaction()
                    try {
                        val _result = _stmt.executeUpdateDelete()
                        db.setTransactionSuccessful()
                        return _result
                    } finally {
                        db.endTransaction()
                    }
                } finally {
                    preparedStmtOfVoidAllUnpaidOrdersForTable.release(_stmt)
                }
            }
        })

    /**
     * Binds nine values in SQL order: method, shiftId, cashierName, guestCount, the three totals,
     * paidTimestamp as the new timestamp, then orderId. Example: totals 20000, 1400 and 21400 for
     * order X leave it PAID and CLOSED with those amounts.
     */
    override suspend fun updateOrderSettled(
        orderId: String,
        method: String,
        shiftId: String?,
        cashierName: String,
        guestCount: Int,
        subtotalSatang: Long,
        vatSatang: Long,
        totalSatang: Long,
        paidTimestamp: Long,
    ): Int = CoroutinesRoom.execute(db, true, object : java.util.concurrent.Callable<Int> {
        override fun call(): Int {
            val _stmt = preparedStmtOfUpdateOrderSettled.acquire()
            var _argIndex = 1
            _stmt.bindString(_argIndex, method)
            _argIndex = 2
            // A null shiftId binds NULL; getPaidOrdersByShiftId then cannot find this order, since
            // an equality test never matches NULL.
            if (shiftId == null) {
                _stmt.bindNull(_argIndex)
            } else {
                _stmt.bindString(_argIndex, shiftId)
            }
            _argIndex = 3
            _stmt.bindString(_argIndex, cashierName)
            _argIndex = 4
            _stmt.bindLong(_argIndex, guestCount.toLong())
            _argIndex = 5
            _stmt.bindLong(_argIndex, subtotalSatang)
            _argIndex = 6
            _stmt.bindLong(_argIndex, vatSatang)
            _argIndex = 7
            _stmt.bindLong(_argIndex, totalSatang)
            _argIndex = 8
            _stmt.bindLong(_argIndex, paidTimestamp)
            _argIndex = 9
            _stmt.bindString(_argIndex, orderId)
            try {
                db.beginTransaction()
                try {
                    val _result = _stmt.executeUpdateDelete()
                    db.setTransactionSuccessful()
                    return _result
                } finally {
                    db.endTransaction()
                }
            } finally {
                preparedStmtOfUpdateOrderSettled.release(_stmt)
            }
        }
    })

  /**
   * Updates one item found by its numeric id, in its own transaction, and returns the rows
   * changed.
   */
  public override suspend fun updateOrderItemKitchenStatus(itemId: Long, status: String): Int = CoroutinesRoom.execute(__db, true, object : Callable<Int> {
    public override fun call(): Int {
      val _stmt: SupportSQLiteStatement = __preparedStmtOfUpdateOrderItemKitchenStatus.acquire()
      var _argIndex: Int = 1
      _stmt.bindString(_argIndex, status)
      _argIndex = 2
      _stmt.bindLong(_argIndex, itemId)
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
        __preparedStmtOfUpdateOrderItemKitchenStatus.release(_stmt)
      }
    }
  })

  /**
   * Writes the three totals for one order and returns the rows changed.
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

  /**
   * Stores taxType as given; the stored totals are not recalculated here.
   */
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

  /**
   * Writes tableStatus only; paymentStatus is not affected.
   */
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

  /**
   * guestCount is widened for bindLong; returns the rows changed.
   */
  public override suspend fun updateOrderGuestCount(orderId: String, guestCount: Int): Int = CoroutinesRoom.execute(__db, true, object : Callable<Int> {
    public override fun call(): Int {
      val _stmt: SupportSQLiteStatement = __preparedStmtOfUpdateOrderGuestCount.acquire()
      var _argIndex: Int = 1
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

  /**
   * Runs as a plain read, with inTransaction false. Returns the order's attempts, or an empty list
   * when there are none.
   */
  public override suspend fun getPrintLogsByOrder(orderId: String): List<PrintAttemptLogEntity> {
    // Sorted by attemptTimestamp descending, so index 0 of the result is the latest attempt.
    val _sql: String = "SELECT * FROM print_logs WHERE orderId = ? ORDER BY attemptTimestamp DESC"
    // Takes a query object from Room's pool sized for one argument; the finally block below hands
    // it back with release.
    val _statement: RoomSQLiteQuery = acquire(_sql, 1)
    var _argIndex: Int = 1
    _statement.bindString(_argIndex, orderId)
    // Room's execute cancels this signal when the calling coroutine is cancelled.
    val _cancellationSignal: CancellationSignal? = createCancellationSignal()
    // A single SELECT needs no transaction, so Room runs it on its query executor.
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, object : Callable<List<PrintAttemptLogEntity>> {
      public override fun call(): List<PrintAttemptLogEntity> {
        // maybeCopy false: the rows are walked once, so the cursor is read in place.
        val _cursor: Cursor = query(__db, _statement, false, null)
        try {
          // Column positions are looked up by name once, before the loop; a missing column throws
          // IllegalArgumentException rather than reading the wrong field.
          val _cursorIndexOfId: Int = getColumnIndexOrThrow(_cursor, "id")
          val _cursorIndexOfOrderId: Int = getColumnIndexOrThrow(_cursor, "orderId")
          val _cursorIndexOfAttemptTimestamp: Int = getColumnIndexOrThrow(_cursor, "attemptTimestamp")
          val _cursorIndexOfIsReprint: Int = getColumnIndexOrThrow(_cursor, "isReprint")
          val _cursorIndexOfStatus: Int = getColumnIndexOrThrow(_cursor, "status")
          val _cursorIndexOfMessage: Int = getColumnIndexOrThrow(_cursor, "message")
          // Pre-sized to the row count so the list does not grow while it fills.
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
            // Any non-zero stored value counts as true, so a row holding 2 still reads as a
            // reprint.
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
          _cursor.close()
          _statement.release()
        }
      }
    })
  }

  /**
   * MAX over no matching rows still yields one row with a NULL value, which the isNull check turns
   * into null. So null means this store, branch and terminal have no POS_COUNTER order yet.
   * Example: sequence numbers 3, 7 and 5 give 7.
   */
  public override suspend fun getMaxSequenceNumber(
    storeCode: String,
    branchId: String,
    terminalId: String,
  ): Long? {
    // Only POS_COUNTER orders count, so sequence numbers of orders from other sources do not raise
    // the maximum.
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
          // MAX returns a row even on an empty match; a failed moveToFirst is still covered by the
          // else branch returning null.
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
   * Same as the three-argument overload but without the branchId filter, so orders from any branch
   * with this store code and terminal count. Example: terminal T with 9 in branch B1 and 4 in B2
   * returns 9.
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
   * Returns all orders, newest first, each with its items; an order with no items carries an empty
   * list.
   */
  override suspend fun getAllOrdersWithItems(): List<OrderWithItems> {
    val _sql: String = "SELECT * FROM orders ORDER BY timestamp DESC"
    val _statement: RoomSQLiteQuery = acquire(_sql, 0)
    val _cancellationSignal: CancellationSignal? = createCancellationSignal()
    // inTransaction true, because the items come from a second query that must see the same data
    // as the order rows.
    return CoroutinesRoom.execute(__db, true, _cancellationSignal, object : Callable<List<OrderWithItems>> {
      public override fun call(): List<OrderWithItems> {
        // The transaction spans the order query and the item fetch, so both read one consistent
        // state of the database.
        __db.beginTransaction()
        try {
          // maybeCopy true lets Room copy the rows into memory when they do not fit in one cursor
          // window; this cursor is walked twice.
          val _cursor: Cursor = query(__db, _statement, true, null)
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
            // First pass collects the order ids so the items of all orders are loaded at once.
            val _collectionItems: ArrayMap<String, ArrayList<OrderItemEntity>> = ArrayMap<String, ArrayList<OrderItemEntity>>()
            // First pass: registers an empty list for each distinct orderId; containsKey keeps a
            // repeated id from replacing a list already created.
            while (_cursor.moveToNext()) {
              val _tmpKey: String
              _tmpKey = _cursor.getString(_cursorIndexOfOrderId)
              if (!_collectionItems.containsKey(_tmpKey)) {
                _collectionItems.put(_tmpKey, ArrayList<OrderItemEntity>())
              }
            }
            // Rewinds to before the first row so the mapping loop below starts from row one again.
            _cursor.moveToPosition(-1)
            // Fills the lists in _collectionItems in place; after this call each list holds the
            // items of its order.
            __fetchRelationshiporderItemsAscomAldetraPosDataLocalEntityOrderItemEntity(_collectionItems)
            // Sized to the order count; each order row contributes one OrderWithItems.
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
              // OrderEntity is built positionally, its 30 fields in column order; reordering the
              // entity's constructor parameters would swap values here and in the other order
              // reads.
              _tmpEntity = OrderEntity(_tmpOrderId,_tmpOrderNumber,_tmpSequenceNumber,_tmpStoreCode,_tmpBranchId,_tmpTerminalId,_tmpDeviceInstallationId,_tmpIdempotencyKey,_tmpTableNumber,_tmpTaxType,_tmpSubtotalSatang,_tmpVatSatang,_tmpTotalSatang,_tmpTimestamp,_tmpPaymentMethod,_tmpSyncStatus,_tmpRetryCount,_tmpLastSyncAttemptTimestamp,_tmpSyncErrorMessage,_tmpPrintStatus,_tmpPrintCount,_tmpOrderSource,_tmpPaymentStatus,_tmpCustomerNote,_tmpRemotePrintJobId,_tmpActivePrintClaimId,_tmpShiftId,_tmpCashierName,_tmpGuestCount,_tmpTableStatus)
              val _tmpItemsCollection: ArrayList<OrderItemEntity>
              val _tmpKey_1: String
              _tmpKey_1 = _cursor.getString(_cursorIndexOfOrderId)
              // getValue finds a list, because the first pass put one in for each orderId the
              // cursor holds; orders without items get the empty list created there.
              _tmpItemsCollection = _collectionItems.getValue(_tmpKey_1)
              _item = OrderWithItems(_tmpEntity,_tmpItemsCollection)
              _result.add(_item)
            }
            // Marking the read transaction successful lets endTransaction commit rather than roll
            // back; nothing was written, so the data is unchanged either way.
            __db.setTransactionSuccessful()
            return _result
          } finally {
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
   * Returns the order with this id and its items, or null when no row matches. The order and its
   * items are read in one transaction.
   */
  public override suspend fun getOrderWithItemsById(orderId: String): OrderWithItems? {
    val _sql: String = "SELECT * FROM orders WHERE orderId = ?"
    val _statement: RoomSQLiteQuery = acquire(_sql, 1)
    var _argIndex: Int = 1
    _statement.bindString(_argIndex, orderId)
    val _cancellationSignal: CancellationSignal? = createCancellationSignal()
    return CoroutinesRoom.execute(__db, true, _cancellationSignal, object : Callable<OrderWithItems?> {
      public override fun call(): OrderWithItems? {
        __db.beginTransaction()
        try {
          // maybeCopy true, as in the list read, since the cursor is walked twice.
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
            while (_cursor.moveToNext()) {
              val _key: String
              _key = _cursor.getString(_cursorIndexOfOrderId)
              if (!_collectionOrderItemsEntity.containsKey(_key)) {
                _collectionOrderItemsEntity.put(_key, ArrayList<OrderItemEntity>())
              }
            }
            _cursor.moveToPosition(-1)
            // The item fetch covers each id from the first pass, even though only the first row is
            // mapped below.
            __fetchRelationshiporderItemsAscomAldetraPosDataLocalEntityOrderItemEntity(_collectionOrderItemsEntity)
            // Only the first cursor row becomes the result; if orderId is unique there is at most
            // one row anyway.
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
              val _tmpItemsCollection: ArrayList<OrderItemEntity>
              val _key_1: String
              _key_1 = _cursor.getString(_cursorIndexOfOrderId)
              _tmpItemsCollection = _collectionOrderItemsEntity.getValue(_key_1)
              _result = OrderWithItems(_tmpOrder,_tmpItemsCollection)
            } else {
              _result = null
            }
            __db.setTransactionSuccessful()
            return _result
          } finally {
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
   * Finds the order by orderNumber. The SQL has no ORDER BY, so if several orders share one
   * number, only the first row SQLite returns is mapped, though items are fetched for all of them.
   * Returns null when none match.
   */
  public override suspend fun getOrderWithItemsByNumber(orderNumber: String): OrderWithItems? {
    val _sql: String = "SELECT * FROM orders WHERE orderNumber = ?"
    val _statement: RoomSQLiteQuery = acquire(_sql, 1)
    var _argIndex: Int = 1
    _statement.bindString(_argIndex, orderNumber)
    val _cancellationSignal: CancellationSignal? = createCancellationSignal()
    // execute is the imported CoroutinesRoom companion function, the same call as
    // CoroutinesRoom.execute elsewhere, with the Callable written as a lambda.
    return execute(__db, true, _cancellationSignal, Callable<OrderWithItems?> {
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
          val _collectionItems: ArrayMap<String, ArrayList<OrderItemEntity>> =
              ArrayMap<String, ArrayList<OrderItemEntity>>()
          while (_cursor.moveToNext()) {
            val _tmpKey: String
            _tmpKey = _cursor.getString(_cursorIndexOfOrderId)
            if (!_collectionItems.containsKey(_tmpKey)) {
              _collectionItems.put(_tmpKey, ArrayList<OrderItemEntity>())
            }
          }
          _cursor.moveToPosition(-1)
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
            _tmpOrder = OrderEntity(_tmpOrderId,_tmpOrderNumber,_tmpSequenceNumber,_tmpStoreCode,_tmpBranchId,_tmpTerminalId,_tmpDeviceInstallationId,_tmpIdempotencyKey,_tmpTableNumber,_tmpTaxType,_tmpSubtotalSatang,_tmpVatSatang,_tmpTotalSatang,_tmpTimestamp,
                _tmpPaymentMethod,_tmpSyncStatus,_tmpRetryCount,_tmpLastSyncAttemptTimestamp,_tmpSyncErrorMessage,_tmpPrintStatus,_tmpPrintCount,_tmpOrderSource,_tmpPaymentStatus,_tmpCustomerNote,_tmpRemotePrintJobId,_tmpActivePrintClaimId,_tmpShiftId,_tmpCashierName,_tmpGuestCount,_tmpTableStatus)
            val _tmpItemsCollection: ArrayList<OrderItemEntity>
            val _tmpKey_1: String
            _tmpKey_1 = _cursor.getString(_cursorIndexOfOrderId)
            _tmpItemsCollection = _collectionItems.getValue(_tmpKey_1)
            _result = OrderWithItems(_tmpOrder,_tmpItemsCollection)
          } else {
            _result = null
          }
          __db.setTransactionSuccessful()
          // return@Callable is needed because a bare return is not allowed inside this non-inline
          // lambda.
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

  /**
   * Same shape as the by-id read, keyed on idempotencyKey; a null result tells the caller that no
   * order with this key is stored.
   */
  override suspend fun getOrderByIdempotencyKey(idempotencyKey: String): OrderWithItems? {
    val _sql: String = "SELECT * FROM orders WHERE idempotencyKey = ?"
    val _statement: RoomSQLiteQuery = acquire(_sql, 1)
    var _argIndex: Int = 1
    _statement.bindString(_argIndex, idempotencyKey)
    val _cancellationSignal: CancellationSignal? = createCancellationSignal()
    return execute(__db, true, _cancellationSignal, object : Callable<OrderWithItems?> {
      public override fun call(): OrderWithItems? {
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
            while (_cursor.moveToNext()) {
              val _tmpKey: String
              _tmpKey = _cursor.getString(_cursorIndexOfOrderId)
              if (!_collectionitemsList.containsKey(_tmpKey)) {
                _collectionitemsList.put(_tmpKey, ArrayList<OrderItemEntity>())
              }
            }
            _cursor.moveToPosition(-1)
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
              _tmpOrder =
                  OrderEntity(_tmpOrderId,_tmpOrderNumber,_tmpSequenceNumber,_tmpStoreCode,_tmpBranchId,_tmpTerminalId,_tmpDeviceInstallationId,_tmpIdempotencyKey,_tmpTableNumber,_tmpTaxType,_tmpSubtotalSatang,_tmpVatSatang,_tmpTotalSatang,_tmpTimestamp,_tmpPaymentMethod,_tmpSyncStatus,_tmpRetryCount,_tmpLastSyncAttemptTimestamp,_tmpSyncErrorMessage,_tmpPrintStatus,
                      _tmpPrintCount,_tmpOrderSource,_tmpPaymentStatus,_tmpCustomerNote,_tmpRemotePrintJobId,_tmpActivePrintClaimId,_tmpShiftId,_tmpCashierName,_tmpGuestCount,_tmpTableStatus)
              val _tmpItemsCollection: ArrayList<OrderItemEntity>
              val _tmpKey_1: String
              _tmpKey_1 = _cursor.getString(_cursorIndexOfOrderId)
              _tmpItemsCollection = _collectionitemsList.getValue(_tmpKey_1)
              _result = OrderWithItems(_tmpOrder,_tmpItemsCollection)
            } else {
              _result = null
            }
            __db.setTransactionSuccessful()
            return _result
          } finally {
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
   * Returns PAID POS_COUNTER orders whose syncStatus is PENDING_SYNC or SYNC_FAILED, oldest first,
   * so the longest-waiting order comes first. Unpaid orders and orders from other sources are left
   * out whatever their sync status.
   */
  override suspend fun getPendingSyncOrders(): List<OrderEntity> {
    val _sql: String =
        "SELECT * FROM orders WHERE (syncStatus = 'PENDING_SYNC' OR syncStatus = 'SYNC_FAILED') AND orderSource = 'POS_COUNTER' AND paymentStatus = 'PAID' ORDER BY timestamp ASC"
    val _statement: RoomSQLiteQuery = acquire(_sql, 0)
    val _cancellationSignal: CancellationSignal? = createCancellationSignal()
    // The result is a plain list of orders without items, so no transaction or relation fetch is
    // needed.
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

  /**
   * Counts all order rows, whatever their payment or sync status.
   */
  override suspend fun getOrderCount(): Int {
    val _sql: String = "SELECT COUNT(*) FROM orders"
    val _statement: RoomSQLiteQuery = RoomSQLiteQuery.acquire(_sql, 0)
    val _cancellationSignal: CancellationSignal? = createCancellationSignal()
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, object : Callable<Int> {
      override fun call(): Int {
        // The single COUNT(*) value sits in column 0.
        val _cursor: Cursor = query(__db, _statement, false, null)
        try {
          // An empty result counts as zero orders
          return if (_cursor.moveToFirst()) _cursor.getInt(0) else 0
        } finally {
          _cursor.close()
          _statement.release()
        }
      }
    })
  }

  /**
   * Paid orders of one shift, oldest first. Orders whose shiftId is NULL never match the equality
   * test, so they are not returned.
   */
  override suspend fun getPaidOrdersByShiftId(shiftId: String): List<OrderEntity> {
    val _sql: String =
        "SELECT * FROM orders WHERE shiftId = ? AND paymentStatus = 'PAID' ORDER BY timestamp ASC"
    val _statement: RoomSQLiteQuery = RoomSQLiteQuery.acquire(_sql, 1)
    var _argIndex: Int = 1
    _statement.bindString(_argIndex, shiftId)
    val _cancellationSignal: CancellationSignal? = createCancellationSignal()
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
   * Both bounds are inclusive. Example: startTime 1000 and endTime 2000 return paid orders stamped
   * 1000, 1500 and 2000, but not 2001. If endTime is below startTime, the list is empty.
   */
  override suspend fun getPaidOrdersBetween(startTime: Long, endTime: Long): List<OrderEntity> {
    val _sql: String =
        "SELECT * FROM orders WHERE timestamp >= ? AND timestamp <= ? AND paymentStatus = 'PAID' ORDER BY timestamp ASC"
    val _statement: RoomSQLiteQuery = RoomSQLiteQuery.acquire(_sql, 2)
    var _argIndex: Int = 1
    _statement.bindLong(_argIndex, startTime)
    _argIndex = 2
    _statement.bindLong(_argIndex, endTime)
    val _cancellationSignal: CancellationSignal? = createCancellationSignal()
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
   * Returns the journal row for jobId, or null. A NULL in any of the four optional columns comes
   * back as null, and isReprint reads true for any non-zero value.
   */
  override suspend fun getPrintJobJournalById(jobId: String): QrPrintJobJournalEntity? {
    val _sql: String = "SELECT * FROM local_print_job_journal WHERE jobId = ?"
    val _statement: RoomSQLiteQuery = RoomSQLiteQuery.acquire(_sql, 1)
    var _argIndex: Int = 1
    _statement.bindString(_argIndex, jobId)
    val _cancellationSignal: CancellationSignal? = createCancellationSignal()
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, object : Callable<QrPrintJobJournalEntity?> {
      public override fun call(): QrPrintJobJournalEntity? {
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
          val _result: QrPrintJobJournalEntity?
          if (_cursor.moveToFirst()) {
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
            // QrPrintJobJournalEntity is built positionally from 19 values in column order; the
            // journal list reads below repeat this mapping.
            _result = QrPrintJobJournalEntity(_tmpJobId,_tmpClaimId,_tmpOrderId,_tmpOrderNumber,_tmpTableNumber,_tmpStoreCode,_tmpBranchId,_tmpTerminalId,_tmpDeviceInstallationId,_tmpIsReprint,_tmpReprintCount,_tmpAttemptCount,_tmpLocalStage,_tmpPendingReportOutcome,_tmpLastErrorCode,_tmpLastErrorMessage,_tmpManualReason,_tmpClaimedAtTimestamp,_tmpUpdatedAtTimestamp)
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
   * All journal rows of one order, most recently updated first; empty when the order has none.
   */
  override suspend fun getPrintJobJournalsByOrder(orderId: String): List<QrPrintJobJournalEntity> {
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

  /**
   * Selects rows in the seven stages named in the SQL, oldest update first, so the longest-waiting
   * entries come first. Rows in any other stage are not returned.
   */
  override suspend fun getUnresolvedPrintJobJournals(): List<QrPrintJobJournalEntity> {
    val _sql: String = "SELECT * FROM local_print_job_journal WHERE localStage IN ('PRE_CLAIM', 'CLAIMED', 'DISPATCH_INTENT', 'SPOOLER_SUBMITTED', 'PRINTED_PENDING_REPORT', 'OUTCOME_UNKNOWN', 'PRE_DISPATCH_FAILED') ORDER BY updatedAtTimestamp ASC"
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

  /**
   * Returns PRE_CLAIM rows whatever their pendingReportOutcome, oldest update first;
   * clearStalePreClaimAndDisconnectedJournals deletes only the rows with the two listed outcomes.
   */
  override suspend fun getAllActivePreClaimIntents(): List<QrPrintJobJournalEntity> {
    val _sql: String = "SELECT * FROM local_print_job_journal WHERE localStage = 'PRE_CLAIM' ORDER BY updatedAtTimestamp ASC"
    val _statement: RoomSQLiteQuery = acquire(_sql, 0)
    val _cancellationSignal: CancellationSignal? = createCancellationSignal()
    return execute(__db, false, _cancellationSignal, object : Callable<List<QrPrintJobJournalEntity>> {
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

  /**
   * Returns the whole journal, newest update first, with no stage filter.
   */
  override suspend fun getAllPrintJobJournals(): List<QrPrintJobJournalEntity> {
    val _sql: String = "SELECT * FROM local_print_job_journal ORDER BY updatedAtTimestamp DESC"
    val _statement: RoomSQLiteQuery = acquire(_sql, 0)
    val _cancellationSignal: CancellationSignal? = createCancellationSignal()
    return execute(__db, false, _cancellationSignal, object : Callable<List<QrPrintJobJournalEntity>> {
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

  /**
   * Among unpaid orders on the table, picks the one with the most items not in kitchenStatus
   * CANCELLED, breaking ties by the newest timestamp. Example: order A with 3 active items at
   * t=100 beats order B with none at t=200; with both at 0 items, B wins.
   */
  override suspend fun getActiveUnpaidOrderForTable(cleanTable: String,
      rawTable: String): OrderWithItems? {
    // The LEFT JOIN keeps orders with no active items; their count is NULL, which COALESCE turns
    // into 0 for sorting.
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
    // cleanTable is bound at positions 1 and 3: once to match plainly and once inside the prefixed
    // comparison.
    _statement.bindString(_argIndex, cleanTable)
    val _cancellationSignal: CancellationSignal? = createCancellationSignal()
    // A transaction spans the order query and the item fetch, as in the other relation reads; the
    // result is null when the table has no unpaid order.
    return CoroutinesRoom.execute(__db, true, _cancellationSignal, Callable<OrderWithItems?> {
      __db.beginTransaction()
      try {
        val _cursor: Cursor = query(__db, _statement, true, null)
        try {
          val _cursorIndexOfOrderId: Int = getColumnIndexOrThrow(_cursor, "orderId")
          val _cursorIndexOfOrderNumber: Int = getColumnIndexOrThrow(_cursor,
              "orderNumber")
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
          val _cursorIndexOfSubtotalSatang: Int = getColumnIndexOrThrow(_cursor,
              "subtotalSatang")
          val _cursorIndexOfVatSatang: Int = getColumnIndexOrThrow(_cursor, "vatSatang")
          val _cursorIndexOfTotalSatang: Int = getColumnIndexOrThrow(_cursor, "totalSatang")
          val _cursorIndexOfTimestamp: Int = getColumnIndexOrThrow(_cursor, "timestamp")
          val _cursorIndexOfPaymentMethod: Int = getColumnIndexOrThrow(_cursor,
              "paymentMethod")
          val _cursorIndexOfSyncStatus: Int = getColumnIndexOrThrow(_cursor, "syncStatus")
          val _cursorIndexOfRetryCount: Int = getColumnIndexOrThrow(_cursor, "retryCount")
          val _cursorIndexOfLastSyncAttemptTimestamp: Int = getColumnIndexOrThrow(_cursor,
              "lastSyncAttemptTimestamp")
          val _cursorIndexOfSyncErrorMessage: Int = getColumnIndexOrThrow(_cursor,
              "syncErrorMessage")
          val _cursorIndexOfPrintStatus: Int = getColumnIndexOrThrow(_cursor,
              "printStatus")
          val _cursorIndexOfPrintCount: Int = getColumnIndexOrThrow(_cursor, "printCount")
          val _cursorIndexOfOrderSource: Int = getColumnIndexOrThrow(_cursor, "orderSource")
          val _cursorIndexOfPaymentStatus: Int = getColumnIndexOrThrow(_cursor,
              "paymentStatus")
          val _cursorIndexOfCustomerNote: Int = getColumnIndexOrThrow(_cursor,
              "customerNote")
          val _cursorIndexOfRemotePrintJobId: Int = getColumnIndexOrThrow(_cursor,
              "remotePrintJobId")
          val _cursorIndexOfActivePrintClaimId: Int = getColumnIndexOrThrow(_cursor,
              "activePrintClaimId")
          val _cursorIndexOfShiftId: Int = getColumnIndexOrThrow(_cursor, "shiftId")
          val _cursorIndexOfCashierName: Int = getColumnIndexOrThrow(_cursor, "cashierName")
          val _cursorIndexOfGuestCount: Int = getColumnIndexOrThrow(_cursor, "guestCount")
          val _cursorIndexOfTableStatus: Int = getColumnIndexOrThrow(_cursor, "tableStatus")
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
          // LIMIT 1 leaves at most one row, so mapping only the first row loses nothing.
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

  /**
   * Returns each distinct tableNumber string among unpaid orders. One table stored in two
   * spellings, such as '5' and its prefixed form, comes back as two entries; no normalisation
   * happens here.
   */
  override suspend fun getTableNumbersWithUnpaidOrders(): List<String> {
    val _statement: RoomSQLiteQuery = acquire("""
        SELECT DISTINCT tableNumber FROM orders 
        WHERE paymentStatus = 'UNPAID'
    """, 0)
    val _cancellationSignal: CancellationSignal? = createCancellationSignal()
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, Callable<List<String>> {
      val _cursor: Cursor = query(__db, _statement, false, null)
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

  /**
   * Unpaid orders without items. The query has no ORDER BY, so the order of the list is not fixed.
   */
  public override suspend fun getAllLocalUnpaidOrders(): List<OrderEntity> {
    val _sql: String = "SELECT * FROM orders WHERE paymentStatus = 'UNPAID'"
    val _statement: RoomSQLiteQuery = acquire(_sql, 0)
    // The cancellation signal is created inline here; it serves the same purpose as in the reads
    // that keep it in a local first.
    return CoroutinesRoom.execute(__db, false, createCancellationSignal(), object :
        Callable<List<OrderEntity>> {
      public override fun call(): List<OrderEntity> {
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
   * Unpaid orders with their items, newest first, read inside one transaction like
   * getAllOrdersWithItems.
   */
  public override suspend fun getAllLocalUnpaidOrdersWithItems(): List<OrderWithItems> {
    val _sql: String = "SELECT * FROM orders WHERE paymentStatus = 'UNPAID' ORDER BY timestamp DESC"
    val _statement: RoomSQLiteQuery = acquire(_sql, 0)
    return CoroutinesRoom.execute(__db, true, createCancellationSignal(), object :
        Callable<List<OrderWithItems>> {
      public override fun call(): List<OrderWithItems> {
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
              if (!_collectionItems.containsKey(_tmpKey)) {
                _collectionItems.put(_tmpKey, ArrayList<OrderItemEntity>())
              }
            }
            _cursor.moveToPosition(-1)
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
              _tmpKey_1 = _cursor.getString(_cursorIndexOfOrderId)
              _tmpItemsCollection = _collectionItems.getValue(_tmpKey_1)
              _item = OrderWithItems(_tmpOrder,_tmpItemsCollection)
              _result.add(_item)
            }
            __db.setTransactionSuccessful()
            return _result
          } finally {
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
   * Items of one order not yet sent to the kitchen, excluding cancelled ones, sorted by ascending
   * id.
   */
  public override suspend fun getUnsentItemsForOrder(orderId: String):
      List<OrderItemEntity> {
    val _sql: String =
        "SELECT * FROM order_items WHERE orderId = ? AND isSentToKitchen = 0 AND kitchenStatus != 'CANCELLED' ORDER BY id ASC"
    val _statement: RoomSQLiteQuery = acquire(_sql, 1)
    var _argIndex: Int = 1
    _statement.bindString(_argIndex, orderId)
    val _cancellationSignal: CancellationSignal? = createCancellationSignal()
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, Callable<List<OrderItemEntity>>
        {
      val _cursor: Cursor = query(__db, _statement, false, null)
      try {
        val _cursorIndexOfId: Int = getColumnIndexOrThrow(_cursor, "id")
        val _cursorIndexOfOrderId: Int = getColumnIndexOrThrow(_cursor, "orderId")
        val _cursorIndexOfMenuItemId: Int = getColumnIndexOrThrow(_cursor, "menuItemId")
        val _cursorIndexOfMenuItemName: Int = getColumnIndexOrThrow(_cursor,
            "menuItemName")
        val _cursorIndexOfCategory: Int = getColumnIndexOrThrow(_cursor, "category")
        val _cursorIndexOfUnitPriceSatang: Int = getColumnIndexOrThrow(_cursor,
            "unitPriceSatang")
        val _cursorIndexOfQuantity: Int = getColumnIndexOrThrow(_cursor, "quantity")
        val _cursorIndexOfLineTotalSatang: Int = getColumnIndexOrThrow(_cursor,
            "lineTotalSatang")
        val _cursorIndexOfItemNote: Int = getColumnIndexOrThrow(_cursor, "itemNote")
        val _cursorIndexOfIsSentToKitchen: Int = getColumnIndexOrThrow(_cursor,
            "isSentToKitchen")
        val _cursorIndexOfKitchenStatus: Int = getColumnIndexOrThrow(_cursor,
            "kitchenStatus")
        val _cursorIndexOfRound: Int = getColumnIndexOrThrow(_cursor, "round")
        val _cursorIndexOfSentAtTimestamp: Int = getColumnIndexOrThrow(_cursor,
            "sentAtTimestamp")
        val _result: MutableList<OrderItemEntity> = ArrayList<OrderItemEntity>(_cursor.getCount())
        while (_cursor.moveToNext()) {
          val _item: OrderItemEntity
          val _tmpId: Long
          _tmpId = _cursor.getLong(_cursorIndexOfId)
          val _tmpOrderId: String
          _tmpOrderId = _cursor.getString(_cursorIndexOfOrderId)
          val _tmpMenuItemId: String
          _tmpMenuItemId = _cursor.getString(_cursorIndexOfMenuItemId)
          val _tmpMenuItemName: String
          _tmpMenuItemName = _cursor.getString(_cursorIndexOfMenuItemName)
          val _tmpCategory: String
          _tmpCategory = _cursor.getString(_cursorIndexOfCategory)
          val _tmpUnitPriceSatang: Long
          _tmpUnitPriceSatang = _cursor.getLong(_cursorIndexOfUnitPriceSatang)
          val _tmpQuantity: Int
          _tmpQuantity = _cursor.getInt(_cursorIndexOfQuantity)
          val _tmpLineTotalSatang: Long
          _tmpLineTotalSatang = _cursor.getLong(_cursorIndexOfLineTotalSatang)
          val _tmpItemNote: String
          _tmpItemNote = _cursor.getString(_cursorIndexOfItemNote)
          val _tmpIsSentToKitchen: Boolean
          val _tmp: Int
          _tmp = _cursor.getInt(_cursorIndexOfIsSentToKitchen)
          // Non-zero reads as true; the WHERE clause has already limited the rows to a stored 0.
          _tmpIsSentToKitchen = _tmp != 0
          val _tmpKitchenStatus: String
          _tmpKitchenStatus = _cursor.getString(_cursorIndexOfKitchenStatus)
          val _tmpRound: Int
          _tmpRound = _cursor.getInt(_cursorIndexOfRound)
          val _tmpSentAtTimestamp: Long?
          if (_cursor.isNull(_cursorIndexOfSentAtTimestamp)) {
            _tmpSentAtTimestamp = null
          } else {
            _tmpSentAtTimestamp = _cursor.getLong(_cursorIndexOfSentAtTimestamp)
          }
          // OrderItemEntity is built positionally from 13 values in column order, the same mapping
          // the relation helper uses.
          _item = OrderItemEntity(_tmpId,_tmpOrderId,_tmpMenuItemId,_tmpMenuItemName,_tmpCategory,_tmpUnitPriceSatang,_tmpQuantity,_tmpLineTotalSatang,_tmpItemNote,_tmpIsSentToKitchen,_tmpKitchenStatus,_tmpRound,_tmpSentAtTimestamp)
          _result.add(_item)
        }
        _result
      } finally {
        _cursor.close()
        _statement.release()
      }
    })
  }

  /**
   * Items already sent, sorted by round and then id, so round 1 items come before round 2.
   * Cancelled items are included here, unlike the unsent query.
   */
  public override suspend fun getSentItemsForOrder(orderId: String): List<OrderItemEntity> {
    val _sql: String =
        "SELECT * FROM order_items WHERE orderId = ? AND isSentToKitchen = 1 ORDER BY round ASC, id ASC"
    val _statement: RoomSQLiteQuery = acquire(_sql, 1)
    var _argIndex: Int = 1
    _statement.bindString(_argIndex, orderId)
    val _cancellationSignal: CancellationSignal? = createCancellationSignal()
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, Callable<List<OrderItemEntity>>
        {
      val _cursor: Cursor = query(__db, _statement, false, null)
      try {
        val _cursorIndexOfId: Int = getColumnIndexOrThrow(_cursor, "id")
        val _cursorIndexOfOrderId: Int = getColumnIndexOrThrow(_cursor, "orderId")
        val _cursorIndexOfMenuItemId: Int = getColumnIndexOrThrow(_cursor, "menuItemId")
        val _cursorIndexOfMenuItemName: Int = getColumnIndexOrThrow(_cursor,
            "menuItemName")
        val _cursorIndexOfCategory: Int = getColumnIndexOrThrow(_cursor, "category")
        val _cursorIndexOfUnitPriceSatang: Int = getColumnIndexOrThrow(_cursor,
            "unitPriceSatang")
        val _cursorIndexOfQuantity: Int = getColumnIndexOrThrow(_cursor, "quantity")
        val _cursorIndexOfLineTotalSatang: Int = getColumnIndexOrThrow(_cursor,
            "lineTotalSatang")
        val _cursorIndexOfItemNote: Int = getColumnIndexOrThrow(_cursor, "itemNote")
        val _cursorIndexOfIsSentToKitchen: Int = getColumnIndexOrThrow(_cursor,
            "isSentToKitchen")
        val _cursorIndexOfKitchenStatus: Int = getColumnIndexOrThrow(_cursor,
            "kitchenStatus")
        val _cursorIndexOfRound: Int = getColumnIndexOrThrow(_cursor, "round")
        val _cursorIndexOfSentAtTimestamp: Int = getColumnIndexOrThrow(_cursor,
            "sentAtTimestamp")
        val _result: MutableList<OrderItemEntity> = ArrayList<OrderItemEntity>(_cursor.getCount())
        while (_cursor.moveToNext()) {
          val _item: OrderItemEntity
          val _tmpId: Long
          _tmpId = _cursor.getLong(_cursorIndexOfId)
          val _tmpOrderId: String
          _tmpOrderId = _cursor.getString(_cursorIndexOfOrderId)
          val _tmpMenuItemId: String
          _tmpMenuItemId = _cursor.getString(_cursorIndexOfMenuItemId)
          val _tmpMenuItemName: String
          _tmpMenuItemName = _cursor.getString(_cursorIndexOfMenuItemName)
          val _tmpCategory: String
          _tmpCategory = _cursor.getString(_cursorIndexOfCategory)
          val _tmpUnitPriceSatang: Long
          _tmpUnitPriceSatang = _cursor.getLong(_cursorIndexOfUnitPriceSatang)
          val _tmpQuantity: Int
          _tmpQuantity = _cursor.getInt(_cursorIndexOfQuantity)
          val _tmpLineTotalSatang: Long
          _tmpLineTotalSatang = _cursor.getLong(_cursorIndexOfLineTotalSatang)
          val _tmpItemNote: String
          _tmpItemNote = _cursor.getString(_cursorIndexOfItemNote)
          val _tmpIsSentToKitchen: Boolean
          val _tmp: Int
          _tmp = _cursor.getInt(_cursorIndexOfIsSentToKitchen)
          _tmpIsSentToKitchen = _tmp != 0
          val _tmpKitchenStatus: String
          _tmpKitchenStatus = _cursor.getString(_cursorIndexOfKitchenStatus)
          val _tmpRound: Int
          _tmpRound = _cursor.getInt(_cursorIndexOfRound)
          val _tmpSentAtTimestamp: Long?
          if (_cursor.isNull(_cursorIndexOfSentAtTimestamp)) {
            _tmpSentAtTimestamp = null
          } else {
            _tmpSentAtTimestamp = _cursor.getLong(_cursorIndexOfSentAtTimestamp)
          }
          _item = OrderItemEntity(_tmpId,_tmpOrderId,_tmpMenuItemId,_tmpMenuItemName,_tmpCategory,_tmpUnitPriceSatang,_tmpQuantity,_tmpLineTotalSatang,_tmpItemNote,_tmpIsSentToKitchen,_tmpKitchenStatus,_tmpRound,_tmpSentAtTimestamp)
          _result.add(_item)
        }
        _result
      } finally {
        _cursor.close()
        _statement.release()
      }
    })
  }

  /**
   * Highest round among the order's sent items, or null when none were sent, since MAX over no
   * rows is NULL. Example: sent rounds 1, 1 and 2 give 2.
   */
  public override suspend fun getMaxRoundForOrder(orderId: String): Int? {
    val _sql: String =
        "SELECT MAX(round) FROM order_items WHERE orderId = ? AND isSentToKitchen = 1"
    val _statement: RoomSQLiteQuery = acquire(_sql, 1)
    var _argIndex: Int = 1
    _statement.bindString(_argIndex, orderId)
    val _cancellationSignal: CancellationSignal? = createCancellationSignal()
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, Callable<Int?> {
      val _cursor: Cursor = query(__db, _statement, false, null)
      try {
        // Column 0 holds MAX(round); a NULL there returns null rather than 0.
        val _result: Int?
        if (_cursor.moveToFirst()) {
          val _tmp: Int?
          if (_cursor.isNull(0)) {
            _tmp = null
          } else {
            _tmp = _cursor.getInt(0)
          }
          _result = _tmp
        } else {
          _result = null
        }
        _result
      } finally {
        _cursor.close()
        _statement.release()
      }
    })
  }

  /**
   * Runs MarkItemsSentToKitchenCallable on Room's write path with the ids, this DAO, the round and
   * the timestamp; the Int returned is whatever that callable produces.
   */
  public override suspend fun markItemsSentToKitchen(
    itemIds: List<Long>,
    round: Int,
    timestamp: Long,
  ): Int = CoroutinesRoom.execute(__db, true, MarkItemsSentToKitchenCallable(itemIds, this,
      round, timestamp))

  /**
   * Fills each list in _map with the order_items whose orderId is its key. Returns at once for an
   * empty map, splits maps larger than 999 keys through recursiveFetchArrayMap, and otherwise runs
   * one SELECT with an IN list holding one placeholder per key.
   */
  private fun
      __fetchRelationshiporderItemsAscomAldetraPosDataLocalEntityOrderItemEntity(_map: ArrayMap<String, ArrayList<OrderItemEntity>>):
      Unit {
    val __mapKeySet: Set<String> = _map.keys
    // An empty key set means no orders were read, so no query is run.
    if (__mapKeySet.isEmpty()) {
      return
    }
    // Large key sets are split into batches that stay under SQLite's bind-argument limit
    if (_map.size > 999) {
      recursiveFetchArrayMap(_map, true) {
        __fetchRelationshiporderItemsAscomAldetraPosDataLocalEntityOrderItemEntity(it)
      }
      return
    }
    // Builds the IN list with appendPlaceholders: for 3 keys the SQL ends in IN (?,?,?).
    val _stringBuilder: StringBuilder = newStringBuilder()
    _stringBuilder.append("SELECT `id`,`orderId`,`menuItemId`,`menuItemName`,`category`,`unitPriceSatang`,`quantity`,`lineTotalSatang`,`itemNote`,`isSentToKitchen`,`kitchenStatus`,`round`,`sentAtTimestamp` FROM `order_items` WHERE `orderId` IN (")
    val _inputSize: Int = __mapKeySet.size
    appendPlaceholders(_stringBuilder, _inputSize)
    _stringBuilder.append(")")
    val _sql: String = _stringBuilder.toString()
    // One argument per key and no others; for 3 keys _argCount is 3.
    val _argCount: Int = 0 + _inputSize
    // Pooled query sized to the key count; maps over 999 keys are split before reaching here.
    val _stmt: RoomSQLiteQuery = acquire(_sql, _argCount)
    var _argIndex: Int = 1
    // Binds the keys in the key set's iteration order, filling placeholders 1 to n.
    for (_item: String in __mapKeySet) {
      _stmt.bindString(_argIndex, _item)
      _argIndex++
    }
    // Runs on __db without a transaction of its own; the callers in this class call it inside
    // their read transaction.
    val _cursor: Cursor = query(__db, _stmt, false, null)
    try {
      // getColumnIndex returns -1 instead of throwing when the column is absent; in that case
      // nothing is added and each list stays empty.
      val _itemKeyIndex: Int = getColumnIndex(_cursor, "orderId")
      if (_itemKeyIndex == -1) {
        return
      }
      // Fixed indices 0 to 12 hold because the SELECT above names its 13 columns explicitly in
      // this order.
      val _cursorIndexOfId: Int = 0
      val _cursorIndexOfOrderId: Int = 1
      val _cursorIndexOfMenuItemId: Int = 2
      val _cursorIndexOfMenuItemName: Int = 3
      val _cursorIndexOfCategory: Int = 4
      val _cursorIndexOfUnitPriceSatang: Int = 5
      val _cursorIndexOfQuantity: Int = 6
      val _cursorIndexOfLineTotalSatang: Int = 7
      val _cursorIndexOfItemNote: Int = 8
      val _cursorIndexOfIsSentToKitchen: Int = 9
      val _cursorIndexOfKitchenStatus: Int = 10
      val _cursorIndexOfRound: Int = 11
      val _cursorIndexOfSentAtTimestamp: Int = 12
      while (_cursor.moveToNext()) {
        val _tmpKey: String
        _tmpKey = _cursor.getString(_itemKeyIndex)
        // A row whose orderId has no list is skipped rather than given a new one. Items are
        // appended in the order SQLite returns them, as the query has no ORDER BY.
        val _tmpRelation: ArrayList<OrderItemEntity>? = _map[_tmpKey]
        if (_tmpRelation != null) {
          val _item_1: OrderItemEntity
          val _tmpId: Long
          _tmpId = _cursor.getLong(_cursorIndexOfId)
          val _tmpOrderId: String
          _tmpOrderId = _cursor.getString(_cursorIndexOfOrderId)
          val _tmpMenuItemId: String
          _tmpMenuItemId = _cursor.getString(_cursorIndexOfMenuItemId)
          val _tmpMenuItemName: String
          _tmpMenuItemName = _cursor.getString(_cursorIndexOfMenuItemName)
          val _tmpCategory: String
          _tmpCategory = _cursor.getString(_cursorIndexOfCategory)
          val _tmpUnitPriceSatang: Long
          _tmpUnitPriceSatang = _cursor.getLong(_cursorIndexOfUnitPriceSatang)
          val _tmpQuantity: Int
          _tmpQuantity = _cursor.getInt(_cursorIndexOfQuantity)
          val _tmpLineTotalSatang: Long
          _tmpLineTotalSatang = _cursor.getLong(_cursorIndexOfLineTotalSatang)
          val _tmpItemNote: String
          _tmpItemNote = _cursor.getString(_cursorIndexOfItemNote)
          val _tmpIsSentToKitchen: Boolean
          val _tmp: Int
          _tmp = _cursor.getInt(_cursorIndexOfIsSentToKitchen)
          _tmpIsSentToKitchen = _tmp != 0
          val _tmpKitchenStatus: String
          _tmpKitchenStatus = _cursor.getString(_cursorIndexOfKitchenStatus)
          val _tmpRound: Int
          _tmpRound = _cursor.getInt(_cursorIndexOfRound)
          val _tmpSentAtTimestamp: Long?
          if (_cursor.isNull(_cursorIndexOfSentAtTimestamp)) {
            _tmpSentAtTimestamp = null
          } else {
            _tmpSentAtTimestamp = _cursor.getLong(_cursorIndexOfSentAtTimestamp)
          }
          _item_1 = OrderItemEntity(_tmpId,_tmpOrderId,_tmpMenuItemId,_tmpMenuItemName,_tmpCategory,_tmpUnitPriceSatang,_tmpQuantity,_tmpLineTotalSatang,_tmpItemNote,_tmpIsSentToKitchen,_tmpKitchenStatus,_tmpRound,_tmpSentAtTimestamp)
          _tmpRelation.add(_item_1)
        }
      }
    } finally {
      _cursor.close()
    }
  }

  public companion object {
    @JvmStatic
    public fun getRequiredConverters(): List<Class<*>> = emptyList()
  }
}
