/*
 * Drives MainActivity under Robolectric through a PosHost and checks what reaches the host's Sunmi
 * printer, its network printer and the backend's print jobs. Each test runs inside job, which
 * binds a terminal, runs optional setup, launches the activity, waits for the Sunmi hardware to
 * connect, and afterwards tears the activity down and resets the database lifecycle. Dialogs are
 * found through ShadowDialog's latest dialog and searched as view trees. waitUntil pumps the main
 * looper between polls so that work finishing on other threads can post its results back.
 * crashMidPrint leaves a backend job claimed but never reported, so the QR recovery path has
 * something to act on.
 */
package com.aldetra.pos.ui

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.aldetra.pos.data.sync.QrKitchenPrintManager
import com.aldetra.pos.printer.EscPosNetworkPrinterHelper
import com.aldetra.pos.printer.FontSizeConfigManager
import com.aldetra.pos.printer.SunmiPrinterHelper
import com.aldetra.stubs.backend.QrOrderLine
import com.aldetra.stubs.host.PosHost
import com.aldetra.stubs.printer.StubEscPosPrinter
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** Test print, printer settings and tests, and QR kitchen auto-print from MainActivity's controls, with the host's stand-ins. */
@RunWith(RobolectricTestRunner::class)
class PrinterQrJobsTest {
    /**
     * Dish name used to show that marking a ticket printed did not print it again on the Sunmi.
     */
    private val kaprao = "ข้าวกะเพราไก่ ไข่ดาว"

    /** A bound terminal, MainActivity started with the Sunmi printer bound; [before] runs ahead of the launch. */
    private fun job(before: (PosHost) -> Unit = {}, block: (PosHost, ActivityController<MainActivity>, MainActivity) -> Unit) = PosHost().use { host ->
        host.bindTerminal()
        // Runs after binding but before launch, so anything it queues on the backend already
        // exists when the activity starts.
        before(host)
        val controller = host.launch()
        try {
            val a = controller.get()
            // Holds block back until the helper reports the Sunmi hardware as connected.
            waitUntil("start") { a.printerHelper.isHardwareConnected }
            host.settle()
            block(host, controller, a)
        } finally {
            // Runs even when an assertion in block fails, taking the activity through pause, stop
            // and destroy in lifecycle order.
            controller.pause().stop().destroy()
            host.app.databaseLifecycleManager.resetForTesting()
        }
    }

    /**
     * Each pass idles the main looper so posted callbacks run, tests cond, then sleeps 20 ms. With
     * the 15 000 ms default that is roughly 750 passes before the AssertionError naming what.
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
     * Pre-order, depth-first list of this view and every descendant; a view that is not a
     * ViewGroup yields only itself.
     */
    private fun View.tree(): List<View> = listOf(this) + ((this as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { g.getChildAt(it).tree() } } ?: emptyList())
    private inline fun <reified T : View> AlertDialog.views(): List<T> = window!!.decorView.tree().filterIsInstance<T>()
    /**
     * Matches the first EditText whose hint starts with hint; first() throws if none does.
     */
    private fun AlertDialog.field(hint: String) = views<EditText>().first { it.hint.toString().startsWith(hint) }
    private fun AlertDialog.button(text: String) = views<Button>().first { it.text.toString() == text }
    private fun AlertDialog.items(): List<String> = (0 until listView.adapter.count).map { listView.adapter.getItem(it).toString() }
    /**
     * The index is asserted to be at least 0 before the click, and the failure message lists every
     * item; the view passed is null and the id is 0.
     */
    private fun AlertDialog.tapItem(part: String) = listView.performItemClick(null, items().indexOfFirst { it.contains(part) }.also { assertTrue("$part in ${items()}", it >= 0) }, 0)
    private fun latestDialog() = ShadowDialog.getLatestDialog() as AlertDialog

    /**
     * Identity comparison means only a different dialog object that is showing ends the wait.
     */
    private fun nextDialog(previous: android.app.Dialog?, what: String): AlertDialog {
        waitUntil(what) { ShadowDialog.getLatestDialog().let { it != null && it !== previous && it.isShowing } }
        return latestDialog()
    }

    /**
     * Returns a predicate for waitUntil; with no toast yet the null check yields false.
     */
    private fun toastSaying(prefix: String) = { ShadowToast.getTextOfLatestToast()?.startsWith(prefix) == true }

