/*
 * Drives MainActivity through its buttons, spinner, cart rows and dialogs under Robolectric. Each
 * test then checks three places: the local order database, the host's backend record, and what the
 * Sunmi and network printers received. Every test runs inside job, which binds the terminal, syncs
 * the menu, launches the activity and waits until it is ready, then tears it down. Background work
 * is awaited by idling the main looper in loops.
 */
package com.aldetra.pos.ui

import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.aldetra.pos.R
import com.aldetra.stubs.backend.QrOrderLine
import com.aldetra.stubs.host.PosHost
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** Table orders and the kitchen from MainActivity's controls, with the host's stand-ins. */
@RunWith(RobolectricTestRunner::class)
class TableKitchenJobsTest {
    private val kaprao = "ข้าวกะเพราไก่ ไข่ดาว"
    private val tea = "ชาไทยเย็น"

    /** A bound terminal with the store's menu, MainActivity started, its tables loaded and the Sunmi printer bound. */
    private fun job(block: (PosHost, MainActivity) -> Unit) = PosHost().use { host ->
        host.bindTerminal()
        // The menu is synced before launch, and getOrThrow makes a failed sync end the test here
        // rather than at the start wait.
        runBlocking { host.app.menuRepository.syncMenuWithCloud(host.app.cloudSyncService, host.app.deviceIdentityManager.storeId).getOrThrow() }
        val controller = host.launch()
        try {
            val a = controller.get()
            // Ready means eight menu items cached, the table list reaching table 6 and the printer
            // reporting hardware connected; the tests tap items and print without waiting for
            // these again.
            waitUntil("start") { a.allMenuItemsCache.size == 8 && a.tableSpinnerList.contains("โต๊ะ 6") && a.printerHelper.isHardwareConnected }
            block(host, a)
        } finally {
            // Runs even when the block fails, so the activity is destroyed and the database reset
            // before use closes the host.
            controller.pause().stop().destroy()
            host.app.databaseLifecycleManager.resetForTesting()
        }
    }

