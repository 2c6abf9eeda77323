/*
 * Drives shift and cashier workflows in MainActivity under Robolectric and checks the saved shift
 * records, the backend's cashiers and orders, and the reports on the Sunmi and network printers.
 * Before each test a terminal is bound and the menu is synced from the backend. launch then starts
 * the activity and waits until the menu cache holds 8 items, and after each test the activity is
 * destroyed, the host closed and the database reset. The helpers chain as follows:
 * openShiftFromButton opens a shift with a float in baht, sellCash175 makes a fixed cash sale, and
 * activeShiftDialog opens the live summary from which the X report and the close run. Money is
 * stored in satang, 100 to the baht.
 */
package com.aldetra.pos.ui

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.aldetra.pos.data.local.entity.PosShiftEntity
import com.aldetra.pos.data.model.Order
import com.aldetra.stubs.host.PosHost
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** Shifts and cashiers from MainActivity's controls, with the backend, Sunmi and network printer stand-ins. */
@RunWith(RobolectricTestRunner::class)
class ShiftCashierJobsTest {
    private lateinit var host: PosHost
    private var controller: ActivityController<MainActivity>? = null
    private val app get() = host.app
    private val backend get() = host.backend

    @Before
    fun start() {
        host = PosHost()
        host.bindTerminal()
        // getOrThrow fails the setup if the sync fails, since launch waits for the synced menu.
        runBlocking { app.menuRepository.syncMenuWithCloud(app.cloudSyncService, app.deviceIdentityManager.storeId).getOrThrow() }
    }

    @After
    fun stop() {
        // The activity is destroyed before the host is closed and the database reset.
        controller?.pause()?.stop()?.destroy()
        host.close()
        app.databaseLifecycleManager.resetForTesting()
    }

    private fun launch(): MainActivity {
        val a = host.launch().also { controller = it }.get()
        // tapMenuCard indexes into this cache, so the wait holds until all 8 items are loaded.
        waitUntil("menu") { a.allMenuItemsCache.size == 8 }
        host.settle()
        return a
    }

    /**
     * Same polling as above: idle the main looper, test the condition, sleep 20 ms, until 15 s
     * have passed.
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

    private fun View.tree(): List<View> = listOf(this) + ((this as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { g.getChildAt(it).tree() } } ?: emptyList())

    private inline fun <reified T : View> AlertDialog.views(): List<T> = window!!.decorView.tree().filterIsInstance<T>()

    private fun latestDialog() = ShadowDialog.getLatestDialog() as AlertDialog

    /** Waits for a new dialog (other than [previous] and a "loading" one) to show, and returns it. */
    private fun nextDialog(previous: android.app.Dialog?, what: String): AlertDialog {
        // A dialog with no message view gives null, and the != true check treats that as not
        // loading.
        waitUntil(what) {
            ShadowDialog.getLatestDialog().let { d ->
                d != null && d !== previous && d.isShowing && d.findViewById<TextView>(android.R.id.message)?.text?.startsWith("กำลังโหลด") != true
            }
        }
        return latestDialog()
    }

    /**
     * !! throws for dialogs without a message view, such as list dialogs.
     */
    private fun AlertDialog.message(): String = findViewById<TextView>(android.R.id.message)!!.text.toString()

    private fun AlertDialog.items(): List<String> = (0 until listView.adapter.count).map { listView.adapter.getItem(it).toString() }

    /**
     * Asserts a match exists before clicking; the view is null and the id is 0.
     */
    private fun AlertDialog.tapItem(startsWith: String) = listView.performItemClick(null, items().indexOfFirst { it.contains(startsWith) }.also { assertTrue("$startsWith in ${items()}", it >= 0) }, 0)

