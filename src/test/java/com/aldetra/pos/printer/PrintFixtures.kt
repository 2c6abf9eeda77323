/*
 * Builds the shared inputs for the print tests: two cart items, an order holding both, a shift
 * report and a daily dashboard payload rendered through ReceiptRenderer, and byte helpers for
 * matching printer output. The order's numbers are consistent. Two pizzas at 25000 satang plus one
 * Coke at 4000 make the 54000 subtotal, 3780 VAT is 7 percent of that, and 57780 is their sum.
 */
package com.aldetra.pos.printer

import com.aldetra.pos.data.local.dashboard.DailyDashboardManager
import com.aldetra.pos.data.local.entity.PosShiftEntity
import com.aldetra.pos.data.model.CartItem
import com.aldetra.pos.data.model.MenuItem
import com.aldetra.pos.data.model.Order

/** Orders and reports the print tests hand to the printer helpers. */
object PrintFixtures {
    /**
     * The pizza's note is what the kitchen ticket tests look for, and the pizza alone is passed as
     * a round's items.
     */
    val pizza = CartItem(MenuItem(id = "m1", name = "Margherita Pizza", category = "Pizza", priceSatang = 25000), quantity = 2, itemNote = "no olives")
    val coke = CartItem(MenuItem(id = "m2", name = "Coke", category = "Drinks", priceSatang = 4000), quantity = 1)

    fun order(paymentMethod: String = "CASH") = Order(
        orderNumber = "ORD-0042",
        table = "T5",
        items = listOf(pizza, coke),
        subtotalSatang = 54000,
        vatSatang = 3780,
        totalSatang = 57780,
        paymentMethod = paymentMethod,
    )

    /**
     * The shift figures balance: starting cash 100000 plus cash sales 57780 gives the expected
     * 157780. The counted cash equals that, so the difference is 0.
     */
    fun zReport(): ReceiptRenderer.ShiftReceiptPayload = ReceiptRenderer.renderShiftReport(
        PosShiftEntity(
            shiftId = "s-7", shiftNumber = 7, openedAtTimestamp = 1_700_000_000_000, closedAtTimestamp = 1_700_030_000_000,
            status = PosShiftEntity.STATUS_CLOSED, startingCashSatang = 100000, cashSalesSatang = 57780,
            totalSalesSatang = 57780, cashOrderCount = 1, totalOrderCount = 1, expectedCashSatang = 157780,
            actualCashCountedSatang = 157780, cashDifferenceSatang = 0,
        ),
        "Main Branch", true,
    )

    /**
     * The averages follow from one bill with two guests: 57780 / 2 = 28890 per head. The best
     * seller's 50000 is its 2 units at 25000.
     */
    fun dashboard(): ReceiptRenderer.DailyDashboardReceiptPayload = ReceiptRenderer.renderDailyDashboardReport(
        DailyDashboardManager.DailyDashboardSummary(
            dateTimestamp = 1_700_000_000_000, dateFormatted = "15/11/2023",
            totalSalesSatang = 57780, totalOrdersCount = 1, totalGuestsCount = 2,
            avgPerBillSatang = 57780, avgPerHeadSatang = 28890, avgGuestsPerTable = 2.0,
            cashSalesSatang = 57780, cashOrderCount = 1, promptPaySalesSatang = 0, promptPayOrderCount = 0,
            creditCardSalesSatang = 0, creditCardOrderCount = 0, otherSalesSatang = 0, otherOrderCount = 0,
            bestSellers = listOf(DailyDashboardManager.BestSellerItem(1, "Margherita Pizza", "Pizza", 2, 50000, 86.5)),
        ),
        "KN01", "Main Branch", "T01",
    )

    /** Index of [pattern] in [bytes], or -1. */
    fun indexOf(bytes: ByteArray, pattern: ByteArray, from: Int = 0): Int {
        // Every start position from from up to the last place the pattern still fits is tried in
        // turn. A pattern longer than the searched range gives an empty loop and -1. An empty
        // pattern matches at from itself.
        outer@ for (i in from..bytes.size - pattern.size) {
            // The labeled continue abandons a start position at its first mismatch and moves to
            // the next one.
            for (j in pattern.indices) if (bytes[i + j] != pattern[j]) continue@outer
            return i
        }
        return -1
    }

    /**
     * toByte keeps the low 8 bits of each Int, so 0xFA becomes the signed byte -6 and matches the
     * unsigned byte a printer receives.
     */
    fun bytes(vararg b: Int) = ByteArray(b.size) { b[it].toByte() }
}
