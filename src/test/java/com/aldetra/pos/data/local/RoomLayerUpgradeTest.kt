/*
 * Builds a version 7 database file by hand with the platform SQLite API, then opens it through the
 * app's Room database to show that the upgrade leaves existing rows readable and accepts new
 * writes. The file has to be written before anything queries app.database, because that first
 * query opens the file and runs the migration. If Room had created the file first, the
 * hand-written CREATE TABLE statements would fail on tables that already exist. Afterwards the
 * test reads the old order, its item and the open shift back through the DAOs, then settles the
 * order under that shift and finds it through the per-shift query.
 */
package com.aldetra.pos.data.local

import android.database.sqlite.SQLiteDatabase
import com.aldetra.pos.AldetraApp
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** A version 7 install opened by this build: MIGRATION_7_8 runs, Room validates the schema and the rows stay. */
@RunWith(RobolectricTestRunner::class)
class RoomLayerUpgradeTest {
    /**
     * Robolectric's application object is the real AldetraApp, so app.database is the Room
     * database the app builds, with its migrations.
     */
    private val app = RuntimeEnvironment.getApplication() as AldetraApp

    /**
     * Runs the lifecycle manager's test reset after each test, since this test opened app.database
     * on a file it built itself.
     */
    @After
    fun close() = app.databaseLifecycleManager.resetForTesting()

