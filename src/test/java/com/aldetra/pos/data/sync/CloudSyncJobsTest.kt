/*
 * Drives the app's cloud calls end to end against a local BackendStandIn server. Before each test
 * the server is started and the client is pointed at it. Most tests then bind the terminal through
 * login, so later calls carry the terminal token held by the device identity manager. Results are
 * checked on the client side (returned Result values, identity fields, the local order DAO) and on
 * the server side (its recorded orders, settlements, cancels and raw requests). Teardown stops the
 * server, clears the base-URL system property and resets the database, so no binding or order
 * carries into the next test.
 */
package com.aldetra.pos.data.sync

import android.app.Activity
import com.aldetra.pos.AldetraApp
import com.aldetra.pos.data.model.CartItem
import com.aldetra.pos.data.model.MenuItem
import com.aldetra.pos.data.model.Order
import com.aldetra.pos.data.repository.createOrderBlock
import com.aldetra.pos.util.MoneyUtil
import com.aldetra.stubs.backend.AppVersionRecord
import com.aldetra.stubs.backend.BackendStandIn
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

/** The cloud jobs through AldetraApp.cloudSyncService / terminalRebindManager against the backend stand-in on 127.0.0.1. */
@RunWith(RobolectricTestRunner::class)
class CloudSyncJobsTest {
    /**
     * JUnit builds a new instance for each test, so every test gets its own BackendStandIn. The
     * application object comes from Robolectric's environment.
     */
    private val app = RuntimeEnvironment.getApplication() as AldetraApp
    private val backend = BackendStandIn()
    /**
     * Both idm and cloud are getters, so every use reads the app's current property instead of a
     * value captured at construction.
     */
    private val idm get() = app.deviceIdentityManager
    private val cloud get() = app.cloudSyncService

    private val basil = MenuItem("M001", "ข้าวกะเพราไก่ ไข่ดาว", "อาหารจานเดียว", 6500L)
    private val tea = MenuItem("M006", "ชาไทยเย็น", "เครื่องดื่ม", 4500L)

    @Before
    fun start() {
        backend.start()
        // This must follow start. It sets the base URL the client reads. The settle-queue test
        // calls it again to undo its own override of CloudSyncContract.PROP_BASE_URL.
        backend.pointClientHere()
    }

    @After
    fun stop() {
        backend.stop()
        // Clearing the property keeps a later test from reusing this stopped server's URL.
        // resetForTesting drops the orders, journals and queue rows this test wrote.
        System.clearProperty(CloudSyncContract.PROP_BASE_URL)
        app.databaseLifecycleManager.resetForTesting()
    }

    /**
     * getOrThrow turns a failed bind into an exception, which fails the calling test at the bind
     * instead of at a later assertion.
     */
    private fun bindByLogin() = runBlocking {
        cloud.selfBindTerminalWithLogin("owner@testkitchen", "owner-pass-1", idm.installationId).getOrThrow()
    }

    /**
     * The helper sums lineTotalSatang over every given item, including lines marked CANCELLED, and
     * passes that one sum in both amount positions. For two basil lines at 6500 satang the sum is
     * 13000. It returns the order id the server assigned, or throws.
     */
    private fun openTable(table: String, vararg items: CartItem): String = runBlocking {
        val subtotal = items.sumOf { it.lineTotalSatang }
        cloud.syncOpenTableOrderToCloud(table, null, items.toList(), idm.terminalToken, 2, subtotal, 0, 0, subtotal, "มาลี").getOrThrow()
    }

