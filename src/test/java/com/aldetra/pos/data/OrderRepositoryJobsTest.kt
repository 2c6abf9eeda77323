/*
 * Runs the order jobs against AldetraApp.orderRepository and the DAO of the app's own Room
 * database, resetting the database after every test. Counter orders come from createOrderBlock and
 * open tables from saveOrUpdateOpenTableInternal, and the tests then read rows back through the
 * repository, the DAO or the small job classes. Together they cover order numbering, totals in
 * satang with service charge and VAT in basis points, open-table rewrites, settlement, voids,
 * print confirmation logs and kitchen rounds. Kitchen printing goes through a stub print service
 * that records the printed text.
 */
package com.aldetra.pos.data

import android.os.Looper
import com.aldetra.pos.AldetraApp
import com.aldetra.pos.data.model.CartItem
import com.aldetra.pos.data.model.MenuItem
import com.aldetra.pos.data.repository.ActiveUnpaidOrderForTableLookup
import com.aldetra.pos.data.repository.PrintAttemptRecorder
import com.aldetra.pos.data.repository.PrintConfirmationUpdater
import com.aldetra.pos.data.repository.createOrderBlock
import com.aldetra.pos.data.repository.saveOrUpdateOpenTableInternal
import com.aldetra.pos.printer.SunmiPrinterHelper
import com.aldetra.pos.util.MoneyUtil.TaxType
import com.aldetra.stubs.printer.StubSunmiPrintService
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Orders, open tables, settlement, voids and kitchen rounds through AldetraApp.orderRepository on the app's own Room database. */
@RunWith(RobolectricTestRunner::class)
class OrderRepositoryJobsTest {
    private val app = RuntimeEnvironment.getApplication() as AldetraApp
    /**
     * Read through getters on every use, so each access reaches the database created after the
     * last reset.
     */
    private val repo get() = app.orderRepository
    private val dao get() = app.database.orderDao()

    private val pizza = MenuItem(id = "m1", name = "Margherita Pizza", category = "Pizza", priceSatang = 25000)
    private val coke = MenuItem(id = "m2", name = "Coke", category = "Drinks", priceSatang = 4000)

    @After
    fun close() = app.databaseLifecycleManager.resetForTesting()

    /**
     * Positional arguments give no discount, 7% VAT (700 bps), exclusive tax, a takeaway table,
     * one guest and the given service charge and payment method.
     */
    private suspend fun counterOrder(items: List<CartItem>, paymentMethod: String = "CASH", serviceChargeBps: Int = 0) = repo.createOrderBlock(
        items, null, null, null, null, null, 0L, serviceChargeBps, 700, TaxType.EXCLUSIVE, System.currentTimeMillis(), "Takeaway", paymentMethod, null, "แคชเชียร์", 1)

    /**
     * Saves an open table with no discount or service charge, 7% VAT, exclusive tax and no shift.
     */
    private suspend fun openTable(table: String, items: List<CartItem>, guestCount: Int = 1) =
        repo.saveOrUpdateOpenTableInternal(table, items, 0L, 0, 700, TaxType.EXCLUSIVE, null, "แคชเชียร์", guestCount)

    @Test
    fun counterOrderTakesTheTerminalSequenceAndChargesServiceAndVat(): Unit = runBlocking {
        app.deviceIdentityManager.updateConfiguration("STORE1", "BR1", "T9")
        val items = listOf(CartItem(pizza, 2), CartItem(coke, 1))

        val first = counterOrder(items, serviceChargeBps = 1000)
        val second = counterOrder(listOf(CartItem(coke, 1)), paymentMethod = "PROMPTPAY")

        val day = SimpleDateFormat("yyyyMMdd", Locale.US).format(Date(first.timestamp))
        // With the identity set, counter orders are numbered store, terminal, day, then a
        // four-digit sequence that goes up by one per order.
        assertEquals("STORE1-T9-$day-0001", first.orderNumber)
        assertEquals("STORE1-T9-$day-0002", second.orderNumber)
        // 54000 of items, 10% service (5400), 7% VAT on 59400 (4158)
        assertEquals(listOf(54000L, 4158L, 63558L), listOf(first.subtotalSatang, first.vatSatang, first.totalSatang))

        val stored = repo.getOrderById(first.orderId)!!
        assertEquals("PAID", stored.paymentStatus)
        assertEquals(63558L, stored.totalSatang)
        assertEquals(listOf("BR1", app.deviceIdentityManager.installationId), listOf(stored.branchId, stored.deviceInstallationId))
        // Quantities are stored per line, in the cart's order.
        assertEquals(listOf(2, 1), stored.items.map { it.quantity })
        // An empty cart is refused and stores no row, so the count stays at 2.
        assertThrows(IllegalArgumentException::class.java) { runBlocking { counterOrder(emptyList()) } }
        assertEquals(2, repo.getOrderCount())
    }