    // The tables as migrations 1-7 leave them: no orders.cashierName yet, plus the indices added by MIGRATION_5_6/6_7.
    private val version7 = listOf(
        "CREATE TABLE orders (orderId TEXT NOT NULL PRIMARY KEY, orderNumber TEXT NOT NULL, sequenceNumber INTEGER NOT NULL, storeCode TEXT NOT NULL, branchId TEXT NOT NULL DEFAULT 'B01', terminalId TEXT NOT NULL, deviceInstallationId TEXT NOT NULL DEFAULT '', idempotencyKey TEXT NOT NULL DEFAULT '', tableNumber TEXT NOT NULL, taxType TEXT NOT NULL DEFAULT 'EXCLUSIVE', subtotalSatang INTEGER NOT NULL, vatSatang INTEGER NOT NULL, totalSatang INTEGER NOT NULL, timestamp INTEGER NOT NULL, paymentMethod TEXT NOT NULL, syncStatus TEXT NOT NULL, retryCount INTEGER NOT NULL DEFAULT 0, lastSyncAttemptTimestamp INTEGER, syncErrorMessage TEXT, printStatus TEXT NOT NULL, printCount INTEGER NOT NULL, orderSource TEXT NOT NULL DEFAULT 'POS_COUNTER', paymentStatus TEXT NOT NULL DEFAULT 'PAID', customerNote TEXT NOT NULL DEFAULT '', remotePrintJobId TEXT, activePrintClaimId TEXT, shiftId TEXT, guestCount INTEGER NOT NULL DEFAULT 1, tableStatus TEXT NOT NULL DEFAULT 'OPEN')",
        "CREATE UNIQUE INDEX index_orders_orderNumber ON orders (orderNumber)",
        "CREATE UNIQUE INDEX index_orders_idempotencyKey ON orders (idempotencyKey)",
        "CREATE INDEX index_orders_storeCode_branchId_terminalId_sequenceNumber ON orders (storeCode, branchId, terminalId, sequenceNumber)",
        "CREATE INDEX index_orders_timestamp ON orders (timestamp)",
        "CREATE INDEX index_orders_syncStatus ON orders (syncStatus)",
        "CREATE INDEX index_orders_shiftId ON orders (shiftId)",
        "CREATE INDEX index_orders_tableNumber_paymentStatus ON orders (tableNumber, paymentStatus)",
        "CREATE TABLE order_items (id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, orderId TEXT NOT NULL, menuItemId TEXT NOT NULL, menuItemName TEXT NOT NULL, category TEXT NOT NULL, unitPriceSatang INTEGER NOT NULL, quantity INTEGER NOT NULL, lineTotalSatang INTEGER NOT NULL, itemNote TEXT NOT NULL DEFAULT '', isSentToKitchen INTEGER NOT NULL DEFAULT 0, kitchenStatus TEXT NOT NULL DEFAULT 'PENDING', round INTEGER NOT NULL DEFAULT 1, sentAtTimestamp INTEGER, FOREIGN KEY(orderId) REFERENCES orders(orderId) ON DELETE CASCADE)",
        "CREATE INDEX index_order_items_orderId ON order_items (orderId)",
        "CREATE INDEX index_order_items_menuItemId ON order_items (menuItemId)",
        "CREATE INDEX index_order_items_orderId_isSentToKitchen ON order_items (orderId, isSentToKitchen)",
        "CREATE TABLE menus (id TEXT NOT NULL PRIMARY KEY, name TEXT NOT NULL, category TEXT NOT NULL, priceSatang INTEGER NOT NULL, description TEXT NOT NULL, isAvailable INTEGER NOT NULL)",
        "CREATE TABLE print_logs (id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, orderId TEXT NOT NULL, attemptTimestamp INTEGER NOT NULL, isReprint INTEGER NOT NULL, status TEXT NOT NULL, message TEXT NOT NULL, FOREIGN KEY (orderId) REFERENCES orders (orderId) ON DELETE CASCADE)",
        "CREATE INDEX index_print_logs_orderId ON print_logs (orderId)",
        "CREATE TABLE local_print_job_journal (jobId TEXT NOT NULL PRIMARY KEY, claimId TEXT NOT NULL, orderId TEXT NOT NULL, orderNumber TEXT NOT NULL, tableNumber TEXT NOT NULL, storeCode TEXT NOT NULL, branchId TEXT NOT NULL, terminalId TEXT NOT NULL, deviceInstallationId TEXT NOT NULL, isReprint INTEGER NOT NULL, reprintCount INTEGER NOT NULL, attemptCount INTEGER NOT NULL, localStage TEXT NOT NULL, pendingReportOutcome TEXT, lastErrorCode TEXT, lastErrorMessage TEXT, manualReason TEXT, claimedAtTimestamp INTEGER NOT NULL, updatedAtTimestamp INTEGER NOT NULL)",
        "CREATE INDEX index_local_print_job_journal_claimId ON local_print_job_journal (claimId)",
        "CREATE INDEX index_local_print_job_journal_orderId ON local_print_job_journal (orderId)",
        "CREATE INDEX index_local_print_job_journal_localStage ON local_print_job_journal (localStage)",
        "CREATE TABLE shifts (shiftId TEXT NOT NULL PRIMARY KEY, shiftNumber INTEGER NOT NULL, storeCode TEXT NOT NULL, branchId TEXT NOT NULL, terminalId TEXT NOT NULL, cashierName TEXT NOT NULL, openedAtTimestamp INTEGER NOT NULL, closedAtTimestamp INTEGER, status TEXT NOT NULL, startingCashSatang INTEGER NOT NULL, cashSalesSatang INTEGER NOT NULL, promptPaySalesSatang INTEGER NOT NULL, creditCardSalesSatang INTEGER NOT NULL, totalSalesSatang INTEGER NOT NULL, cashOrderCount INTEGER NOT NULL, promptPayOrderCount INTEGER NOT NULL, creditCardOrderCount INTEGER NOT NULL, totalOrderCount INTEGER NOT NULL, expectedCashSatang INTEGER NOT NULL, actualCashCountedSatang INTEGER, cashDifferenceSatang INTEGER, notes TEXT NOT NULL DEFAULT '', syncStatus TEXT NOT NULL DEFAULT 'PENDING_SYNC')",
        "CREATE INDEX index_shifts_shiftNumber ON shifts (shiftNumber)",
        "CREATE INDEX index_shifts_status ON shifts (status)",
        "CREATE INDEX index_shifts_openedAtTimestamp ON shifts (openedAtTimestamp)",
        "CREATE INDEX index_shifts_storeCode_branchId_terminalId ON shifts (storeCode, branchId, terminalId)",
        "INSERT INTO orders (orderId, orderNumber, sequenceNumber, storeCode, terminalId, tableNumber, subtotalSatang, vatSatang, totalSatang, timestamp, paymentMethod, syncStatus, printStatus, printCount, paymentStatus, tableStatus) VALUES ('o7', 'N-7', 7, 'KN01', 'T01', '5', 10000, 700, 10700, 1000, 'CASH', 'PENDING_SYNC', 'PRINTED', 1, 'UNPAID', 'OPEN')",
        "INSERT INTO order_items (orderId, menuItemId, menuItemName, category, unitPriceSatang, quantity, lineTotalSatang, isSentToKitchen, kitchenStatus, round) VALUES ('o7', 'm1', 'Rice', 'Food', 5000, 2, 10000, 1, 'PRINTED', 1)",
        "INSERT INTO shifts (shiftId, shiftNumber, storeCode, branchId, terminalId, cashierName, openedAtTimestamp, status, startingCashSatang, cashSalesSatang, promptPaySalesSatang, creditCardSalesSatang, totalSalesSatang, cashOrderCount, promptPayOrderCount, creditCardOrderCount, totalOrderCount, expectedCashSatang) VALUES ('sh7', 3, 'KN01', 'B01', 'T01', 'Ann', 500, 'OPEN', 100, 0, 0, 0, 0, 0, 0, 0, 0, 100)",
        "CREATE TABLE room_master_table (id INTEGER PRIMARY KEY, identity_hash TEXT)",
        "INSERT INTO room_master_table (id, identity_hash) VALUES (42, 'version-7-hash')",
        "PRAGMA user_version = 7"
    )