    private fun waitUntil(what: String, cond: () -> Boolean) {
        // Polls for up to ten seconds, idling the main looper before each check so posted
        // callbacks run, and sleeping 20 ms between checks; a miss throws with the awaited name.
        val end = System.currentTimeMillis() + 10_000
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            if (cond()) return
            Thread.sleep(20)
        }
        throw AssertionError("timed out waiting for $what")
    }

    private fun RecyclerView.row(position: Int): View {
        // A RecyclerView binds no rows until measured and laid out, so a 1080 by 4000 pixel layout
        // is forced first; a position not bound, or -1 for a name not found, gives null and the !!
        // fails the test.
        measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY))
        layout(0, 0, 1080, 4000)
        return findViewHolderForAdapterPosition(position)!!.itemView
    }

    /**
     * A name listed twice is clicked twice, which adds it twice to the cart.
     */
    private fun MainActivity.tap(vararg names: String) = names.forEach { name ->
        binding.rvMenuGrid.row(allMenuItemsCache.indexOfFirst { it.name == name }).performClick()
    }

    private fun MainActivity.cartRow(name: String): View = binding.rvCartItems.row(cartItems.indexOfFirst { it.menuItem.name == name })

    /** Selects the table and lets its order load (local, then the backend) finish. */
    private fun MainActivity.selectTable(label: String) {
        binding.spinnerTable.setSelection(tableSpinnerList.indexOf(label))
        // A fixed wait of 15 rounds of idling and 30 ms sleeps, about half a second, not a
        // condition; a slower load is not waited for.
        repeat(15) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(30)
        }
    }

    private fun MainActivity.sendAndWait(button: View = binding.btnSendKitchen, done: String = "ส่งรายการอาหารเข้าครัวรอบที่") {
        // Counting toasts first keeps an older toast with the same text from ending the wait; only
        // a new toast starting with done does.
        val before = ShadowToast.shownToastCount()
        button.performClick()
        waitUntil("saved") { ShadowToast.shownToastCount() > before && ShadowToast.getTextOfLatestToast()?.startsWith(done) == true }
    }

    /** The app's own dialogs (the update offer at start is a framework dialog and is left out). */
    private fun dialogs() = ShadowDialog.getShownDialogs().filterIsInstance<AlertDialog>()

    private fun latestDialog() = dialogs().last()

    /**
     * Reads the order with its lines straight from the local database; !! fails the test if the id
     * was never stored.
     */
    private fun localOrder(host: PosHost, orderId: String) = runBlocking { host.app.database.orderDao().getOrderWithItemsById(orderId)!! }

    @Test
    fun sendToKitchenSavesPrintsOnBothPrintersShowsLinesSentAndPushesAndASecondRoundPrintsOnlyTheNewItems() = job { host, a ->
        a.selectTable("โต๊ะ 2")
        // Two taps of one dish are expected to be stored as one line of quantity 2 in round 1.
        a.tap(kaprao, kaprao)
        a.binding.btnGuestPlus.performClick()
        a.sendAndWait()

        val orderId = a.activeUnpaidOrderId!!
        val stored = localOrder(host, orderId)
        // Locally the order stays UNPAID while the backend calls the same order OPEN.
        assertEquals(listOf("2", "UNPAID", "2"), listOf(stored.order.tableNumber, stored.order.paymentStatus, stored.order.guestCount.toString()))
        assertEquals(listOf(Triple(kaprao, 2, 1)), stored.items.map { Triple(it.menuItemName, it.quantity, it.round) })
        assertTrue(stored.items.all { it.isSentToKitchen })
        assertEquals("✓ ส่งครัวแล้ว", a.cartRow(kaprao).findViewById<TextView>(R.id.tvCartItemStatus)!!.text.toString())
        assertTrue(host.sunmi.printedText(), host.sunmi.printedText().contains(kaprao))
        assertTrue(host.networkPrinter.awaitJobs(1).single().isNotEmpty())
        val remote = host.backend.order(orderId)!!
        assertEquals(listOf("2", "OPEN", "2"), listOf(remote.tableNumber, remote.status, remote.guestCount.toString()))
        assertEquals(listOf(kaprao to 2), remote.items.map { it.name to it.quantity })

        // Marks where the first ticket ends, so only text printed for the second round is checked.
        val firstTicket = host.sunmi.printedText().length
        a.tap(tea)
        a.sendAndWait()
        val second = host.sunmi.printedText().substring(firstTicket)
        assertTrue(second.contains(tea))
        assertFalse(second.contains(kaprao))
        assertEquals(2, host.networkPrinter.awaitJobs(2).size)
        // Rounds are kept per line: kaprao stays in round 1 and the newly sent tea is round 2.
        assertEquals(listOf(kaprao to 1, tea to 2), localOrder(host, orderId).items.map { it.menuItemName to it.round })
        assertEquals(listOf(kaprao, tea), host.backend.order(orderId)!!.items.map { it.name })
    }

    @Test
    fun anEmptyCartOrNoTableIsRefusedAndHoldSavesAndPushesWithoutPrinting() = job { host, a ->
        a.selectTable("โต๊ะ 3")
        a.binding.btnSendKitchen.performClick()
        assertEquals("⚠️ ตะกร้าว่าง กรุณาเลือกรายการอาหารก่อน", ShadowToast.getTextOfLatestToast())

        a.tap(kaprao)
        // Choosing the custom option opens a dialog and leaves no table selected, so the send
        // below is refused while that dialog is open.
        a.selectTable(a.OPTION_CUSTOM_TABLE)
        val customDialog = latestDialog()
        a.binding.btnSendKitchen.performClick()
        assertEquals("⚠️ กรุณาเลือกโต๊ะก่อน", ShadowToast.getTextOfLatestToast())
        customDialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(host.backend.orders().isEmpty())

        // Hold is awaited by its own toast prefix; the line is saved as not sent to the kitchen
        // yet still reaches the backend.
        a.sendAndWait(a.binding.btnHoldBill, "💾 พักบิล")
        val orderId = a.activeUnpaidOrderId!!
        assertEquals(listOf(kaprao to false), localOrder(host, orderId).items.map { it.menuItemName to it.isSentToKitchen })
        assertEquals(listOf(kaprao), host.backend.order(orderId)!!.items.map { it.name })
        host.settle()
        assertTrue(host.sunmi.texts.isEmpty())
        assertTrue(host.networkPrinter.jobs.isEmpty())
    }

    @Test
    fun syncPullsAnItemAddedOnTheBackend() = job { host, a ->
        a.selectTable("โต๊ะ 3")
        a.tap(kaprao)
        a.sendAndWait()
        // Adds a line to table 3's order on the backend only; the test expects menu id M006 to
        // come back as one tea.
        host.backend.queueQrOrder("3", listOf(QrOrderLine("M006", 1)))

        a.binding.btnSyncTableOrder.performClick()
        waitUntil("reloaded") { a.cartItems.size == 2 }
        assertEquals(listOf(kaprao to 1, tea to 1), a.cartItems.map { it.menuItem.name to it.quantity })
        assertEquals(listOf(kaprao, tea), localOrder(host, a.activeUnpaidOrderId!!).items.map { it.menuItemName })
    }

    @Test
    fun cancellingASentItemAndThenTheWholeTableReachTheBackend() = job { host, a ->
        a.selectTable("โต๊ะ 4")
        a.tap(kaprao, tea)
        a.sendAndWait()
        val orderId = a.activeUnpaidOrderId!!

        a.cartRow(tea).findViewById<View>(R.id.btnRemoveItem)!!.performClick()
        latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // On the backend the line is removed outright, while locally the tea line is kept with
        // status CANCELLED.
        waitUntil("item cancelled") { host.backend.order(orderId)!!.items.size == 1 }
        assertEquals(listOf(kaprao), a.cartItems.map { it.menuItem.name })
        assertEquals(listOf(kaprao to "PRINTED", tea to "CANCELLED"), localOrder(host, orderId).items.map { it.menuItemName to it.kitchenStatus })
        assertEquals(6500L, host.backend.order(orderId)!!.totalSatang)
        // The local total must equal what the activity recomputes for the remaining cart.
        assertEquals(a.calculateCartBill().second.totalSatang, localOrder(host, orderId).order.totalSatang)

        // Clearing a cart that has a sent order cancels the whole table after confirmation.
        a.binding.btnClearCart.performClick()
        latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitUntil("table cancelled") { a.activeUnpaidOrderId == null }
        assertEquals("CANCELLED", host.backend.order(orderId)!!.status)
        assertEquals(listOf(orderId), host.backend.cancels().map { it.orderId })
        assertEquals("VOID", localOrder(host, orderId).order.paymentStatus)
        assertTrue(a.cartItems.isEmpty())
    }

    @Test
    fun theOverviewListsATableOpenedOnTheBackendAndAPickSelectsIt() = job { host, a ->
        val orderId = host.backend.queueQrOrder("6", listOf(QrOrderLine("M001", 2)))
            .let { host.backend.orders().single().orderId }
        a.selectTable("โต๊ะ 1")

        // Counting dialogs first makes the wait end only when the overview dialog itself appears.
        val shown = dialogs().size
        a.binding.btnTableOverview.performClick()
        waitUntil("overview") { dialogs().size > shown }
        val list = latestDialog().listView
        val rows = (0 until list.adapter.count).map { list.adapter.getItem(it).toString() }
        assertEquals(7, rows.size)
        assertEquals(listOf("🔴 โต๊ะ 6 • 2 รายการ • 1 ท่าน • ฿139.10"), rows.filter { it.startsWith("🔴") })
        // Position 5 is the sixth row, and the pick must select table 6 and load its backend
        // order.
        list.performItemClick(null, 5, 0)
        waitUntil("table loaded") { a.activeUnpaidOrderId == orderId }
        assertEquals("โต๊ะ 6", a.binding.spinnerTable.selectedItem)
        assertEquals(listOf(kaprao to 2), a.cartItems.map { it.menuItem.name to it.quantity })
    }

    @Test
    fun tableQrAndSlipButtonsPrintTheBackendsCurrentQrUrl() = job { host, a ->
        a.selectTable("โต๊ะ 2")
        for ((button, n) in listOf(a.binding.btnOpenTableQr to 1, a.binding.btnOpenTableSlip to 2)) {
            button.performClick()
            latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
            waitUntil("slip $n") { host.sunmi.qrCodes.size == n }
            assertEquals(host.backend.tables().single { it.label == "2" }.qrUrl, host.sunmi.qrCodes.last().data)
        }
        // The URLs differ because each print opens the table on the backend again, and
        // openTableByLabel gives a new session and version each time.
        assertTrue(host.sunmi.qrCodes[0].data != host.sunmi.qrCodes[1].data)
    }

    @Test
    fun billCheckPrintsTheChosenLanguageWithAPromptPayPayloadForTheTotal() = job { host, a ->
        a.selectTable("โต๊ะ 1")
        a.tap(kaprao, kaprao, tea)
        a.binding.btnToggleVat.performClick()               // 17500 + 7% VAT = 18725
        a.binding.btnPrintBillCheck.performClick()
        latestDialog().listView.performItemClick(null, 1, 0) // English
        waitUntil("bill check") { host.sunmi.qrCodes.isNotEmpty() }
        val qr = host.sunmi.qrCodes.single().data
        assertTrue(qr, qr.contains("0016A00000067701011101130066812345678"))
        // The payload must contain 5406187.25, which holds the total in baht, 187.25, from the
        // 18725 satang above.
        assertTrue(qr, qr.contains("5406187.25"))
        val text = host.sunmi.printedText()
        assertTrue(text, text.contains("TOTAL AMOUNT DUE:") && text.contains("187.25"))
    }
}