    @Test
    fun printConfirmationLogsTheAttemptAndSetsTheOrderPrintStatus(): Unit = runBlocking {
        val order = repo.createOrder("Takeaway", listOf(CartItem(coke, 1)))

        PrintConfirmationUpdater(isSuccess = false, repository = repo, orderId = order.orderId, errorMessage = "paper out").execute()
        // A failed confirmation through the updater sets PRINT_FAILED on the order.
        assertEquals("PRINT_FAILED", repo.getOrderById(order.orderId)!!.printStatus)
        PrintAttemptRecorder(order.orderId, isReprint = true, status = "JOB_SUBMITTED", message = "", repository = repo).execute()

        val logs = repo.getPrintLogs(order.orderId)
        assertEquals(setOf("PRINT_FAILED", "JOB_SUBMITTED"), logs.map { it.status }.toSet())
        assertTrue(logs.single { it.status == "PRINT_FAILED" }.message.contains("paper out"))
        // The later submitted attempt becomes the order's print status, and both attempts stay in
        // the log.
        assertEquals("JOB_SUBMITTED", repo.getOrderById(order.orderId)!!.printStatus)
    }

    @Test
    fun repositoryOwnBodiesNumberByRowCountRewriteAnUnpaidTableAndConfirmPrints(): Unit = runBlocking {
        val first = repo.createOrder("3", listOf(CartItem(pizza, 1)))
        val day = SimpleDateFormat("yyyyMMdd", Locale.US).format(Date(first.timestamp))
        // Without a configured identity the number starts with B01, and the sequence counts every
        // stored row.
        assertEquals("B01-$day-0001", first.orderNumber)
        val open = openTable("5", listOf(CartItem(pizza, 1)))
        // The open table took 0002, so the BR9 order gets 0003 even though its branch prefix
        // differs.
        assertEquals("BR9-$day-0003", repo.createOrder("Takeaway", listOf(CartItem(coke, 1)), branchId = "BR9").orderNumber)

        // Saving table 5 again rewrites the same unpaid order instead of adding one.
        assertEquals(open.orderId, repo.saveOrUpdateOpenTable("5", listOf(CartItem(coke, 2)), guestCount = 4).orderId)
        val stored = dao.getOrderWithItemsById(open.orderId)!!
        // Two 4000-satang items make 8000, and 7% VAT (560) makes 8560; the guest count becomes 4.
        assertEquals(listOf(8000L, 560L, 8560L, 4L), stored.order.let { listOf(it.subtotalSatang, it.vatSatang, it.totalSatang, it.guestCount.toLong()) })
        // The rewrite replaces the old pizza line, so only the coke line remains.
        assertEquals(listOf("m2" to 2), stored.items.map { it.menuItemId to it.quantity })
        // A table with no unpaid order gets a new one that stays open to be settled later.
        val fresh = repo.saveOrUpdateOpenTable("9", listOf(CartItem(coke, 1)))
        assertEquals(listOf(fresh.orderId, "UNPAID"), repo.getActiveUnpaidOrderForTable("9")!!.order.let { listOf(it.orderId, it.paymentStatus) })

        repo.updatePrintConfirmation(first.orderId, isSuccess = false, errorMessage = "paper out")
        // This path sets PANIC on the order, while the log gets PRINT_UNCONFIRMED with the error
        // text.
        assertEquals("PANIC", repo.getOrderById(first.orderId)!!.printStatus)
        assertEquals(listOf("PRINT_UNCONFIRMED" to "paper out"), repo.getPrintLogs(first.orderId).map { it.status to it.message })
    }

    @Test
    fun openTableSaveThenUpdateKeepsOneUnpaidOrderWithTheNewItems(): Unit = runBlocking {
        val first = openTable("5", listOf(CartItem(pizza, 1)), guestCount = 2)
        val second = openTable("5", listOf(CartItem(pizza, 1), CartItem(coke, 2)), guestCount = 3)

        assertEquals(first.orderId, second.orderId)
        assertEquals(first.orderNumber, second.orderNumber)
        // The lookup takes the prefixed label and still finds the order stored under "5".
        val stored = ActiveUnpaidOrderForTableLookup("โต๊ะ 5", repo).execute()!!
        assertEquals(first.orderId, stored.order.orderId)
        assertEquals(listOf("UNPAID", "OPEN"), listOf(stored.order.paymentStatus, stored.order.tableStatus))
        assertEquals(listOf(1, 2), stored.items.map { it.quantity })
        // 25000 + 2 × 4000 = 33000, and 7% VAT (2310) makes 35310.
        assertEquals(listOf(33000L, 2310L, 35310L), listOf(stored.order.subtotalSatang, stored.order.vatSatang, stored.order.totalSatang))
        assertEquals(3, stored.order.guestCount)
        // Only one table holds an unpaid order, and it is listed without the prefix.
        assertEquals(listOf("5"), repo.getTableNumbersWithUnpaidOrders())
        assertEquals(1, repo.getOrderCount())
    }