    /**
     * The path runs in three steps: write the version 7 file, open it through Room, then read old
     * rows and write new ones. The first step must finish before app.database is queried.
     */
    @Test
    fun version7DatabaseUpgradesKeepingItsRowsAndTakesNewWrites(): Unit = runBlocking {
        // The file name AldetraDatabase.getDatabase uses when the app opens it.
        val file = app.getDatabasePath("aldetra_pos_v4.db")
        // getDatabasePath only builds the path. openOrCreateDatabase cannot create the file if its
        // directory does not exist yet, as in a fresh Robolectric app.
        file.parentFile?.mkdirs()
        SQLiteDatabase.openOrCreateDatabase(file, null).use { db -> version7.forEach(db::execSQL) }

        // The first query through this DAO opens the hand-built file. MIGRATION_7_8 and Room's
        // schema validation therefore run before any row is read, and a schema that failed
        // validation would throw here instead of returning data.
        val dao = app.database.orderDao()
        // The !! makes the test fail at once if the migration dropped the order row.
        val kept = dao.getOrderWithItemsById("o7")!!
        // cashierName did not exist at version 7, so the value read back is the one the migration
        // gives existing rows. paymentStatus and totalSatang come through unchanged from the
        // inserted row.
        assertEquals(listOf("แคชเชียร์", "UNPAID", 10700L), listOf(kept.order.cashierName, kept.order.paymentStatus, kept.order.totalSatang))
        assertEquals(listOf("Rice"), kept.items.map { it.menuItemName })
        // The shift inserted with status OPEN is still found as the current open shift after the
        // upgrade.
        assertEquals("Ann", app.database.shiftDao().getCurrentOpenShift()!!.cashierName)

        // Settling writes through the migrated schema, including the new cashierName column. It
        // pays the order in cash under sh7 with 2 guests and totals 10000, 700 and 10700, passes
        // the items just read, and stamps the paid time 2000.
        dao.settleExistingOrderWithItems("o7", "CASH", "sh7", "Ann", 2, 10000, 700, 10700, kept.items, paidTimestamp = 2000L)
        // Only the settled, now PAID row appears in the per-shift paid query; while it was UNPAID
        // it would not.
        assertEquals(listOf("o7"), dao.getPaidOrdersByShiftId("sh7").map { it.orderId })
    }
}
