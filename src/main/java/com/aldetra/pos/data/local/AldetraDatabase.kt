/*
 * Defines the app's Room database: six entity tables, three DAO accessors, one lazily built
 * instance shared across the process, and the schema migrations that bring older database files up
 * to version 8. getDatabase builds the instance once under a lock and registers every migration.
 * Room then chains registered migrations from the file's stored version to 8, and falls back to
 * wiping the database only when the file is newer. Later steps re-add columns through
 * addColumnIfNotExists, so they also work on files where a column already exists. The two
 * multi-step migrations (5 to 7, 6 to 8) just call the single steps in order.
 */
package com.aldetra.pos.data.local

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase
import com.aldetra.pos.data.local.dao.MenuDao
import com.aldetra.pos.data.local.dao.OrderDao
import com.aldetra.pos.data.local.dao.PosShiftDao
import com.aldetra.pos.data.local.entity.MenuEntity
import com.aldetra.pos.data.local.entity.OrderEntity
import com.aldetra.pos.data.local.entity.OrderItemEntity
import com.aldetra.pos.data.local.entity.PosShiftEntity
import com.aldetra.pos.data.local.entity.PrintAttemptLogEntity
import com.aldetra.pos.data.local.entity.QrPrintJobJournalEntity

/**
 * The version must equal the highest end version among the migrations, which is 8. After a
 * migration runs, Room checks the resulting tables and indices against these entity classes and
 * fails the open on any mismatch. Every column, default and index name written in SQL below
 * therefore has to match the entities exactly.
 */
@Database(entities = [OrderEntity::class, OrderItemEntity::class, MenuEntity::class, PrintAttemptLogEntity::class, PosShiftEntity::class, QrPrintJobJournalEntity::class], version = 8, exportSchema = true)
abstract class AldetraDatabase : RoomDatabase() {

    /**
     * Room generates the bodies of these abstract accessors, and each returns a DAO bound to this
     * database instance.
     */
    abstract fun orderDao(): OrderDao
    abstract fun menuDao(): MenuDao
    abstract fun shiftDao(): PosShiftDao