    /** More menu → printer settings → admin PIN (asked once a session); returns the printer tools list when the PIN is right. */
    private fun MainActivity.openPrinterTools(pin: String): AlertDialog? {
        binding.btnMoreMenu.performClick()
        latestDialog().tapItem("ตั้งค่าเครื่องพิมพ์")
        // With the admin session already authenticated, the tap opens the tools list directly and
        // no PIN dialog appears.
        if (isAdminSessionAuthenticated) return latestDialog()
        val pinDialog = latestDialog()
        // The toast count is recorded so only a toast shown after this submit can end the wait
        // below.
        val toasts = ShadowToast.shownToastCount()
        pinDialog.field("Admin PIN").setText(pin)
        pinDialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitUntil("PIN checked") {
            // Ends when a new dialog has replaced the PIN dialog (accepted) or a new toast
            // mentioning PIN appeared (rejected).
            ShadowDialog.getLatestDialog() !== pinDialog || (ShadowToast.shownToastCount() > toasts && ShadowToast.getTextOfLatestToast().contains("PIN"))
        }
        // Null when the PIN dialog is still the latest one, i.e. the PIN was refused.
        return (ShadowDialog.getLatestDialog() as AlertDialog).takeIf { it !== pinDialog }
    }

    private fun MainActivity.openPrinterTool(entry: String): AlertDialog {
        // 2468 is the PIN the tests set with setPinForTesting; !! fails the test if it is refused.
        val tools = openPrinterTools("2468")!!
        tools.tapItem(entry)
        return nextDialog(tools, entry)
    }

    /**
     * ISO-8859-1 maps every byte to exactly one char, so control bytes such as ESC survive and
     * ASCII text can be searched.
     */
    private fun latin(bytes: ByteArray) = String(bytes, Charsets.ISO_8859_1)

    /** A run of the app that claimed the backend's next job and died right after its dispatch intent was on disk. */
    private fun crashMidPrint(host: PosHost, jobId: String) = runBlocking {
        // A second manager built outside the activity, sharing the app's DAO, sync service and
        // identity manager.
        val dead = QrKitchenPrintManager(host.app.database.orderDao(), host.app.cloudSyncService, SunmiPrinterHelper(host.app), host.app.deviceIdentityManager)
        // Throws right after the dispatch intent is persisted, so the job is claimed but its
        // outcome is never reported.
        dead.onAfterDispatchIntentPersistedForTesting = { _, _ -> throw QrKitchenPrintManager.SimulatedProcessCrashException("killed mid-print") }
        // runCatching swallows the simulated crash thrown from pollOnce.
        runCatching { dead.pollOnce() }
        dead.dispose()
        // CLAIMED confirms the backend never received a result for this job.
        assertEquals("CLAIMED", host.backend.printJob(jobId)!!.status)
    }

    @Test
    fun testPrintSendsTheTestReceiptToTheSunmiAndTheTestSlipToTheNetworkPrinter() = job { host, _, a ->
        a.binding.btnTestPrint.performClick()
        // One cut means exactly one receipt was finished on the Sunmi.
        waitUntil("Sunmi test receipt") { host.sunmi.cuts == 1 }
        assertTrue(host.sunmi.printedText().contains("ใบเสร็จทดสอบระบบ (TEST RECEIPT)"))
        waitUntil("network test slip") { host.networkPrinter.jobs.isNotEmpty() }
        val slip = latin(host.networkPrinter.jobs.single())
        assertTrue(slip.contains("ALDETRA THERMAL TEST") && slip.contains("127.0.0.1"))
        waitUntil("network result", cond = toastSaying("✅ ตั้งค่ายิง IP 127.0.0.1"))
    }

