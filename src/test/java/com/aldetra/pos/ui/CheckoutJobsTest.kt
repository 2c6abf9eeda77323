/*
 * Drives MainActivity's checkout flows under Robolectric against PosHost's backend and printers,
 * with the terminal bound and the menu synced before each launch. launch optionally opens a shift,
 * waits for the eight menu items and settles the host. The helpers then build carts by tapping
 * menu cards, load a QR order for table 3, and pay through the cash dialog. Results are read back
 * from the local order repository, the Sunmi printed text, the network printer jobs, and the
 * backend's orders, settlements and CRM records. stop destroys the activity, closes the host and
 * resets the database between tests.
 */
package com.aldetra.pos.ui

import android.graphics.drawable.BitmapDrawable
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.RadioButton
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.aldetra.pos.R
import com.aldetra.pos.data.model.Order
import com.aldetra.pos.data.sync.PendingSettlementQueue
import com.aldetra.pos.qr.PromptPayUtil
import com.aldetra.pos.qr.QrBitmapUtil
import com.aldetra.stubs.backend.QrOrderLine
import com.aldetra.stubs.host.PosHost
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowDisplayManager
import org.robolectric.shadows.ShadowToast

/** Checkout (cash, PromptPay, card), CRM member, cash drawer and offline settlement from MainActivity's controls, with the backend, Sunmi and network printer stand-ins. */
@RunWith(RobolectricTestRunner::class)
class CheckoutJobsTest {
    /**
     * A new host is created in start for every test, and app and backend are read through it.
     */
    private lateinit var host: PosHost
    private var controller: ActivityController<MainActivity>? = null
    private val app get() = host.app
    private val backend get() = host.backend

    @Before
    fun start() {
        host = PosHost()
        // Binding and the menu sync happen before any launch, so every test starts with the same
        // bound store and eight items.
        host.bindTerminal()
        // getOrThrow fails setup at once if the menu sync fails.
        runBlocking { app.menuRepository.syncMenuWithCloud(app.cloudSyncService, app.deviceIdentityManager.storeId).getOrThrow() }
    }

    @After
    fun stop() {
        controller?.pause()?.stop()?.destroy()
        host.close()
        app.databaseLifecycleManager.resetForTesting()
    }

    private fun launch(openShift: Boolean = true): MainActivity {
        val a = host.launch().also { controller = it }.get()
        // Opens a shift before any checkout; pass false to exercise the refusal when no shift is
        // open.
        if (openShift) runBlocking { a.shiftManager.openShift("สมชาย", 100000) }
        waitUntil("menu") { a.allMenuItemsCache.size == 8 }
        host.settle()
        return a
    }

