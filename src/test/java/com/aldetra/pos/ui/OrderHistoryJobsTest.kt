/*
 * Tests the order-history dialog opened from btnOrderHistory: listing paid bills, reprinting,
 * manual cloud sync, item removal and voiding behind an admin PIN, and clearing. job builds a
 * PosHost per test, binds it, syncs the menu, launches the activity, and waits for the eight-item
 * menu and a hardware-connected printer before running the test body. Its finally block destroys
 * the activity and resets the database, and use closes the host. Bills are written straight
 * through the order repository with chosen menu lines and timestamps; the tests then drive dialogs
 * found through ShadowDialog and check the local database, the backend and the printed text.
 * History rows are reached by measuring and laying out the dialog's RecyclerView by hand.
 */
package com.aldetra.pos.ui

import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.aldetra.pos.R
import com.aldetra.pos.data.model.CartItem
import com.aldetra.pos.data.model.Order
import com.aldetra.pos.data.repository.saveOrUpdateOpenTableInternal
import com.aldetra.pos.util.MoneyUtil
import com.aldetra.stubs.host.PosHost
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** Order history from btnOrderHistory, with the backend and Sunmi stand-ins. */
@RunWith(RobolectricTestRunner::class)
class OrderHistoryJobsTest {

    /** A bound terminal with the store's menu, MainActivity started and settled, the Sunmi printer bound. */
    private fun job(block: (PosHost, MainActivity) -> Unit) = PosHost().use { host ->
        host.bindTerminal()
        // The menu must be synced before launch so allMenuItemsCache holds the items paidBill
        // indexes into.
        runBlocking { host.app.menuRepository.syncMenuWithCloud(host.app.cloudSyncService, host.app.deviceIdentityManager.storeId).getOrThrow() }
        val controller = host.launch()
        // try/finally tears down the activity and resets the database even when the test body
        // throws; use then closes the host.
        try {
            val a = controller.get()
            // History actions that print need both the full menu and a hardware-connected printer,
            // so the test body waits for both.
            waitUntil("start") { a.allMenuItemsCache.size == 8 && a.printerHelper.isHardwareConnected }
            host.settle()
            block(host, a)
        } finally {
            controller.pause().stop().destroy()
            host.app.databaseLifecycleManager.resetForTesting()
        }
    }

