/*
 * Drives MainActivity under Robolectric through a PosHost whose backend queues device commands, QR
 * orders and tables. Each test checks what a command does to local data, the screen, the Sunmi and
 * kitchen printers, the speech engine and the customer display. start builds a fresh host and
 * binds the terminal, and launch keeps the ActivityController so stop can tear the activity down
 * before the host closes and the database resets. command pushes a queued command through the
 * poller by advancing the main looper's clock, then waitUntil polls on wall-clock time because
 * some work finishes off the main thread. Dialogs are reached through ShadowDialog, and their view
 * trees are walked to find controls by type or text.
 */
package com.aldetra.pos.ui

import android.graphics.drawable.BitmapDrawable
import android.os.Looper
import android.speech.tts.TextToSpeech
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.aldetra.pos.R
import com.aldetra.pos.data.model.CartItem
import com.aldetra.pos.printer.MenuTranslationCatalog
import com.aldetra.pos.qr.PromptPayUtil
import com.aldetra.pos.qr.QrBitmapUtil
import com.aldetra.stubs.backend.QrOrderLine
import com.aldetra.stubs.host.PosHost
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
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
import org.robolectric.shadows.ShadowTextToSpeech
import org.robolectric.shadows.ShadowToast

/** Commands queued on the backend reach the screen, the customer display follows the cart and checkout, voice announces. */
@RunWith(RobolectricTestRunner::class)
class CloudCommandDisplayVoiceJobsTest {
    private lateinit var host: PosHost
    /**
     * Null until launch; the display test destroys the activity itself and sets this back to null
     * so stop does not destroy it a second time.
     */
    private var controller: ActivityController<MainActivity>? = null
    private val app get() = host.app
    private val backend get() = host.backend
    /**
     * Read from the host's app on each access, so it gives the identity left by bindTerminal in
     * start.
     */
    private val installationId get() = app.deviceIdentityManager.installationId

    @Before
    fun start() {
        host = PosHost()
        host.bindTerminal()
    }

    @After
    fun stop() {
        // The activity goes first, while the host's backend and database still exist; the
        // null-safe chain skips tests whose activity was never launched or was already destroyed.
        controller?.pause()?.stop()?.destroy()
        host.close()
        app.databaseLifecycleManager.resetForTesting()
        // Commands apply the store's pos_config to this process-wide object; later test classes start from its defaults.
        MenuTranslationCatalog.defaultVatEnabled = false
        MenuTranslationCatalog.defaultServiceChargeEnabled = false
        MenuTranslationCatalog.defaultServiceChargePercent = 10
    }

    private fun launch(): MainActivity {
        // The controller is kept for stop before get returns the started activity; settle then
        // lets start-up work finish.
        val a = host.launch().also { controller = it }.get()
        host.settle()
        return a
    }

