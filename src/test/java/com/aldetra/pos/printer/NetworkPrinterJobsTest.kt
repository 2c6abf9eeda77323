/*
 * Checks the bytes that EscPosNetworkPrinterHelper and SunmiPrinterHelper send over TCP to
 * StubEscPosPrinter, which records each job it receives. Native graphics mode makes rendered
 * bitmaps carry real pixels, so raster jobs contain ink. Routing is set through the network
 * helper's settings, and a SunmiPrinterHelper built afterwards from the same app follows them.
 * Settings therefore live with the application, not with the helper instance. A kitchen ticket
 * returns JOB_SUBMITTED before delivery finishes, so a latch waits for the completion callback.
 */
package com.aldetra.pos.printer

import android.app.Application
import com.aldetra.pos.printer.EscPosNetworkPrinterHelper.KitchenStation
import com.aldetra.pos.printer.PrintFixtures.bytes
import com.aldetra.pos.printer.PrintFixtures.indexOf
import com.aldetra.pos.printer.PrintFixtures.order
import com.aldetra.stubs.printer.StubEscPosPrinter
import java.net.ServerSocket
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** Print jobs on ESC/POS network printers, set in the app's printer settings and read back from the stand-in printer. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class NetworkPrinterJobsTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    private val printer = StubEscPosPrinter()
    private val net = EscPosNetworkPrinterHelper(app)

    @After
    fun close() = printer.close()

    /** A raster job: init, GS v 0 bands of 72-byte rows with some ink in them, then feed and cut. */
    private fun assertRasterJob(job: ByteArray) {
        // The first ten bytes must match a fixed header and the last seven must equal
        // CMD_FEED_AND_CUT. At least one byte from offset 12 up to that tail must be non-zero, so
        // a blank image fails.
        assertArrayEquals(bytes(0x1B, 0x40, 0x1C, 0x2E, 0x1D, 0x76, 0x30, 0x00, 72, 0), job.copyOfRange(0, 10))
        assertArrayEquals(EscPosNetworkPrinterHelper.CMD_FEED_AND_CUT, job.copyOfRange(job.size - 7, job.size))
        assertTrue("no ink", job.copyOfRange(12, job.size - 7).any { it != 0.toByte() })
    }

    private fun kitchenTicketOnIp(): Boolean {
        val done = CountDownLatch(1)
        // The completion callback releases the latch. await gives up after 30 seconds and returns
        // false, which fails the caller's assertTrue.
        val helper = SunmiPrinterHelper(app).apply { onOrderPrintCompleted = { _, _, _ -> done.countDown() } }
        val res = helper.executePrintKitchenTicket(order(), "job-9", "kt-9", kitchenRound = 1)
        assertEquals("JOB_SUBMITTED", res.status)
        return done.await(30, TimeUnit.SECONDS)
    }

    @Test
    fun kitchenTicketGoesToEachIpStationAndSkipsTheSunmiStation() {
        net.isMultiStationEnabled = true
        // Only the OVEN station is routed to the network printer, so exactly one job is expected.
        net.setStationConfig(KitchenStation.OVEN, true, printer.host, printer.port, "IP")

        assertTrue(kitchenTicketOnIp())
        // Pizza goes to the oven's network printer; the Coke's BAR station prints on Sunmi by default.
        assertRasterJob(printer.jobs.single())
    }

    @Test
    fun kitchenTicketGoesToTheSingleNetworkPrinterInIpOnlyMode() {
        net.ipAddress = printer.host
        net.port = printer.port
        net.isEnabled = true
        net.printMode = EscPosNetworkPrinterHelper.MODE_IP_ONLY

        assertTrue(kitchenTicketOnIp())
        assertRasterJob(printer.jobs.single())
        // A printer that does not answer fails the ticket rather than reporting it sent.
        net.port = ServerSocket(0).use { it.localPort }
        assertEquals("PRINT_FAILED", SunmiPrinterHelper(app).executePrintKitchenTicket(order(), "job-10", "kt-10").status)
    }

    @Test
    fun shiftReportAndDailyDashboardPrintAsRasterJobs() = runBlocking {
        assertTrue(net.printShiftReport(PrintFixtures.zReport(), printer.host, printer.port).isSuccess)
        assertTrue(net.printDailyDashboard(PrintFixtures.dashboard(), printer.host, printer.port).isSuccess)

        // awaitJobs waits until both jobs have arrived, since each print call can return before
        // its bytes are received.
        val jobs = printer.awaitJobs(2)
        assertEquals(2, jobs.size)
        jobs.forEach { assertRasterJob(it) }
    }

    @Test
    fun testPrintSendsTheTextSlipAndRefusesBadOrDeadAddresses() = runBlocking {
        val ok = net.testPrint(printer.host, printer.port)
        assertTrue(ok.isSuccess)
        val slip = printer.awaitJobs(1).single()
        assertTrue(indexOf(slip, "ALDETRA THERMAL TEST".toByteArray()) > 0)
        // The port line is matched in the bytes encodeThai produces, because the slip carries
        // encoded text, not UTF-8. An index greater than 0 means the text was found after the
        // start of the slip.
        assertTrue(indexOf(slip, net.encodeThai("Port ที่เลือก: ${printer.port}")) > 0)

        // An octet above 255 is rejected with IllegalArgumentException. The refused port yields a
        // failure, and the printer still holds only the first slip.
        assertTrue(net.testPrint("300.1.1.1", printer.port).exceptionOrNull() is IllegalArgumentException)
        val deadPort = ServerSocket(0).use { it.localPort }
        assertTrue(net.testPrint(printer.host, deadPort).isFailure)
        assertEquals(1, printer.jobs.size)
    }
}
