/*
 * Exercises the order, shift and menu DAOs of the app's Room database one write path at a time.
 * Each test writes through DAO methods and reads the result back through other DAO queries within
 * the same test. The order, item and journal helpers build entities with fixed defaults, so each
 * test states only what it varies. Orders carry a table, a payment status and a total, which the
 * helper splits into subtotal and 7% VAT by integer division. Each test uses its own ids.
 */
package com.aldetra.pos.data.local

import android.database.sqlite.SQLiteConstraintException
import com.aldetra.pos.AldetraApp
import com.aldetra.pos.data.local.entity.MenuEntity
import com.aldetra.pos.data.local.entity.OrderEntity
import com.aldetra.pos.data.local.entity.OrderItemEntity
import com.aldetra.pos.data.local.entity.PosShiftEntity
import com.aldetra.pos.data.local.entity.PrintAttemptLogEntity
import com.aldetra.pos.data.local.entity.QrPrintJobJournalEntity
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Each write family of the Room layer on the app's own database, read back through the DAOs. */
@RunWith(RobolectricTestRunner::class)
class RoomLayerWritesTest {
    private val app = RuntimeEnvironment.getApplication() as AldetraApp
    /**
     * A getter, so every use asks app.database for the DAO again instead of holding one from
     * before a reset.
     */
    private val dao get() = app.database.orderDao()

    @After
    fun close() = app.databaseLifecycleManager.resetForTesting()

    /**
     * Subtotal is total*100/107 in Long division and VAT takes the remainder, so the two always
     * add back to the total. For example, 10700 splits into 10000 and 700, 21400 into 20000 and
     * 1400, and 214 into 200 and 14.
     */
    private fun order(id: String, table: String = "5", paymentStatus: String = "UNPAID", total: Long = 10700) = OrderEntity(
        orderId = id, orderNumber = "N-$id", sequenceNumber = 1, idempotencyKey = "idem-$id", tableNumber = table,
        subtotalSatang = total * 100 / 107, vatSatang = total - total * 100 / 107, totalSatang = total, paymentStatus = paymentStatus
    )

    /**
     * Each item costs 5000 satang, so the line total is 5000 times qty. menuItemId is built from
     * the name, so two items with the same name share a menu id.
     */
    private fun item(orderId: String, name: String, qty: Int = 1) = OrderItemEntity(
        orderId = orderId, menuItemId = "m-$name", menuItemName = name, category = "Food",
        unitPriceSatang = 5000, quantity = qty, lineTotalSatang = 5000L * qty
    )

    /**
     * Every journal entry belongs to claim c1 on order q1 at table 7; callers vary only the job
     * id, the stage and the pending outcome.
     */
    private fun journal(jobId: String, stage: String, outcome: String? = null) = QrPrintJobJournalEntity(
        jobId = jobId, claimId = "c1", orderId = "q1", orderNumber = "Q-1", tableNumber = "7", storeCode = "S",
        branchId = "B", terminalId = "T", deviceInstallationId = "D", localStage = stage, pendingReportOutcome = outcome
    )

    @Test
    fun orderWithItemsInsertsEveryItemAndRenamesAnOrderHoldingItsNumber(): Unit = runBlocking {
        dao.insertOrderWithItems(order("o1"), listOf(item("o1", "rice"), item("o1", "soup", 2)))
        // Same order number and idempotency key: the older row gives both up.
        dao.insertOrderWithItems(order("o2").copy(orderNumber = "N-o1", idempotencyKey = "idem-o1"), listOf(item("o2", "tea")))

        val o1 = dao.getOrderWithItemsById("o1")!!
        assertEquals(listOf("rice", "soup"), o1.items.map { it.menuItemName })
        assertEquals(2, o1.items.map { it.id }.toSet().size)
        // The displaced row keeps its own id but gets a new number, made from the old number, '#'
        // and its id, and a key made from its id and '-idem'. Both unique indices stay satisfied
        // without deleting o1.
        assertEquals(listOf("N-o1#o1", "o1-idem"), listOf(o1.order.orderNumber, o1.order.idempotencyKey))
        assertEquals("o2", dao.getOrderWithItemsByNumber("N-o1")!!.order.orderId)
        assertEquals("o2", dao.getOrderByIdempotencyKey("idem-o1")!!.order.orderId)
        // Because o1 is renamed rather than replaced, two orders and three items remain.
        assertEquals(2, dao.getOrderCount())
        assertEquals(3, dao.getAllOrdersWithItems().sumOf { it.items.size })
    }

