/*
 * Prints each document type through SunmiPrinterHelper bound to StubSunmiPrintService, then reads
 * back what the service recorded: text, QR codes with their sizes, raw byte sends and paper cuts.
 * Every print call must return JOB_SUBMITTED. Text, cuts and completion callbacks are checked
 * right after the call returns, so on this path each job finishes before the call returns. The
 * last test also configures a network printer to check that a drawer kick reaches both printers.
 */
package com.aldetra.pos.printer

import android.app.Application
import android.os.Looper
import com.aldetra.pos.printer.PrintFixtures.bytes
import com.aldetra.pos.printer.PrintFixtures.order
import com.aldetra.stubs.printer.StubEscPosPrinter
import com.aldetra.stubs.printer.StubSunmiPrintService
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Print jobs on the Sunmi printer, bound through SunmiPrinterHelper.bindService and read back from the stand-in service. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class SunmiPrinterJobsTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    private val sunmi = StubSunmiPrintService()
    private val network = StubEscPosPrinter()
    private lateinit var helper: SunmiPrinterHelper

    @Before
    fun bind() {
        // The service must be handed in before bindService. Idling the main looper delivers the
        // connection, so isHardwareConnected is true before any test runs.
        sunmi.handInFor(app)
        helper = SunmiPrinterHelper(app)
        helper.bindService()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(helper.isHardwareConnected)
    }

    @After
    fun close() = network.close()

    @Test
    fun receiptPrintsItemsAndTotalThenCutsAndReportsCompletion() {
        var completed: Pair<String, Boolean>? = null
        val o = order()
        // 60000 tendered against the 57780 total leaves 2220 in change.
        val res = helper.executePrintOrderReceipt(o, cashTenderedSatang = 60000, changeSatang = 2220, receiptLang = "EN",
            onCompletion = { id, ok, _ -> completed = id to ok })

        assertEquals("JOB_SUBMITTED", res.status)
        val text = sunmi.printedText()
        assertTrue(text, text.contains("ORD-0042") && text.contains("Margherita Pizza") && text.contains("Coke"))
        // The grand total line shows 57780 satang as 577.80 THB.
        assertTrue(text, text.lines().any { it.startsWith("GRAND TOTAL:") && it.endsWith("577.80 THB") })
        assertEquals(1, sunmi.cuts)
        // The receipt's completion callback reports the order's own id with success.
        assertEquals(o.orderId to true, completed)
        // A reprint with the drawer option left at its default sends no more than one with it off.
        fun rawSent(print: () -> Unit): Int = sunmi.rawData.size.let { n -> print(); sunmi.rawData.size - n }
        val drawerOff = rawSent { helper.executePrintOrderReceipt(o, isReprint = true, openCashDrawerAfter = false) }
        assertEquals(drawerOff, rawSent { helper.printOrderReceipt(o, isReprint = true) })
    }

    @Test
    fun billCheckPrintsTotalsAndPromptPayQrForTheAmount() {
        // Passing a PromptPay id adds a QR with module size 8, and the payload carries the order
        // total of 57780 satang as 577.80.
        val res = helper.executePrintBillCheckSlip(order(), promptPayId = "081-234-5678", lang = "EN")

        assertEquals("JOB_SUBMITTED", res.status)
        assertTrue(sunmi.printedText().contains("TOTAL AMOUNT DUE:"))
        val qr = sunmi.qrCodes.single()
        assertEquals(8, qr.moduleSize)
        assertTrue(qr.data, qr.data.startsWith("000201010212") && qr.data.contains("01130066812345678") && qr.data.contains("5406577.80"))
        assertEquals(1, sunmi.cuts)
    }

    @Test
    fun kitchenTicketPrintsOnlyTheRoundsItemsAndCompletesAfterTheCut() {
        var completed: Pair<String, Boolean>? = null
        // kitchenItems limits the ticket to the pizza, and the round number appears in the
        // heading. The completion callback reports the job id "job-1", not the order id.
        val res = helper.executePrintKitchenTicket(order(), "job-1", "kt-1", kitchenRound = 2,
            kitchenItems = listOf(PrintFixtures.pizza), onCompletion = { id, ok, _ -> completed = id to ok })

        assertEquals("JOB_SUBMITTED", res.status)
        val text = sunmi.printedText()
        assertTrue(text, text.contains("KITCHEN TICKET (รอบที่ 2)") && text.contains("Margherita Pizza") && text.contains("no olives"))
        assertFalse(text, text.contains("Coke"))
        assertEquals(1, sunmi.cuts)
        assertEquals("job-1" to true, completed)
    }

    @Test
    fun shiftReportPrintsTheZReportOnSunmi() {
        val res = helper.executePrintShiftReport(PrintFixtures.zReport())

        assertEquals("JOB_SUBMITTED", res.status)
        assertTrue(sunmi.printedText().contains("(Z-REPORT)"))
        assertEquals(1, sunmi.cuts)
    }

    @Test
    fun dailyDashboardPrintsThePayloadLinesOnSunmi() {
        val payload = PrintFixtures.dashboard()
        val res = helper.executePrintDailyDashboard(payload)

        assertEquals("JOB_SUBMITTED", res.status)
        // The printed text must be exactly the payload's lines, each followed by a newline, with
        // nothing added before or after.
        assertEquals(payload.allLines.joinToString("") { "$it\n" }, sunmi.printedText())
        assertEquals(1, sunmi.cuts)
    }

    @Test
    fun tableQrSlipPrintsTheSessionUrlAsQr() {
        val url = "https://127.0.0.1/order/T5?v=3"
        val res = helper.executePrintTableQrSlip("T5", url, 3, "Riverbend", "Main")

        assertEquals("JOB_SUBMITTED", res.status)
        // The printed QR holds the session URL unchanged, with the two numeric arguments as
        // recorded by the service.
        assertEquals(StubSunmiPrintService.PrintedQr(url, 10, 2), sunmi.qrCodes.single())
        assertTrue(sunmi.texts.any { it.text == "T5\n" && it.fontSize == 40f && it.alignment == 1 })
        assertEquals(1, sunmi.cuts)
    }

    @Test
    fun testReceiptPrintsOnSunmi() {
        assertTrue(helper.printTestReceipt())
        assertTrue(sunmi.printedText().contains("TEST RECEIPT"))
        assertEquals(1, sunmi.cuts)
    }

    @Test
    fun drawerKickGoesToSunmiAndToTheNetworkPrinter() {
        // These settings are written through a separate helper instance, yet openCashDrawer on the
        // bound Sunmi helper also reaches the network printer.
        EscPosNetworkPrinterHelper(app).apply {
            ipAddress = network.host
            port = network.port
            isEnabled = true
        }
        val res = helper.openCashDrawer()

        assertEquals("JOB_SUBMITTED", res.status)
        // The Sunmi service gets three raw sends, while the network printer receives one job whose
        // bytes must match the fixed pulse sequence exactly.
        assertEquals(3, sunmi.rawData.size)
        val pulse = bytes(0x1B, 0x70, 0x00, 0x32, 0xFA, 0x1B, 0x70, 0x01, 0x32, 0xFA, 0x10, 0x14, 0x01, 0x00, 0x05)
        assertArrayEquals(pulse, network.awaitJobs(1).single())
    }
}
