/*
 * Saves, updates, clears and reads point-of-sale shift records in the SQLite table `shifts`
 * through Room, mapping each PosShiftEntity to 23 columns. The constructor builds one insert
 * adapter, one update adapter and one shared delete statement against the given RoomDatabase. The
 * write methods reuse these inside explicit transactions. Each read method acquires a pooled
 * query, walks the cursor into PosShiftEntity objects, and then closes the cursor and releases the
 * query in a finally block. Every method is a suspend function that runs its work through
 * CoroutinesRoom.execute. Bind positions must match the placeholder order in each SQL string, and
 * the column names read from cursors must match the table.
 */
package com.aldetra.pos.data.local.dao

import android.database.Cursor
import android.os.CancellationSignal
import androidx.room.CoroutinesRoom
import androidx.room.EntityDeletionOrUpdateAdapter
import androidx.room.EntityInsertionAdapter
import androidx.room.RoomDatabase
import androidx.room.RoomSQLiteQuery
import androidx.room.RoomSQLiteQuery.Companion.acquire
import androidx.room.SharedSQLiteStatement
import androidx.room.util.createCancellationSignal
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.query
import androidx.sqlite.db.SupportSQLiteStatement
import com.aldetra.pos.data.local.entity.PosShiftEntity
import java.util.concurrent.Callable

/**
 * Silences the listed Kotlin warnings for the whole class. One of them is the name shadowing
 * between the constructor parameter __db and the property of the same name.
 */
@Suppress(
    "NAME_SHADOWING",
    "UNCHECKED_CAST",
    "DEPRECATION",
    "REDUNDANT_PROJECTION",
    "REMOVAL"
)
/**
 * Implements PosShiftDao over one RoomDatabase. Apart from the adapters and the shared statement
 * built in init, it keeps no fields of its own. Each call acquires its own statement or query and
 * gives it back before returning.
 */