    @Test
    fun claimTakesThePortalBindingAndLoginBindsTheTerminal(): Unit = runBlocking {
        // The portal binding targets branch B02 and returns the token that a successful claim must
        // adopt.
        val portalToken = backend.bindInstallation(idm.installationId, "TEST_KN01", "B02")
        val claimed = cloud.claimTerminalBinding(idm.installationId).getOrThrow()
        assertEquals(portalToken, idm.terminalToken)
        // The claim copies the store and branch ids into the identity manager. The branch name is
        // read only from the claim's response.
        assertEquals(listOf("TEST_KN01", "B02", "สาขาริมน้ำ"), listOf(idm.storeId, idm.branchId, claimed.branchName))

        // A wrong password yields a failed Result, and its message is compared verbatim with the
        // server's text.
        assertEquals("ชื่อผู้ใช้หรือรหัสผ่านไม่ถูกต้อง",
            cloud.selfBindTerminalWithLogin("owner@testkitchen", "wrong", idm.installationId).exceptionOrNull()?.message)
        val bound = bindByLogin()
        // The login binding moves the terminal to branch B01 and issues a new token, replacing the
        // one taken from the portal claim.
        assertEquals(listOf("TEST_KN01", "B01"), listOf(idm.storeId, idm.branchId))
        assertEquals(bound.terminalToken, idm.terminalToken)
        assertNotEquals(portalToken, bound.terminalToken)
        assertTrue(idm.isCloudRegistered())
    }

    @Test
    fun cashiersAreListedAddedAndDeleted(): Unit = runBlocking {
        bindByLogin()
        // The server starts with exactly two cashiers, in this order.
        assertEquals(listOf("สมชาย ใจดี", "มาลี ศรีสุข"), cloud.fetchCashiers().getOrThrow().map { it.name })
        val added = cloud.createCashier("ปิติ ยินดี", "ติ", "5555").getOrThrow()
        // The PIN is checked on the server's record, because the returned cashier is only matched
        // by id.
        assertTrue(backend.cashiers().any { it.id == added.id && it.pinCode == "5555" })
        assertTrue(cloud.deleteCashier(added.id).getOrThrow())
        // After the delete the list is back to the two seeded cashiers.
        assertEquals(2, cloud.fetchCashiers().getOrThrow().size)
    }

    @Test
    fun menuDownloadsAvailableItemsAndUpsertChangesIt(): Unit = runBlocking {
        bindByLogin()
        val menu = app.menuRepository.syncMenuWithCloud(cloud, idm.storeId).getOrThrow()
        // (1..8) maps to "M001".."M008", so all eight seeded items must be available and come back
        // in id order.
        assertEquals((1..8).map { "M00$it" }, menu.map { it.id })
        // The English name comes from the server, since the local basil item is built with a Thai
        // name only.
        assertEquals(listOf("Basil Chicken Rice with Fried Egg", 6500L), menu.first().let { listOf(it.nameEn, it.priceSatang) })

        // A null id creates a new item. Resending M006 with available = false makes fetchMenuItems
        // leave it out of the list.
        val added = cloud.upsertMenuItemOnCloud(null, "ผัดไทยกุ้งสด", "อาหารจานเดียว", 9500).getOrThrow()
        cloud.upsertMenuItemOnCloud("M006", "ชาไทยเย็น", "เครื่องดื่ม", 4500, available = false).getOrThrow()
        val ids = cloud.fetchMenuItems(idm.storeId).getOrThrow().map { it.id }
        assertTrue(added.id in ids)
        assertFalse("M006" in ids)
    }

    @Test
    fun tablesAreFetchedCreatedAndOpenedWithAQr(): Unit = runBlocking {
        bindByLogin()
        assertEquals(listOf("1", "2", "3", "4", "5", "6", "VIP1"), cloud.fetchDiningTables(idm.storeId).getOrThrow())
        // The name is sent with surrounding spaces and comes back trimmed, appended after the
        // seeded tables.
        assertTrue(cloud.createDiningTable("  Terrace ").getOrThrow())
        assertEquals("Terrace", cloud.fetchDiningTables(idm.storeId).getOrThrow().last())
        val slip = cloud.openTableSessionAndGetQr("5").getOrThrow()
        // The first session opened on a table is expected to carry QR version 1.
        assertTrue(slip.qrUrl, slip.qrUrl.startsWith("https://order.test-kitchen.example/t/") && slip.qrVersion == 1)
    }