    @Test
    fun openTableUpdateReplacesItemsTotalsAndGuestsButRefusesAPaidOrder(): Unit = runBlocking {
        // The first save inserts t1; marking it BILLED sets up the check that a later save reopens
        // it.
        dao.saveOrUpdateOpenTableOrder(order("t1"), listOf(item("t1", "rice")))
        dao.updateOrderTableStatus("t1", "BILLED")

        // Saving the same order id again updates rather than adds. The returned entity carries the
        // new total and guest count, and its table status is back to OPEN.
        val saved = dao.saveOrUpdateOpenTableOrder(order("t1", total = 21400).copy(guestCount = 4), listOf(item("t1", "soup"), item("t1", "tea")))
        dao.updateOrderTaxType("t1", "INCLUSIVE")

        assertEquals(listOf(21400L, 4, "OPEN"), listOf(saved.totalSatang, saved.guestCount, saved.tableStatus))
        val stored = dao.getOrderWithItemsById("t1")!!
        // Only the second save's items remain; the rice row from the first save is gone.
        assertEquals(listOf("soup", "tea"), stored.items.map { it.menuItemName })
        assertEquals("INCLUSIVE", stored.order.taxType)
        // The lookup takes both the bare table number and the prefixed label, and finds t1, which
        // is stored under the bare one.
        assertEquals("t1", dao.getActiveUnpaidOrderForTable("5", "โต๊ะ 5")!!.order.orderId)

        dao.insertOrderWithItems(order("p1", paymentStatus = "PAID"), emptyList())
        // An order that is already PAID cannot be saved as an open table; the call throws
        // IllegalStateException instead of overwriting it.
        assertThrows(IllegalStateException::class.java) { runBlocking { dao.saveOrUpdateOpenTableOrder(order("p1"), emptyList()) } }
    }

    @Test
    fun settlementMarksThePaidOrderClosedWithItsShiftAndItems(): Unit = runBlocking {
        dao.insertOrderWithItems(order("s1"), listOf(item("s1", "rice")))

        // After the shift and cashier come the guest count, subtotal, VAT and total. The item list
        // replaces the single rice item.
        dao.settleExistingOrderWithItems("s1", "PROMPTPAY", "shift-1", "Ann", 3, 20000, 1400, 21400,
            listOf(item("s1", "rice"), item("s1", "tea")), paidTimestamp = 1_000L)

        val paid = dao.getOrderWithItemsById("s1")!!
        assertEquals(listOf("PAID", "CLOSED", "PROMPTPAY", "shift-1", "Ann"),
            listOf(paid.order.paymentStatus, paid.order.tableStatus, paid.order.paymentMethod, paid.order.shiftId, paid.order.cashierName))
        // paidTimestamp becomes the order's timestamp, which the range query below filters on.
        assertEquals(listOf<Any>(3, 21400L, 1_000L), listOf(paid.order.guestCount, paid.order.totalSatang, paid.order.timestamp))
        assertEquals(2, paid.items.size)
        assertEquals(listOf("s1"), dao.getPaidOrdersByShiftId("shift-1").map { it.orderId })
        // The range takes in an order stamped exactly at its upper end, 1000.
        assertEquals(listOf("s1"), dao.getPaidOrdersBetween(0, 1_000).map { it.orderId })
        assertTrue(dao.getAllLocalUnpaidOrders().isEmpty())

        // This item names order x, yet it is stored under s1, so the order id argument decides
        // where items go. The totals 100, 7 and 107 overwrite those from the settlement.
        dao.updatePaidOrderItemsAndTotals("s1", listOf(item("x", "soup")), 100, 7, 107)
        val corrected = dao.getOrderWithItemsById("s1")!!
        assertEquals(listOf("soup"), corrected.items.map { it.menuItemName })
        assertEquals(107L, corrected.order.totalSatang)
    }