    @Test
    fun printerSettingsNeedTheAdminPinRefuseABadAddressAndASavedStationAddressTakesTheNextKitchenTicket() = StubEscPosPrinter().use { ovenPrinter ->
        job { host, _, a ->
            a.adminAuthManager.setPinForTesting("2468")
            // PIN 1111 does not match the PIN set above, so no tools list is returned and an error
            // toast is shown.
            assertEquals(null, a.openPrinterTools("1111"))
            assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().startsWith("❌ รหัส PIN ไม่ถูกต้อง"))

            val lan = a.openPrinterTool("เครื่องพิมพ์ LAN")
            // A three-part address and an empty string are both refused with the same toast, and
            // the dialog stays open each time.
            listOf("192.168.1", "").forEach { bad ->
                lan.field("IP").setText(bad)
                lan.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
                assertEquals("❌ IP Address format invalid (Must be 127.0.0.1 format)", ShadowToast.getTextOfLatestToast())
                assertTrue(lan.isShowing)
            }
            // A fresh helper reads the persisted address, which is still the host's printer, so
            // neither bad input was saved.
            assertEquals(host.networkPrinter.host, EscPosNetworkPrinterHelper(a).ipAddress)
            lan.getButton(AlertDialog.BUTTON_NEGATIVE).performClick()

            val stations = a.openPrinterTool("แยกสถานี")
            // The dialog's only checkbox is ticked, then the oven station button opens that
            // station's address dialog.
            stations.views<CheckBox>().single().isChecked = true
            stations.button(EscPosNetworkPrinterHelper.KitchenStation.OVEN.thaiName).performClick()
            val oven = nextDialog(stations, "oven station")
            oven.field("IP").setText(ovenPrinter.host)
            oven.field("พอร์ต").setText(ovenPrinter.port.toString())
            oven.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
            // Saving valid values closes the oven dialog.
            assertFalse(oven.isShowing)
            stations.getButton(AlertDialog.BUTTON_POSITIVE).performClick()

            // The ticket for M001 must reach the saved oven address; ESC @ is the ESC/POS
            // initialize command at the start of each ticket.
            val jobId = host.backend.queueQrOrder("4", listOf(QrOrderLine("M001", 1)))
            waitUntil("ticket reported") { host.backend.printJob(jobId)!!.status == "PRINTED" }
            assertTrue(latin(ovenPrinter.awaitJobs(1).single()).startsWith("\u001b@"))
            host.settle()
            // After settling, nothing has reached the default network printer.
            assertTrue(host.networkPrinter.jobs.isEmpty())
        }
    }

    @Test
    fun theStressTestSendsItsNumberedSlipsAndReportsEachInItsProgressDialog() = job { host, _, a ->
        a.adminAuthManager.setPinForTesting("2468")
        val setup = a.openPrinterTool("Stress")
        setup.field("จำนวนบิล").setText("3")
        setup.field("หน่วงเวลา").setText("0")
        setup.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        val progress = nextDialog(setup, "progress")
        // The run counts as finished once the negative button's label changes to the close text.
        waitUntil("done") { progress.getButton(AlertDialog.BUTTON_NEGATIVE).text.toString() == "ปิด" }

        val slips = host.networkPrinter.awaitJobs(3).map { latin(it) }
        assertEquals(3, slips.size)
        assertTrue(slips.all { it.contains("Destination: 127.0.0.1") })
        val texts = progress.views<TextView>().map { it.text.toString() }
        // Summary line for 3 of 3 sent, 3 succeeded and 0 failed.
        assertTrue(texts.toString(), texts.contains("ส่งแล้ว 3 / 3 บิล (✅ สำเร็จ 3 | ❌ ล้มเหลว 0)"))
        // A log text starting with #03 and containing #01 shows the newest slip listed first.
        assertTrue(texts.any { it.startsWith("#03") && it.contains("#01") })
    }

    @Test
    fun aFontSizeChosenInTheSettingsIsUsedByTheFontTestReceipt() = job { host, _, a ->
        a.adminAuthManager.setPinForTesting("2468")
        val fonts = a.openPrinterTool("ขนาดตัวอักษร")
        // Position 0 in the fourth spinner selects NORMAL for the receipt header.
        fonts.views<Spinner>()[3].setSelection(0) // receipt header: NORMAL
        fonts.button("🧾 ทดสอบพิมพ์ใบเสร็จ").performClick()
        waitUntil("font test receipt") { host.sunmi.cuts == 1 }
        // The header printed at 26f and the stored SIZE_NORMAL show that the choice was saved and
        // used.
        assertEquals(26f, host.sunmi.texts.first { it.text.startsWith("ALDETRA RESTAURANT") }.fontSize)
        assertEquals(FontSizeConfigManager.SIZE_NORMAL, a.printerHelper.fontConfig.receiptHeaderSize)
    }

    @Test
    fun aQrPrintJobIsPrintedAndReportedWhileTheScreenIsStartedAndTheBannerShowsThePoller() = job(
        before = { it.backend.queueQrOrder("5", listOf(QrOrderLine("M001", 2))) }
    ) { host, controller, a ->
        val first = host.backend.printJobs().single()
        waitUntil("first ticket reported") { host.backend.printJob(first.jobId)!!.status == "PRINTED" }
        assertTrue(latin(host.networkPrinter.awaitJobs(1).single()).startsWith("\u001b@"))
        // The local order for the printed job moves to PRINT_CONFIRMED.
        assertEquals("PRINT_CONFIRMED", runBlocking { host.app.database.orderDao().getOrderWithItemsById(first.orderId)!!.order.printStatus })
        waitUntil("banner " + a.binding.tvTestBannerText.text) { a.binding.tvTestBannerText.text.startsWith("ระบบรับออเดอร์ QR และพิมพ์ใบสั่งครัวอัตโนมัติพร้อมใช้งาน") }
        assertEquals(View.VISIBLE, a.binding.layoutTestModeBanner.visibility)

        // Stopped screens claim nothing; the next start picks the job up.
        controller.pause().stop()
        val second = host.backend.queueQrOrder("6", listOf(QrOrderLine("M002", 1)))
        // Sleeping one poll interval plus 500 ms gives a poller time for at least one turn while
        // the screen is stopped.
        Thread.sleep(QrKitchenPrintManager.DEFAULT_POLL_INTERVAL_MS + 500)
        assertEquals("PENDING", host.backend.printJob(second)!!.status)
        controller.start().resume()
        waitUntil("second ticket reported") { host.backend.printJob(second)!!.status == "PRINTED" }
        // The second order's dish appears in the Sunmi output after the restart.
        assertTrue(host.sunmi.printedText().contains("ผัดซีอิ๊วหมู"))
    }

    @Test
    fun aTicketWithAnUnknownOutcomeOpensTheRecoveryDialogAndStaffDecisionsReachTheBackend() = job(
        before = { host -> crashMidPrint(host, host.backend.queueQrOrder("7", listOf(QrOrderLine("M001", 1)))) }
    ) { host, controller, a ->
        val first = host.backend.printJobs().single().jobId
        waitUntil("recovery dialog") { a.lastShownQrRecoveryDialog?.isShowing == true }
        var dialog = a.lastShownQrRecoveryDialog!!
        assertTrue(a.binding.tvTestBannerText.text.startsWith("สถานะการพิมพ์ใบสั่งครัวไม่แน่นอน (UNKNOWN)"))
        // Reads the last TextView that is neither a Button nor an EditText, which holds the
        // dialog's status feedback.
        val feedback = { d: AlertDialog -> d.views<TextView>().last { it !is Button && it !is EditText }.text.toString() }

        // Confirming without a reason is refused, and the reprint button stays enabled.
        dialog.button("✅ ยืนยันว่าพิมพ์ออกแล้ว").performClick()
        waitUntil("reason asked") { feedback(dialog).startsWith("❌ ไม่สามารถยืนยันสถานะได้: กรุณาระบุเหตุผล") }
        assertTrue(dialog.button("🖨️ อนุมัติพิมพ์ซ้ำ").isEnabled)
        dialog.field("เหตุผล").setText("ครัวได้รับใบสั่งแล้ว")
        dialog.button("✅ ยืนยันว่าพิมพ์ออกแล้ว").performClick()
        waitUntil("marked printed") { host.backend.printJob(first)!!.status == "PRINTED" }
        // Each recovery is recorded on the backend as action, colon and the staff reason.
        assertEquals(listOf("MARK_PRINTED: ครัวได้รับใบสั่งแล้ว"), host.backend.printJob(first)!!.recoveries)
        waitUntil("confirmed") { feedback(dialog).startsWith("✅ ยืนยันสำเร็จ") }
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        waitUntil("closed") { !dialog.isShowing }
        // Marking the ticket printed must not print it, so the dish name never appears on the
        // Sunmi.
        assertFalse(host.sunmi.printedText().contains(kaprao))

        // The next ticket dies mid-print while the screen is stopped; the next start shows it for a decision.
        controller.pause().stop()
        val second = host.backend.queueQrOrder("8", listOf(QrOrderLine("M001", 1)))
        crashMidPrint(host, second)
        controller.start().resume()
        // The wait requires a different dialog object from the one just closed.
        waitUntil("second recovery dialog") { a.lastShownQrRecoveryDialog.let { it != null && it !== dialog && it.isShowing } }
        dialog = a.lastShownQrRecoveryDialog!!
        dialog.field("เหตุผล").setText("กระดาษติด ไม่มีใบออกมา")
        dialog.button("🖨️ อนุมัติพิมพ์ซ้ำ").performClick()
        waitUntil("reprint authorized") { feedback(dialog).startsWith("✅ อนุมัติพิมพ์ซ้ำสำเร็จ") }
        assertEquals(listOf("AUTHORIZE_REPRINT: กระดาษติด ไม่มีใบออกมา"), host.backend.printJob(second)!!.recoveries)
        // The authorized reprint is printed and reported: status PRINTED with reprintCount 1, and
        // the reprint header on the Sunmi.
        waitUntil("reprinted and reported") { host.backend.printJob(second)!!.let { it.status == "PRINTED" && it.reprintCount == 1 } }
        assertTrue(host.sunmi.printedText().contains("*** [ใบสั่งครัวพิมพ์ซ้ำ / KITCHEN REPRINT] ***"))
    }
}