    private fun waitUntil(what: String, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            if (cond()) return
            Thread.sleep(20)
        }
        throw AssertionError("timed out waiting for $what")
    }

    /** A paid counter bill (7% VAT) of this terminal with the given menu lines, paid at [at]. */
    private fun paidBill(host: PosHost, a: MainActivity, at: Long, vararg lines: Pair<Int, Int>): Order = runBlocking {
        // Each pair is (menu index, quantity) into allMenuItemsCache, e.g. 0 to 2 is two of the
        // first item. The identity fields come from this terminal, the table is always 5, and the
        // cashier name is fixed.
        val id = host.app.deviceIdentityManager
        host.app.orderRepository.createOrder(
            table = "5",
            items = lines.map { (menuIndex, qty) -> CartItem(a.allMenuItemsCache[menuIndex], qty) },
            storeCode = id.storeId,
            branchId = id.branchId,
            terminalId = id.terminalId,
            deviceInstallationId = id.installationId,
            timestamp = at,
            cashierName = "สมชาย"
        )
    }

    private fun latestDialog() = ShadowDialog.getLatestDialog() as AlertDialog

    /** Opens the history from its button and waits for the list; the dialog stays open under the later ones. */
    private fun MainActivity.openHistory(rows: Int): AlertDialog {
        binding.btnOrderHistory.performClick()
        val d = latestDialog()
        // The adapter may be missing or partly filled until loading ends, so the wait is on the
        // exact row count.
        waitUntil("history") { d.list().adapter?.itemCount == rows }
        return d
    }

    private fun AlertDialog.list(): RecyclerView = findViewById(R.id.rvOrderHistory)!!
    private fun AlertDialog.text(id: Int): String = findViewById<TextView>(id)!!.text.toString()

    private fun AlertDialog.row(position: Int): View {
        val rv = list()
        // The list is laid out at 1080 × 4000 px on each call so the row's view holder exists; the
        // !! fails for a position with no bound row.
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY))
        rv.layout(0, 0, 1080, 4000)
        return rv.findViewHolderForAdapterPosition(position)!!.itemView
    }

    private fun View.text(id: Int): String = findViewById<TextView>(id)!!.text.toString()

    /** The row's reprint button, then the admin button of its dialog and the PIN. */
    private fun AlertDialog.adminActions(position: Int, pin: String) {
        row(position).findViewById<View>(R.id.btnReprint)!!.performClick()
        // The reprint dialog's neutral button leads to the PIN prompt, and the first EditText
        // found in that prompt takes the PIN.
        latestDialog().press(AlertDialog.BUTTON_NEUTRAL)
        val pinDialog = latestDialog()
        findEdit(pinDialog).setText(pin)
        pinDialog.press(AlertDialog.BUTTON_POSITIVE)
    }

    /** A dialog button's listener runs through the main looper. */
    private fun AlertDialog.press(which: Int) {
        getButton(which).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun findEdit(d: AlertDialog): EditText {
        // Depth-first, returning the first EditText met; the !! fails if the dialog has none.
        fun walk(v: View): EditText? = v as? EditText ?: (v as? android.view.ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { walk(g.getChildAt(it)) } }
        return walk(d.window!!.decorView)!!
    }

    /**
     * Reads the stored order and its items straight from the DAO; the !! fails if the order is
     * gone.
     */
    private fun stored(host: PosHost, orderId: String) = runBlocking { host.app.database.orderDao().getOrderWithItemsById(orderId)!! }

    @Test
    fun theListShowsOnlyPaidBillsNewestFirstWithTotalsSummaryAndBadges() = job { host, a ->
        val older = paidBill(host, a, System.currentTimeMillis() - 60_000, 0 to 2)
        // The older bill is a minute earlier and marked SYNCED while the newer one stays pending,
        // so the two rows differ in position and sync badge.
        val newer = paidBill(host, a, System.currentTimeMillis(), 1 to 1, 2 to 1)
        runBlocking {
            host.app.orderRepository.updateSyncStatus(older.orderId, "SYNCED")
            host.app.orderRepository.saveOrUpdateOpenTableInternal("7", listOf(CartItem(a.allMenuItemsCache[3], 1)), 0L, 0, 700, MoneyUtil.TaxType.EXCLUSIVE, null, "แคชเชียร์", 1) // open table: not history
        }

        val d = a.openHistory(rows = 2)
        assertEquals(newer.orderNumber, d.row(0).text(R.id.tvHistoryOrderNumber))
        assertEquals(older.orderNumber, d.row(1).text(R.id.tvHistoryOrderNumber))
        // The row total is the order's total formatted with the currency.
        assertEquals(MoneyUtil.formatSatangWithCurrency(older.totalSatang), d.row(1).text(R.id.tvHistoryTotal))
        assertTrue(d.row(0).text(R.id.tvHistoryTableDate), d.row(0).text(R.id.tvHistoryTableDate).contains("โต๊ะ 5 • 👤 สมชาย"))
        assertEquals("ยังไม่พิมพ์", d.row(0).text(R.id.tvHistoryPrintBadge))
        assertEquals("รอซิงก์ Cloud", d.row(0).text(R.id.tvHistorySyncBadge))
        assertEquals("ซิงก์ Cloud แล้ว", d.row(1).text(R.id.tvHistorySyncBadge))
        // The summary counts both paid bills.
        assertTrue(d.text(R.id.tvHistorySummary), d.text(R.id.tvHistorySummary).startsWith("ทั้งหมด 2 บิล"))
        assertEquals(View.GONE, d.findViewById<View>(R.id.tvEmptyHistory)!!.visibility)

        d.findViewById<View>(R.id.btnCloseHistory)!!.performClick()
        assertFalse(d.isShowing)
    }

    @Test
    fun aReprintInTheChosenLanguageReachesTheSunmiPrinterAsACopyAndIsRecorded() = job { host, a ->
        val bill = paidBill(host, a, System.currentTimeMillis(), 0 to 1)
        val d = a.openHistory(rows = 1)
        d.row(0).findViewById<View>(R.id.btnReprint)!!.performClick()
        // Entry 1 of the language list is English, which the printed text confirms through its
        // English labels.
        latestDialog().listView.performItemClick(null, 1, 0) // English
        shadowOf(Looper.getMainLooper()).idle()
        // The print badge changes once the reprint is recorded, so it marks the end of the
        // asynchronous print.
        waitUntil("reprint recorded") { d.row(0).text(R.id.tvHistoryPrintBadge) != "ยังไม่พิมพ์" }

        val text = host.sunmi.printedText()
        assertTrue(text, text.contains("REPRINT") && text.contains("Reprint Count: 1") && text.contains(bill.orderNumber))
        // The reprint raises printCount from 0 to 1 and adds a single log marked as a reprint.
        val logs = runBlocking { host.app.orderRepository.getPrintLogs(bill.orderId) }
        assertTrue(logs.single().isReprint)
        assertEquals(1, stored(host, bill.orderId).order.printCount)
    }

    @Test
    fun manualSyncUploadsUnsyncedBillsAndAnAdminRemovesAnItemHereAndOnTheBackend() = job { host, a ->
        a.adminAuthManager.setPinForTesting("2468")
        val bill = paidBill(host, a, System.currentTimeMillis(), 0 to 2, 1 to 1)
        val d = a.openHistory(rows = 1)
        assertEquals("รอซิงก์ Cloud", d.row(0).text(R.id.tvHistorySyncBadge))

        // Manual sync uploads the one unsynced bill. Its result dialog opens over the history, so
        // latestDialog no longer being d marks completion.
        d.findViewById<View>(R.id.btnSyncCloud)!!.performClick()
        waitUntil("sync") { d.row(0).text(R.id.tvHistorySyncBadge) == "ซิงก์ Cloud แล้ว" && latestDialog() !== d }
        assertTrue(latestDialog().findViewById<TextView>(android.R.id.message)!!.text.contains("สำเร็จใหม่: 1 บิล"))
        assertEquals(bill.totalSatang, host.backend.order(bill.orderId)!!.totalSatang)
        // The sync button is enabled again once the sync has ended.
        assertTrue(d.findViewById<View>(R.id.btnSyncCloud)!!.isEnabled)

        // Remove the second line (1 x menu[1]) with the admin PIN.
        d.adminActions(0, "2468")
        // The expected counts fit one entry per bill line plus one to void: 3 for the two lines
        // here, 2 for the single line in the void test.
        waitUntil("admin actions") { latestDialog().listView?.adapter?.count == 3 }
        latestDialog().listView.performItemClick(null, 1, 0)
        val removed = a.allMenuItemsCache[1]
        // The wait covers both the backend logging the removal and the toast confirming the cloud
        // update.
        waitUntil("removed") { host.backend.removedItems().isNotEmpty() && ShadowToast.getTextOfLatestToast()?.contains("ซิงก์ Cloud แล้ว") == true }

        val local = stored(host, bill.orderId)
        // Only two of menu[0] remain, e.g. a 6500 price gives a new subtotal of 13000, and the
        // total falls with it.
        val newSubtotal = a.allMenuItemsCache[0].priceSatang * 2
        assertEquals(listOf(a.allMenuItemsCache[0].name), local.items.map { it.menuItemName })
        assertEquals(newSubtotal, local.order.subtotalSatang)
        assertTrue(local.order.totalSatang < bill.totalSatang)
        assertEquals(removed.name, host.backend.removedItems().single().itemName)
        assertEquals(newSubtotal, host.backend.order(bill.orderId)!!.subtotalSatang)
        // After the removal, local and backend records agree on both subtotal and total.
        assertEquals(local.order.totalSatang, host.backend.order(bill.orderId)!!.totalSatang)
        // The open history row refreshes to the new total.
        waitUntil("row total") { d.row(0).text(R.id.tvHistoryTotal) == MoneyUtil.formatSatangWithCurrency(local.order.totalSatang) }
    }

    @Test
    fun aWrongAdminPinChangesNothingAndTheRightOneVoidsTheWholeBill() = job { host, a ->
        a.adminAuthManager.setPinForTesting("2468")
        val bill = paidBill(host, a, System.currentTimeMillis(), 0 to 1)
        val d = a.openHistory(rows = 1)
        // The bill is synced first so that the later void has a backend order to cancel.
        d.findViewById<View>(R.id.btnSyncCloud)!!.performClick()
        waitUntil("synced") { host.backend.order(bill.orderId)?.status == "PAID" && latestDialog() !== d }

        d.adminActions(0, "1111")
        // A wrong PIN only raises a toast; the PIN dialog stays the latest one.
        waitUntil("refused") { ShadowToast.getTextOfLatestToast()?.contains("PIN ไม่ถูกต้อง") == true }
        val pinDialog = latestDialog()
        host.settle()
        assertTrue(latestDialog() === pinDialog)                // no admin actions opened
        assertEquals("PAID", stored(host, bill.orderId).order.paymentStatus)

        d.adminActions(0, "2468")
        waitUntil("admin actions") { latestDialog().listView?.adapter?.count == 2 }
        latestDialog().listView.performItemClick(null, 1, 0)   // void the whole bill
        val confirm = latestDialog()
        assertNotSame(pinDialog, confirm)
        // Voiding needs a separate confirmation after the admin list; its positive button carries
        // it out.
        confirm.press(AlertDialog.BUTTON_POSITIVE)
        // A voided bill drops out of the list, leaving it empty.
        waitUntil("voided") { d.list().adapter?.itemCount == 0 }

        assertEquals("VOID", stored(host, bill.orderId).order.paymentStatus)
        waitUntil("cancelled on the backend") { host.backend.order(bill.orderId)!!.status == "CANCELLED" }
        assertEquals("Voided by Admin PIN at POS", host.backend.cancels().single().reason)
        assertTrue(ShadowToast.getTextOfLatestToast()!!.contains("ยกเลิกบิล #${bill.orderNumber}"))
        assertEquals(View.VISIBLE, d.findViewById<View>(R.id.tvEmptyHistory)!!.visibility)
    }

    @Test
    fun clearingAfterConfirmationEmptiesTheList() = job { host, a ->
        paidBill(host, a, System.currentTimeMillis(), 0 to 1)
        paidBill(host, a, System.currentTimeMillis(), 1 to 1)
        val d = a.openHistory(rows = 2)
        d.findViewById<View>(R.id.btnClearHistory)!!.performClick()
        // Clearing asks for confirmation first, and its positive button deletes all orders.
        latestDialog().press(AlertDialog.BUTTON_POSITIVE)
        waitUntil("cleared") { d.list().adapter?.itemCount == 0 }

        assertEquals(0, runBlocking { host.app.orderRepository.getOrderCount() })
        assertEquals(View.VISIBLE, d.findViewById<View>(R.id.tvEmptyHistory)!!.visibility)
        // The toast reports how many orders were removed.
        assertTrue(ShadowToast.getTextOfLatestToast()!!.contains("(2 รายการ)"))
    }
}
