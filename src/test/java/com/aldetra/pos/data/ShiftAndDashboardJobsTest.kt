/*
 * Drives ShiftManager and DailyDashboardManager against the Robolectric app database, writing
 * orders through the order repository and then checking the money figures those managers derive
 * from them. The shift test opens a shift, records two paid orders and one unpaid table, reads the
 * live summary and only then closes the shift, because the summary is taken from the open shift.
 * The dashboard test mixes today's paid orders with an old paid order and an unpaid table to show
 * which rows the daily figures take in. Amounts are integer satang, and the expected values follow
 * from 7% VAT on item prices.
 */
package com.aldetra.pos.data

import com.aldetra.pos.AldetraApp
import com.aldetra.pos.data.local.dashboard.DailyDashboardManager
import com.aldetra.pos.data.local.shift.ShiftManager
import com.aldetra.pos.data.model.CartItem
import com.aldetra.pos.data.model.MenuItem
import com.aldetra.pos.data.repository.saveOrUpdateOpenTableInternal
import com.aldetra.pos.util.MoneyUtil.TaxType
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Shift open/summary/close and the daily dashboard, built on the app's database as MainActivity builds them. */
@RunWith(RobolectricTestRunner::class)
class ShiftAndDashboardJobsTest {
    private val app = RuntimeEnvironment.getApplication() as AldetraApp
    /**
     * A getter, so each use reads app.orderRepository again instead of keeping one captured when
     * the test object was built.
     */
    private val repo get() = app.orderRepository

    private val pizza = MenuItem(id = "m1", name = "Margherita Pizza", category = "Pizza", priceSatang = 25000)
    private val coke = MenuItem(id = "m2", name = "Coke", category = "Drinks", priceSatang = 4000)

    @After
    fun close() = app.databaseLifecycleManager.resetForTesting()

    @Test
    fun shiftSumsItsPaidSalesByMethodAndClosesWithTheCashDifference(): Unit = runBlocking {
        val shifts = ShiftManager(app.database.shiftDao(), app.database.orderDao())
        val shift = shifts.openShift("Somchai", startingCashSatang = 100000)
        // While a shift is open, a second openShift call hands back that same shift rather than
        // starting another.
        assertEquals(shift.shiftId, shifts.openShift("Other", 0).shiftId)

        repo.createOrder("Takeaway", listOf(CartItem(pizza, 2)), shiftId = shift.shiftId)                      // 53500 cash
        repo.createOrder("Takeaway", listOf(CartItem(coke, 1)), paymentMethod = "PROMPTPAY", shiftId = shift.shiftId) // 4280
        repo.saveOrUpdateOpenTableInternal("5", listOf(CartItem(pizza, 4)), 0L, 0, 700, TaxType.EXCLUSIVE, shift.shiftId, "แคชเชียร์", 1) // unpaid, not counted

        val live = shifts.calculateShiftSummary()
        // Expected cash is starting cash plus cash sales only, 100000 + 53500 = 153500, while the
        // PromptPay sale counts toward total sales but not the drawer.
        assertEquals(listOf(53500L, 4280L, 57780L, 153500L),
            listOf(live.cashSalesSatang, live.promptPaySalesSatang, live.totalSalesSatang, live.expectedCashSatang))
        assertEquals(listOf(1, 1, 2), listOf(live.cashOrderCount, live.promptPayOrderCount, live.totalOrderCount))

        // Counting 153000 against the 153500 expected gives a difference of -500, and the notes
        // are stored trimmed.
        val closed = shifts.closeShift(actualCashCountedSatang = 153000, notes = " short ")
        assertEquals(listOf("CLOSED", -500L, "short"), listOf(closed.status, closed.cashDifferenceSatang, closed.notes))
        assertNull(shifts.getCurrentOpenShift())
        assertEquals(listOf(shift.shiftId), shifts.getClosedShifts().map { it.shiftId })
        // Once the shift is closed, no shift is open, so closing again throws
        // IllegalStateException.
        assertThrows(IllegalStateException::class.java) { runBlocking { shifts.closeShift(0) } }
    }

    @Test
    fun dailyDashboardCountsOnlyTodaysPaidOrders(): Unit = runBlocking {
        repo.createOrder("Takeaway", listOf(CartItem(pizza, 2)), guestCount = 2)                                     // 53500
        // Service charge at 1000 basis points is 10% of 12000, and VAT is then taken on 13200.
        repo.createOrder("9", listOf(CartItem(coke, 3)), paymentMethod = "CREDIT_CARD", serviceChargeBps = 1000)     // 12000 + 1200 + 924
        repo.createOrder("Takeaway", listOf(CartItem(pizza, 9)), timestamp = System.currentTimeMillis() - 3 * 86_400_000L)
        repo.saveOrUpdateOpenTableInternal("5", listOf(CartItem(pizza, 5)), 0L, 0, 700, TaxType.EXCLUSIVE, null, "แคชเชียร์", 1)

        val d = DailyDashboardManager(app.database.orderDao()).getDailyDashboard()

        // 67624 = 53500 + 14124, so neither the three-day-old order nor the unpaid table adds
        // anything.
        assertEquals(listOf(67624L, 53500L, 14124L), listOf(d.totalSalesSatang, d.cashSalesSatang, d.creditCardSalesSatang))
        // Guests 3 = 2 + 1, the second order carrying a count of 1 because no guestCount is given.
        assertEquals(listOf(2, 3, 1, 1, 1), listOf(d.totalOrdersCount, d.totalGuestsCount, d.cashOrderCount, d.creditCardOrderCount, d.serviceChargeOrdersCount))
        assertEquals(listOf(62000L, 1200L, 4424L), listOf(d.netFoodSalesSatang, d.totalServiceChargeSatang, d.totalVatSatang))
        // Best sellers run highest quantity first and take in only the counted orders, so the nine
        // old pizzas are left out.
        assertEquals(listOf("Coke" to 3, "Margherita Pizza" to 2), d.bestSellers.map { it.menuItemName to it.quantity })
        assertEquals(listOf("Takeaway", "9"), d.paidBills.map { it.tableLabel })
    }
}
