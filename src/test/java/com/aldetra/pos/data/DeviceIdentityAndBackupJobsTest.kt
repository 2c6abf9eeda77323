/*
 * Runs against the application's own AldetraApp instance, and the After hook resets its database
 * after every test. One test covers the device identity, which is kept in preferences and which a
 * new DeviceIdentityManager reads back. Another covers startup rebind recovery, which stays cached
 * until asked to refresh. The last covers the checkpoint-and-snapshot step of BackupCoordinator on
 * the live Room database.
 */
package com.aldetra.pos.data

import android.database.sqlite.SQLiteDatabase
import com.aldetra.pos.AldetraApp
import com.aldetra.pos.data.backup.BackupCoordinator
import com.aldetra.pos.data.backup.CheckpointBusyException
import com.aldetra.pos.data.local.device.DeviceIdentityManager
import com.aldetra.pos.data.model.CartItem
import com.aldetra.pos.data.model.MenuItem
import com.aldetra.pos.data.sync.RebindFsmState
import java.io.File
import java.security.MessageDigest
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Device identity in preferences, AldetraApp's startup rebind recovery, and the WAL snapshot of the app's database. */
@RunWith(RobolectricTestRunner::class)
class DeviceIdentityAndBackupJobsTest {
    private val app = RuntimeEnvironment.getApplication() as AldetraApp

    /**
     * Resets the database between tests, so rows from one test do not reach the next.
     */
    @After
    fun close() = app.databaseLifecycleManager.resetForTesting()

    @Test
    fun identityIsPersistedAndGuardedOnceOrdersExist(): Unit = runBlocking {
        val first = DeviceIdentityManager(app)
        val installationId = first.installationId
        first.updateConfiguration("STORE1", "BR1", "T9")
        first.setTerminalTokenDurable("tok-1")

        // A second manager built on the same application reads back all five values, including the
        // installation ID created by the first one.
        val again = DeviceIdentityManager(app)
        assertEquals(listOf("STORE1", "BR1", "T9", installationId, "tok-1"),
            listOf(again.storeId, again.branchId, again.terminalId, again.installationId, again.terminalToken))

        // When the order-count provider reports existing orders, a plain identity change throws
        // and the old terminal ID stays.
        assertThrows(IllegalStateException::class.java) {
            runBlocking { again.updateConfiguration("S2", "B2", "T2", existingOrderCountProvider = { 3 }) }
        }
        assertEquals("T9", again.terminalId)
        // forceOverride lets the change through despite the three existing orders.
        again.updateConfiguration("S2", "B2", "T2", existingOrderCountProvider = { 3 }, forceOverride = true)
        assertEquals("T2", again.getTerminalId())

        assertFalse(again.isCloudRegistered())
        // In this named overload, storeCode and storeId end up as the manager's storeId and
        // branchId, and isActive = true marks the device as registered with the backend.
        again.updateConfiguration(storeCode = "S3", storeId = "B3", terminalId = "T3", isActive = true)
        assertEquals(listOf("S3", "B3", true), listOf(DeviceIdentityManager(app).storeId, again.branchId, again.isCloudRegistered()))
    }

    @Test
    fun startupRecoveryIsCachedUntilRefreshedAndHandsPendingStatesToTheRebindManager(): Unit = runBlocking {
        val fresh = app.executeStartupRebindRecovery()
        assertEquals(listOf(true, RebindFsmState.NOT_STARTED, false), listOf(fresh.success, fresh.state, fresh.requiresAdminAction))

        app.deviceIdentityManager.setRebindStateDurable(RebindFsmState.COMMITTED_PENDING_ACK, opId = "op-1")
        // The cached result comes back even though the state has changed, until a refresh is
        // forced.
        assertEquals(RebindFsmState.NOT_STARTED, app.executeStartupRebindRecovery().state)

        val pending = app.executeStartupRebindRecovery(forceRefresh = true)
        // A pending committed state is reported as not successful, with its operation ID, and
        // needs admin action.
        assertEquals(listOf(false, RebindFsmState.COMMITTED_PENDING_ACK, "op-1", true),
            listOf(pending.success, pending.state, pending.operationId, pending.requiresAdminAction))
        assertEquals(pending, app.lastStartupRecoveryResult)
    }

    @Test
    fun snapshotCopiesTheCheckpointedDatabaseWithItsSha256AndRefusesABusyCheckpoint(): Unit = runBlocking {
        // Two 4000-satang items make 8000, and 7% VAT (560) gives the 8560 that the snapshot must
        // contain.
        val order = app.orderRepository.createOrder("Takeaway", listOf(CartItem(MenuItem("m1", "Coke", "Drinks", 4000L), 2)))
        val db = app.database.openHelper.writableDatabase
        val live = File(db.path!!)
        val staging = File(app.cacheDir, "backup")

        val snap = app.backupCoordinator.executeCheckpointAndSnapshot(db, live, staging)

        assertEquals(File(staging, live.name), snap.snapshotFile)
        // busy = 0 means the checkpoint moved every write-ahead-log page into the main file.
        assertEquals(0, snap.busy)
        // The expected SHA-256 is the lower-case hex of the digest of the snapshot's bytes.
        val digest = MessageDigest.getInstance("SHA-256").digest(snap.snapshotFile.readBytes()).joinToString("") { "%02x".format(it) }
        assertEquals(digest, snap.sha256)
        // Opening the copy read-only and finding the order shows that recent writes reached the
        // copied file.
        SQLiteDatabase.openDatabase(snap.snapshotFile.path, null, SQLiteDatabase.OPEN_READONLY).use { copy ->
            copy.rawQuery("SELECT orderNumber, totalSatang FROM orders", null).use { c ->
                assertTrue(c.moveToFirst())
                assertEquals(order.orderNumber to 8560L, c.getString(0) to c.getLong(1))
            }
        }

        assertThrows(CheckpointBusyException::class.java) {
            runBlocking { app.backupCoordinator.executeCheckpointAndSnapshot(db, live, staging, simulateBusyForTesting = true) }
        }
        // A failed busy checkpoint leaves the coordinator in RUNNING, as this assert shows.
        assertEquals(BackupCoordinator.State.RUNNING, app.backupCoordinator.state)
        // The writer lock can still be taken after the failure, so it was not left held.
        assertEquals(1, app.backupCoordinator.withWriterLock { 1 })
    }
}