    @Test
    fun openTableOrderComesBackAsUnpaidForTheTableWithoutCancelledLines(): Unit = runBlocking {
        bindByLogin()
        val cancelled = CartItem(tea, 1, kitchenStatus = "CANCELLED")
        // The order is opened under a longer label that ends in 5, and it is looked up below by
        // plain "5".
        val orderId = openTable("โต๊ะ 5", CartItem(basil, 2), cancelled)

        val all = cloud.fetchAllUnpaidOrdersFromCloud().getOrThrow()
        assertEquals(listOf(orderId), all.map { it.order.orderId })
        val table = cloud.fetchUnpaidOrderFromCloud("5").getOrThrow()!!
        assertEquals(listOf("5", "UNPAID", "SYNCED"), table.order.let { listOf(it.tableNumber, it.paymentStatus, it.syncStatus) })
        // The cancelled tea line is absent from the returned items, while the basil line keeps its
        // quantity of 2.
        assertEquals(listOf("ข้าวกะเพราไก่ ไข่ดาว" to 2), table.items.map { it.menuItemName to it.quantity })
        // A table with no unpaid order gives a successful Result holding null, not a failure.
        assertNull(cloud.fetchUnpaidOrderFromCloud("6").getOrThrow())
    }

    @Test
    fun settleReachesTheServerAndTheOfflineQueueFlushesOnceItAnswers(): Unit = runBlocking {
        bindByLogin()
        val paidNow = openTable("1", CartItem(basil, 1))
        assertTrue(cloud.settleOrderOnServer(paidNow, "CASH", 6500).getOrThrow())
        assertEquals("PAID", backend.order(paidNow)!!.status)

        val queued = openTable("2", CartItem(tea, 2))
        // The second entry names an order the server has never seen, so it can only leave the
        // queue through the not-found path.
        PendingSettlementQueue.enqueue(app, PendingSettlementQueue.PendingSettlement(queued, "PROMPTPAY", 9000, 9000, 0, 0, "2"))
        PendingSettlementQueue.enqueue(app, PendingSettlementQueue.PendingSettlement("no-such-order", "CASH", 100, null, null, null, null))
        // Nothing listens on port 1, so every send fails. flushQueue reports 0 removed and both
        // entries stay queued.
        System.setProperty(CloudSyncContract.PROP_BASE_URL, "http://127.0.0.1:1")
        assertEquals(0, PendingSettlementQueue.flushQueue(app, app.cloudSyncService, 1))
        assertEquals(2, PendingSettlementQueue.pendingCount(app))

        backend.pointClientHere()
        // The settled order and the one the server doesn't know (HTTP 404) both leave the queue.
        assertEquals(2, PendingSettlementQueue.flushQueue(app, app.cloudSyncService, 1))
        assertEquals(0, PendingSettlementQueue.pendingCount(app))
        // The queued method "PROMPTPAY" is recorded by the server as "PROMPTPAY_QR", with the
        // 9000-satang amount unchanged.
        assertEquals("PROMPTPAY_QR" to 9000L, backend.settlements().last().let { it.method to it.amountSatang })
    }

    @Test
    fun cancelVoidsTheOrderOnTheServer(): Unit = runBlocking {
        bindByLogin()
        val orderId = openTable("3", CartItem(basil, 1))
        // After the cancel, the order no longer counts as unpaid, and the server records who
        // voided it.
        assertTrue(cloud.cancelOrderOnServer(orderId, reason = "ลูกค้ายกเลิก", voidedBy = "มาลี").getOrThrow())
        assertEquals("มาลี", backend.cancels().single().cancelledBy)
        assertTrue(cloud.fetchAllUnpaidOrdersFromCloud().getOrThrow().isEmpty())
    }

    @Test
    fun removeItemReturnsTheServersNewTotal(): Unit = runBlocking {
        bindByLogin()
        val orderId = openTable("4", CartItem(basil, 2), CartItem(tea, 1))
        // The order holds 2 × 6500 + 4500 = 17500 satang. Removing the tea line leaves 13000, and
        // that number is the server's reply, not a local computation.
        assertEquals(13000L, cloud.removeOrderItemOnServer(orderId, menuName = "ชาไทยเย็น", cashierName = "มาลี").getOrThrow())
        assertEquals("มาลี", backend.removedItems().single().authorizedBy)
    }

