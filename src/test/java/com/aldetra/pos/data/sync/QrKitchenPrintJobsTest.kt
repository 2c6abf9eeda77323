/*
 * Runs QrKitchenPrintManager's poll cycle against BackendStandIn and StubSunmiPrintService. A QR
 * order queued on the server is claimed, written to the local order DAO with a print-job journal,
 * printed, and reported back. Each pollOnce returns a PollCycleOutcome for the step it took. The
 * journal's localStage records progress, so a cycle cut off after the dispatch intent is stored
 * turns into OUTCOME_UNKNOWN on startup recovery. That state blocks further printing until staff
 * either authorize a reprint or confirm the ticket came out. Setup binds the terminal and the
 * print service before any manager is built.
 */
package com.aldetra.pos.data.sync

import android.os.Looper
import com.aldetra.pos.AldetraApp
import com.aldetra.pos.data.sync.QrKitchenPrintManager.PollCycleOutcome
import com.aldetra.pos.printer.SunmiPrinterHelper
import com.aldetra.stubs.backend.BackendStandIn
import com.aldetra.stubs.backend.QrOrderLine
import com.aldetra.stubs.printer.StubSunmiPrintService
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** QR kitchen tickets: claimed from the backend stand-in, printed on the Sunmi stand-in, reported, and recovered by staff. */
@RunWith(RobolectricTestRunner::class)
class QrKitchenPrintJobsTest {
    private val app = RuntimeEnvironment.getApplication() as AldetraApp
    private val backend = BackendStandIn()
    private val sunmi = StubSunmiPrintService()
    private val dao get() = app.database.orderDao()
    private lateinit var printer: SunmiPrinterHelper

    @Before
    fun start() = runBlocking {
        backend.start()
        backend.pointClientHere()
        app.cloudSyncService.selfBindTerminalWithLogin("owner@testkitchen", "owner-pass-1", app.deviceIdentityManager.installationId).getOrThrow()
        sunmi.handInFor(app)
        printer = SunmiPrinterHelper(app)
        printer.bindService()
        shadowOf(Looper.getMainLooper()).idle()
    }

    @After
    fun stop() {
        backend.stop()
        System.clearProperty(CloudSyncContract.PROP_BASE_URL)
        app.databaseLifecycleManager.resetForTesting()
    }

    /**
     * Each call builds a new manager over the same DAO, so a second manager sees the journal a
     * crashed first one left behind, as the app would after a restart.
     */
    private fun manager() = QrKitchenPrintManager(dao, app.cloudSyncService, printer, app.deviceIdentityManager)

    // Claims and journals the job, then "crashes" right after the dispatch intent is on disk.
    private fun crashAfterDispatch(jobId: String) = runBlocking {
        val crashing = manager()
        // The hook throws right after the dispatch intent is saved and before anything is printed.
        // runCatching swallows that throw so the test can inspect the half-done journal.
        crashing.onAfterDispatchIntentPersistedForTesting = { _, _ -> throw QrKitchenPrintManager.SimulatedProcessCrashException("killed") }
        runCatching { crashing.pollOnce() }
        assertEquals("DISPATCH_INTENT", dao.getPrintJobJournalById(jobId)!!.localStage)
    }