public class PosShiftDao_Impl(
    __db: RoomDatabase,
) : PosShiftDao {
    /**
     * The database that every transaction, adapter and query in this class runs against. The
     * adapters are built from the same constructor argument, so the transactions opened here cover
     * their writes.
     */
    private val __db: RoomDatabase

    /**
     * Compiles the INSERT statement once and binds a new PosShiftEntity into it on each
     * insertShift call.
     */
    private val __insertionAdapterOfPosShiftEntity: EntityInsertionAdapter<PosShiftEntity>

    /**
     * Compiles the UPDATE statement once and binds a PosShiftEntity into it on each updateShift
     * call.
     */
    private val __updateAdapterOfPosShiftEntity: EntityDeletionOrUpdateAdapter<PosShiftEntity>

    /**
     * Holds the compiled DELETE used by clearAllShifts, so repeated calls can reuse it between
     * acquire and release.
     */
    private val __preparedStmtOfClearAllShifts: SharedSQLiteStatement
    /**
     * Stores the database first and then builds the three write helpers. Each helper is handed the
     * constructor's database, which is the same object stored in __db.
     */
    init {
        this.__db = __db
        this.__insertionAdapterOfPosShiftEntity = object :
                EntityInsertionAdapter<PosShiftEntity>(__db) {
            // OR REPLACE means that when the new row breaks a unique or primary key constraint,
            // SQLite deletes the conflicting row and inserts this one. In that case insertShift
            // overwrites an existing shift instead of failing. The column list has 23 names and 23
            // placeholders, and bind must fill them in the same order.
            protected override fun createQuery(): String =
                "INSERT OR REPLACE INTO `shifts` (`shiftId`,`shiftNumber`,`storeCode`,`branchId`,`terminalId`,`cashierName`,`openedAtTimestamp`,`closedAtTimestamp`,`status`,`startingCashSatang`,`cashSalesSatang`,`promptPaySalesSatang`,`creditCardSalesSatang`,`totalSalesSatang`,`cashOrderCount`,`promptPayOrderCount`,`creditCardOrderCount`,`totalOrderCount`,`expectedCashSatang`,`actualCashCountedSatang`,`cashDifferenceSatang`,`notes`,`syncStatus`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

            // Each bind index is the 1-based position of the matching ? in createQuery. For
            // example, notes is the 22nd column, so it is bound at index 22. Adding a column to
            // the SQL needs a bind at the same position, or every later value lands in the wrong
            // column.
            protected override fun bind(statement: SupportSQLiteStatement, entity: PosShiftEntity) {
                statement.bindString(1, entity.shiftId)
                statement.bindLong(2, entity.shiftNumber)
                statement.bindString(3, entity.storeCode)
                statement.bindString(4, entity.branchId)
                statement.bindString(5, entity.terminalId)
                statement.bindString(6, entity.cashierName)
                statement.bindLong(7, entity.openedAtTimestamp)
                // Columns 8, 20 and 21 are the only nullable ones. Each is copied to a local, so
                // the null check and the bind read the same value. A null becomes SQL NULL rather
                // than 0, which the read methods turn back into null.
                val _tmpClosedAtTimestamp: Long? = entity.closedAtTimestamp
                if (_tmpClosedAtTimestamp == null) {
                    statement.bindNull(8)
                } else {
                    statement.bindLong(8, _tmpClosedAtTimestamp)
                }
                // Status is stored as plain text. getCurrentOpenShift and getClosedShifts compare
                // it to 'OPEN' and 'CLOSED' exactly, so the string written here decides which of
                // those queries can find the row.
                statement.bindString(9, entity.status)
                // The money columns are whole Long values bound with bindLong, so no fractional
                // amount is ever written. For example, 15025 is stored as the integer 15025.
                statement.bindLong(10, entity.startingCashSatang)
                statement.bindLong(11, entity.cashSalesSatang)
                statement.bindLong(12, entity.promptPaySalesSatang)
                statement.bindLong(13, entity.creditCardSalesSatang)
                statement.bindLong(14, entity.totalSalesSatang)
                // The order counts are Int in the entity, but bindLong takes a long, so each is
                // widened with toLong. The readers narrow them back with getInt, so a count of 42
                // is written as 42L and read as 42.
                statement.bindLong(15, entity.cashOrderCount.toLong())
                statement.bindLong(16, entity.promptPayOrderCount.toLong())
                statement.bindLong(17, entity.creditCardOrderCount.toLong())
                statement.bindLong(18, entity.totalOrderCount.toLong())
                statement.bindLong(19, entity.expectedCashSatang)
                val _tmpActualCashCountedSatang: Long? = entity.actualCashCountedSatang
                if (_tmpActualCashCountedSatang == null) {
                    statement.bindNull(20)
                } else {
                    statement.bindLong(20, _tmpActualCashCountedSatang)
                }
                // cashDifferenceSatang is written exactly as the entity holds it. Nothing here
                // computes it from expectedCashSatang and actualCashCountedSatang, so any relation
                // between the three has to be kept by whoever builds the entity.
                val _tmpCashDifferenceSatang: Long? = entity.cashDifferenceSatang
                if (_tmpCashDifferenceSatang == null) {
                    statement.bindNull(21)
                } else {
                    statement.bindLong(21, _tmpCashDifferenceSatang)
                }
                // notes and syncStatus are bound with bindString as non-null values and fill the
                // last two insert placeholders, 22 and 23.
                statement.bindString(22, entity.notes)
                statement.bindString(23, entity.syncStatus)
            }
        }
        // The update adapter rewrites every column of one row, chosen by the WHERE clause on
        // shiftId.
        this.__updateAdapterOfPosShiftEntity = object :
                EntityDeletionOrUpdateAdapter<PosShiftEntity>(__db) {
            // OR ABORT makes a constraint failure abort this statement and throw, and updateShift
            // then rolls back its transaction. If no row has the given shiftId, nothing changes
            // and no error is raised.
            protected override fun createQuery(): String =
                "UPDATE OR ABORT `shifts` SET `shiftId` = ?,`shiftNumber` = ?,`storeCode` = ?,`branchId` = ?,`terminalId` = ?,`cashierName` = ?,`openedAtTimestamp` = ?,`closedAtTimestamp` = ?,`status` = ?,`startingCashSatang` = ?,`cashSalesSatang` = ?,`promptPaySalesSatang` = ?,`creditCardSalesSatang` = ?,`totalSalesSatang` = ?,`cashOrderCount` = ?,`promptPayOrderCount` = ?,`creditCardOrderCount` = ?,`totalOrderCount` = ?,`expectedCashSatang` = ?,`actualCashCountedSatang` = ?,`cashDifferenceSatang` = ?,`notes` = ?,`syncStatus` = ? WHERE `shiftId` = ?"

            // Positions 1 to 23 repeat the insert bindings in the same column order. The extra
            // 24th position feeds the WHERE clause.
            protected override fun bind(statement: SupportSQLiteStatement, entity: PosShiftEntity) {
                statement.bindString(1, entity.shiftId)
                statement.bindLong(2, entity.shiftNumber)
                statement.bindString(3, entity.storeCode)
                statement.bindString(4, entity.branchId)
                statement.bindString(5, entity.terminalId)
                statement.bindString(6, entity.cashierName)
                statement.bindLong(7, entity.openedAtTimestamp)
                val _tmpClosedAtTimestamp: Long? = entity.closedAtTimestamp
                if (_tmpClosedAtTimestamp == null) {
                    statement.bindNull(8)
                } else {
                    statement.bindLong(8, _tmpClosedAtTimestamp)
                }
                statement.bindString(9, entity.status)
                statement.bindLong(10, entity.startingCashSatang)
                statement.bindLong(11, entity.cashSalesSatang)
                statement.bindLong(12, entity.promptPaySalesSatang)
                statement.bindLong(13, entity.creditCardSalesSatang)
                statement.bindLong(14, entity.totalSalesSatang)
                statement.bindLong(15, entity.cashOrderCount.toLong())
                statement.bindLong(16, entity.promptPayOrderCount.toLong())
                statement.bindLong(17, entity.creditCardOrderCount.toLong())
                statement.bindLong(18, entity.totalOrderCount.toLong())
                statement.bindLong(19, entity.expectedCashSatang)
                val _tmpActualCashCountedSatang: Long? = entity.actualCashCountedSatang
                if (_tmpActualCashCountedSatang == null) {
                    statement.bindNull(20)
                } else {
                    statement.bindLong(20, _tmpActualCashCountedSatang)
                }
                val _tmpCashDifferenceSatang: Long? = entity.cashDifferenceSatang
                if (_tmpCashDifferenceSatang == null) {
                    statement.bindNull(21)
                } else {
                    statement.bindLong(21, _tmpCashDifferenceSatang)
                }
                statement.bindString(22, entity.notes)
                statement.bindString(23, entity.syncStatus)
                // The WHERE key is the entity's own shiftId, the same value bound at index 1. A
                // shift with id S1 is therefore found as S1 and rewritten as S1, so this method
                // cannot move a row to a different shiftId.
                statement.bindString(24, entity.shiftId)
            }
        }
        // The DELETE has no WHERE clause, so it removes every row in shifts. The shared statement
        // lets clearAllShifts reuse one compiled statement as long as each acquire is paired with
        // a release.
        this.__preparedStmtOfClearAllShifts = object :
                SharedSQLiteStatement(__db) {
            public override fun createQuery(): String = "DELETE FROM shifts"
        }
    }

    /**
     * Writes one shift in a transaction, with the true flag marking the call as transactional for
     * Room. The Long returned is the SQLite rowid of the written row, not the string shiftId. When
     * OR REPLACE removes an old row, the rowid returned belongs to the newly inserted row.
     */
    public override suspend fun insertShift(shift: PosShiftEntity): Long = CoroutinesRoom.execute(__db,
        true, object : Callable<Long> {
        public override fun call(): Long {
            // The transaction starts before the adapter runs, so the insert and its commit form
            // one unit.
            __db.beginTransaction()
            try {
                val _result: Long = __insertionAdapterOfPosShiftEntity.insertAndReturnId(shift)
                // This line is reached only after the insert returned. If insertAndReturnId
                // throws, the transaction is never marked successful, endTransaction rolls it
                // back, and the exception reaches the caller.
                __db.setTransactionSuccessful()
                return _result
            } finally {
                // endTransaction sits in finally, so it runs on success and on failure alike. It
                // commits when setTransactionSuccessful was called and rolls back otherwise, so no
                // transaction is left open on this connection.
                __db.endTransaction()
            }
        }
    })

    /**
     * Returns how many rows had a matching shiftId and were rewritten. A result of 0 means no
     * stored shift had that id and the table is unchanged, so callers that need the row to exist
     * should test for 0.
     */
    public override suspend fun updateShift(shift: PosShiftEntity): Int = CoroutinesRoom.execute(__db,
        true, object : Callable<Int> {
        public override fun call(): Int {
            __db.beginTransaction()
            try {
                // handle binds the entity into the update statement and executes it, returning the
                // number of rows changed.
                val _result: Int = __updateAdapterOfPosShiftEntity.handle(shift)
                __db.setTransactionSuccessful()
                return _result
            } finally {
                __db.endTransaction()
            }
        }
    })

    /**
     * Deletes all shifts in one transaction and returns how many rows were removed. On an empty
     * table the result is 0.
     */
    public override suspend fun clearAllShifts(): Int = CoroutinesRoom.execute(__db, true,
        object : Callable<Int> {
        public override fun call(): Int {
            // The statement is acquired before the transaction starts and released in the outer
            // finally. It is therefore released even if beginTransaction, the delete or
            // endTransaction throws, so the next clearAllShifts call is not blocked from reusing
            // it.
            val _stmt: SupportSQLiteStatement = __preparedStmtOfClearAllShifts.acquire()
            try {
                __db.beginTransaction()
                try {
                    // executeUpdateDelete returns the number of affected rows. For example, a
                    // table holding 5 shifts yields 5, and an empty table yields 0.
                    val _result: Int = _stmt.executeUpdateDelete()
                    __db.setTransactionSuccessful()
                    return _result
                } finally {
                    __db.endTransaction()
                }
            } finally {
                __preparedStmtOfClearAllShifts.release(_stmt)
            }
        }
    })

    /**
     * Returns the OPEN shift with the latest openedAtTimestamp, or null when no row has status
     * OPEN. If several rows are OPEN, only the newest is returned. Rows tied on the timestamp come
     * back in an order that SQLite does not fix.
     */
    public override suspend fun getCurrentOpenShift(): PosShiftEntity? {
        // The status match is case-sensitive under SQLite's default collation, so a row saved as
        // "open" is not found. LIMIT 1 caps the result at one row.
        val _sql: String = "SELECT * FROM shifts WHERE status = 'OPEN' ORDER BY openedAtTimestamp DESC LIMIT 1"
        // Takes a pooled query object sized for 0 bind arguments. It is given back by
        // _statement.release() in the finally block below.
        val _statement: RoomSQLiteQuery = acquire(_sql, 0)
        // The signal is handed to CoroutinesRoom.execute, which ties the query to the calling
        // coroutine's cancellation.
        val _cancellationSignal: CancellationSignal? = createCancellationSignal()
        // The false flag marks this as a plain read with no transaction. The Callable does all
        // cursor work and returns the mapped entity or null.
        return CoroutinesRoom.execute(__db, false, _cancellationSignal, object : Callable<PosShiftEntity?> {
            public override fun call(): PosShiftEntity? {
                // Runs the query with false for Room's cursor-copy option and no cancellation
                // signal of its own. The finally block below closes the cursor.
                val _cursor: Cursor = query(__db, _statement, false, null)
                try {
                    // Each column index is looked up by name once, before any row is read. A
                    // missing column throws even when no row matched, because an empty cursor
                    // still lists its columns.
                    val _cursorIndexOfShiftId: Int = getColumnIndexOrThrow(_cursor, "shiftId")
                    val _cursorIndexOfShiftNumber: Int = getColumnIndexOrThrow(_cursor,
                        "shiftNumber")
                    val _cursorIndexOfStoreCode: Int = getColumnIndexOrThrow(_cursor,
                        "storeCode")
                    val _cursorIndexOfBranchId: Int = getColumnIndexOrThrow(_cursor,
                        "branchId")
                    val _cursorIndexOfTerminalId: Int = getColumnIndexOrThrow(_cursor,
                        "terminalId")
                    val _cursorIndexOfCashierName: Int = getColumnIndexOrThrow(_cursor,
                        "cashierName")
                    val _cursorIndexOfOpenedAtTimestamp: Int =
                        getColumnIndexOrThrow(_cursor, "openedAtTimestamp")
                    val _cursorIndexOfClosedAtTimestamp: Int =
                        getColumnIndexOrThrow(_cursor, "closedAtTimestamp")
                    val _cursorIndexOfStatus: Int = getColumnIndexOrThrow(_cursor,
                        "status")
                    val _cursorIndexOfStartingCashSatang: Int =
                        getColumnIndexOrThrow(_cursor, "startingCashSatang")
                    val _cursorIndexOfCashSalesSatang: Int =
                        getColumnIndexOrThrow(_cursor, "cashSalesSatang")
                    val _cursorIndexOfPromptPaySalesSatang: Int =
                        getColumnIndexOrThrow(_cursor, "promptPaySalesSatang")
                    val _cursorIndexOfCreditCardSalesSatang: Int =
                        getColumnIndexOrThrow(_cursor, "creditCardSalesSatang")
                    val _cursorIndexOfTotalSalesSatang: Int =
                        getColumnIndexOrThrow(_cursor, "totalSalesSatang")
                    val _cursorIndexOfCashOrderCount: Int =
                        getColumnIndexOrThrow(_cursor, "cashOrderCount")
                    val _cursorIndexOfPromptPayOrderCount: Int =
                        getColumnIndexOrThrow(_cursor, "promptPayOrderCount")
                    val _cursorIndexOfCreditCardOrderCount: Int =
                        getColumnIndexOrThrow(_cursor, "creditCardOrderCount")
                    val _cursorIndexOfTotalOrderCount: Int =
                        getColumnIndexOrThrow(_cursor, "totalOrderCount")
                    val _cursorIndexOfExpectedCashSatang: Int =
                        getColumnIndexOrThrow(_cursor, "expectedCashSatang")
                    val _cursorIndexOfActualCashCountedSatang: Int =
                        getColumnIndexOrThrow(_cursor, "actualCashCountedSatang")
                    val _cursorIndexOfCashDifferenceSatang: Int =
                        getColumnIndexOrThrow(_cursor, "cashDifferenceSatang")
                    val _cursorIndexOfNotes: Int = getColumnIndexOrThrow(_cursor, "notes")
                    val _cursorIndexOfSyncStatus: Int =
                        getColumnIndexOrThrow(_cursor, "syncStatus")
                    val _result: PosShiftEntity?
                    if (_cursor.moveToFirst()) {
                        val _tmpShiftId: String
                        _tmpShiftId = _cursor.getString(_cursorIndexOfShiftId)
                        val _tmpShiftNumber: Long
                        _tmpShiftNumber = _cursor.getLong(_cursorIndexOfShiftNumber)
                        val _tmpStoreCode: String
                        _tmpStoreCode = _cursor.getString(_cursorIndexOfStoreCode)
                        val _tmpBranchId: String
                        _tmpBranchId = _cursor.getString(_cursorIndexOfBranchId)
                        val _tmpTerminalId: String
                        _tmpTerminalId = _cursor.getString(_cursorIndexOfTerminalId)
                        val _tmpCashierName: String
                        _tmpCashierName = _cursor.getString(_cursorIndexOfCashierName)
                        val _tmpOpenedAtTimestamp: Long
                        _tmpOpenedAtTimestamp = _cursor.getLong(_cursorIndexOfOpenedAtTimestamp)
                        // Nullable columns are checked with isNull first, because getLong reads a
                        // NULL as 0 on Android's SQLite cursor. Without the check, a NULL
                        // closedAtTimestamp would come back as 0L instead of null.
                        val _tmpClosedAtTimestamp: Long?
                        if (_cursor.isNull(_cursorIndexOfClosedAtTimestamp)) {
                            _tmpClosedAtTimestamp = null
                        } else {
                            _tmpClosedAtTimestamp = _cursor.getLong(_cursorIndexOfClosedAtTimestamp)
                        }
                        val _tmpStatus: String
                        _tmpStatus = _cursor.getString(_cursorIndexOfStatus)
                        val _tmpStartingCashSatang: Long
                        _tmpStartingCashSatang = _cursor.getLong(_cursorIndexOfStartingCashSatang)
                        val _tmpCashSalesSatang: Long
                        _tmpCashSalesSatang = _cursor.getLong(_cursorIndexOfCashSalesSatang)
                        val _tmpPromptPaySalesSatang: Long
                        _tmpPromptPaySalesSatang = _cursor.getLong(_cursorIndexOfPromptPaySalesSatang)
                        val _tmpCreditCardSalesSatang: Long
                        _tmpCreditCardSalesSatang = _cursor.getLong(_cursorIndexOfCreditCardSalesSatang)
                        val _tmpTotalSalesSatang: Long
                        _tmpTotalSalesSatang = _cursor.getLong(_cursorIndexOfTotalSalesSatang)
                        val _tmpCashOrderCount: Int
                        // getInt narrows the stored integer to Int, which matches how the bind
                        // methods widened the Int count when writing it.
                        _tmpCashOrderCount = _cursor.getInt(_cursorIndexOfCashOrderCount)
                        val _tmpPromptPayOrderCount: Int
                        _tmpPromptPayOrderCount = _cursor.getInt(_cursorIndexOfPromptPayOrderCount)
                        val _tmpCreditCardOrderCount: Int
                        _tmpCreditCardOrderCount =
                            _cursor.getInt(_cursorIndexOfCreditCardOrderCount)
                        val _tmpTotalOrderCount: Int
                        _tmpTotalOrderCount = _cursor.getInt(_cursorIndexOfTotalOrderCount)
                        val _tmpExpectedCashSatang: Long
                        _tmpExpectedCashSatang = _cursor.getLong(_cursorIndexOfExpectedCashSatang)
                        val _tmpActualCashCountedSatang: Long?
                        if (_cursor.isNull(_cursorIndexOfActualCashCountedSatang)) {
                            _tmpActualCashCountedSatang = null
                        } else {
                            _tmpActualCashCountedSatang =
                                _cursor.getLong(_cursorIndexOfActualCashCountedSatang)
                        }
                        val _tmpCashDifferenceSatang: Long?
                        if (_cursor.isNull(_cursorIndexOfCashDifferenceSatang)) {
                            _tmpCashDifferenceSatang = null
                        } else {
                            _tmpCashDifferenceSatang =
                                _cursor.getLong(_cursorIndexOfCashDifferenceSatang)
                        }
                        val _tmpNotes: String
                        _tmpNotes = _cursor.getString(_cursorIndexOfNotes)
                        val _tmpSyncStatus: String
                        _tmpSyncStatus = _cursor.getString(_cursorIndexOfSyncStatus)
                        // The arguments are positional and must follow PosShiftEntity's parameter
                        // order. Swapping two Long arguments, such as cashSalesSatang and
                        // totalSalesSatang, would still compile but would put each value in the
                        // wrong field.
                        _result =
                            PosShiftEntity(_tmpShiftId, _tmpShiftNumber, _tmpStoreCode, _tmpBranchId,
                                _tmpTerminalId, _tmpCashierName, _tmpOpenedAtTimestamp,
                                _tmpClosedAtTimestamp, _tmpStatus, _tmpStartingCashSatang,
                                _tmpCashSalesSatang, _tmpPromptPaySalesSatang,
                                _tmpCreditCardSalesSatang, _tmpTotalSalesSatang, _tmpCashOrderCount,
                                _tmpPromptPayOrderCount, _tmpCreditCardOrderCount,
                                _tmpTotalOrderCount, _tmpExpectedCashSatang,
                                _tmpActualCashCountedSatang, _tmpCashDifferenceSatang, _tmpNotes,
                                _tmpSyncStatus)
                    } else {
                        _result = null
                    }
                    return _result
                } finally {
                    // The cursor is closed before the pooled query is released. Both steps run in
                    // finally, so an exception during mapping still frees them.
                    _cursor.close()
                    _statement.release()
                }
            }
        })
    }

    /**
     * Looks up one shift by its string id and returns null when no row matches.
     */
    public override suspend fun getShiftById(shiftId: String): PosShiftEntity? {
        val _sql: String = "SELECT * FROM shifts WHERE shiftId = ?"
        val _statement: RoomSQLiteQuery = acquire(_sql, 1)
        var _argIndex: Int = 1
        // The id is bound at index 1, the single ? in the WHERE clause. Binding it as a parameter
        // keeps the value out of the SQL text.
        _statement.bindString(_argIndex, shiftId)
        val _cancellationSignal: CancellationSignal? = createCancellationSignal()
        return CoroutinesRoom.execute(__db, false, _cancellationSignal, object : Callable<PosShiftEntity?> {
            public override fun call(): PosShiftEntity? {
                val _cursor: Cursor = query(__db, _statement, false, null)
                try {
                    // These names must match the table's column names, which are the same ones
                    // used in the insert and update SQL. Renaming a column means changing all
                    // three places.
                    val _cursorIndexOfShiftId: Int = getColumnIndexOrThrow(_cursor, "shiftId")
                    val _cursorIndexOfShiftNumber: Int = getColumnIndexOrThrow(_cursor,
                        "shiftNumber")
                    val _cursorIndexOfStoreCode: Int = getColumnIndexOrThrow(_cursor,
                        "storeCode")
                    val _cursorIndexOfBranchId: Int = getColumnIndexOrThrow(_cursor,
                        "branchId")
                    val _cursorIndexOfTerminalId: Int = getColumnIndexOrThrow(_cursor,
                        "terminalId")
                    val _cursorIndexOfCashierName: Int = getColumnIndexOrThrow(_cursor,
                        "cashierName")
                    val _cursorIndexOfOpenedAtTimestamp: Int =
                        getColumnIndexOrThrow(_cursor, "openedAtTimestamp")
                    val _cursorIndexOfClosedAtTimestamp: Int =
                        getColumnIndexOrThrow(_cursor, "closedAtTimestamp")
                    val _cursorIndexOfStatus: Int = getColumnIndexOrThrow(_cursor,
                        "status")
                    val _cursorIndexOfStartingCashSatang: Int =
                        getColumnIndexOrThrow(_cursor, "startingCashSatang")
                    val _cursorIndexOfCashSalesSatang: Int =
                        getColumnIndexOrThrow(_cursor, "cashSalesSatang")
                    val _cursorIndexOfPromptPaySalesSatang: Int =
                        getColumnIndexOrThrow(_cursor, "promptPaySalesSatang")
                    val _cursorIndexOfCreditCardSalesSatang: Int =
                        getColumnIndexOrThrow(_cursor, "creditCardSalesSatang")
                    val _cursorIndexOfTotalSalesSatang: Int =
                        getColumnIndexOrThrow(_cursor, "totalSalesSatang")
                    val _cursorIndexOfCashOrderCount: Int =
                        getColumnIndexOrThrow(_cursor, "cashOrderCount")
                    val _cursorIndexOfPromptPayOrderCount: Int =
                        getColumnIndexOrThrow(_cursor, "promptPayOrderCount")
                    val _cursorIndexOfCreditCardOrderCount: Int =
                        getColumnIndexOrThrow(_cursor, "creditCardOrderCount")
                    val _cursorIndexOfTotalOrderCount: Int =
                        getColumnIndexOrThrow(_cursor, "totalOrderCount")
                    val _cursorIndexOfExpectedCashSatang: Int =
                        getColumnIndexOrThrow(_cursor, "expectedCashSatang")
                    val _cursorIndexOfActualCashCountedSatang: Int =
                        getColumnIndexOrThrow(_cursor, "actualCashCountedSatang")
                    val _cursorIndexOfCashDifferenceSatang: Int =
                        getColumnIndexOrThrow(_cursor, "cashDifferenceSatang")
                    val _cursorIndexOfNotes: Int = getColumnIndexOrThrow(_cursor, "notes")
                    val _cursorIndexOfSyncStatus: Int =
                        getColumnIndexOrThrow(_cursor, "syncStatus")
                    val _result: PosShiftEntity?
                    if (_cursor.moveToFirst()) {
                        val _tmpShiftId: String
                        _tmpShiftId = _cursor.getString(_cursorIndexOfShiftId)
                        val _tmpShiftNumber: Long
                        _tmpShiftNumber = _cursor.getLong(_cursorIndexOfShiftNumber)
                        val _tmpStoreCode: String
                        _tmpStoreCode = _cursor.getString(_cursorIndexOfStoreCode)
                        val _tmpBranchId: String
                        _tmpBranchId = _cursor.getString(_cursorIndexOfBranchId)
                        val _tmpTerminalId: String
                        _tmpTerminalId = _cursor.getString(_cursorIndexOfTerminalId)
                        val _tmpCashierName: String
                        _tmpCashierName = _cursor.getString(_cursorIndexOfCashierName)
                        val _tmpOpenedAtTimestamp: Long
                        _tmpOpenedAtTimestamp = _cursor.getLong(_cursorIndexOfOpenedAtTimestamp)
                        val _tmpClosedAtTimestamp: Long?
                        if (_cursor.isNull(_cursorIndexOfClosedAtTimestamp)) {
                            _tmpClosedAtTimestamp = null
                        } else {
                            _tmpClosedAtTimestamp = _cursor.getLong(_cursorIndexOfClosedAtTimestamp)
                        }
                        val _tmpStatus: String
                        _tmpStatus = _cursor.getString(_cursorIndexOfStatus)
                        val _tmpStartingCashSatang: Long
                        _tmpStartingCashSatang = _cursor.getLong(_cursorIndexOfStartingCashSatang)
                        val _tmpCashSalesSatang: Long
                        _tmpCashSalesSatang = _cursor.getLong(_cursorIndexOfCashSalesSatang)
                        val _tmpPromptPaySalesSatang: Long
                        _tmpPromptPaySalesSatang = _cursor.getLong(_cursorIndexOfPromptPaySalesSatang)
                        val _tmpCreditCardSalesSatang: Long
                        _tmpCreditCardSalesSatang = _cursor.getLong(_cursorIndexOfCreditCardSalesSatang)
                        val _tmpTotalSalesSatang: Long
                        _tmpTotalSalesSatang = _cursor.getLong(_cursorIndexOfTotalSalesSatang)
                        val _tmpCashOrderCount: Int
                        _tmpCashOrderCount = _cursor.getInt(_cursorIndexOfCashOrderCount)
                        val _tmpPromptPayOrderCount: Int
                        _tmpPromptPayOrderCount = _cursor.getInt(_cursorIndexOfPromptPayOrderCount)
                        val _tmpCreditCardOrderCount: Int
                        _tmpCreditCardOrderCount =
                            _cursor.getInt(_cursorIndexOfCreditCardOrderCount)
                        val _tmpTotalOrderCount: Int
                        _tmpTotalOrderCount = _cursor.getInt(_cursorIndexOfTotalOrderCount)
                        val _tmpExpectedCashSatang: Long
                        _tmpExpectedCashSatang = _cursor.getLong(_cursorIndexOfExpectedCashSatang)
                        // A stored 0 stays 0 and a NULL stays null, so callers can tell a recorded
                        // zero apart from no value at all.
                        val _tmpActualCashCountedSatang: Long?
                        if (_cursor.isNull(_cursorIndexOfActualCashCountedSatang)) {
                            _tmpActualCashCountedSatang = null
                        } else {
                            _tmpActualCashCountedSatang =
                                _cursor.getLong(_cursorIndexOfActualCashCountedSatang)
                        }
                        val _tmpCashDifferenceSatang: Long?
                        if (_cursor.isNull(_cursorIndexOfCashDifferenceSatang)) {
                            _tmpCashDifferenceSatang = null
                        } else {
                            _tmpCashDifferenceSatang =
                                _cursor.getLong(_cursorIndexOfCashDifferenceSatang)
                        }
                        val _tmpNotes: String
                        _tmpNotes = _cursor.getString(_cursorIndexOfNotes)
                        val _tmpSyncStatus: String
                        _tmpSyncStatus = _cursor.getString(_cursorIndexOfSyncStatus)
                        _result =
                            PosShiftEntity(_tmpShiftId, _tmpShiftNumber, _tmpStoreCode, _tmpBranchId,
                                _tmpTerminalId, _tmpCashierName, _tmpOpenedAtTimestamp,
                                _tmpClosedAtTimestamp, _tmpStatus, _tmpStartingCashSatang,
                                _tmpCashSalesSatang, _tmpPromptPaySalesSatang,
                                _tmpCreditCardSalesSatang, _tmpTotalSalesSatang, _tmpCashOrderCount,
                                _tmpPromptPayOrderCount, _tmpCreditCardOrderCount,
                                _tmpTotalOrderCount, _tmpExpectedCashSatang,
                                _tmpActualCashCountedSatang, _tmpCashDifferenceSatang, _tmpNotes,
                                _tmpSyncStatus)
                    } else {
                        _result = null
                    }
                    return _result
                } finally {
                    // The same cleanup runs here: close the cursor, then return the query to the
                    // pool, on every exit path.
                    _cursor.close()
                    _statement.release()
                }
            }
        })
    }

    /**
     * Returns the largest shiftNumber among rows with both the given storeCode and branchId, or
     * null when that pair has no shifts. For example, shifts numbered 1, 2 and 5 for one store and
     * branch give 5.
     */
    public override suspend fun getMaxShiftNumber(storeCode: String, branchId: String): Long? {
        // MAX is an aggregate, so the query returns exactly one row even when nothing matches. In
        // that case its value is NULL.
        val _sql: String = "SELECT MAX(shiftNumber) FROM shifts WHERE storeCode = ? AND branchId = ?"
        val _statement: RoomSQLiteQuery = acquire(_sql, 2)
        // Arguments are bound in the order of the placeholders: storeCode at 1, then branchId at
        // 2. Swapping them would search for the wrong store and branch pair.
        var _argIndex: Int = 1
        _statement.bindString(_argIndex, storeCode)
        _argIndex = 2
        _statement.bindString(_argIndex, branchId)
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
     * Returns every stored shift, newest openedAtTimestamp first. An empty table gives an empty
     * list rather than null.
     */
    public override suspend fun getAllShifts(): List<PosShiftEntity> {
        val _sql: String = "SELECT * FROM shifts ORDER BY openedAtTimestamp DESC"
        val _statement: RoomSQLiteQuery = acquire(_sql, 0)
        val _cancellationSignal: CancellationSignal? = createCancellationSignal()
        return CoroutinesRoom.execute(__db, false, _cancellationSignal, object :
                Callable<List<PosShiftEntity>> {
            public override fun call(): List<PosShiftEntity> {
                val _cursor: Cursor = query(__db, _statement, false, null)
                try {
                    val _cursorIndexOfShiftId: Int = getColumnIndexOrThrow(_cursor, "shiftId")
                    val _cursorIndexOfShiftNumber: Int = getColumnIndexOrThrow(_cursor,
                        "shiftNumber")
                    val _cursorIndexOfStoreCode: Int = getColumnIndexOrThrow(_cursor,
                        "storeCode")
                    val _cursorIndexOfBranchId: Int = getColumnIndexOrThrow(_cursor,
                        "branchId")
                    val _cursorIndexOfTerminalId: Int = getColumnIndexOrThrow(_cursor,
                        "terminalId")
                    val _cursorIndexOfCashierName: Int = getColumnIndexOrThrow(_cursor,
                        "cashierName")
                    val _cursorIndexOfOpenedAtTimestamp: Int =
                        getColumnIndexOrThrow(_cursor, "openedAtTimestamp")
                    val _cursorIndexOfClosedAtTimestamp: Int =
                        getColumnIndexOrThrow(_cursor, "closedAtTimestamp")
                    val _cursorIndexOfStatus: Int = getColumnIndexOrThrow(_cursor,
                        "status")
                    val _cursorIndexOfStartingCashSatang: Int =
                        getColumnIndexOrThrow(_cursor, "startingCashSatang")
                    val _cursorIndexOfCashSalesSatang: Int =
                        getColumnIndexOrThrow(_cursor, "cashSalesSatang")
                    val _cursorIndexOfPromptPaySalesSatang: Int =
                        getColumnIndexOrThrow(_cursor, "promptPaySalesSatang")
                    val _cursorIndexOfCreditCardSalesSatang: Int =
                        getColumnIndexOrThrow(_cursor, "creditCardSalesSatang")
                    val _cursorIndexOfTotalSalesSatang: Int =
                        getColumnIndexOrThrow(_cursor, "totalSalesSatang")
                    val _cursorIndexOfCashOrderCount: Int =
                        getColumnIndexOrThrow(_cursor, "cashOrderCount")
                    val _cursorIndexOfPromptPayOrderCount: Int =
                        getColumnIndexOrThrow(_cursor, "promptPayOrderCount")
                    val _cursorIndexOfCreditCardOrderCount: Int =
                        getColumnIndexOrThrow(_cursor, "creditCardOrderCount")
                    val _cursorIndexOfTotalOrderCount: Int =
                        getColumnIndexOrThrow(_cursor, "totalOrderCount")
                    val _cursorIndexOfExpectedCashSatang: Int =
                        getColumnIndexOrThrow(_cursor, "expectedCashSatang")
                    val _cursorIndexOfActualCashCountedSatang: Int =
                        getColumnIndexOrThrow(_cursor, "actualCashCountedSatang")
                    val _cursorIndexOfCashDifferenceSatang: Int =
                        getColumnIndexOrThrow(_cursor, "cashDifferenceSatang")
                    val _cursorIndexOfNotes: Int = getColumnIndexOrThrow(_cursor, "notes")
                    val _cursorIndexOfSyncStatus: Int =
                        getColumnIndexOrThrow(_cursor, "syncStatus")
                    // The list is given the cursor's row count as its initial capacity, so adding
                    // each row does not force it to grow.
                    val _result: MutableList<PosShiftEntity> =
                        ArrayList<PosShiftEntity>(_cursor.getCount())
                    // A fresh cursor starts before the first row, so moveToNext visits every row
                    // in query order and returns false after the last one.
                    while (_cursor.moveToNext()) {
                        val _item: PosShiftEntity
                        val _tmpShiftId: String
                        _tmpShiftId = _cursor.getString(_cursorIndexOfShiftId)
                        val _tmpShiftNumber: Long
                        _tmpShiftNumber = _cursor.getLong(_cursorIndexOfShiftNumber)
                        val _tmpStoreCode: String
                        _tmpStoreCode = _cursor.getString(_cursorIndexOfStoreCode)
                        val _tmpBranchId: String
                        _tmpBranchId = _cursor.getString(_cursorIndexOfBranchId)
                        val _tmpTerminalId: String
                        _tmpTerminalId = _cursor.getString(_cursorIndexOfTerminalId)
                        val _tmpCashierName: String
                        _tmpCashierName = _cursor.getString(_cursorIndexOfCashierName)
                        val _tmpOpenedAtTimestamp: Long
                        _tmpOpenedAtTimestamp = _cursor.getLong(_cursorIndexOfOpenedAtTimestamp)
                        val _tmpClosedAtTimestamp: Long?
                        if (_cursor.isNull(_cursorIndexOfClosedAtTimestamp)) {
                            _tmpClosedAtTimestamp = null
                        } else {
                            _tmpClosedAtTimestamp = _cursor.getLong(_cursorIndexOfClosedAtTimestamp)
                        }
                        val _tmpStatus: String
                        _tmpStatus = _cursor.getString(_cursorIndexOfStatus)
                        val _tmpStartingCashSatang: Long
                        _tmpStartingCashSatang = _cursor.getLong(_cursorIndexOfStartingCashSatang)
                        val _tmpCashSalesSatang: Long
                        _tmpCashSalesSatang = _cursor.getLong(_cursorIndexOfCashSalesSatang)
                        val _tmpPromptPaySalesSatang: Long
                        _tmpPromptPaySalesSatang = _cursor.getLong(_cursorIndexOfPromptPaySalesSatang)
                        val _tmpCreditCardSalesSatang: Long
                        _tmpCreditCardSalesSatang = _cursor.getLong(_cursorIndexOfCreditCardSalesSatang)
                        val _tmpTotalSalesSatang: Long
                        _tmpTotalSalesSatang = _cursor.getLong(_cursorIndexOfTotalSalesSatang)
                        val _tmpCashOrderCount: Int
                        _tmpCashOrderCount = _cursor.getInt(_cursorIndexOfCashOrderCount)
                        val _tmpPromptPayOrderCount: Int
                        _tmpPromptPayOrderCount = _cursor.getInt(_cursorIndexOfPromptPayOrderCount)
                        val _tmpCreditCardOrderCount: Int
                        _tmpCreditCardOrderCount =
                            _cursor.getInt(_cursorIndexOfCreditCardOrderCount)
                        val _tmpTotalOrderCount: Int
                        _tmpTotalOrderCount = _cursor.getInt(_cursorIndexOfTotalOrderCount)
                        val _tmpExpectedCashSatang: Long
                        _tmpExpectedCashSatang = _cursor.getLong(_cursorIndexOfExpectedCashSatang)
                        val _tmpActualCashCountedSatang: Long?
                        if (_cursor.isNull(_cursorIndexOfActualCashCountedSatang)) {
                            _tmpActualCashCountedSatang = null
                        } else {
                            _tmpActualCashCountedSatang =
                                _cursor.getLong(_cursorIndexOfActualCashCountedSatang)
                        }
                        val _tmpCashDifferenceSatang: Long?
                        if (_cursor.isNull(_cursorIndexOfCashDifferenceSatang)) {
                            _tmpCashDifferenceSatang = null
                        } else {
                            _tmpCashDifferenceSatang =
                                _cursor.getLong(_cursorIndexOfCashDifferenceSatang)
                        }
                        val _tmpNotes: String
                        _tmpNotes = _cursor.getString(_cursorIndexOfNotes)
                        val _tmpSyncStatus: String
                        _tmpSyncStatus = _cursor.getString(_cursorIndexOfSyncStatus)
                        _item =
                            PosShiftEntity(_tmpShiftId, _tmpShiftNumber, _tmpStoreCode, _tmpBranchId,
                                _tmpTerminalId, _tmpCashierName, _tmpOpenedAtTimestamp,
                                _tmpClosedAtTimestamp, _tmpStatus, _tmpStartingCashSatang,
                                _tmpCashSalesSatang, _tmpPromptPaySalesSatang,
                                _tmpCreditCardSalesSatang, _tmpTotalSalesSatang, _tmpCashOrderCount,
                                _tmpPromptPayOrderCount, _tmpCreditCardOrderCount,
                                _tmpTotalOrderCount, _tmpExpectedCashSatang,
                                _tmpActualCashCountedSatang, _tmpCashDifferenceSatang, _tmpNotes,
                                _tmpSyncStatus)
                        // Rows are appended in cursor order, so the returned list keeps the ORDER
                        // BY sequence.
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
     * Returns every shift whose status is exactly CLOSED, newest closedAtTimestamp first, or an
     * empty list when there are none.
     */
    public override suspend fun getClosedShifts(): List<PosShiftEntity> {
        // SQLite treats NULL as smaller than any value, so under DESC a CLOSED row with a NULL
        // closedAtTimestamp comes after all rows that have one.
        val _sql: String = "SELECT * FROM shifts WHERE status = 'CLOSED' ORDER BY closedAtTimestamp DESC"
        val _statement: RoomSQLiteQuery = acquire(_sql, 0)
        val _cancellationSignal: CancellationSignal? = createCancellationSignal()
        return CoroutinesRoom.execute(__db, false, _cancellationSignal, object :
                Callable<List<PosShiftEntity>> {
            public override fun call(): List<PosShiftEntity> {
                val _cursor: Cursor = query(__db, _statement, false, null)
                try {
                    val _cursorIndexOfShiftId: Int = getColumnIndexOrThrow(_cursor, "shiftId")
                    val _cursorIndexOfShiftNumber: Int = getColumnIndexOrThrow(_cursor,
                        "shiftNumber")
                    val _cursorIndexOfStoreCode: Int = getColumnIndexOrThrow(_cursor,
                        "storeCode")
                    val _cursorIndexOfBranchId: Int = getColumnIndexOrThrow(_cursor,
                        "branchId")
                    val _cursorIndexOfTerminalId: Int = getColumnIndexOrThrow(_cursor,
                        "terminalId")
                    val _cursorIndexOfCashierName: Int = getColumnIndexOrThrow(_cursor,
                        "cashierName")
                    val _cursorIndexOfOpenedAtTimestamp: Int =
                        getColumnIndexOrThrow(_cursor, "openedAtTimestamp")
                    val _cursorIndexOfClosedAtTimestamp: Int =
                        getColumnIndexOrThrow(_cursor, "closedAtTimestamp")
                    val _cursorIndexOfStatus: Int = getColumnIndexOrThrow(_cursor,
                        "status")
                    val _cursorIndexOfStartingCashSatang: Int =
                        getColumnIndexOrThrow(_cursor, "startingCashSatang")
                    val _cursorIndexOfCashSalesSatang: Int =
                        getColumnIndexOrThrow(_cursor, "cashSalesSatang")
                    val _cursorIndexOfPromptPaySalesSatang: Int =
                        getColumnIndexOrThrow(_cursor, "promptPaySalesSatang")
                    val _cursorIndexOfCreditCardSalesSatang: Int =
                        getColumnIndexOrThrow(_cursor, "creditCardSalesSatang")
                    val _cursorIndexOfTotalSalesSatang: Int =
                        getColumnIndexOrThrow(_cursor, "totalSalesSatang")
                    val _cursorIndexOfCashOrderCount: Int =
                        getColumnIndexOrThrow(_cursor, "cashOrderCount")
                    val _cursorIndexOfPromptPayOrderCount: Int =
                        getColumnIndexOrThrow(_cursor, "promptPayOrderCount")
                    val _cursorIndexOfCreditCardOrderCount: Int =
                        getColumnIndexOrThrow(_cursor, "creditCardOrderCount")
                    val _cursorIndexOfTotalOrderCount: Int =
                        getColumnIndexOrThrow(_cursor, "totalOrderCount")
                    val _cursorIndexOfExpectedCashSatang: Int =
                        getColumnIndexOrThrow(_cursor, "expectedCashSatang")
                    val _cursorIndexOfActualCashCountedSatang: Int =
                        getColumnIndexOrThrow(_cursor, "actualCashCountedSatang")
                    val _cursorIndexOfCashDifferenceSatang: Int =
                        getColumnIndexOrThrow(_cursor, "cashDifferenceSatang")
                    val _cursorIndexOfNotes: Int = getColumnIndexOrThrow(_cursor, "notes")
                    val _cursorIndexOfSyncStatus: Int =
                        getColumnIndexOrThrow(_cursor, "syncStatus")
                    val _result: MutableList<PosShiftEntity> =
                        ArrayList<PosShiftEntity>(_cursor.getCount())
                    // The same loop maps each CLOSED row in turn. An empty result skips the loop
                    // and returns the presized empty list.
                    while (_cursor.moveToNext()) {
                        val _item: PosShiftEntity
                        val _tmpShiftId: String
                        _tmpShiftId = _cursor.getString(_cursorIndexOfShiftId)
                        val _tmpShiftNumber: Long
                        _tmpShiftNumber = _cursor.getLong(_cursorIndexOfShiftNumber)
                        val _tmpStoreCode: String
                        _tmpStoreCode = _cursor.getString(_cursorIndexOfStoreCode)
                        val _tmpBranchId: String
                        _tmpBranchId = _cursor.getString(_cursorIndexOfBranchId)
                        val _tmpTerminalId: String
                        _tmpTerminalId = _cursor.getString(_cursorIndexOfTerminalId)
                        val _tmpCashierName: String
                        _tmpCashierName = _cursor.getString(_cursorIndexOfCashierName)
                        val _tmpOpenedAtTimestamp: Long
                        _tmpOpenedAtTimestamp = _cursor.getLong(_cursorIndexOfOpenedAtTimestamp)
                        val _tmpClosedAtTimestamp: Long?
                        if (_cursor.isNull(_cursorIndexOfClosedAtTimestamp)) {
                            _tmpClosedAtTimestamp = null
                        } else {
                            _tmpClosedAtTimestamp = _cursor.getLong(_cursorIndexOfClosedAtTimestamp)
                        }
                        val _tmpStatus: String
                        _tmpStatus = _cursor.getString(_cursorIndexOfStatus)
                        val _tmpStartingCashSatang: Long
                        _tmpStartingCashSatang = _cursor.getLong(_cursorIndexOfStartingCashSatang)
                        val _tmpCashSalesSatang: Long
                        _tmpCashSalesSatang = _cursor.getLong(_cursorIndexOfCashSalesSatang)
                        val _tmpPromptPaySalesSatang: Long
                        _tmpPromptPaySalesSatang = _cursor.getLong(_cursorIndexOfPromptPaySalesSatang)
                        val _tmpCreditCardSalesSatang: Long
                        _tmpCreditCardSalesSatang = _cursor.getLong(_cursorIndexOfCreditCardSalesSatang)
                        val _tmpTotalSalesSatang: Long
                        _tmpTotalSalesSatang = _cursor.getLong(_cursorIndexOfTotalSalesSatang)
                        val _tmpCashOrderCount: Int
                        _tmpCashOrderCount = _cursor.getInt(_cursorIndexOfCashOrderCount)
                        val _tmpPromptPayOrderCount: Int
                        _tmpPromptPayOrderCount = _cursor.getInt(_cursorIndexOfPromptPayOrderCount)
                        val _tmpCreditCardOrderCount: Int
                        _tmpCreditCardOrderCount =
                            _cursor.getInt(_cursorIndexOfCreditCardOrderCount)
                        val _tmpTotalOrderCount: Int
                        _tmpTotalOrderCount = _cursor.getInt(_cursorIndexOfTotalOrderCount)
                        val _tmpExpectedCashSatang: Long
                        _tmpExpectedCashSatang = _cursor.getLong(_cursorIndexOfExpectedCashSatang)
                        val _tmpActualCashCountedSatang: Long?
                        if (_cursor.isNull(_cursorIndexOfActualCashCountedSatang)) {
                            _tmpActualCashCountedSatang = null
                        } else {
                            _tmpActualCashCountedSatang =
                                _cursor.getLong(_cursorIndexOfActualCashCountedSatang)
                        }
                        val _tmpCashDifferenceSatang: Long?
                        if (_cursor.isNull(_cursorIndexOfCashDifferenceSatang)) {
                            _tmpCashDifferenceSatang = null
                        } else {
                            _tmpCashDifferenceSatang =
                                _cursor.getLong(_cursorIndexOfCashDifferenceSatang)
                        }
                        val _tmpNotes: String
                        _tmpNotes = _cursor.getString(_cursorIndexOfNotes)
                        val _tmpSyncStatus: String
                        _tmpSyncStatus = _cursor.getString(_cursorIndexOfSyncStatus)
                        _item =
                            PosShiftEntity(_tmpShiftId, _tmpShiftNumber, _tmpStoreCode, _tmpBranchId,
                                _tmpTerminalId, _tmpCashierName, _tmpOpenedAtTimestamp,
                                _tmpClosedAtTimestamp, _tmpStatus, _tmpStartingCashSatang,
                                _tmpCashSalesSatang, _tmpPromptPaySalesSatang,
                                _tmpCreditCardSalesSatang, _tmpTotalSalesSatang, _tmpCashOrderCount,
                                _tmpPromptPayOrderCount, _tmpCreditCardOrderCount,
                                _tmpTotalOrderCount, _tmpExpectedCashSatang,
                                _tmpActualCashCountedSatang, _tmpCashDifferenceSatang, _tmpNotes,
                                _tmpSyncStatus)
                        // Appending in cursor order keeps the newest-closed-first ordering from
                        // the query.
                        _result.add(_item)
                    }
                    return _result
                } finally {
                    // Closing the cursor and releasing the query in finally frees both, even if a
                    // row fails to map.
                    _cursor.close()
                    _statement.release()
                }
            }
        })
    }

    /**
     * Holds the static list that Room asks this class for when it needs the type converters the
     * class depends on.
     */
    public companion object {
        /**
         * The list is empty because every column maps directly to String, Long or Int through the
         * cursor and bind methods, with no converter in between.
         */
        @JvmStatic
        public fun getRequiredConverters(): List<Class<*>> = emptyList()
    }
}