    private fun MainActivity.tapMenuCard(name: String) {
        val grid = binding.rvMenuGrid
        // The explicit measure and layout at 1080 × 4000 px create view holders, because
        // findViewHolderForAdapterPosition returns null for positions that have not been laid out.
        grid.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY))
        grid.layout(0, 0, 1080, 4000)
        // The adapter position is the card's index in allMenuItemsCache, so the grid must list
        // items in cache order; an unknown name gives -1, a null holder and a failing !!.
        grid.findViewHolderForAdapterPosition(allMenuItemsCache.indexOfFirst { it.name == name })!!.itemView.performClick()
    }

    private fun localOrders(): List<Order> = runBlocking { app.orderRepository.getAllOrders() }

    /** A takeaway of 2 × ข้าวกะเพรา (65) + ชาไทยเย็น (45) = 175 baht, paid in cash; returns the paid order. */
    private fun MainActivity.sellCash175(): Order {
        binding.spinnerTable.setSelection(tableSpinnerList.indexOf(OPTION_TAKEAWAY))
        // The sale only starts once the selected table reads as takeaway.
        waitUntil("takeaway") { getSelectedTableClean() == "กลับบ้าน" }
        tapMenuCard(KAPRAO); tapMenuCard(KAPRAO); tapMenuCard(TEA)
        // The current dialog is recorded so nextDialog waits for the tender dialog rather than
        // returning an older one.
        val before = ShadowDialog.getLatestDialog()
        binding.btnCheckoutCash.performClick()
        val tender = nextDialog(before, "tender dialog")
        // Tendering exactly 175 means no change is due.
        tender.views<EditText>().single().setText("175")
        tender.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // Waits until the order is paid and its print status has left NOT_PRINTED, so printing has
        // happened before the helper returns.
        waitUntil("paid order") { localOrders().any { it.paymentStatus == "PAID" && it.printStatus != "NOT_PRINTED" } }
        host.settle()
        // single() throws if more than one paid order exists, so each test sells through this
        // helper at most once.
        return localOrders().single { it.paymentStatus == "PAID" }
    }

    /** btnShiftManagement with no open shift: the open-shift dialog, with the float in baht. */
    private fun MainActivity.openShiftFromButton(floatBaht: String, pickCashier: String? = null): PosShiftEntity {
        var before = ShadowDialog.getLatestDialog()
        binding.btnShiftManagement.performClick()
        val dialog = nextDialog(before, "open-shift dialog")
        // The first two EditTexts in view order are the cashier name, then the float.
        val (etCashier, etFloat) = dialog.views<EditText>()
        if (pickCashier != null) {
            before = dialog
            // The 👥 button opens the backend's cashier list; settling afterwards lets the pick
            // fill the cashier field.
            dialog.views<Button>().single { it.text.startsWith("👥") }.performClick()
            nextDialog(before, "backend cashiers").tapItem(pickCashier)
            host.settle(2)
        }
        etFloat.setText(floatBaht)
        // The cashier field must be filled, either by default or by the pick.
        assertTrue(etCashier.text.isNotBlank())
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitUntil("shift opened") { currentOpenShift != null }
        return currentOpenShift!!
    }

    /** btnShiftManagement with an open shift: the live summary dialog. */
    private fun MainActivity.activeShiftDialog(): AlertDialog {
        val before = ShadowDialog.getLatestDialog()
        binding.btnShiftManagement.performClick()
        return nextDialog(before, "active shift dialog")
    }

    /**
     * A 1000 baht float plus the 175 baht sale gives the 1,175.00 baht expected in the drawer.
     */
    private fun MainActivity.openAndSell(): Pair<PosShiftEntity, Order> {
        val shift = openShiftFromButton("1000")
        return shift to sellCash175()
    }

    @Test
    fun openingAShiftWithAFloatAndACashierFromTheBackendThenSellingShowsTheLiveSummaryAndPrintsAnXReport() {
        val a = launch()
        assertEquals("กะ", a.binding.btnShiftManagement.text.toString())
        val shift = a.openShiftFromButton("1000", pickCashier = "มาลี ศรีสุข")
        // A 1000 baht float is stored as 100000 satang, and the cashier is shown as name followed
        // by nickname in brackets.
        assertEquals(listOf("มาลี ศรีสุข (มาลี)", 100000L, "OPEN"), listOf(shift.cashierName, shift.startingCashSatang, shift.status))
        assertEquals(shift, runBlocking { a.shiftManager.getCurrentOpenShift() })
        assertEquals("👤 มาลี ศรีสุข (มาลี)", a.binding.btnHeaderUser.text.toString())
        // The button label gains the shift number while a shift is open.
        assertEquals("กะ #${shift.shiftNumber}", a.binding.btnShiftManagement.text.toString())

        val order = a.sellCash175()
        assertEquals(shift.shiftId, order.shiftId)
        val live = a.activeShiftDialog()
        val msg = live.message()
        // Expected drawer cash = float 1000 + cash sales 175 = 1,175.00 baht.
        assertTrue(msg, msg.contains("💵 เงินสด (Cash): ฿175.00 (1 บิล)") && msg.contains("เงินสดที่ควรมีในลิ้นชัก: ฿1,175.00"))

        val jobsBefore = host.networkPrinter.jobs.size
        // The neutral button prints the X report on both printers and leaves the shift OPEN.
        live.getButton(AlertDialog.BUTTON_NEUTRAL).performClick()
        waitUntil("X report on Sunmi") { host.sunmi.printedText().contains("X-REPORT") }
        val report = host.sunmi.printedText().substringAfter("X-REPORT")
        assertTrue("live figures on the X report: $report", report.contains("เงินสด (CASH) [1 บิล]") && report.contains("1,175.00 บาท"))
        waitUntil("X report on the network printer") { host.networkPrinter.jobs.size > jobsBefore }
        assertEquals(jobsBefore + 1, host.networkPrinter.jobs.size)
        assertEquals("OPEN", runBlocking { a.shiftManager.getCurrentOpenShift() }!!.status)
    }

    @Test
    fun closingWithACountedAmountShowsTheDifferenceAndPrintsTheZReportOnBothPrinters() {
        val a = launch()
        val (shift, _) = a.openAndSell()
        val live = a.activeShiftDialog()
        live.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        val close = nextDialog(live, "close-shift dialog")
        val (etCounted, etNotes) = close.views<EditText>()
        // The difference label is the third child of the counted field's parent and is updated on
        // each edit.
        val tvDiff = (etCounted.parent as ViewGroup).getChildAt(2) as TextView
        // 1175 gives 0.00, 1180.5 gives +5.50 and 1170 gives -5.00 against the expected 1,175.00.
        etCounted.setText("1175")
        assertEquals("ผลต่าง: ฿0.00 (ยอดตรงพอดี ✅)", tvDiff.text.toString())
        etCounted.setText("1180.5")
        assertEquals("ผลต่าง: +฿5.50 (เงินเกิน 🟢)", tvDiff.text.toString())
        etCounted.setText("1170")
        assertEquals("ผลต่าง: -฿5.00 (เงินขาด 🔴)", tvDiff.text.toString())
        etNotes.setText("เหรียญหาย")

        val jobsBefore = host.networkPrinter.jobs.size
        close.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        val done = nextDialog(close, "closed summary")
        assertTrue(done.message(), done.message().contains("ส่วนต่าง: ฿-5.00"))
        val closed = runBlocking { a.shiftManager.getAllShifts() }.single()
        // 1170 baht counted is 117000 satang; the difference is 117000 − 117500 = −500; cash sales
        // are 17500 from one cash order.
        assertEquals(listOf<Any?>(shift.shiftId, "CLOSED", 117000L, -500L, 17500L, 1, "เหรียญหาย"),
            listOf(closed.shiftId, closed.status, closed.actualCashCountedSatang, closed.cashDifferenceSatang, closed.cashSalesSatang, closed.cashOrderCount, closed.notes))
        assertEquals(null, a.currentOpenShift)
        // Once the shift is closed, currentOpenShift is null and the button loses its shift
        // number.
        assertEquals("กะ", a.binding.btnShiftManagement.text.toString())

        waitUntil("Z report on Sunmi") { host.sunmi.printedText().contains("Z-REPORT") }
        val z = host.sunmi.printedText().substringAfter("Z-REPORT")
        assertTrue(z, z.contains("1,170.00 บาท") && z.contains("(เงินขาด -5.00)") && z.contains("เหรียญหาย"))
        waitUntil("Z report on the network printer") { host.networkPrinter.jobs.size > jobsBefore }
        assertEquals(jobsBefore + 1, host.networkPrinter.jobs.size)

        // With no open shift the button offers a new one again.
        val before = ShadowDialog.getLatestDialog()
        a.binding.btnShiftManagement.performClick()
        assertTrue(nextDialog(before, "open-shift dialog").views<EditText>().size == 2)
    }

    @Test
    fun historyListsTheClosedShiftAndItsDetailReprintsTheZReport() {
        val a = launch()
        val (shift, _) = a.openAndSell()
        // Closes directly with exactly 117500 satang and empty notes, skipping the close dialog.
        runBlocking { a.closeShiftAndShowReport(117500, "") }
        waitUntil("Z report") { host.sunmi.printedText().contains("Z-REPORT") }
        // The printed length is recorded so only text printed afterwards is checked for the
        // reprint.
        val printed = host.sunmi.printedText().length

        var before = ShadowDialog.getLatestDialog()
        a.binding.btnMoreMenu.performClick()
        nextDialog(before, "more menu").also { before = it }.tapItem("ประวัติรอบขาย")
        val history = nextDialog(before, "history")
        assertEquals(1, history.items().size)
        // The history entry starts with the lock, the shift number and the cashier, and ends with
        // the sales total.
        assertTrue(history.items()[0], history.items()[0].startsWith("🔒 #${shift.shiftNumber} • ${shift.cashierName}") && history.items()[0].endsWith("฿175.00"))
        history.listView.performItemClick(null, 0, 0)
        val detail = nextDialog(history, "shift detail")
        val msg = detail.message()
        assertTrue(msg, msg.contains("🔒 ปิดรอบขายแล้ว (Closed)") && msg.contains("💵 เงินสดนับได้จริง: ฿1,175.00") && msg.contains("⚖️ ส่วนต่าง: ฿0.00"))
        // A closed shift's detail has no visible neutral button.
        assertEquals(null, detail.getButton(AlertDialog.BUTTON_NEUTRAL)?.takeIf { it.visibility == View.VISIBLE })
        detail.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitUntil("reprint") { host.sunmi.printedText().length > printed }
        assertTrue(host.sunmi.printedText().substring(printed).contains("Z-REPORT"))
    }

    @Test
    fun switchingCashierChangesTheHeaderAndTheCashierOfTheNextOrderAndAnEmptyNameIsRefused() {
        val a = launch()
        a.openShiftFromButton("500")
        var before = ShadowDialog.getLatestDialog()
        a.binding.btnHeaderUser.performClick()
        val list = nextDialog(before, "switch cashier")
        // The two backend cashiers come first, followed by the entry for typing a name directly;
        // both cashiers' PINs are cached.
        assertEquals(listOf("👤 สมชาย ใจดี (ชาย)", "👤 มาลี ศรีสุข (มาลี)", "➕ ระบุชื่อพนักงานใหม่โดยตรง..."), list.items())
        assertEquals(setOf("1111", "2222"), a.cachedCashierPins)
        list.tapItem("มาลี")
        assertEquals("👤 มาลี ศรีสุข (มาลี)", a.binding.btnHeaderUser.text.toString())

        val order = a.sellCash175()
        assertEquals("มาลี ศรีสุข (มาลี)", order.cashierName)
        // The order reaches the backend paid and carries the switched cashier's name.
        waitUntil("order on backend") { backend.order(order.orderId)?.status == "PAID" }
        assertEquals("มาลี ศรีสุข (มาลี)", backend.order(order.orderId)!!.cashierName)

        before = ShadowDialog.getLatestDialog()
        a.binding.btnHeaderUser.performClick()
        nextDialog(before, "switch cashier").also { before = it }.tapItem("ระบุชื่อพนักงานใหม่")
        val custom = nextDialog(before, "custom cashier")
        // A whitespace-only name is refused with a toast, and the current cashier is unchanged.
        custom.views<EditText>().single().setText("   ")
        custom.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitUntil("empty name refused") { ShadowToast.showedToast("กรุณาระบุชื่อพนักงาน") }
        assertEquals("มาลี ศรีสุข (มาลี)", a.currentCashierName)
    }

    @Test
    fun addingAndDeletingACashierReachesTheBackendAndAnEmptyNameIsRefused() {
        val a = launch()
        var before = ShadowDialog.getLatestDialog()
        a.binding.btnHeaderUser.performLongClick()
        nextDialog(before, "cashier management").also { before = it }.tapItem("เพิ่มพนักงานแคชเชียร์ใหม่")
        var add = nextDialog(before, "add cashier")
        // Submitting the empty add form is refused, and the backend still has its 2 cashiers.
        add.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitUntil("empty name refused") { ShadowToast.showedToast("กรุณาระบุชื่อพนักงาน") }
        host.settle(2)
        assertEquals(2, backend.cashiers().size)

        a.binding.btnHeaderUser.performLongClick()
        // The refused add dialog is still the latest, so the wait must skip it.
        before = add
        nextDialog(before, "cashier management").also { before = it }.tapItem("เพิ่มพนักงานแคชเชียร์ใหม่")
        add = nextDialog(before, "add cashier")
        // The three fields are, in order, name, nickname and PIN.
        val (etName, etNick, etPin) = add.views<EditText>()
        etName.setText("ต้นข้าว รักดี"); etNick.setText("ต้น"); etPin.setText("3333")
        add.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // Saving reopens the management list, makes the new cashier the header user and adds its
        // PIN to the cache.
        val reopened = nextDialog(add, "management reopened")
        val created = backend.cashiers().single { it.name == "ต้นข้าว รักดี" }
        assertEquals("ต้น" to "3333", created.nickname to created.pinCode)
        assertEquals("👤 ต้นข้าว รักดี (ต้น)", a.binding.btnHeaderUser.text.toString())
        assertTrue(a.cachedCashierPins.contains("3333"))
        assertTrue(reopened.items().toString(), reopened.items().contains("👤 ต้นข้าว รักดี (ต้น) (ใช้งานอยู่ ✅)"))

        reopened.tapItem("ต้นข้าว")
        val actions = nextDialog(reopened, "cashier actions")
        // Deleting needs a confirmation; afterwards the backend is back to 2 cashiers and the list
        // no longer shows the name.
        actions.tapItem("ลบ")
        val confirm = nextDialog(actions, "confirm delete")
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        val after = nextDialog(confirm, "management after delete")
        assertFalse(backend.cashiers().any { it.id == created.id })
        assertEquals(2, backend.cashiers().size)
        assertFalse(after.items().any { it.contains("ต้นข้าว") })
    }

    private companion object {
        /**
         * tapMenuCard matches these names exactly against the menu cache.
         */
        const val KAPRAO = "ข้าวกะเพราไก่ ไข่ดาว"
        const val TEA = "ชาไทยเย็น"
    }
}