    @Test
    fun aQrOrderIsClaimedPrintedOnTheSunmiAndReported(): Unit = runBlocking {
        val jobId = backend.queueQrOrder("5", listOf(QrOrderLine("M001", 2), QrOrderLine("M006", 1, "หวานน้อย")))
        val qr = manager()

        // The cast fails the test if the cycle ended in any other outcome.
        val outcome = qr.pollOnce() as PollCycleOutcome.PrintedAndReported
        assertEquals(jobId, outcome.jobId)
        val ticket = sunmi.printedText()
        assertTrue(ticket, ticket.contains("ข้าวกะเพราไก่ ไข่ดาว") && ticket.contains("หวานน้อย"))
        // One cut means one complete ticket was printed.
        assertEquals(1, sunmi.cuts)
        assertEquals("PRINTED", backend.printJob(jobId)!!.status)

        val local = dao.getOrderWithItemsById(outcome.orderId)!!
        // The claimed order is stored locally as an unpaid QR table order whose print is
        // confirmed.
        assertEquals(listOf("QR_TABLE", "UNPAID", "PRINT_CONFIRMED"), local.order.let { listOf(it.orderSource, it.paymentStatus, it.printStatus) })
        assertEquals(2, local.items.size)
        assertEquals("REPORTED_PRINTED", dao.getPrintJobJournalById(jobId)!!.localStage)
        assertTrue(dao.getAllActivePreClaimIntents().isEmpty())
        // The job is already reported, so a second poll finds nothing to claim.
        assertEquals(PollCycleOutcome.NoPendingJob, qr.pollOnce())
    }

    @Test
    fun aTicketCutOffByACrashIsNeverReprintedUntilStaffAuthorizeIt(): Unit = runBlocking {
        val jobId = backend.queueQrOrder("3", listOf(QrOrderLine("M003")))
        crashAfterDispatch(jobId)

        val restarted = manager()
        restarted.recoverInterruptedJournalsOnStartup()
        // Recovery cannot tell whether the ticket came out, so it marks the journal
        // OUTCOME_UNKNOWN instead of printing again.
        assertEquals("OUTCOME_UNKNOWN", dao.getPrintJobJournalById(jobId)!!.localStage)
        // The next poll only retries the report, and the server then marks the job NEEDS_RECOVERY.
        assertEquals(PollCycleOutcome.ReportOnlyRetried(jobId, true), restarted.pollOnce())
        assertEquals("NEEDS_RECOVERY", backend.printJob(jobId)!!.status)
        // Further polls stay blocked, the UI status asks staff to act, and zero cuts shows no
        // ticket has been printed yet.
        assertTrue(restarted.pollOnce() is PollCycleOutcome.BlockedByUnresolvedJob)
        assertTrue(restarted.latestUiStatus.requiresStaffRecoveryAction)
        assertEquals(0, sunmi.cuts)

        // The staff authorization flags the job as a reprint on the server. Only after it does the
        // next poll print the ticket, producing the single cut.
        assertTrue(restarted.authorizeManualReprintByStaff(jobId, "ไม่มีใบออกมา").isSuccess)
        assertTrue(backend.printJob(jobId)!!.isReprint)
        assertTrue(restarted.pollOnce() is PollCycleOutcome.PrintedAndReported)
        assertEquals(1, sunmi.cuts)
        assertEquals("PRINTED", backend.printJob(jobId)!!.status)
    }

    @Test
    fun staffConfirmingAnUnknownTicketMarksItPrintedWithoutPrinting(): Unit = runBlocking {
        val jobId = backend.queueQrOrder("2", listOf(QrOrderLine("M005")))
        crashAfterDispatch(jobId)
        val restarted = manager()
        restarted.recoverInterruptedJournalsOnStartup()

        // Staff confirmation reports the job PRINTED and marks the journal and local order as
        // printed without sending anything to the printer, which is why the cut count stays 0.
        assertTrue(restarted.confirmJobAlreadyPrintedByStaff(jobId, "ครัวได้รับใบแล้ว").isSuccess)
        assertEquals("PRINTED", backend.printJob(jobId)!!.status)
        val journal = dao.getPrintJobJournalById(jobId)!!
        assertEquals("REPORTED_PRINTED", journal.localStage)
        assertEquals("PRINT_CONFIRMED", dao.getOrderWithItemsById(journal.orderId)!!.order.printStatus)
        assertEquals(PollCycleOutcome.NoPendingJob, restarted.pollOnce())
        assertEquals(0, sunmi.cuts)
        assertFalse(restarted.latestUiStatus.requiresStaffRecoveryAction)
    }
}