    private fun waitUntil(what: String, timeoutMs: Long = 15_000, cond: () -> Boolean) {
        // The timeout is wall-clock time, not looper time, so work on other threads gets real time
        // to finish. Each round idles the main looper first so posted results run before cond is
        // checked, then sleeps 20 ms; with the default 15 000 ms that is at most about 750 rounds
        // before the AssertionError.
        val end = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            if (cond()) return
            Thread.sleep(20)
        }
        throw AssertionError("timed out waiting for $what")
    }

    /** Queues a command and lets the poller's next round (5 s on the main looper's clock) fetch it. */
    private fun command(cmd: String) {
        backend.queuePendingCommand(installationId, cmd)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        // An empty pending list means the device fetched the command, not that it finished acting
        // on it, so callers still wait for the effect; settle gives the handlers a chance to run.
        waitUntil("$cmd fetched") { backend.pendingCommands(installationId).isEmpty() }
        host.settle()
    }

    /** The device's speech engine reports ready, as a real engine does some time after it is created. */
    private fun ttsReady(): ShadowTextToSpeech =
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).also { it.onInitListener.onInit(TextToSpeech.SUCCESS) }

    /**
     * Depth-first with the parent before its children, so a list filtered by type keeps tree
     * order.
     */
    private fun View.tree(): List<View> = listOf(this) + ((this as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { g.getChildAt(it).tree() } } ?: emptyList())

    /**
     * Searches the whole decor view, so title, message, custom content and buttons are all
     * included.
     */
    private inline fun <reified T : View> AlertDialog.views(): List<T> = window!!.decorView.tree().filterIsInstance<T>()

    private fun latestDialog() = ShadowDialog.getLatestDialog() as AlertDialog

    private fun AlertDialog.hasText(text: String) = views<TextView>().any { it.text.toString() == text }

    private fun MainActivity.openMoreMenuEntry(label: String): AlertDialog {
        binding.btnMoreMenu.performClick()
        val menu = latestDialog()
        // first throws if no entry carries exactly this label, which fails the test at the menu
        // rather than later.
        val index = (0 until menu.listView.adapter.count).first { menu.listView.adapter.getItem(it) == label }
        menu.listView.performItemClick(null, index, index.toLong())
        // Two rounds, since the chosen entry's handler opens the next dialog, which latestDialog
        // then returns.
        host.settle(rounds = 2)
        return latestDialog()
    }

    @Test
    fun resetCommandsClearLocalOrdersShiftsAndTheScreen() {
        // An order inside an open shift, an open shift and a cart line give the reset something to
        // clear on each front.
        val a = launch()
        val items = runBlocking {
            app.menuRepository.syncMenuWithCloud(app.cloudSyncService, app.deviceIdentityManager.storeId).getOrThrow()
            listOf(CartItem(app.menuRepository.getMenuItems().first(), 2))
        }
        runBlocking {
            val shift = a.shiftManager.openShift("สมชาย", 100000)
            a.currentOpenShift = shift
            a.orderRepository.createOrder("กลับบ้าน", items, shiftId = shift.shiftId)
        }
        a.addToCart(items[0].menuItem)

        command("RESET_TEST_DATA")
        // The queries run inside the condition through runBlocking, so each poll reads the
        // database afresh.
        waitUntil("reset") { runBlocking { a.orderRepository.getAllOrders().isEmpty() && a.shiftManager.getAllShifts().isEmpty() } }
        waitUntil("screen reset") { a.cartItems.isEmpty() }
        assertNull(a.currentOpenShift)
        // With no shift open, the shift button goes back to its plain label.
        assertEquals("กะ", a.binding.btnShiftManagement.text.toString())
        assertEquals("🧹 ล้างข้อมูลในเครื่องตามคำสั่งจาก Web Portal แล้ว", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun testPrintCommandsReachTheSunmiAndTheKitchenPrinterAndSyncNowPullsTheMenu() {
        val a = launch()
        waitUntil("sunmi bound") { a.printerHelper.isConnected }
        // The menu is not synced in start, so the cache stays empty until SYNC_NOW.
        assertTrue("no menu before the sync", a.allMenuItemsCache.isEmpty())

        command("TEST_PRINT_SUNMI")
        waitUntil("sunmi test receipt") { host.sunmi.printedText().isNotBlank() }

        command("TEST_PRINT_KITCHEN")
        // awaitJobs(1) waits for a job on the network printer; a size of exactly one means the
        // command printed once.
        assertEquals(1, host.networkPrinter.awaitJobs(1).size)

        command("SYNC_NOW")
        // Only available items reach the cache, so the expected size counts just those in the
        // backend's menu.
        waitUntil("menu synced") { a.allMenuItemsCache.size == backend.menu().count { it.available } }
        // Tables arrive with the same sync; the check waits for one of the backend's table labels.
        waitUntil("tables synced") { a.tableSpinnerList.contains("โต๊ะ VIP1") }
    }

    @Test
    fun callStaffAndNewQrOrdersAreSpokenTheCallSelectsTheTableAndOffersTheQrSlipUntilItsVoiceSwitchIsOff() {
        val a = launch()
        waitUntil("tables") { a.tableSpinnerList.contains("โต๊ะ 5") }
        // The engine is made ready before the first command so the call is spoken, not only shown.
        val tts = ttsReady()

        // The format is CALL_STAFF:table:message; both the table and the message appear in the
        // spoken sentence, and the table is selected on screen.
        command("CALL_STAFF:5:ขอน้ำแข็ง")
        assertEquals("โต๊ะ 5 เรียกพนักงานค่ะ แจ้งว่า ขอน้ำแข็ง", tts.lastSpokenText)
        assertEquals("โต๊ะ 5", a.binding.spinnerTable.selectedItem)
        val dialog = latestDialog()
        // The call alert's positive button leads to a second dialog, whose positive button prints
        // the table's QR slip.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        host.settle(rounds = 2)
        latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()   // "🖨️ พิมพ์ QR"
        // qrCodes is read while holding the stub's own lock.
        waitUntil("table QR slip") { synchronized(host.sunmi) { host.sunmi.qrCodes.isNotEmpty() } }

        // A customer's QR order: its kitchen ticket is printed by the QR auto-print, then announced.
        backend.queueQrOrder("4", listOf(QrOrderLine("M001", 1)))
        waitUntil("new order spoken") { tts.spokenTextList.contains("มีออเดอร์ใหม่ โต๊ะ 4 ครัว ค่ะ") }

        val settings = a.openMoreMenuEntry("🔊 ตั้งค่าเสียงแจ้งเตือน")
        // Only the call-staff switch is unticked; the first EditText holds the speech rate, read
        // back as the float 1.5.
        settings.views<CheckBox>().single { it.text == "เรียกพนักงาน" }.isChecked = false
        settings.views<EditText>().first().setText("1.5")
        settings.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        host.settle(rounds = 2)
        assertEquals(1.5f, a.voiceNotificationManager.getSpeechRate())

        // The count is taken before the call; an equal count afterwards means the disabled switch
        // silenced the call, while the alert still appears.
        val spoken = tts.spokenTextList.size
        command("CALL_STAFF:2")
        assertEquals(spoken, tts.spokenTextList.size)
        assertTrue(latestDialog().hasText("🔔 โต๊ะ 2 เรียกพนักงาน!"))
    }

    @Test
    fun customerDisplayShowsTheCartThenCheckBillRoutesToThePromptPayQrForTheAmountAndPaymentIsSpoken() {
        // The menu is synced before launch so the QR order's items resolve. The display is added
        // before launch so the activity can open its presentation at start, which the !! below
        // requires.
        runBlocking { app.menuRepository.syncMenuWithCloud(app.cloudSyncService, app.deviceIdentityManager.storeId).getOrThrow() }
        ShadowDisplayManager.addDisplay("w1920dp-h1080dp")
        val a = launch()
        val presentation = a.customerDisplayManager.presentation!!
        fun text(id: Int) = presentation.findViewById<TextView>(id)!!.text.toString()
        // The display header shows the activity's branch title with the emoji prefix.
        assertEquals("🍕 ${a.binding.tvBranchTitle.text}", text(R.id.tvStoreNameHeader))
        runBlocking { a.currentOpenShift = a.shiftManager.openShift("สมชาย", 100000) }
        val tts = ttsReady()

        val settings = a.openMoreMenuEntry("🖥️ ตั้งค่าจอลูกค้า")
        // Fields are taken in tree order: index 0 is the welcome message and index 2 the PromptPay
        // number, while index 1 is left as it is.
        val fields = settings.views<EditText>()
        fields[0].setText("ยินดีต้อนรับสู่ครัวทดสอบ")
        fields[2].setText("0899999999")
        settings.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        host.settle(rounds = 2)
        assertEquals("ยินดีต้อนรับสู่ครัวทดสอบ", text(R.id.tvWelcomeMessage))

        // Table 3's QR order: 2 × ข้าวกะเพรา (65) + ชาไทยเย็น (45) = 175 baht before VAT.
        backend.queueQrOrder("3", listOf(QrOrderLine("M001", 2), QrOrderLine("M006", 1)))
        // single fails unless the queued QR order is the only order on the backend.
        val order = backend.orders().single()
        waitUntil("tables") { a.tableSpinnerList.contains("โต๊ะ 3") }
        // The fields are table, order id, total in satang and payment method, all taken from the
        // backend's order.
        command("CHECK_BILL:3:${order.orderId}:${order.totalSatang}:PROMPTPAY")
        waitUntil("table loaded") { a.activeUnpaidOrderId == order.orderId && a.cartItems.isNotEmpty() }
        host.settle()
        // The expected amount comes from the activity's own bill, so any charges on the loaded
        // cart are included; %.2f of satang/100 gives two decimals, e.g. 17500 gives ฿175.00.
        val totalSatang = a.calculateCartBill().second.totalSatang
        val amount = "฿%.2f".format(totalSatang / 100.0)
        assertEquals(View.VISIBLE, presentation.findViewById<View>(R.id.layoutCartMode)!!.visibility)
        assertEquals(amount, text(R.id.tvCustomerTotalAmount))

        // Several dialogs may be shown by now; the last one carrying the table 3 check-bill text
        // is the one acted on.
        val checkBill = ShadowDialog.getShownDialogs().filterIsInstance<AlertDialog>().last { it.hasText("🔔 ลูกค้าโต๊ะ 3 เรียกเช็คบิล!") }
        checkBill.getButton(AlertDialog.BUTTON_NEUTRAL).performClick()   // "📲 ชำระด้วย QR"
        waitUntil("QR on the display") { presentation.findViewById<View>(R.id.layoutPaymentQrMode)!!.visibility == View.VISIBLE }
        // The expected QR is rebuilt from the same payload at the same 500 px size and compared
        // pixel by pixel with sameAs.
        val payload = PromptPayUtil.generatePayload("0899999999", totalSatang / 100.0)
        val qr = (presentation.findViewById<ImageView>(R.id.ivPaymentQr)!!.drawable as BitmapDrawable).bitmap
        assertTrue(qr.sameAs(QrBitmapUtil.createQrBitmap(payload, 500)))
        assertEquals(amount, text(R.id.tvPaymentQrAmount))
        assertEquals("พร้อมเพย์: 0899999999", text(R.id.tvPaymentQrPromptPayId))

        latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()   // "✅ ได้รับเงินแล้ว"
        waitUntil("success screen") { presentation.findViewById<View>(R.id.layoutSuccessMode)!!.visibility == View.VISIBLE }
        // The spoken amount uses integer division, so satang are dropped: 18725 would be read as
        // 187.
        assertEquals("ชำระเงินเรียบร้อย โต๊ะ 3 ยอด ${totalSatang / 100} บาทค่ะ", tts.lastSpokenText)

        // The activity is destroyed here, with controller cleared so stop skips it, to check that
        // teardown dismisses the presentation and shuts the engine down.
        controller!!.pause().stop().destroy()
        controller = null
        assertNull(a.customerDisplayManager.presentation)
        assertTrue(tts.isShutdown)
    }
}