    @Test
    fun voidsMatchBothTableSpellingsAndSpareKeptAndPaidOrders(): Unit = runBlocking {
        // u1 and u2 are the same table under its two spellings, u3 is another table, and u4 is
        // table 5 but already paid.
        for (o in listOf(order("u1", "5"), order("u2", "โต๊ะ 5"), order("u3", "6"), order("u4", "5", "PAID"))) {
            dao.insertOrderWithItems(o, emptyList())
        }

        // Keeping u2 leaves only u1 to void, since u4 is PAID. The return value is the number of
        // rows changed.
        assertEquals(1, dao.voidOtherUnpaidOrdersForTable("5", "โต๊ะ 5", keepOrderId = "u2"))
        // u2 is still unpaid under the prefixed spelling, and u3 under 6.
        assertEquals(setOf("โต๊ะ 5", "6"), dao.getTableNumbersWithUnpaidOrders().toSet())
        // u2 is now the only unpaid row left for table 5 in either spelling.
        assertEquals(1, dao.voidAllUnpaidOrdersForTable("5", "โต๊ะ 5"))
        dao.voidTableOrder("u3")

        val byId = dao.getAllOrdersWithItems().associate { it.order.orderId to it.order }
        assertEquals(listOf("VOID", "VOID", "VOID", "PAID"), listOf("u1", "u2", "u3", "u4").map { byId.getValue(it).paymentStatus })
        // voidTableOrder sets the table status to CLOSED as well as voiding the order.
        assertEquals("CLOSED", byId.getValue("u3").tableStatus)
        // An order voided by voidOtherUnpaidOrdersForTable gets REPLACED_BY_QR as its payment
        // method.
        assertEquals("REPLACED_BY_QR", byId.getValue("u1").paymentMethod)
        assertTrue(dao.getAllLocalUnpaidOrdersWithItems().isEmpty())
    }

    @Test
    fun kitchenRoundMarksItemsSentLogsThePrintAndStoresNewTotals(): Unit = runBlocking {
        dao.insertOrderWithItems(order("k1"), listOf(item("k1", "rice"), item("k1", "soup"), item("k1", "tea")))
        // Before any kitchen round, all three items are unsent.
        val tea = dao.getUnsentItemsForOrder("k1").single { it.menuItemName == "tea" }
        // A CANCELLED item drops out of the unsent list, so pending holds only rice and soup.
        dao.updateOrderItemKitchenStatus(tea.id, "CANCELLED")
        val pending = dao.getUnsentItemsForOrder("k1")

        // Returns the number of items marked: two, not three.
        assertEquals(2, dao.markItemsSentToKitchen(pending.map { it.id }, round = 1, timestamp = 500L))
        dao.insertPrintLog(PrintAttemptLogEntity(orderId = "k1", attemptTimestamp = 1, isReprint = false, status = "JOB_SUBMITTED", message = "round 1"))
        dao.insertPrintLog(PrintAttemptLogEntity(orderId = "k1", attemptTimestamp = 2, isReprint = true, status = "PRINT_CONFIRMED", message = "reprint"))
        dao.updateOrderTotals("k1", 10000, 700, 10700)
        // Raises printCount by one, to 1 here, and sets the print status in the same call.
        dao.incrementAndSetPrintStatus("k1", "JOB_SUBMITTED")

        val sent = dao.getSentItemsForOrder("k1")
        assertEquals(listOf("rice", "soup"), sent.map { it.menuItemName })
        // Marking sets the round, the send time and kitchen status PRINTED on each item.
        assertEquals(listOf(1, 500L, "PRINTED"), listOf(sent[0].round, sent[0].sentAtTimestamp, sent[0].kitchenStatus))
        // Tea stays out of the unsent list because it is cancelled, not because it was sent.
        assertTrue(dao.getUnsentItemsForOrder("k1").isEmpty())
        assertEquals(1, dao.getMaxRoundForOrder("k1"))
        // Logs come back newest attempt first, so attempt 2 comes before attempt 1.
        assertEquals(listOf("reprint", "round 1"), dao.getPrintLogsByOrder("k1").map { it.message })
        val stored = dao.getOrderWithItemsById("k1")!!.order
        assertEquals(listOf(10700L, 1, "JOB_SUBMITTED"), listOf(stored.totalSatang, stored.printCount, stored.printStatus))
        dao.updatePrintStatus("k1", "PRINT_CONFIRMED")
        assertEquals("PRINT_CONFIRMED", dao.getOrderWithItemsById("k1")!!.order.printStatus)
    }

