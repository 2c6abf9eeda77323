package com.aldetra.pos.data.local.dao

import androidx.room.CoroutinesRoom
import androidx.room.EntityInsertionAdapter
import androidx.room.RoomDatabase
import androidx.room.SharedSQLiteStatement
import androidx.room.withTransaction
import androidx.sqlite.db.SupportSQLiteStatement
import com.aldetra.pos.data.local.entity.OrderEntity
import com.aldetra.pos.data.local.entity.OrderItemEntity
import com.aldetra.pos.data.local.entity.PrintAttemptLogEntity
import com.aldetra.pos.data.local.entity.QrPrintJobJournalEntity
import java.util.concurrent.Callable

/**
 * Room implementation of OrderDao. Every write runs in a transaction: single statements through
 * CoroutinesRoom.execute, and multi-step operations through withTransaction around the interface's
 * default bodies.
 */
@Suppress("UNCHECKED_CAST", "LocalVariableName")
public class OrderDao_Impl(
  __db: RoomDatabase,
) : OrderDao {
  private val __db: RoomDatabase

  private val __insertionAdapterOfOrderEntity: EntityInsertionAdapter<OrderEntity>

  private val __insertionAdapterOfOrderItemEntity: EntityInsertionAdapter<OrderItemEntity>

  private val __insertionAdapterOfPrintAttemptLogEntity: EntityInsertionAdapter<PrintAttemptLogEntity>

  private val __insertionAdapterOfQrPrintJobJournalEntity: EntityInsertionAdapter<QrPrintJobJournalEntity>

  // Shared by insertPrintJobJournal and insertPreClaimIntent.
  private val __insertionAdapterOfQrPrintJobJournalEntity_1: EntityInsertionAdapter<QrPrintJobJournalEntity>

  private val __preparedStmtOfDeconflictCollidingOrderNumber: SharedSQLiteStatement

  private val __preparedStmtOfDeconflictCollidingIdempotencyKey: SharedSQLiteStatement

  private val __preparedStmtOfUpdateQrOrderClaimMetadata: SharedSQLiteStatement

  private val __preparedStmtOfUpdateQrOrderTotals: SharedSQLiteStatement

  private val __preparedStmtOfClearStalePreClaimAndDisconnectedJournals: SharedSQLiteStatement

  private val __preparedStmtOfIncrementAndSetPrintStatus: SharedSQLiteStatement

  private val __preparedStmtOfUpdatePrintStatus: SharedSQLiteStatement

  private val __preparedStmtOfUpdateSyncStatus: SharedSQLiteStatement

  private val __preparedStmtOfRecordSyncFailure: SharedSQLiteStatement

  private val __preparedStmtOfDeletePrintJobJournalById: SharedSQLiteStatement

  private val __preparedStmtOfUpdateClaimIntentRequestState: SharedSQLiteStatement

  private val __preparedStmtOfUpdatePrintJobJournalStage: SharedSQLiteStatement

  private val __preparedStmtOfUpdatePrintJobJournalManualResolution: SharedSQLiteStatement

  private val __preparedStmtOfDeleteAllOrderItems: SharedSQLiteStatement

  private val __preparedStmtOfDeleteAllPrintLogs: SharedSQLiteStatement

  private val __preparedStmtOfDeleteAllOrders: SharedSQLiteStatement

  private val __preparedStmtOfDeleteAllPrintJobJournals: SharedSQLiteStatement

  private val __preparedStmtOfVoidOtherUnpaidOrdersForTable: SharedSQLiteStatement

  private val __preparedStmtOfDeleteOrderItemsByOrderId: SharedSQLiteStatement

  private val __preparedStmtOfVoidTableOrder: SharedSQLiteStatement

  private val __preparedStmtOfVoidAllUnpaidOrdersForTable: SharedSQLiteStatement

  private val __preparedStmtOfUpdateOrderSettled: SharedSQLiteStatement

  private val __preparedStmtOfUpdateOrderItemKitchenStatus: SharedSQLiteStatement

  private val __preparedStmtOfUpdateOrderTotals: SharedSQLiteStatement

  private val __preparedStmtOfUpdateOrderTaxType: SharedSQLiteStatement

  private val __preparedStmtOfUpdateOrderTableStatus: SharedSQLiteStatement

  private val __preparedStmtOfUpdateOrderGuestCount: SharedSQLiteStatement

  init {
    this.__db = __db
    this.__insertionAdapterOfOrderEntity = object : EntityInsertionAdapter<OrderEntity>(__db) {
      // A conflict on id or on any unique column removes the existing row before the insert.
      // Nullable fields that are null in the entity overwrite stored values with NULL.
      protected override fun createQuery(): String =
          "INSERT OR REPLACE INTO `orders` (`id`,`orderNumber`,`idempotencyKey`,`tableNumber`,`status`,`tableStatus`,`guestCount`,`taxType`,`subtotalSatang`,`vatSatang`,`totalSatang`,`paymentMethod`,`cashReceivedSatang`,`changeSatang`,`cashierName`,`isSettled`,`specialRequest`,`printStatus`,`printRetryCount`,`syncStatus`,`syncAttemptCount`,`lastSyncAttemptAt`,`lastSyncError`,`qrRemotePrintJobId`,`qrActivePrintClaimId`,`qrPaymentStatus`,`updatedAt`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

      protected override fun bind(statement: SupportSQLiteStatement, entity: OrderEntity) {
        statement.bindString(1, entity.id)
        statement.bindString(2, entity.orderNumber)
        statement.bindString(3, entity.idempotencyKey)
        val _tmpTableNumber: String? = entity.tableNumber
        if (_tmpTableNumber == null) {
          statement.bindNull(4)
        } else {
          statement.bindString(4, _tmpTableNumber)
        }
        statement.bindString(5, entity.status)
        val _tmpTableStatus: String? = entity.tableStatus
        if (_tmpTableStatus == null) {
          statement.bindNull(6)
        } else {
          statement.bindString(6, _tmpTableStatus)
        }
        // guestCount is an Int widened to Long for binding; the stored value is unchanged.
        statement.bindLong(7, entity.guestCount.toLong())
        statement.bindString(8, entity.taxType)
        statement.bindLong(9, entity.subtotalSatang)
        statement.bindLong(10, entity.vatSatang)
        statement.bindLong(11, entity.totalSatang)
        val _tmpPaymentMethod: String? = entity.paymentMethod
        if (_tmpPaymentMethod == null) {
          statement.bindNull(12)
        } else {
          statement.bindString(12, _tmpPaymentMethod)
        }
        statement.bindLong(13, entity.cashReceivedSatang)
        statement.bindLong(14, entity.changeSatang)
        val _tmpCashierName: String? = entity.cashierName
        if (_tmpCashierName == null) {
          statement.bindNull(15)
        } else {
          statement.bindString(15, _tmpCashierName)
        }
        // Booleans are stored as 1 for true and 0 for false. The same mapping is used for success
        // and requiresManualResolution.
        val _tmpIsSettled: Int = if (entity.isSettled) 1 else 0
        statement.bindLong(16, _tmpIsSettled.toLong())
        val _tmpSpecialRequest: String? = entity.specialRequest
        if (_tmpSpecialRequest == null) {
          statement.bindNull(17)
        } else {
          statement.bindString(17, _tmpSpecialRequest)
        }
        statement.bindString(18, entity.printStatus)
        statement.bindLong(19, entity.printRetryCount.toLong())
        statement.bindString(20, entity.syncStatus)
        statement.bindLong(21, entity.syncAttemptCount.toLong())
        val _tmpLastSyncAttemptAt: Long? = entity.lastSyncAttemptAt
        if (_tmpLastSyncAttemptAt == null) {
          statement.bindNull(22)
        } else {
          statement.bindLong(22, _tmpLastSyncAttemptAt)
        }
        val _tmpLastSyncError: String? = entity.lastSyncError
        if (_tmpLastSyncError == null) {
          statement.bindNull(23)
        } else {
          statement.bindString(23, _tmpLastSyncError)
        }
        val _tmpQrRemotePrintJobId: String? = entity.qrRemotePrintJobId
        if (_tmpQrRemotePrintJobId == null) {
          statement.bindNull(24)
        } else {
          statement.bindString(24, _tmpQrRemotePrintJobId)
        }
        val _tmpQrActivePrintClaimId: String? = entity.qrActivePrintClaimId
        if (_tmpQrActivePrintClaimId == null) {
          statement.bindNull(25)
        } else {
          statement.bindString(25, _tmpQrActivePrintClaimId)
        }
        val _tmpQrPaymentStatus: String? = entity.qrPaymentStatus
        if (_tmpQrPaymentStatus == null) {
          statement.bindNull(26)
        } else {
          statement.bindString(26, _tmpQrPaymentStatus)
        }
        statement.bindLong(27, entity.updatedAt)
      }
    }
    this.__insertionAdapterOfOrderItemEntity = object : EntityInsertionAdapter<OrderItemEntity>(__db) {
      protected override fun createQuery(): String =
          "INSERT OR REPLACE INTO `order_items` (`id`,`orderId`,`name`,`quantity`,`unitPriceSatang`,`itemStatus`) VALUES (?,?,?,?,?,?)"

      protected override fun bind(statement: SupportSQLiteStatement, entity: OrderItemEntity) {
        statement.bindLong(1, entity.id)
        statement.bindString(2, entity.orderId)
        statement.bindString(3, entity.name)
        statement.bindLong(4, entity.quantity.toLong())
        statement.bindLong(5, entity.unitPriceSatang)
        statement.bindString(6, entity.itemStatus)
      }
    }
    this.__insertionAdapterOfPrintAttemptLogEntity = object : EntityInsertionAdapter<PrintAttemptLogEntity>(__db) {
      // With OR ABORT, a duplicate id throws out of insertPrintLog. setTransactionSuccessful is
      // then skipped, so the transaction rolls back.
      protected override fun createQuery(): String =
          "INSERT OR ABORT INTO `print_attempt_logs` (`id`,`orderId`,`attemptedAt`,`success`,`errorMessage`) VALUES (?,?,?,?,?)"

      protected override fun bind(statement: SupportSQLiteStatement, entity: PrintAttemptLogEntity) {
        statement.bindLong(1, entity.id)
        statement.bindString(2, entity.orderId)
        statement.bindLong(3, entity.attemptedAt)
        val _tmpSuccess: Int = if (entity.success) 1 else 0
        statement.bindLong(4, _tmpSuccess.toLong())
        val _tmpErrorMessage: String? = entity.errorMessage
        if (_tmpErrorMessage == null) {
          statement.bindNull(5)
        } else {
          statement.bindString(5, _tmpErrorMessage)
        }
      }
    }
    this.__insertionAdapterOfQrPrintJobJournalEntity = object : EntityInsertionAdapter<QrPrintJobJournalEntity>(__db) {
      // OR REPLACE deletes the conflicting row and writes a fresh one. Every column, including
      // nullable ones bound as NULL, comes from the entry, and nothing from the old row is merged.
      protected override fun createQuery(): String =
          "INSERT OR REPLACE INTO `qr_print_job_journal` (`id`,`jobSource`,`remotePrintJobId`,`requestState`,`stage`,`requiresManualResolution`,`actionRequired`,`flowMessage`,`lastError`,`updatedAt`) VALUES (?,?,?,?,?,?,?,?,?,?)"

      protected override fun bind(statement: SupportSQLiteStatement, entity: QrPrintJobJournalEntity) {
        statement.bindString(1, entity.id)
        statement.bindString(2, entity.jobSource)
        val _tmpRemotePrintJobId: String? = entity.remotePrintJobId
        if (_tmpRemotePrintJobId == null) {
          statement.bindNull(3)
        } else {
          statement.bindString(3, _tmpRemotePrintJobId)
        }
        statement.bindString(4, entity.requestState)
        statement.bindString(5, entity.stage)
        val _tmpRequiresManualResolution: Int = if (entity.requiresManualResolution) 1 else 0
        statement.bindLong(6, _tmpRequiresManualResolution.toLong())
        val _tmpActionRequired: String? = entity.actionRequired
        if (_tmpActionRequired == null) {
          statement.bindNull(7)
        } else {
          statement.bindString(7, _tmpActionRequired)
        }
        val _tmpFlowMessage: String? = entity.flowMessage
        if (_tmpFlowMessage == null) {
          statement.bindNull(8)
        } else {
          statement.bindString(8, _tmpFlowMessage)
        }
        val _tmpLastError: String? = entity.lastError
        if (_tmpLastError == null) {
          statement.bindNull(9)
        } else {
          statement.bindString(9, _tmpLastError)
        }
        statement.bindLong(10, entity.updatedAt)
      }
    }
    this.__insertionAdapterOfQrPrintJobJournalEntity_1 = object : EntityInsertionAdapter<QrPrintJobJournalEntity>(__db) {
      // With OR IGNORE, an existing journal row with the same id is left untouched.
      // insertAndReturnId then returns -1 instead of throwing, so callers can tell a duplicate
      // from a new row.
      protected override fun createQuery(): String =
          "INSERT OR IGNORE INTO `qr_print_job_journal` (`id`,`jobSource`,`remotePrintJobId`,`requestState`,`stage`,`requiresManualResolution`,`actionRequired`,`flowMessage`,`lastError`,`updatedAt`) VALUES (?,?,?,?,?,?,?,?,?,?)"

      protected override fun bind(statement: SupportSQLiteStatement, entity: QrPrintJobJournalEntity) {
        statement.bindString(1, entity.id)
        statement.bindString(2, entity.jobSource)
        val _tmpRemotePrintJobId: String? = entity.remotePrintJobId
        if (_tmpRemotePrintJobId == null) {
          statement.bindNull(3)
        } else {
          statement.bindString(3, _tmpRemotePrintJobId)
        }
        statement.bindString(4, entity.requestState)
        statement.bindString(5, entity.stage)
        val _tmpRequiresManualResolution: Int = if (entity.requiresManualResolution) 1 else 0
        statement.bindLong(6, _tmpRequiresManualResolution.toLong())
        val _tmpActionRequired: String? = entity.actionRequired
        if (_tmpActionRequired == null) {
          statement.bindNull(7)
        } else {
          statement.bindString(7, _tmpActionRequired)
        }
        val _tmpFlowMessage: String? = entity.flowMessage
        if (_tmpFlowMessage == null) {
          statement.bindNull(8)
        } else {
          statement.bindString(8, _tmpFlowMessage)
        }
        val _tmpLastError: String? = entity.lastError
        if (_tmpLastError == null) {
          statement.bindNull(9)
        } else {
          statement.bindString(9, _tmpLastError)
        }
        statement.bindLong(10, entity.updatedAt)
      }
    }
    this.__preparedStmtOfDeconflictCollidingOrderNumber = object : SharedSQLiteStatement(__db) {
      public override fun createQuery(): String {
        // Renames every other row holding oldOrderNumber to newOrderNumber, so only keepOrderId
        // keeps the old number. With OR REPLACE, a uniqueness conflict on the new value deletes
        // the row that already holds it instead of failing the update. Example: rows A and B share
        // "0042" and keepOrderId is A; B gets the new number and A stays "0042".
        val _query: String = "UPDATE OR REPLACE orders SET orderNumber = ? WHERE orderNumber = ? AND id <> ?"
        return _query
      }
    }
    this.__preparedStmtOfDeconflictCollidingIdempotencyKey = object : SharedSQLiteStatement(__db) {
      public override fun createQuery(): String {
        // Same pattern as the order-number rename. The row keepOrderId keeps oldIdempotencyKey,
        // and every other row holding it moves to the new key. A conflict on the new key deletes
        // the row already holding it.
        val _query: String = "UPDATE OR REPLACE orders SET idempotencyKey = ? WHERE idempotencyKey = ? AND id <> ?"
        return _query
      }
    }
    this.__preparedStmtOfUpdateQrOrderClaimMetadata = object : SharedSQLiteStatement(__db) {
      public override fun createQuery(): String {
        // An empty string counts as null here. The remote job id and payment status keep their
        // stored value when null or '' is passed. The claim id has no COALESCE, so it is always
        // overwritten, and null or '' clears it. Example: ("", "c1", "") sets only the claim id;
        // (null, null, "X") clears the claim and sets the status to "X".
        val _query: String = "UPDATE orders SET qrRemotePrintJobId = COALESCE(NULLIF(?, ''), qrRemotePrintJobId), qrActivePrintClaimId = NULLIF(?, ''), qrPaymentStatus = COALESCE(NULLIF(?, ''), qrPaymentStatus) WHERE id = ?"
        return _query
      }
    }
    this.__preparedStmtOfUpdateQrOrderTotals = object : SharedSQLiteStatement(__db) {
      public override fun createQuery(): String {
        // A null or empty note stores NULL. The note is replaced on every call, never kept.
        val _query: String = "UPDATE orders SET subtotalSatang = ?, vatSatang = ?, totalSatang = ?, specialRequest = NULLIF(?, ''), updatedAt = ? WHERE id = ?"
        return _query
      }
    }
    this.__preparedStmtOfClearStalePreClaimAndDisconnectedJournals = object : SharedSQLiteStatement(__db) {
      public override fun createQuery(): String {
        // Deletes only QR_PRINT_OUT journal rows that are still REQUEST_PENDING_CLAIM and never
        // got a remote job id. Rows from other sources, and rows with a remote id, stay.
        val _query: String = "DELETE FROM qr_print_job_journal WHERE jobSource = 'QR_PRINT_OUT' AND remotePrintJobId IS NULL AND requestState = 'REQUEST_PENDING_CLAIM'"
        return _query
      }
    }
    this.__preparedStmtOfIncrementAndSetPrintStatus = object : SharedSQLiteStatement(__db) {
      public override fun createQuery(): String {
        // The counter is incremented in SQL. The stored count therefore never depends on a value
        // the caller read earlier.
        val _query: String = "UPDATE orders SET printRetryCount = printRetryCount + 1, printStatus = ? WHERE id = ?"
        return _query
      }
    }
    this.__preparedStmtOfUpdatePrintStatus = object : SharedSQLiteStatement(__db) {
      public override fun createQuery(): String {
        val _query: String = "UPDATE orders SET printStatus = ? WHERE id = ?"
        return _query
      }
    }
    this.__preparedStmtOfUpdateSyncStatus = object : SharedSQLiteStatement(__db) {
      public override fun createQuery(): String {
        val _query: String = "UPDATE orders SET syncStatus = ? WHERE id = ?"
        return _query
      }
    }
    this.__preparedStmtOfRecordSyncFailure = object : SharedSQLiteStatement(__db) {
      public override fun createQuery(): String {
        // syncAttemptCount is incremented in SQL. Each recorded failure adds exactly one, whatever
        // the caller last read.
        val _query: String = "UPDATE orders SET syncStatus = ?, syncAttemptCount = syncAttemptCount + 1, lastSyncAttemptAt = ?, lastSyncError = ? WHERE id = ?"
        return _query
      }
    }
    this.__preparedStmtOfDeletePrintJobJournalById = object : SharedSQLiteStatement(__db) {
      public override fun createQuery(): String {
        val _query: String = "DELETE FROM qr_print_job_journal WHERE id = ?"
        return _query
      }
    }
    this.__preparedStmtOfUpdateClaimIntentRequestState = object : SharedSQLiteStatement(__db) {
      public override fun createQuery(): String {
        val _query: String = "UPDATE qr_print_job_journal SET requestState = ?, lastError = ?, flowMessage = ? WHERE id = ?"
        return _query
      }
    }
    this.__preparedStmtOfUpdatePrintJobJournalStage = object : SharedSQLiteStatement(__db) {
      public override fun createQuery(): String {
        val _query: String = "UPDATE qr_print_job_journal SET stage = ?, updatedAt = ?, flowMessage = ? WHERE id = ?"
        return _query
      }
    }
    this.__preparedStmtOfUpdatePrintJobJournalManualResolution = object : SharedSQLiteStatement(__db) {
      public override fun createQuery(): String {
        val _query: String = "UPDATE qr_print_job_journal SET requestState = ?, requiresManualResolution = ?, actionRequired = ?, flowMessage = ?, lastError = ?, stage = ?, updatedAt = ? WHERE id = ?"
        return _query
      }
    }
    this.__preparedStmtOfDeleteAllOrderItems = object : SharedSQLiteStatement(__db) {
      public override fun createQuery(): String {
        val _query: String = "DELETE FROM order_items"
        return _query
      }
    }
    this.__preparedStmtOfDeleteAllPrintLogs = object : SharedSQLiteStatement(__db) {
      public override fun createQuery(): String {
        val _query: String = "DELETE FROM print_attempt_logs"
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
        val _query: String = "DELETE FROM qr_print_job_journal"
        return _query
      }
    }
    this.__preparedStmtOfVoidOtherUnpaidOrdersForTable = object : SharedSQLiteStatement(__db) {
      public override fun createQuery(): String {
        // Voids only UNPAID orders on the table, sparing the order with the given id. A NULL
        // tableNumber never equals the parameter, so orders without a table are never matched.
        val _query: String = "UPDATE orders SET status = 'VOIDED', updatedAt = ? WHERE tableNumber = ? AND status = 'UNPAID' AND id <> ?"
        return _query
      }
    }
    this.__preparedStmtOfDeleteOrderItemsByOrderId = object : SharedSQLiteStatement(__db) {
      public override fun createQuery(): String {
        // Removes every item of the order. An unknown orderId deletes nothing.
        val _query: String = "DELETE FROM order_items WHERE orderId = ?"
        return _query
      }
    }
    this.__preparedStmtOfVoidTableOrder = object : SharedSQLiteStatement(__db) {
      public override fun createQuery(): String {
        // Matches a row only while it still has this id, this table and status UNPAID. Otherwise
        // the update changes nothing.
        val _query: String = "UPDATE orders SET status = 'VOIDED', updatedAt = ? WHERE id = ? AND tableNumber = ? AND status = 'UNPAID'"
        return _query
      }
    }
    this.__preparedStmtOfVoidAllUnpaidOrdersForTable = object : SharedSQLiteStatement(__db) {
      public override fun createQuery(): String {
        // Only UNPAID orders change; PAID and already VOIDED orders on the table keep their
        // status.
        val _query: String = "UPDATE orders SET status = 'VOIDED', updatedAt = ? WHERE tableNumber = ? AND status = 'UNPAID'"
        return _query
      }
    }
    this.__preparedStmtOfUpdateOrderSettled = object : SharedSQLiteStatement(__db) {
      public override fun createQuery(): String {
        // The WHERE has no status check, so the row becomes PAID with isSettled = 1 whatever
        // status it had before.
        val _query: String = "UPDATE orders SET paymentMethod = ?, cashReceivedSatang = ?, changeSatang = ?, cashierName = ?, isSettled = 1, status = 'PAID', updatedAt = ? WHERE id = ?"
        return _query
      }
    }
    this.__preparedStmtOfUpdateOrderItemKitchenStatus = object : SharedSQLiteStatement(__db) {
      public override fun createQuery(): String {
        val _query: String = "UPDATE order_items SET itemStatus = ? WHERE id = ?"
        return _query
      }
    }
    this.__preparedStmtOfUpdateOrderTotals = object : SharedSQLiteStatement(__db) {
      public override fun createQuery(): String {
        val _query: String = "UPDATE orders SET subtotalSatang = ?, vatSatang = ?, totalSatang = ?, updatedAt = ? WHERE id = ?"
        return _query
      }
    }
    this.__preparedStmtOfUpdateOrderTaxType = object : SharedSQLiteStatement(__db) {
      public override fun createQuery(): String {
        val _query: String = "UPDATE orders SET taxType = ?, updatedAt = ? WHERE id = ?"
        return _query
      }
    }
    this.__preparedStmtOfUpdateOrderTableStatus = object : SharedSQLiteStatement(__db) {
      public override fun createQuery(): String {
        val _query: String = "UPDATE orders SET tableStatus = ?, updatedAt = ? WHERE id = ?"
        return _query
      }
    }
    this.__preparedStmtOfUpdateOrderGuestCount = object : SharedSQLiteStatement(__db) {
      public override fun createQuery(): String {
        val _query: String = "UPDATE orders SET guestCount = ?, updatedAt = ? WHERE id = ?"
        return _query
      }
    }
  }

  public override suspend fun insertOrder(order: OrderEntity): Long = CoroutinesRoom.execute(__db,
      true, object : Callable<Long> {
    public override fun call(): Long {
      __db.beginTransaction()
      try {
        val _result: Long = __insertionAdapterOfOrderEntity.insertAndReturnId(order)
        __db.setTransactionSuccessful()
        return _result
      } finally {
        __db.endTransaction()
      }
    }
  })

  public override suspend fun insertOrderItems(items: List<OrderItemEntity>): List<Long> =
      CoroutinesRoom.execute(__db, true, object : Callable<List<Long>> {
    public override fun call(): List<Long> {
      __db.beginTransaction()
      try {
        // Returns one row id per item, in list order. An empty list inserts nothing.
        val _result: List<Long> = __insertionAdapterOfOrderItemEntity.insertAndReturnIdsList(items)
        __db.setTransactionSuccessful()
        return _result
      } finally {
        __db.endTransaction()
      }
    }
  })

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

  public override suspend fun insertPrintJobJournal(entry: QrPrintJobJournalEntity): Long =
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
   * The interface's default body runs inside one transaction, so its checks and writes commit
   * together or not at all.
   */
  public override suspend fun ensureUniqueOrderConstraintsBeforeInsert(order: OrderEntity): Boolean = __db.withTransaction {
    super@OrderDao_Impl.ensureUniqueOrderConstraintsBeforeInsert(order)
  }

  public override suspend fun insertOrderWithItems(order: OrderEntity, items: List<OrderItemEntity>): Boolean = __db.withTransaction {
    super@OrderDao_Impl.insertOrderWithItems(order, items)
  }

  public override suspend fun importOrUpdateQrOrderFromPrintJob(order: OrderEntity, items: List<OrderItemEntity>): Boolean = __db.withTransaction {
    super@OrderDao_Impl.importOrUpdateQrOrderFromPrintJob(order, items)
  }

  /**
   * The pre-claim journal change, the order, its items and the claimed journal entry commit
   * together. If any step throws, all of them roll back.
   */
  public override suspend fun commitClaimedJobAtomically(
    preClaimJobId: String,
    qrOrder: OrderEntity,
    qrItems: List<OrderItemEntity>,
    claimedJournal: QrPrintJobJournalEntity,
  ): Boolean = __db.withTransaction {
    super@OrderDao_Impl.commitClaimedJobAtomically(preClaimJobId, qrOrder, qrItems, claimedJournal)
  }

  /**
   * Everything the default body deletes is removed in one transaction, so a failure part way
   * leaves all history in place.
   */
  public override suspend fun clearAllOfflineOrderHistory(): Int = __db.withTransaction {
    super@OrderDao_Impl.clearAllOfflineOrderHistory()
  }

  /**
   * Settlement, item replacement and totals commit as one unit. A failure in any step leaves the
   * order as it was.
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
    super@OrderDao_Impl.settleExistingOrderWithItems(orderId, method, shiftId, cashierName,
        guestCount, subtotalSatang, vatSatang, totalSatang, items, paidTimestamp)
  }

  /**
   * Items and totals change together, so a failure cannot leave totals that disagree with the
   * stored items.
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
   * The order and its items are written in one transaction, so readers never see the order without
   * its items.
   */
  public override suspend fun saveOrUpdateOpenTableOrder(order: OrderEntity,
      items: List<OrderItemEntity>): OrderEntity = __db.withTransaction {
    super@OrderDao_Impl.saveOrUpdateOpenTableOrder(order, items)
  }

  public override suspend fun deconflictCollidingOrderNumber(
    oldOrderNumber: String,
    newOrderNumber: String,
    keepOrderId: String,
  ): Int = CoroutinesRoom.execute(__db, true, object : Callable<Int> {
    public override fun call(): Int {
      val _stmt: SupportSQLiteStatement = __preparedStmtOfDeconflictCollidingOrderNumber.acquire()
      var _argIndex: Int = 1
      _stmt.bindString(_argIndex, newOrderNumber)
      _argIndex = 2
      _stmt.bindString(_argIndex, oldOrderNumber)
      _argIndex = 3
      _stmt.bindString(_argIndex, keepOrderId)
      // Arguments are bound before the transaction starts. The outer finally returns the statement
      // for reuse even when the update throws. The inner finally ends the transaction, rolling it
      // back unless setTransactionSuccessful ran.
      try {
        __db.beginTransaction()
        try {
          // Number of rows renamed; 0 means no other row held the old number.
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

  public override suspend fun updateQrOrderClaimMetadata(
    orderId: String,
    remotePrintJobId: String?,
    activePrintClaimId: String?,
    paymentStatus: String,
  ): Int = CoroutinesRoom.execute(__db, true, object : Callable<Int> {
    public override fun call(): Int {
      val _stmt: SupportSQLiteStatement = __preparedStmtOfUpdateQrOrderClaimMetadata.acquire()
      var _argIndex: Int = 1
      // A null remotePrintJobId binds NULL, which the COALESCE treats the same as '': the stored
      // job id is kept.
      if (remotePrintJobId == null) {
        _stmt.bindNull(_argIndex)
      } else {
        _stmt.bindString(_argIndex, remotePrintJobId)
      }
      _argIndex = 2
      // A null activePrintClaimId binds NULL and clears the stored claim id.
      if (activePrintClaimId == null) {
        _stmt.bindNull(_argIndex)
      } else {
        _stmt.bindString(_argIndex, activePrintClaimId)
      }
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

  public companion object {
    // The list is empty because every column binds directly as a String, a Long or NULL.
    @JvmStatic
    public fun getRequiredConverters(): List<Class<*>> = emptyList()
  }
}