    /**
     * Idles the main looper, tests cond, then sleeps 20 ms, and repeats until the timeout passes.
     */
    private fun waitUntil(what: String, timeoutMs: Long = 15_000, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            if (cond()) return
            Thread.sleep(20)
        }
        throw AssertionError("timed out waiting for $what")
    }

    /**
     * Returns a pre-order list of a view and all its descendants.
     */
    private fun View.tree(): List<View> = listOf(this) + ((this as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { g.getChildAt(it).tree() } } ?: emptyList())

    private inline fun <reified T : View> AlertDialog.views(): List<T> = window!!.decorView.tree().filterIsInstance<T>()

    /** The showing dialog with this title (other jobs may show dialogs of their own at start). */
    private fun dialog(title: String): AlertDialog {
        // Matches any TextView's exact text, not just the title view. lastOrNull picks the most
        // recently shown match, so a reopened dialog wins over an older one still listed.
        fun find() = ShadowDialog.getShownDialogs().filterIsInstance<AlertDialog>()
            .lastOrNull { d -> d.isShowing && d.views<TextView>().any { it.text.toString() == title } }
        waitUntil("dialog $title") { find() != null }
        return find()!!
    }

    private fun MainActivity.tapMenuCard(name: String) {
        val grid = binding.rvMenuGrid
        // Measures and lays out the grid at 1080 × 4000 px so RecyclerView binds holders for the
        // cards; without a layout pass, findViewHolderForAdapterPosition returns null.
        grid.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY))
        grid.layout(0, 0, 1080, 4000)
        // Uses the card's index in allMenuItemsCache as its adapter position, which assumes the
        // grid lists items in cache order. An unknown name gives -1, a null holder and a failed
        // !!.
        grid.findViewHolderForAdapterPosition(allMenuItemsCache.indexOfFirst { it.name == name })!!.itemView.performClick()
    }

    /** 2 × ข้าวกะเพรา (65) + ชาไทยเย็น (45) = 175 baht, as a takeaway. */
    private fun MainActivity.takeawayCart() {
        // Selects the takeaway option, then waits until the activity reads it back as the clean
        // name before adding cards.
        binding.spinnerTable.setSelection(tableSpinnerList.indexOf(OPTION_TAKEAWAY))
        waitUntil("takeaway") { getSelectedTableClean() == "กลับบ้าน" }
        tapMenuCard(KAPRAO)
        tapMenuCard(KAPRAO)
        tapMenuCard(TEA)
    }

    private fun MainActivity.loadTable3(): String {
        // Queues a QR order for table 3 with 2 × M001 and 1 × M006. With no other orders on the
        // backend, single() yields its id.
        backend.queueQrOrder("3", listOf(QrOrderLine("M001", 2), QrOrderLine("M006", 1)))
        val orderId = backend.orders().single().orderId
        waitUntil("tables") { tableSpinnerList.contains("โต๊ะ 3") }
        binding.spinnerTable.setSelection(tableSpinnerList.indexOf("โต๊ะ 3"))
        // Waits until the activity has taken that backend order as the table's open unpaid order,
        // so checkout settles it.
        waitUntil("table order") { activeUnpaidOrderId == orderId }
        return orderId
    }

    /** Opens the cash dialog and pays with [baht], the receipt in [lang]'s button. */
    private fun MainActivity.payCash(baht: String, lang: String? = null) {
        binding.btnCheckoutCash.performClick()
        val dialog = dialog(CASH_TITLE)
        // Picks the receipt language radio by its exact label before the amount is entered.
        lang?.let { l -> dialog.views<RadioButton>().first { it.text == l }.performClick() }
        // The cash dialog has exactly one EditText; single() fails otherwise.
        dialog.views<EditText>().single().setText(baht)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
    }

    private fun localOrders(): List<Order> = runBlocking { app.orderRepository.getAllOrders() }

    private fun paidOrder(): Order {
        // Waits for a PAID order whose print status has left NOT_PRINTED, so printing has been
        // attempted before any receipt is read. single then fails if more than one order is paid.
        waitUntil("paid order") { localOrders().any { it.paymentStatus == "PAID" && it.printStatus != "NOT_PRINTED" } }
        return localOrders().single { it.paymentStatus == "PAID" }
    }

    @Test
    fun cashTakeawayRefusesWithoutAShiftOrWithAShortTenderThenIsPaidPrintedKickedAndSynced() {
        val a = launch(openShift = false)
        a.takeawayCart()
        // With no shift open, the cash button only shows the open-shift warning.
        a.binding.btnCheckoutCash.performClick()
        waitUntil("no shift toast") { ShadowToast.getTextOfLatestToast() == "⚠️ กรุณาเปิดรอบขาย (กะ) ก่อนรับชำระเงิน" }
        val shift = runBlocking { a.shiftManager.openShift("สมชาย", 100000) }

        a.binding.btnCheckoutCash.performClick()
        val dialog = dialog(CASH_TITLE)
        val ok = dialog.getButton(AlertDialog.BUTTON_POSITIVE)
        val tendered = dialog.views<EditText>().single()
        val change = dialog.views<TextView>().first { it.text.startsWith("เงินทอน") }
        // For 175 baht: an empty tender keeps OK disabled, 100 leaves 75.00 short and is still
        // disabled, and 200 gives 25.00 change and enables OK.
        assertFalse("empty tender", ok.isEnabled)
        tendered.setText("100")
        assertEquals("ยังขาดอีก ฿75.00", change.text.toString())
        assertFalse("short tender", ok.isEnabled)
        tendered.setText("200")
        assertEquals("เงินทอน: ฿25.00", change.text.toString())
        assertTrue(ok.isEnabled)
        ok.performClick()

        val order = paidOrder()
        // All five fields come from the same paid order: CASH, 17500 satang, the shift just
        // opened, the takeaway table and a confirmed print.
        assertEquals(listOf("CASH", 17500L, shift.shiftId, "กลับบ้าน", "PRINT_CONFIRMED"),
            listOf(order.paymentMethod, order.totalSatang, order.shiftId, order.table, order.printStatus))
        assertTrue(a.cartItems.isEmpty())
        val receipt = host.sunmi.printedText()
        assertTrue(receipt, receipt.contains(order.orderNumber) && receipt.contains("200.00 บาท") && receipt.contains("25.00 บาท"))
        val kick = host.networkPrinter.awaitJobs(1).first()
        // Checks the first three bytes of the first network printer job this checkout sent.
        assertEquals(listOf<Byte>(0x1B, 0x70, 0x00), kick.take(3))
        // The backend sync runs asynchronously, so its status is polled rather than read once.
        waitUntil("order on backend") { backend.order(order.orderId)?.status == "PAID" }
        assertEquals(17500L, backend.order(order.orderId)!!.totalSatang)
    }

    @Test
    fun cashCheckoutOfATableSettlesItsOrderOnTheBackendWithAnEnglishReceipt() {
        val a = launch()
        val orderId = a.loadTable3()
        // Paying exactly 175 settles table 3's order, and English receipt labels are expected.
        a.payCash("175", lang = "English")

        waitUntil("settled on backend") { backend.settlements().any { it.orderId == orderId } }
        val s = backend.settlements().single()
        assertEquals(listOf("CASH", 17500L, "3"), listOf(s.method, s.amountSatang, s.tableNumber))
        assertEquals("PAID", backend.order(orderId)!!.status)
        val order = paidOrder()
        assertEquals(orderId to "CASH", order.orderId to order.paymentMethod)
        val receipt = host.sunmi.printedText()
        assertTrue(receipt, receipt.contains("Cash Received:") && receipt.contains("Change:"))
        // Nothing is left queued, because the backend accepted the settlement directly.
        assertEquals(0, PendingSettlementQueue.pendingCount(app))
        // After payment the activity no longer holds the table's order, and the cart is empty.
        assertNull(a.activeUnpaidOrderId)
        assertTrue(a.cartItems.isEmpty())
    }

    @Test
    fun promptPayShowsTheQrForTheAmountOnTheCustomerDisplayThenTheOrderIsPaid() {
        // Adds a secondary display so the customer display manager has a screen to show its
        // presentation on.
        ShadowDisplayManager.addDisplay("w1920dp-h1080dp")
        val a = launch()
        a.customerDisplayManager.attach(a)   // the customer display's own job attaches it at start
        val presentation = a.customerDisplayManager.presentation!!
        a.takeawayCart()

        a.binding.btnCheckoutPromptPay.performClick()
        val confirm = dialog("📲 ชำระด้วย PromptPay")
        // The expected payload is built with the same util from the configured PromptPay id and
        // 175.0. The checked substring ends with 175.00, whose six characters match the 06 before
        // it.
        val payload = PromptPayUtil.generatePayload(a.customerDisplayManager.promptPayId, 175.0)
        assertTrue(payload, payload.contains("5406175.00"))
        val qr = (presentation.findViewById<ImageView>(R.id.ivPaymentQr)!!.drawable as BitmapDrawable).bitmap
        // sameAs compares pixels against a 500 px QR made from that payload, so the shown code
        // must encode this exact amount.
        assertTrue(qr.sameAs(QrBitmapUtil.createQrBitmap(payload, 500)))
        assertEquals("฿175.00", presentation.findViewById<TextView>(R.id.tvPaymentQrAmount)!!.text.toString())
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick()

        val order = paidOrder()
        assertEquals("PROMPTPAY" to 17500L, order.paymentMethod to order.totalSatang)
        assertTrue(host.sunmi.printedText().contains(order.orderNumber))
        // After payment, the presentation switches to its success layout.
        assertEquals(View.VISIBLE, presentation.findViewById<View>(R.id.layoutSuccessMode)!!.visibility)
    }

    @Test
    fun cardCheckoutIsPaidAndCountedAsCard() {
        val a = launch()
        a.takeawayCart()
        a.binding.btnCheckoutCreditCard.performClick()
        dialog("💳 ชำระด้วยบัตรเครดิต").getButton(AlertDialog.BUTTON_POSITIVE).performClick()

        assertEquals("CREDIT_CARD", paidOrder().paymentMethod)
        // The shift summary counts 17500 satang in one card order and no cash sales.
        val summary = runBlocking { a.shiftManager.calculateShiftSummary() }
        assertEquals(listOf<Any>(17500L, 1, 0L), listOf(summary.creditCardSalesSatang, summary.creditCardOrderCount, summary.cashSalesSatang))
    }

    @Test
    fun crmMemberFromTheMoreMenuUsesACouponOnceAndIsCreditedAtCheckout() {
        val a = launch()
        // Opens the CRM entry by matching the More menu adapter's item text, enters the query,
        // submits it and idles the looper.
        fun lookup(query: String) {
            a.binding.btnMoreMenu.performClick()
            val menu = dialog("☰ เมนูเพิ่มเติม").listView
            menu.performItemClick(null, (0 until menu.adapter.count).first { menu.adapter.getItem(it) == "👤 สมาชิก CRM" }, 0)
            val dialog = dialog("👤 ค้นหาสมาชิก CRM")
            dialog.views<EditText>().single().setText(query)
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
            shadowOf(Looper.getMainLooper()).idle()
        }

        // A blank query is refused locally, and no CRM request reaches the backend.
        lookup("   ")
        waitUntil("refused") { ShadowToast.getTextOfLatestToast() == "กรุณาระบุเบอร์โทรหรือรหัสสมาชิก" }
        assertTrue(backend.requests().none { it.path.contains("/crm/") })

        lookup("0812345678")
        waitUntil("member") { a.activeCrmMember != null }
        val member = a.activeCrmMember!!
        assertEquals("MB0001" to 120, member.memberId to member.points)
        val details = dialog("👤 สมาชิก CRM")
        assertTrue(details.views<TextView>().any { it.text.contains("แต้มสะสม: 120") })
        // The member dialog's positive button leads to coupon choice, where row 0 is the free tea
        // coupon.
        details.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        dialog("เลือกคูปอง").listView.performItemClick(null, 0, 0)
        waitUntil("coupon used") { ShadowToast.getTextOfLatestToast() == "✅ ใช้คูปอง 'ชาไทยเย็นฟรี' เรียบร้อยแล้ว" }
        // The backend marks FREETEA-0001 as used, so the next lookup lists only DISC50-0001.
        assertNotNull(backend.coupons().single { it.code == "FREETEA-0001" }.usedAtMs)
        // Cleared so that the wait below sees the new lookup's member rather than the old one.
        a.activeCrmMember = null
        lookup("MB0001")
        waitUntil("member again") { a.activeCrmMember != null }
        assertEquals(listOf("DISC50-0001"), a.activeCrmMember!!.coupons.map { it.code })

        a.takeawayCart()
        a.payCash("175")
        waitUntil("points") { backend.crmPurchases().isNotEmpty() }
        val purchase = backend.crmPurchases().single()
        // A 175 baht cash sale records 7 points for MB0001 under the paid order's number, and the
        // member is cleared afterwards.
        assertEquals(listOf<Any>("MB0001", 175.0, 7, paidOrder().orderNumber),
            listOf(purchase.memberId, purchase.amountBaht, purchase.pointsAdded, purchase.orderNumber))
        waitUntil("points toast") { ShadowToast.getTextOfLatestToast() == "🎉 สะสมแต้ม CRM +7 พอยท์ ให้คุณ สุดา รักดี เรียบร้อย!" }
        assertNull(a.activeCrmMember)
    }

    @Test
    fun openDrawerKicksTheNetworkPrinterAndSaysSo() {
        val a = launch()
        a.binding.btnOpenDrawer.performClick()
        waitUntil("drawer toast") { ShadowToast.getTextOfLatestToast() == "✅ เปิดลิ้นชักเก็บเงินเรียบร้อย" }
        // Waits for exactly one network printer job and compares its first five bytes.
        assertEquals(listOf<Byte>(0x1B, 0x70, 0x00, 0x32, 0xFA.toByte()), host.networkPrinter.awaitJobs(1).single().take(5))
    }

    @Test
    fun aSettlementMadeWhileTheBackendIsDownReachesItAtTheNextStart() {
        val a = launch()
        val orderId = a.loadTable3()
        // The port is kept so the backend restarts at the same address the app is set up to call.
        val port = backend.port
        backend.stop()
        a.payCash("200")
        assertEquals("PAID", paidOrder().paymentStatus)
        // The longer timeout covers the flush giving up; the settlement is then queued and the
        // cart cleared.
        waitUntil("flush given up", timeoutMs = 20_000) { PendingSettlementQueue.pendingCount(app) == 1 && a.cartItems.isEmpty() }
        Thread.sleep(6_000)   // the checkout's flush retries before it leaves the settlement queued
        shadowOf(Looper.getMainLooper()).idle()
        // After the retries, one settlement is still queued and the backend has received none.
        assertEquals(1, PendingSettlementQueue.pendingCount(app))
        assertTrue(backend.settlements().isEmpty())

        backend.start(port)
        // Destroying the activity and launching again lets the queued settlement be flushed at
        // start.
        controller?.pause()?.stop()?.destroy()
        launch()
        waitUntil("settled after restart", timeoutMs = 20_000) { backend.settlements().any { it.orderId == orderId } }
        // The settlement that arrives after the restart carries the full 17500 satang.
        assertEquals(17500L, backend.settlements().single().amountSatang)
        waitUntil("queue empty") { PendingSettlementQueue.pendingCount(app) == 0 }
    }

    /**
     * The card names and the cash dialog title; tapMenuCard and dialog() match them by exact text.
     */
    private companion object {
        const val KAPRAO = "ข้าวกะเพราไก่ ไข่ดาว"
        const val TEA = "ชาไทยเย็น"
        const val CASH_TITLE = "💵 ชำระเงินสด"
    }
}