    @Test
    fun syncFailuresCountRetriesUntilTheOrderIsSynced(): Unit = runBlocking {
        dao.insertOrderWithItems(order("y1", paymentStatus = "PAID"), emptyList())

        // Each failure adds one to retryCount and overwrites the attempt time and error message,
        // so the second call's values are the ones kept.
        dao.recordSyncFailure("y1", "SYNC_FAILED", 100L, "timeout")
        dao.recordSyncFailure("y1", "SYNC_FAILED", 200L, "HTTP 500")

        // An order in SYNC_FAILED still counts as pending sync.
        val failed = dao.getPendingSyncOrders().single()
        assertEquals(listOf("SYNC_FAILED", 2, 200L, "HTTP 500"),
            listOf(failed.syncStatus, failed.retryCount, failed.lastSyncAttemptTimestamp, failed.syncErrorMessage))
        // Setting the order to SYNCED takes it out of the pending list.
        dao.updateSyncStatus("y1", "SYNCED")
        assertTrue(dao.getPendingSyncOrders().isEmpty())
    }

    @Test
    fun printJobJournalWritesFollowTheClaimFromIntentToManualResolution(): Unit = runBlocking {
        val preClaim = journal("PRE_CLAIM:c1", "PRE_CLAIM")
        // A fresh pre-claim intent insert returns its row id, which is positive.
        assertTrue(dao.insertPreClaimIntent(preClaim) > 0)
        // Inserting the same job id again, even with another claim id, is ignored and returns -1,
        // so the first intent stays.
        assertEquals(-1L, dao.insertPreClaimIntent(preClaim.copy(claimId = "other")))
        // Records how the claim request went: outcome AMBIGUOUS_RESPONSE, error E1, message 'no
        // reply' and update time 5.
        dao.updateClaimIntentRequestState("PRE_CLAIM:c1", "AMBIGUOUS_RESPONSE", "E1", "no reply", updatedAt = 5L)
        val intent = dao.getAllActivePreClaimIntents().single()
        assertEquals(listOf("c1", "AMBIGUOUS_RESPONSE", "E1", 5L), listOf(intent.claimId, intent.pendingReportOutcome, intent.lastErrorCode, intent.updatedAtTimestamp))

        // An older unpaid order at table 7, the same table the claimed QR order uses.
        dao.insertOrderWithItems(order("old", "7"), emptyList())
        // The commit removes the pre-claim intent, inserts q1 with its items and the CLAIMED
        // journal entry, and voids the older unpaid order at that table, as the checks below
        // confirm.
        dao.commitClaimedJobAtomically("PRE_CLAIM:c1", order("q1", "7").copy(remotePrintJobId = "job-1", activePrintClaimId = "c1"),
            listOf(item("q1", "rice")), journal("job-1", "CLAIMED"))
        assertNull(dao.getPrintJobJournalById("PRE_CLAIM:c1"))
        assertEquals(listOf("rice"), dao.getOrderWithItemsById("q1")!!.items.map { it.menuItemName })
        assertEquals("VOID", dao.getOrderWithItemsById("old")!!.order.paymentStatus)
        // The committed journal entry already holds job-1, so a plain insert with that id fails
        // with a constraint error instead of replacing it.
        assertThrows(SQLiteConstraintException::class.java) { runBlocking { dao.insertPrintJobJournal(journal("job-1", "CLAIMED")) } }

        // A re-import keeps the stored job id when none is sent, clears the claim and replaces the totals.
        dao.importOrUpdateQrOrderFromPrintJob(order("q1", "7", total = 214).copy(customerNote = "no ice"), emptyList())
        // Sets the totals to 100, 7 and 107 at time 9. After the import and this call the note
        // reads empty, and the one stored rice item remains, because the import's empty list did
        // not remove it.
        dao.updateQrOrderTotals("q1", 100, 7, 107, customerNote = null, timestamp = 9L)
        val reimported = dao.getOrderWithItemsById("q1")!!
        assertEquals(listOf("job-1", null, 107L, "", 1), listOf(reimported.order.remotePrintJobId, reimported.order.activePrintClaimId,
            reimported.order.totalSatang, reimported.order.customerNote, reimported.items.size))

        // Stage OUTCOME_UNKNOWN, with pending outcome UNKNOWN, error LOST and message 'no ack',
        // puts the job among the unresolved journals.
        dao.updatePrintJobJournalStage("job-1", "OUTCOME_UNKNOWN", "UNKNOWN", "LOST", "no ack", updatedAt = 10L)
        assertEquals(listOf("job-1"), dao.getUnresolvedPrintJobJournals().map { it.jobId })
        // A manual resolution sets the stage, sets the pending outcome to the null passed and
        // stores the reason. It leaves lastErrorCode at LOST.
        dao.updatePrintJobJournalManualResolution("job-1", "MANUAL_REPRINT_AUTHORIZED", null, "staff saw no ticket", updatedAt = 20L)
        val resolved = dao.getPrintJobJournalById("job-1")!!
        assertEquals(listOf("MANUAL_REPRINT_AUTHORIZED", null, "staff saw no ticket", "LOST", 20L),
            listOf(resolved.localStage, resolved.pendingReportOutcome, resolved.manualReason, resolved.lastErrorCode, resolved.updatedAtTimestamp))
        // Upsert writes the whole row, so here the null lastErrorCode replaces LOST.
        dao.upsertPrintJobJournal(resolved.copy(attemptCount = 2, lastErrorCode = null))
        assertEquals(listOf(2, null), dao.getPrintJobJournalsByOrder("q1").single().let { listOf(it.attemptCount, it.lastErrorCode) })

        dao.insertPreClaimIntent(journal("PRE_CLAIM:a", "PRE_CLAIM", "SUCCESS_STABLE"))
        dao.insertPreClaimIntent(journal("PRE_CLAIM:b", "PRE_CLAIM", "NEEDS_STAFF_REVIEW"))
        // Of the two intents, only the SUCCESS_STABLE one is removed. The NEEDS_STAFF_REVIEW
        // intent and job-1, in its manual stage, are kept.
        assertEquals(1, dao.clearStalePreClaimAndDisconnectedJournals())
        // Deleting by id returns the number of rows removed, 1.
        assertEquals(1, dao.deletePrintJobJournalById("job-1"))
        assertEquals(listOf("PRE_CLAIM:b"), dao.getAllPrintJobJournals().map { it.jobId })
    }