    companion object {
        /**
         * getDatabase's default file name is a different string, so a caller wanting this name
         * must pass it explicitly.
         */
        const val DATABASE_NAME = "aldetra_pos.db"

        /**
         * Volatile makes a write from inside the synchronized block visible to the unlocked
         * fast-path read in getDatabase on other threads.
         */
        @Volatile
        private var INSTANCE: AldetraDatabase? = null

        /**
         * Uses double-checked locking, so only the first successful call builds the database. That
         * first call decides the file name; later calls return the same instance whatever name or
         * context they pass. The application context is used so the instance does not keep an
         * Activity alive.
         */
        fun getDatabase(context: Context, databaseName: String = "aldetra_pos_v4.db"): AldetraDatabase {
            return INSTANCE ?: synchronized(this) {
                // Checks again under the lock, because another thread may have built the instance
                // while this one waited. The return leaves getDatabase directly with that
                // instance.
                INSTANCE?.let { return it }
                // Building does not open the file; Room opens it on first use. Migrations, and any
                // error from a missing upgrade path, therefore appear at the first DAO call. A
                // file with a version above 8 is dropped and recreated, and its data is lost.
                val instance = Room.databaseBuilder(
                    context.applicationContext,
                    AldetraDatabase::class.java,
                    databaseName
                )
                .addMigrations(
                    MIGRATION_1_2,
                    MIGRATION_2_3,
                    MIGRATION_3_4,
                    MIGRATION_4_5,
                    MIGRATION_5_6,
                    MIGRATION_6_7,
                    MIGRATION_5_7,
                    MIGRATION_7_8,
                    MIGRATION_6_8
                )
                .fallbackToDestructiveMigrationOnDowngrade()
                .addCallback(DatabaseCallback())
                .build()
                // Publishes the instance before leaving the lock, so later callers take the fast
                // path.
                INSTANCE = instance
                instance
            }
        }

        /**
         * Each new NOT NULL column carries a DEFAULT, because SQLite cannot add a NOT NULL column
         * to a table that has rows unless a default is given.
         */
        val MIGRATION_1_2 = object : Migration(1, 2) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // Add new columns to existing orders table
                db.execSQL("ALTER TABLE orders ADD COLUMN branchId TEXT NOT NULL DEFAULT 'B01'")
                db.execSQL("ALTER TABLE orders ADD COLUMN deviceInstallationId TEXT NOT NULL DEFAULT ''")
                // Every existing row first gets '' here. The update below then copies orderId into
                // the key, so the unique index can be built afterwards.
                db.execSQL("ALTER TABLE orders ADD COLUMN idempotencyKey TEXT NOT NULL DEFAULT ''")
                db.execSQL("ALTER TABLE orders ADD COLUMN taxType TEXT NOT NULL DEFAULT 'EXCLUSIVE'")
                db.execSQL("ALTER TABLE orders ADD COLUMN retryCount INTEGER NOT NULL DEFAULT 0")
                db.execSQL("ALTER TABLE orders ADD COLUMN lastSyncAttemptTimestamp INTEGER")
                db.execSQL("ALTER TABLE orders ADD COLUMN syncErrorMessage TEXT")

                // Populate idempotencyKey with orderId for existing rows to prevent conflicts
                db.execSQL("UPDATE orders SET idempotencyKey = orderId WHERE idempotencyKey = ''")

                // Drop old index
                db.execSQL("DROP INDEX IF EXISTS index_orders_storeCode_terminalId_sequenceNumber")

                // Create updated composite and unique indexes
                db.execSQL("CREATE INDEX IF NOT EXISTS index_orders_storeCode_branchId_terminalId_sequenceNumber ON orders (storeCode, branchId, terminalId, sequenceNumber)")
                // This must come after the backfill. Three old orders all holding '' would break
                // the unique index; after the copy they hold their own three orderId values.
                db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS index_orders_idempotencyKey ON orders (idempotencyKey)")

                // Create print_logs table
                db.execSQL("""
                    CREATE TABLE IF NOT EXISTS print_logs (
                        id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,
                        orderId TEXT NOT NULL,
                        attemptTimestamp INTEGER NOT NULL,
                        isReprint INTEGER NOT NULL,
                        status TEXT NOT NULL,
                        message TEXT NOT NULL,
                        FOREIGN KEY (orderId) REFERENCES orders (orderId) ON DELETE CASCADE
                    )
                """.trimIndent())
                // The orderId index backs the foreign key column. ON DELETE CASCADE removes an
                // order's print_logs rows together with the order whenever foreign keys are
                // enforced.
                db.execSQL("CREATE INDEX IF NOT EXISTS index_print_logs_orderId ON print_logs (orderId)")
            }
        }

        /**
         * Orders that existed before this step default to counter-sourced and PAID, with an empty
         * customer note. The two print-job id columns start as null.
         */
        val MIGRATION_2_3 = object : Migration(2, 3) {
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL("ALTER TABLE orders ADD COLUMN orderSource TEXT NOT NULL DEFAULT 'POS_COUNTER'")
                db.execSQL("ALTER TABLE orders ADD COLUMN paymentStatus TEXT NOT NULL DEFAULT 'PAID'")
                db.execSQL("ALTER TABLE orders ADD COLUMN customerNote TEXT NOT NULL DEFAULT ''")
                db.execSQL("ALTER TABLE orders ADD COLUMN remotePrintJobId TEXT")
                db.execSQL("ALTER TABLE orders ADD COLUMN activePrintClaimId TEXT")

                db.execSQL("ALTER TABLE order_items ADD COLUMN itemNote TEXT NOT NULL DEFAULT ''")

                db.execSQL("""
                    CREATE TABLE IF NOT EXISTS local_print_job_journal (
                        jobId TEXT NOT NULL PRIMARY KEY,
                        claimId TEXT NOT NULL,
                        orderId TEXT NOT NULL,
                        orderNumber TEXT NOT NULL,
                        tableNumber TEXT NOT NULL,
                        storeCode TEXT NOT NULL,
                        branchId TEXT NOT NULL,
                        terminalId TEXT NOT NULL,
                        deviceInstallationId TEXT NOT NULL,
                        isReprint INTEGER NOT NULL,
                        reprintCount INTEGER NOT NULL,
                        attemptCount INTEGER NOT NULL,
                        localStage TEXT NOT NULL,
                        pendingReportOutcome TEXT,
                        lastErrorCode TEXT,
                        lastErrorMessage TEXT,
                        manualReason TEXT,
                        claimedAtTimestamp INTEGER NOT NULL,
                        updatedAtTimestamp INTEGER NOT NULL
                    )
                """.trimIndent())
                // These three indices must match the journal entity's declared indices in name and
                // column, or Room's check after migration fails.
                db.execSQL("CREATE INDEX IF NOT EXISTS index_local_print_job_journal_claimId ON local_print_job_journal (claimId)")
                db.execSQL("CREATE INDEX IF NOT EXISTS index_local_print_job_journal_orderId ON local_print_job_journal (orderId)")
                db.execSQL("CREATE INDEX IF NOT EXISTS index_local_print_job_journal_localStage ON local_print_job_journal (localStage)")
            }
        }

        /**
         * Adds a nullable shiftId to orders, so orders made before shifts existed belong to no
         * shift, and creates the shifts table.
         */
        val MIGRATION_3_4 = object : Migration(3, 4) {
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL("ALTER TABLE orders ADD COLUMN shiftId TEXT")
                db.execSQL("CREATE INDEX IF NOT EXISTS index_orders_shiftId ON orders (shiftId)")

                // All money amounts are stored as INTEGER. Closing values such as
                // closedAtTimestamp, actualCashCountedSatang and cashDifferenceSatang are
                // nullable, so an open shift leaves them null.
                db.execSQL("""
                    CREATE TABLE IF NOT EXISTS shifts (
                        shiftId TEXT NOT NULL PRIMARY KEY,
                        shiftNumber INTEGER NOT NULL,
                        storeCode TEXT NOT NULL,
                        branchId TEXT NOT NULL,
                        terminalId TEXT NOT NULL,
                        cashierName TEXT NOT NULL,
                        openedAtTimestamp INTEGER NOT NULL,
                        closedAtTimestamp INTEGER,
                        status TEXT NOT NULL,
                        startingCashSatang INTEGER NOT NULL,
                        cashSalesSatang INTEGER NOT NULL,
                        promptPaySalesSatang INTEGER NOT NULL,
                        creditCardSalesSatang INTEGER NOT NULL,
                        totalSalesSatang INTEGER NOT NULL,
                        cashOrderCount INTEGER NOT NULL,
                        promptPayOrderCount INTEGER NOT NULL,
                        creditCardOrderCount INTEGER NOT NULL,
                        totalOrderCount INTEGER NOT NULL,
                        expectedCashSatang INTEGER NOT NULL,
                        actualCashCountedSatang INTEGER,
                        cashDifferenceSatang INTEGER,
                        notes TEXT NOT NULL DEFAULT '',
                        syncStatus TEXT NOT NULL DEFAULT 'PENDING_SYNC'
                    )
                """.trimIndent())
                db.execSQL("CREATE INDEX IF NOT EXISTS index_shifts_shiftNumber ON shifts (shiftNumber)")
                db.execSQL("CREATE INDEX IF NOT EXISTS index_shifts_status ON shifts (status)")
                db.execSQL("CREATE INDEX IF NOT EXISTS index_shifts_openedAtTimestamp ON shifts (openedAtTimestamp)")
                db.execSQL("CREATE INDEX IF NOT EXISTS index_shifts_storeCode_branchId_terminalId ON shifts (storeCode, branchId, terminalId)")
            }
        }

        /**
         * Each existing order gets a guestCount of 1.
         */
        val MIGRATION_4_5 = object : Migration(4, 5) {
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL("ALTER TABLE orders ADD COLUMN guestCount INTEGER NOT NULL DEFAULT 1")
            }
        }

        fun addColumnIfNotExists(db: SupportSQLiteDatabase, table: String, column: String, typeAndConstraints: String) {
            var exists = false
            db.query("PRAGMA table_info(`$table`)").use { cursor ->
                while (cursor.moveToNext()) {
                    // getColumnIndex returns -1 when the cursor has no such column; that row is
                    // then skipped rather than read.
                    val nameIndex = cursor.getColumnIndex("name")
                    if (nameIndex >= 0) {
                        val colName = cursor.getString(nameIndex)
                        if (colName.equals(column, ignoreCase = true)) {
                            exists = true
                            break
                        }
                    }
                }
            }
            if (!exists) {
                db.execSQL("ALTER TABLE `$table` ADD COLUMN `$column` $typeAndConstraints")
            }
        }

        /**
         * Each column is added only if missing. The updates that follow depend on tableStatus,
         * isSentToKitchen and kitchenStatus already existing.
         */
        val MIGRATION_5_6 = object : Migration(5, 6) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // Add parked bill fields to order_items table defensively
                addColumnIfNotExists(db, "order_items", "isSentToKitchen", "INTEGER NOT NULL DEFAULT 0")
                addColumnIfNotExists(db, "order_items", "kitchenStatus", "TEXT NOT NULL DEFAULT 'PENDING'")
                addColumnIfNotExists(db, "order_items", "round", "INTEGER NOT NULL DEFAULT 1")
                addColumnIfNotExists(db, "order_items", "sentAtTimestamp", "INTEGER")

                // Add tableStatus to orders table defensively
                addColumnIfNotExists(db, "orders", "tableStatus", "TEXT NOT NULL DEFAULT 'OPEN'")

                // Close paid orders and mark items of paid and QR-table orders as already sent to the kitchen
                try {
                    // Any exception from these three updates is caught and ignored. The migration
                    // then goes on to create the indices regardless.
                    db.execSQL("UPDATE orders SET tableStatus = 'CLOSED' WHERE paymentStatus = 'PAID'")
                    // Without this, existing items would keep the defaults of 0 and 'PENDING'. For
                    // example, a paid order with three items ends with all three at
                    // isSentToKitchen = 1 and 'PRINTED'; a QR_TABLE order is marked the same way
                    // whether paid or not.
                    db.execSQL("UPDATE order_items SET isSentToKitchen = 1, kitchenStatus = 'PRINTED' WHERE orderId IN (SELECT orderId FROM orders WHERE paymentStatus = 'PAID')")
                    db.execSQL("UPDATE order_items SET isSentToKitchen = 1, kitchenStatus = 'PRINTED' WHERE orderId IN (SELECT orderId FROM orders WHERE orderSource = 'QR_TABLE')")
                } catch (_: Exception) {}

                // IF NOT EXISTS lets MIGRATION_6_7 issue the same statements again without error.
                db.execSQL("CREATE INDEX IF NOT EXISTS index_orders_tableNumber_paymentStatus ON orders (tableNumber, paymentStatus)")
                db.execSQL("CREATE INDEX IF NOT EXISTS index_order_items_orderId_isSentToKitchen ON order_items (orderId, isSentToKitchen)")
            }
        }

        /**
         * Repeats the 5-to-6 additions plus guestCount, each a no-op when the column is present.
         * The updates run again on every database that takes this step, so every paid order is
         * reset to CLOSED. The items of paid and QR_TABLE orders are likewise marked sent and
         * 'PRINTED' again.
         */
        val MIGRATION_6_7 = object : Migration(6, 7) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // Defensive backfills for columns introduced in prior migrations
                addColumnIfNotExists(db, "order_items", "isSentToKitchen", "INTEGER NOT NULL DEFAULT 0")
                addColumnIfNotExists(db, "order_items", "kitchenStatus", "TEXT NOT NULL DEFAULT 'PENDING'")
                addColumnIfNotExists(db, "order_items", "round", "INTEGER NOT NULL DEFAULT 1")
                addColumnIfNotExists(db, "order_items", "sentAtTimestamp", "INTEGER")
                
                addColumnIfNotExists(db, "orders", "tableStatus", "TEXT NOT NULL DEFAULT 'OPEN'")
                addColumnIfNotExists(db, "orders", "guestCount", "INTEGER NOT NULL DEFAULT 1")

                // Close paid orders and mark items of paid and QR-table orders as already sent to the kitchen
                try {
                    db.execSQL("UPDATE orders SET tableStatus = 'CLOSED' WHERE paymentStatus = 'PAID'")
                    db.execSQL("UPDATE order_items SET isSentToKitchen = 1, kitchenStatus = 'PRINTED' WHERE orderId IN (SELECT orderId FROM orders WHERE paymentStatus = 'PAID')")
                    db.execSQL("UPDATE order_items SET isSentToKitchen = 1, kitchenStatus = 'PRINTED' WHERE orderId IN (SELECT orderId FROM orders WHERE orderSource = 'QR_TABLE')")
                } catch (_: Exception) {}

                db.execSQL("CREATE INDEX IF NOT EXISTS index_orders_tableNumber_paymentStatus ON orders (tableNumber, paymentStatus)")
                db.execSQL("CREATE INDEX IF NOT EXISTS index_order_items_orderId_isSentToKitchen ON order_items (orderId, isSentToKitchen)")
            }
        }

        /**
         * Calling the two steps back to back works because the second step's column additions find
         * the columns already present and skip them.
         */
        val MIGRATION_5_7 = object : Migration(5, 7) {
            override fun migrate(db: SupportSQLiteDatabase) {
                MIGRATION_5_6.migrate(db)
                MIGRATION_6_7.migrate(db)
            }
        }

        /**
         * Orders that existed before this step get the fixed default label as their cashierName.
         */
        val MIGRATION_7_8 = object : Migration(7, 8) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // Defensively add cashierName column
                addColumnIfNotExists(db, "orders", "cashierName", "TEXT NOT NULL DEFAULT 'แคชเชียร์'")
            }
        }

        /**
         * Reuses the single-step objects, so any change to MIGRATION_6_7 or MIGRATION_7_8 also
         * changes this path.
         */
        val MIGRATION_6_8 = object : Migration(6, 8) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // Runs the 6 to 7 and 7 to 8 migrations in sequence
                MIGRATION_6_7.migrate(db)
                MIGRATION_7_8.migrate(db)
            }
        }

        /**
         * Resets the singleton for unit test isolation.
         */
        fun resetInstanceForTesting() {
            // The instance is closed before the reference is cleared, so the next getDatabase call
            // builds and opens a fresh database.
            INSTANCE?.close()
            INSTANCE = null
        }

        /**
         * Both overrides only call super, so the registered callback adds nothing beyond Room's
         * default create and open handling.
         */
        private class DatabaseCallback : RoomDatabase.Callback() {
            override fun onCreate(db: SupportSQLiteDatabase) {
                super.onCreate(db)
            }

            override fun onOpen(db: SupportSQLiteDatabase) {
                super.onOpen(db)
            }
        }
    }
}
