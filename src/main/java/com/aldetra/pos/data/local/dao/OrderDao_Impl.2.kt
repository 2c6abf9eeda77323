package com.aldetra.pos.data.local.dao

import androidx.room.CoroutinesRoom
import androidx.room.RoomDatabase
import androidx.room.SharedSQLiteStatement

/**
 * Each method binds its arguments into one shared prepared statement and runs it in its own write
 * transaction. It returns the number of rows changed, so 0 means no row matched.
 */
class OrderDao_Impl : OrderDao {
    /**
     * This and every statement field below must be assigned before the first call. Otherwise
     * Kotlin throws UninitializedPropertyAccessException on first access.
     */
    lateinit var db: RoomDatabase
    /**
     * A SharedSQLiteStatement hands out one compiled statement for reuse. Every acquire must be
     * matched by a release, or later callers cannot reuse it.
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
     * Only the status and the order id are bound here. Any counter change is written inside the
     * statement's SQL, so callers cannot pass an increment amount.
     */
    override suspend fun incrementAndSetPrintStatus(orderId: String, status: String): Int =
        CoroutinesRoom.execute(db, true, object : java.util.concurrent.Callable<Int> {
            override fun call(): Int {
                val _stmt = preparedStmtOfIncrementAndSetPrintStatus.acquire()
                var _argIndex = 1
                _stmt.bindString(_argIndex, status)
                _argIndex = 2
                _stmt.bindString(_argIndex, orderId)
                // The release sits in the outer finally so the statement goes back even when
                // beginTransaction or the update throws.
                try {
                    db.beginTransaction()
                    try {
                        // If this throws, setTransactionSuccessful is skipped, so endTransaction
                        // rolls the change back and the exception reaches the caller.
                        val _result = _stmt.executeUpdateDelete()
                        db.setTransactionSuccessful()
                        return _result
                    } finally {
                        // A call made inside an outer transaction nests in it, so the change
                        // commits only when the outer one does.
                        db.endTransaction()
                    }
                } finally {
                    preparedStmtOfIncrementAndSetPrintStatus.release(_stmt)
                }
            }
        })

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
     * Position 1 is the timestamp and the order id comes last. Bind indices follow the order of
     * the ? placeholders in the SQL, not the order of the Kotlin parameters.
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
            // Reordering these binds without changing the SQL to match would silently write values
            // into the wrong columns.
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
     * Each update call is its own transaction. Pairing it with another call, such as deleting the
     * journal row, is not atomic unless the caller wraps both in one transaction.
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
            // bindString does not accept null. A missing value is bound as SQL NULL, so the
            // placeholder receives NULL rather than being skipped.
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
            // Null pendingOutcome, errorCode and errorMessage each go to their placeholder as
            // NULL, so passing null does not keep an earlier value in that slot.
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
            // manualReason is bound as a non-null string and only pendingOutcome may be NULL.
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
     * The count of deleted rows is returned, 0 when the table is already empty. The delete-all
     * calls do not share a transaction, so running them in sequence is not atomic.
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
     * cleanTable fills two placeholders, 1 and 3. SQLite numbers each ? separately, so a value
     * used twice in the SQL must be bound at both positions.
     */
    override suspend fun voidOtherUnpaidOrdersForTable(
        cleanTable: String,
        rawTable: String,
        keepOrderId: String,
    ): Int = CoroutinesRoom.execute(db, true, object : java.util.concurrent.Callable<Int> {
        override fun call(): Int {
            val _stmt = preparedStmtOfVoidOtherUnpaidOrdersForTable.acquire()
            var _argIndex = 1
            // Positions 1 to 3 carry the two table forms, and keepOrderId at position 4 is the row
            // left untouched.
            _stmt.bindString(_argIndex, cleanTable)
            _argIndex = 2
            _stmt.bindString(_argIndex, rawTable)
            _argIndex = 3
            _stmt.bindString(_argIndex, cleanTable)
            _argIndex = 4
            // If keepOrderId matches no row on the table, every matching unpaid order is changed.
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
     * The return value counts the item rows removed, 0 when the order had none, and the order row
     * itself is not touched here.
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
     * paymentStatus and tableStatus are written exactly as passed, so the caller supplies the void
     * values.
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
     * This takes the same two table forms as voidOtherUnpaidOrdersForTable, with cleanTable again
     * bound twice, at 1 and 3. It has no order to keep.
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
     * All nine values are written in one statement. A settled order therefore never has its method
     * and totals stored apart.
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
            // A null shiftId is stored as SQL NULL.
            if (shiftId == null) {
                _stmt.bindNull(_argIndex)
            } else {
                _stmt.bindString(_argIndex, shiftId)
            }
            _argIndex = 3
            _stmt.bindString(_argIndex, cashierName)
            _argIndex = 4
            // SQLite integers bind as 64-bit, so the Int guest count is widened without loss.
            _stmt.bindLong(_argIndex, guestCount.toLong())
            _argIndex = 5
            // Amounts are whole satang in Long and bound unchanged, for example 12,345 satang for
            // 123.45 baht.
            _stmt.bindLong(_argIndex, subtotalSatang)
            _argIndex = 6
            _stmt.bindLong(_argIndex, vatSatang)
            _argIndex = 7
            // The total is written as given and is not derived from subtotal plus VAT here, so
            // callers keep the three amounts consistent.
            _stmt.bindLong(_argIndex, totalSatang)
            _argIndex = 8
            // paidTimestamp is bound unchanged, so its unit and epoch are whatever the caller
            // uses.
            _stmt.bindLong(_argIndex, paidTimestamp)
            _argIndex = 9
            // The order id is bound at position 9, after the eight settlement values.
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

    companion object {
        // The empty list means this DAO needs no type converters. Every bound value is a plain
        // String, Long or NULL.
        @JvmStatic
        fun getRequiredConverters(): List<Class<*>> = emptyList()
    }
}