    @Test
    fun clearingOfflineHistoryEmptiesOrdersItemsLogsAndJournals(): Unit = runBlocking {
        dao.insertOrderWithItems(order("h1"), listOf(item("h1", "rice")))
        dao.insertPrintLog(PrintAttemptLogEntity(orderId = "h1", isReprint = false, status = "PRINTED", message = ""))
        dao.insertPrintJobJournal(journal("job-h", "CLAIMED"))

        // The count returned is the one order removed. The item, log and journal rows are cleared
        // in the same call, as the checks below show.
        assertEquals(1, dao.clearAllOfflineOrderHistory())

        assertEquals(0, dao.getOrderCount())
        assertTrue(dao.getPrintLogsByOrder("h1").isEmpty())
        assertTrue(dao.getAllPrintJobJournals().isEmpty())
        // h1's item rows are gone along with the order.
        assertTrue(dao.getUnsentItemsForOrder("h1").isEmpty())
    }

    @Test
    fun shiftsOpenCloseAndReadBackNewestFirst(): Unit = runBlocking {
        val shifts = app.database.shiftDao()
        // Opened at 100 with 50000 starting cash. The store and branch come from the entity
        // defaults, which getMaxShiftNumber queries below.
        shifts.insertShift(PosShiftEntity(shiftId = "sh1", shiftNumber = 1, openedAtTimestamp = 100, startingCashSatang = 50000))
        val open = shifts.getCurrentOpenShift()!!
        // Closing is a full-row update of the shift just read back, with the closed status, time,
        // count and difference set on the copy.
        shifts.updateShift(open.copy(status = "CLOSED", closedAtTimestamp = 200, actualCashCountedSatang = 49000, cashDifferenceSatang = -1000))
        // A second shift, opened later at 300, is the one now open.
        shifts.insertShift(PosShiftEntity(shiftId = "sh2", shiftNumber = 2, openedAtTimestamp = 300))

        assertEquals("sh2", shifts.getCurrentOpenShift()!!.shiftId)
        assertEquals(listOf(-1000L, 200L), shifts.getClosedShifts().single().let { listOf(it.cashDifferenceSatang, it.closedAtTimestamp) })
        // The highest shift number for KN01/B01 counts closed and open shifts alike: 2.
        assertEquals(2L, shifts.getMaxShiftNumber("KN01", "B01"))
        // All shifts come back newest opened first, 300 before 100.
        assertEquals(listOf("sh2", "sh1"), shifts.getAllShifts().map { it.shiftId })
        assertEquals(49000L, shifts.getShiftById("sh1")!!.actualCashCountedSatang)
        // clearAllShifts returns the number of shifts removed.
        assertEquals(2, shifts.clearAllShifts())
        assertNull(shifts.getCurrentOpenShift())
    }

    @Test
    fun menuInsertReplacesByIdAndListsOnlyAvailableItems(): Unit = runBlocking {
        val menus = app.database.menuDao()
        menus.insertAll(listOf(MenuEntity("m1", "Rice", "Food", 5000), MenuEntity("m2", "Tea", "Drinks", 2000), MenuEntity("m3", "Soup", "Food", 6000)))
        // Same id m3, so the row is replaced: the count stays 3 and the new row is unavailable at
        // 6500.
        menus.insert(MenuEntity("m3", "Soup", "Food", 6500, isAvailable = false))

        assertEquals(3, menus.getMenuCount())
        // The unavailable m3 is left out. m2 in Drinks comes before m1 in Food, so the list is in
        // neither id nor name order.
        assertEquals(listOf("m2", "m1"), menus.getAllAvailableMenus().map { it.id })
        // Only Rice, because the category query also skips the unavailable Soup.
        assertEquals(listOf("Rice"), menus.getMenusByCategory("Food").map { it.name })
        // clearAll returns the three rows deleted.
        assertEquals(3, menus.clearAll())
        assertEquals(0, menus.getMenuCount())
    }
}