    @Test
    fun settlingAnOpenTablePaysItOnceAndFreesTheTable(): Unit = runBlocking {
        val items = listOf(CartItem(pizza, 2))
        val open = openTable("7", items)

        // Settlement records the method and shift and takes the guest count and items given here.
        val paid = repo.settleExistingOrder(open.orderId, "CREDIT_CARD", "SHIFT-1", guestCount = 4, items = items)!!

        assertEquals(listOf("PAID", "CREDIT_CARD", "SHIFT-1"), listOf(paid.paymentStatus, paid.paymentMethod, paid.shiftId))
        val stored = repo.getOrderById(open.orderId)!!
        assertEquals(listOf("PAID", "CREDIT_CARD", "SHIFT-1"), listOf(stored.paymentStatus, stored.paymentMethod, stored.shiftId))
        // 2 × 25000 = 50000, and 7% VAT (3500) makes 53500.
        assertEquals(listOf(50000L, 3500L, 53500L), listOf(stored.subtotalSatang, stored.vatSatang, stored.totalSatang))
        assertEquals(4, stored.guestCount)
        assertNull(repo.getActiveUnpaidOrderForTable("7"))
        // A second settlement of a paid order throws, so it cannot be paid twice.
        assertThrows(IllegalStateException::class.java) {
            runBlocking { repo.settleExistingOrder(open.orderId, "CASH", "SHIFT-1", 4, items) }
        }
    }

    @Test
    fun tableOverviewShowsTheUnpaidOrderUntilItIsVoided(): Unit = runBlocking {
        val open = openTable("5", listOf(CartItem(pizza, 1), CartItem(coke, 3)), guestCount = 2)

        val overview = repo.getTablesOverview(listOf("โต๊ะ 5", "โต๊ะ 6"))
        assertEquals(listOf(true, false), overview.map { it.isOccupied })
        // itemCount adds up quantities: 1 pizza and 3 cokes make 4.
        assertEquals(listOf(open.orderNumber, 4, 2, open.totalSatang), overview[0].let { listOf(it.orderNumber, it.itemCount, it.guestCount, it.totalSatang) })
        assertEquals(open.orderId, repo.getActiveUnpaidOrderForTable("5")!!.order.orderId)

        // Voiding through the DAO sets the status to VOID and frees the table.
        dao.voidTableOrder(open.orderId)

        assertNull(repo.getActiveUnpaidOrderForTable("5"))
        assertFalse(repo.getTablesOverview(listOf("โต๊ะ 5")).single().isOccupied)
        assertEquals("VOID", repo.getOrderById(open.orderId)!!.paymentStatus)
    }

    @Test
    fun kitchenRoundPrintsAndMarksOnlyPendingItemsAndCancelRecalculatesTotals(): Unit = runBlocking {
        // The stub service has to be in place before the helper binds to it.
        val sunmi = StubSunmiPrintService().handInFor(app)
        val printer = SunmiPrinterHelper(app).apply { bindService() }
        // Running the main looper lets the service binding finish before any printing.
        shadowOf(Looper.getMainLooper()).idle()
        val open = openTable("5", listOf(CartItem(pizza, 1)))
        // A printer that is not bound prints nothing, so nothing is marked as sent.
        assertFalse(repo.sendKitchenRound(open.orderId, SunmiPrinterHelper(app)).isSuccess)

        val round1 = repo.sendKitchenRound(open.orderId, printer)
        assertEquals(listOf(true, 1, 1), listOf(round1.isSuccess, round1.round, round1.sentCount))
        assertTrue(sunmi.printedText().contains("Margherita Pizza"))
        // With no line still waiting, a second round fails instead of printing again.
        assertFalse(repo.sendKitchenRound(open.orderId, printer).isSuccess)

        // Adding an item keeps the sent one as sent; only the new one goes in round 2.
        val reloaded = repo.getActiveUnpaidOrderForTable("5")!!.items.map { CartItem(pizza, it.quantity, isSentToKitchen = it.isSentToKitchen, kitchenStatus = it.kitchenStatus, round = it.round) }
        openTable("5", reloaded + CartItem(coke, 2))
        val round2 = repo.sendKitchenRound(open.orderId, printer)
        assertEquals(listOf(2, 1), listOf(round2.round, round2.sentCount))
        val items = dao.getOrderWithItemsById(open.orderId)!!.items
        assertTrue(items.all { it.isSentToKitchen })
        // Each line keeps the round it was sent in: the pizza in 1, the coke in 2.
        assertEquals(listOf(1, 2), items.map { it.round })
        assertEquals(3, repo.getPrintLogs(open.orderId).size) // the failed attempt is logged too

        // Cancelling the submitted coke line recalculates the totals with the 10% service charge
        // passed here.
        assertTrue(repo.cancelSubmittedItem(open.orderId, items.single { it.menuItemId == "m2" }.id, serviceChargeBps = 1000))
        val after = dao.getOrderWithItemsById(open.orderId)!!
        assertEquals("CANCELLED", after.items.single { it.menuItemId == "m2" }.kitchenStatus)
        // 25000 left, 10% service (2500), 7% VAT on 27500 (1925)
        assertEquals(listOf(25000L, 1925L, 29425L), listOf(after.order.subtotalSatang, after.order.vatSatang, after.order.totalSatang))
    }
}