    @Test
    fun pendingOrdersSyncOnceAndARepeatedIdempotencyKeyIsAlreadySynced(): Unit = runBlocking {
        bindByLogin()
        val dao = app.database.orderDao()
        // The local order is stored as pending sync, which is why the first batch finds exactly
        // one.
        val order = app.orderRepository.createOrderBlock(listOf(CartItem(tea, 2)), null, null, null, null, null, 0L, 0, 700,
            MoneyUtil.TaxType.EXCLUSIVE, System.currentTimeMillis(), "Takeaway", "CASH", null, "แคชเชียร์", 1)

        val batch = cloud.syncPendingOrders(dao)
        assertEquals(listOf(1, 1, 0), listOf(batch.totalPending, batch.successCount, batch.failedCount))
        assertEquals("SYNCED", dao.getOrderWithItemsById(order.orderId)!!.order.syncStatus)
        // A second run finds nothing pending, because the first run marked the order SYNCED.
        assertEquals(0, cloud.syncPendingOrders(dao).totalPending)

        // Rebuilding the order from its entity keeps its idempotency key. Only the sync status is
        // reset so it is sent again.
        val resent = Order.fromEntity(dao.getOrderWithItemsById(order.orderId)!!).copy(syncStatus = "PENDING_SYNC")
        assertEquals("ALREADY_SYNCED", cloud.syncOrder(resent).getOrThrow().status)
        // The server answers the repeat with ALREADY_SYNCED and still holds one copy. Both
        // requests to the order endpoint carried the same key.
        assertEquals(1, backend.orders().count { it.orderId == order.orderId })
        val keys = backend.requests().filter { it.path == "/api/v1/sync/orders/" }.map { it.headers["x-idempotency-key"] }
        assertEquals(listOf(order.idempotencyKey, order.idempotencyKey), keys)
    }

    @Test
    fun crmMemberIsFoundCreditedAndACouponIsUsedOnce(): Unit = runBlocking {
        bindByLogin()
        // The member is looked up by phone number and comes back with two coupons in a fixed
        // order.
        val member = cloud.lookupCrmMember("0812345678").getOrThrow()
        assertEquals("MB0001", member.memberId)
        assertEquals(listOf("FREETEA-0001", "DISC50-0001"), member.coupons.map { it.code })

        assertEquals(10, cloud.recordCrmPurchase(memberId = "MB0001", purchaseAmountThb = 250.0, orderId = "B01-0009", cashierName = "มาลี").getOrThrow())
        // The purchase returned 10 points and the stored total is 130, so the seeded member held
        // 120 points before.
        assertEquals(130, backend.members().single { it.memberId == "MB0001" }.points)
        assertTrue(cloud.useCrmCoupon("FREETEA-0001").getOrThrow())
        // The second use of the same code fails, so a coupon can be redeemed once.
        assertTrue(cloud.useCrmCoupon("FREETEA-0001").isFailure)
    }

    @Test
    fun dailyReportCountsTodaysPaidBills(): Unit = runBlocking {
        bindByLogin()
        cloud.settleOrderOnServer(openTable("1", CartItem(basil, 2)), "CASH", 13000).getOrThrow()
        cloud.settleOrderOnServer(openTable("2", CartItem(tea, 1)), "CARD", 4500).getOrThrow()

        val day = cloud.fetchCloudDailyDashboard().getOrThrow()
        // Cash 13000 plus card 4500 gives 17500 in total. The basil order sold 2 units against 1
        // tea, so basil leads the best sellers.
        assertEquals(listOf(17500L, 13000L, 4500L), listOf(day.totalSalesSatang, day.cashSalesSatang, day.creditCardSalesSatang))
        assertEquals("ข้าวกะเพราไก่ ไข่ดาว", day.bestSellers.first().menuItemName)
        assertEquals(2, day.paidBills.size)
    }

