/*
 * Implements MenuDao on a RoomDatabase with SQL statements it builds itself and cursor-to-entity
 * mapping. Writes call CoroutinesRoom.execute with the transaction flag set to true and wrap their
 * work in begin, setTransactionSuccessful and end, so a thrown exception rolls the whole call
 * back. Reads pass false plus a cancellation signal. The insertion adapter and the shared DELETE
 * statement are created once in init and reused by later calls. Reads find columns by name, build
 * a MenuEntity per row, and close the cursor and release the pooled query in finally.
 */
package com.aldetra.pos.data.local.dao

import android.database.Cursor
import android.os.CancellationSignal
import androidx.room.CoroutinesRoom
import androidx.room.EntityInsertionAdapter
import androidx.room.RoomDatabase
import androidx.room.RoomSQLiteQuery
import androidx.room.SharedSQLiteStatement
import androidx.room.util.createCancellationSignal
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.query
import androidx.sqlite.db.SupportSQLiteStatement
import com.aldetra.pos.data.local.entity.MenuEntity
import java.util.ArrayList
import java.util.concurrent.Callable

@Suppress("UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION")
public class MenuDao_Impl(
  __db: RoomDatabase,
) : MenuDao {
  private val __db: RoomDatabase

  /**
   * Binds the six MenuEntity fields in the same order as the column list of the INSERT OR REPLACE
   * statement.
   */
  private val __insertionAdapterOfMenuEntity: EntityInsertionAdapter<MenuEntity>

  /**
   * Reused across clearAll calls instead of preparing a new DELETE each time, and each acquire
   * must be paired with a release.
   */
  private val __preparedStmtOfClearAll: SharedSQLiteStatement
  init {
    this.__db = __db
    this.__insertionAdapterOfMenuEntity = object : EntityInsertionAdapter<MenuEntity>(__db) {
      // OR REPLACE makes a row that conflicts on a unique key be replaced, which matches the
      // OnConflictStrategy.REPLACE declared on the interface.
      protected override fun createQuery(): String =
          "INSERT OR REPLACE INTO `menus` (`id`,`name`,`category`,`priceSatang`,`description`,`isAvailable`) VALUES (?,?,?,?,?,?)"

      // Placeholder indexes are 1-based and must follow the column order in createQuery. Swapping
      // two of them would store values in the wrong columns.
      protected override fun bind(statement: SupportSQLiteStatement, entity: MenuEntity) {
        statement.bindString(1, entity.id)
        statement.bindString(2, entity.name)
        statement.bindString(3, entity.category)
        statement.bindLong(4, entity.priceSatang)
        statement.bindString(5, entity.description)
        // SQLite has no boolean type, so availability is stored as 1 or 0.
        val _tmp: Int = if (entity.isAvailable) 1 else 0
        statement.bindLong(6, _tmp.toLong())
      }
    }
    this.__preparedStmtOfClearAll = object : SharedSQLiteStatement(__db) {
      public override fun createQuery(): String = "DELETE FROM menus"
    }
  }

  /**
   * All rows go in under one transaction, so if any insert throws, none are kept. Returns the row
   * ids in input order. An empty list inserts nothing and returns an empty list.
   */
  public override suspend fun insertAll(menus: List<MenuEntity>): List<Long> =
      CoroutinesRoom.execute(__db, true, object : Callable<List<Long>> {
    public override fun call(): List<Long> {
      __db.beginTransaction()
      try {
        val _result: List<Long> = __insertionAdapterOfMenuEntity.insertAndReturnIdsList(menus)
        // Must run after the insert and before endTransaction. Without it, endTransaction rolls
        // the insert back.
        __db.setTransactionSuccessful()
        return _result
      } finally {
        __db.endTransaction()
      }
    }
  })

  /**
   * Returns the SQLite row id of the inserted or replacing row.
   */
  public override suspend fun insert(menu: MenuEntity): Long = CoroutinesRoom.execute(__db, true,
      object : Callable<Long> {
    public override fun call(): Long {
      __db.beginTransaction()
      try {
        val _result: Long = __insertionAdapterOfMenuEntity.insertAndReturnId(menu)
        __db.setTransactionSuccessful()
        return _result
      } finally {
        __db.endTransaction()
      }
    }
  })

  /**
   * Returns the number of deleted rows, for example 0 on an already empty table.
   */
  public override suspend fun clearAll(): Int = CoroutinesRoom.execute(__db, true, object :
      Callable<Int> {
    public override fun call(): Int {
      // Acquired outside the transaction and released in the outer finally, so the shared
      // statement is returned even when the delete or commit throws.
      val _stmt: SupportSQLiteStatement = __preparedStmtOfClearAll.acquire()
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
        __preparedStmtOfClearAll.release(_stmt)
      }
    }
  })

  public override suspend fun getAllAvailableMenus(): List<MenuEntity> {
    val _sql: String = "SELECT * FROM menus WHERE isAvailable = 1 ORDER BY category ASC, id ASC"
    // Pooled query with zero bind arguments, released in the finally below once the cursor is
    // read.
    val _statement: RoomSQLiteQuery = RoomSQLiteQuery.acquire(_sql, 0)
    // Lets cancelling the calling coroutine abort the running query.
    val _cancellationSignal: CancellationSignal? = createCancellationSignal()
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, object : Callable<List<MenuEntity>> {
      public override fun call(): List<MenuEntity> {
        val _cursor: Cursor = query(__db, _statement, false, null)
        try {
          // Looking columns up by name makes the mapping independent of table column order. A
          // missing column throws instead of reading the wrong field.
          val _cursorIndexOfId: Int = getColumnIndexOrThrow(_cursor, "id")
          val _cursorIndexOfName: Int = getColumnIndexOrThrow(_cursor, "name")
          val _cursorIndexOfCategory: Int = getColumnIndexOrThrow(_cursor, "category")
          val _cursorIndexOfPriceSatang: Int = getColumnIndexOrThrow(_cursor, "priceSatang")
          val _cursorIndexOfDescription: Int = getColumnIndexOrThrow(_cursor, "description")
          val _cursorIndexOfIsAvailable: Int = getColumnIndexOrThrow(_cursor, "isAvailable")
          // Presized to the row count, so adding rows does not grow the list.
          val _result: MutableList<MenuEntity> = ArrayList<MenuEntity>(_cursor.getCount())
          while (_cursor.moveToNext()) {
            val _item: MenuEntity
            val _tmpId: String
            _tmpId = _cursor.getString(_cursorIndexOfId)
            val _tmpName: String
            _tmpName = _cursor.getString(_cursorIndexOfName)
            val _tmpCategory: String
            _tmpCategory = _cursor.getString(_cursorIndexOfCategory)
            val _tmpPriceSatang: Long
            _tmpPriceSatang = _cursor.getLong(_cursorIndexOfPriceSatang)
            val _tmpDescription: String
            _tmpDescription = _cursor.getString(_cursorIndexOfDescription)
            val _tmpIsAvailable: Boolean
            val _tmp: Int
            _tmp = _cursor.getInt(_cursorIndexOfIsAvailable)
            // Any nonzero value reads as true, so a stored 2 would also map to true.
            _tmpIsAvailable = _tmp != 0
            _item = MenuEntity(_tmpId,_tmpName,_tmpCategory,_tmpPriceSatang,_tmpDescription,_tmpIsAvailable)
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
   * Same mapping as getAllAvailableMenus, restricted to one category. A category with no available
   * rows returns an empty list.
   */
  public override suspend fun getMenusByCategory(category: String): List<MenuEntity> {
    val _sql: String = "SELECT * FROM menus WHERE category = ? AND isAvailable = 1 ORDER BY id ASC"
    // One bind slot for the category value, bound here before the query runs.
    val _statement: RoomSQLiteQuery = RoomSQLiteQuery.acquire(_sql, 1)
    var _argIndex: Int = 1
    _statement.bindString(_argIndex, category)
    val _cancellationSignal: CancellationSignal? = createCancellationSignal()
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, object : Callable<List<MenuEntity>> {
      public override fun call(): List<MenuEntity> {
        val _cursor: Cursor = query(__db, _statement, false, null)
        try {
          val _cursorIndexOfId: Int = getColumnIndexOrThrow(_cursor, "id")
          val _cursorIndexOfName: Int = getColumnIndexOrThrow(_cursor, "name")
          val _cursorIndexOfCategory: Int = getColumnIndexOrThrow(_cursor, "category")
          val _cursorIndexOfPriceSatang: Int = getColumnIndexOrThrow(_cursor, "priceSatang")
          val _cursorIndexOfDescription: Int = getColumnIndexOrThrow(_cursor, "description")
          val _cursorIndexOfIsAvailable: Int = getColumnIndexOrThrow(_cursor, "isAvailable")
          val _result: MutableList<MenuEntity> = ArrayList<MenuEntity>(_cursor.getCount())
          while (_cursor.moveToNext()) {
            val _item: MenuEntity
            val _tmpId: String
            _tmpId = _cursor.getString(_cursorIndexOfId)
            val _tmpName: String
            _tmpName = _cursor.getString(_cursorIndexOfName)
            val _tmpCategory: String
            _tmpCategory = _cursor.getString(_cursorIndexOfCategory)
            val _tmpPriceSatang: Long
            _tmpPriceSatang = _cursor.getLong(_cursorIndexOfPriceSatang)
            val _tmpDescription: String
            _tmpDescription = _cursor.getString(_cursorIndexOfDescription)
            val _tmpIsAvailable: Boolean
            val _tmp: Int
            _tmp = _cursor.getInt(_cursorIndexOfIsAvailable)
            _tmpIsAvailable = _tmp != 0
            _item = MenuEntity(_tmpId,_tmpName,_tmpCategory,_tmpPriceSatang,_tmpDescription,_tmpIsAvailable)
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
   * Reads the single COUNT(*) value from column 0 of the first row.
   */
  public override suspend fun getMenuCount(): Int {
    val _sql: String = "SELECT COUNT(*) FROM menus"
    val _statement: RoomSQLiteQuery = RoomSQLiteQuery.acquire(_sql, 0)
    val _cancellationSignal: CancellationSignal? = createCancellationSignal()
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, object : Callable<Int> {
      public override fun call(): Int {
        val _cursor: Cursor = query(__db, _statement, false, null)
        try {
          val _result: Int
          // COUNT(*) returns one row even for an empty table, giving 0. The else branch covers a
          // cursor with no rows.
          if (_cursor.moveToFirst()) {
            val _tmp: Int
            _tmp = _cursor.getInt(0)
            _result = _tmp
          } else {
            _result = 0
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
   * Returns an empty list because every column maps directly to String, Long or an Int-stored
   * Boolean, with no converter.
   */
  public companion object {
    @JvmStatic
    public fun getRequiredConverters(): List<Class<*>> = emptyList()
  }
}