    @Test
    fun aQueuedCommandIsHandedOutOnce(): Unit = runBlocking {
        bindByLogin()
        backend.queuePendingCommand(idm.installationId, "CALL_STAFF:5:ขอน้ำแข็ง")
        val first = cloud.fetchTerminalConfigAndCommand().getOrThrow()
        // The first fetch returns the queued command together with posConfig, which is read by key
        // as a JSON object.
        assertEquals("CALL_STAFF:5:ขอน้ำแข็ง", first.pendingCommand)
        assertEquals("246810", first.posConfig!!.getString("admin_pin"))
        // A second fetch finds no command, because handing it out removes it from the queue.
        assertNull(cloud.fetchTerminalConfigAndCommand().getOrThrow().pendingCommand)
    }

    @Test
    fun rebindReplacesTheTokenAndIsAcknowledged(): Unit = runBlocking {
        val oldToken = bindByLogin().terminalToken
        val rebind = app.terminalRebindManager

        // A wrong provisioning key gives Unauthorized. The single server-side operation checked
        // below shows that this attempt left no record.
        assertTrue(rebind.executeRebindHandshake("wrong-key") is TerminalRebindManager.RebindResult.Unauthorized)
        val result = rebind.executeRebindHandshake("prov-TEST_KN01-7f3a9c") as TerminalRebindManager.RebindResult.Success
        assertTrue(result.ackCompleted)
        assertNotEquals(oldToken, idm.terminalToken)
        assertEquals(result.token, idm.terminalToken)
        // A successful handshake stores the new token and leaves the rebind state machine in
        // COMPLETED. The server marks its one operation ACKNOWLEDGED.
        assertEquals(RebindFsmState.COMPLETED, idm.getRebindState())
        assertEquals("ACKNOWLEDGED", backend.rebindOperations().single().state)
    }

    @Test
    fun appUpdateIsOfferedForANewerVersionOnly() {
        // A real activity is set up so the update check has a window to show its dialog and toast
        // on.
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        runBlocking { AppUpdateManager.checkForUpdate(activity, this, showUpToDateToast = true) }
        val offer = ShadowAlertDialog.getLatestAlertDialog()
        // The server's default version record is newer, so the check offers it in a dialog whose
        // title names that version.
        assertTrue(shadowOf(offer).title.toString().contains("1.4.1"))

        // Replacing the record with version code 60 makes the same check show the up-to-date toast
        // naming that version instead of a dialog.
        backend.setAppVersion(AppVersionRecord(60, "1.4.0", "https://updates.test-kitchen.example/pos.apk", "", false))
        runBlocking { AppUpdateManager.checkForUpdate(activity, this, showUpToDateToast = true) }
        assertEquals("✅ แอปเป็นเวอร์ชันล่าสุดแล้ว (v1.4.0)", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun underTestANonLoopbackBackendIsRefusedAndAKn01OrderIsNeverSent(): Unit = runBlocking {
        bindByLogin()
        // With the property cleared, the client falls back to its default base URL. Freshly built
        // services refuse it: checkHealth reports the SecurityException as a failed Result, while
        // rebindTerminal throws it.
        System.clearProperty(CloudSyncContract.PROP_BASE_URL)
        assertTrue(CloudSyncService(deviceIdentityManager = idm).checkHealth().exceptionOrNull() is SecurityException)
        assertThrows(SecurityException::class.java) {
            runBlocking { TerminalRebindManager(deviceIdentityManager = idm).rebindTerminal("prov-TEST_KN01-7f3a9c") }
        }

        backend.pointClientHere()
        // Once the URL points at the local server again, the same health check succeeds.
        assertTrue(cloud.checkHealth().getOrThrow())
        // Order's store defaults to the production store KN01.
        val kn01 = Order(orderNumber = "KN-1", table = "1", items = listOf(CartItem(tea)), subtotalSatang = 4500, vatSatang = 0, totalSatang = 4500)
        // ProductionSyncGuard rejects the order before any request leaves, which is why the server
        // recorded no call to the order sync path.
        assertTrue(cloud.syncOrder(kn01).exceptionOrNull() is ProductionSyncGuard.ProductionSyncBlockedException)
        assertTrue(backend.requests().none { it.path == "/api/v1/sync/orders/" })
    }
}
