/*
 * Room data access for a point-of-sale store's orders, their items, print attempt logs and a local
 * print-job journal, with all statuses and stages held as plain strings. QR print jobs go through
 * two journal rows: a PRE_CLAIM intent is inserted first, then commitClaimedJobAtomically checks
 * it against the confirmed claim, writes the claimed journal, imports or updates the order and
 * deletes the intent, all in one transaction. Open-table and paid orders are edited by rewriting
 * totals and replacing their item rows wholesale. When a new order reuses an order number or
 * idempotency key, the new order keeps it and the older row is renamed.
 */
package com.aldetra.pos.data.local.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import com.aldetra.pos.data.local.entity.OrderEntity
import com.aldetra.pos.data.local.entity.OrderItemEntity
import com.aldetra.pos.data.local.entity.OrderWithItems
import com.aldetra.pos.data.local.entity.PrintAttemptLogEntity
import com.aldetra.pos.data.local.entity.QrPrintJobJournalEntity

@Dao
interface OrderDao {

    /**
     * Uses Room's default ABORT strategy, so an order whose primary key already exists throws
     * instead of overwriting; returns the new row id.
     */
    @Insert
    abstract suspend fun insertOrder(order: OrderEntity): Long

    /**
     * Row ids come back in the same order as the input list.
     */
    @Insert
    abstract suspend fun insertOrderItems(items: List<OrderItemEntity>): List<Long>

    /**
     * Returns the new row id; confirmPrintTransaction passes it back to its caller.
     */
    @Insert
    abstract suspend fun insertPrintLog(log: PrintAttemptLogEntity): Long

    /**
     * With IGNORE, a second intent for an existing key is dropped and Room returns -1, so the
     * first intent row stays as written.
     */
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    abstract suspend fun insertPreClaimIntent(entry: QrPrintJobJournalEntity): Long

    /**
     * Null when no journal row has this jobId.
     */
    @Query("SELECT * FROM local_print_job_journal WHERE jobId = :jobId LIMIT 1")
    abstract suspend fun getPrintJobJournalById(jobId: String): QrPrintJobJournalEntity?

    @Query("SELECT * FROM local_print_job_journal WHERE localStage = 'PRE_CLAIM' ORDER BY updatedAtTimestamp ASC")
    abstract suspend fun getAllActivePreClaimIntents(): List<QrPrintJobJournalEntity>

    /**
     * ABORT makes a duplicate jobId throw; commitClaimedJobAtomically deletes an authorized
     * reprint row first so this insert can succeed.
     */
    @Insert(onConflict = OnConflictStrategy.ABORT)
    abstract suspend fun insertPrintJobJournal(entry: QrPrintJobJournalEntity): Long

    /**
     * REPLACE deletes any conflicting row and inserts the new one, so every column is taken from
     * entry, not merged.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    abstract suspend fun upsertPrintJobJournal(entry: QrPrintJobJournalEntity): Long

    /**
     * Moves a job to a new stage; the error columns take the given values, so calling without them
     * clears any earlier error. Returns the number of rows changed, 0 for an unknown jobId.
     */
    @Query(
        """
        UPDATE local_print_job_journal
        SET localStage = :stage,
            pendingReportOutcome = :pendingOutcome,
            lastErrorCode = :errorCode,
            lastErrorMessage = :errorMessage,
            updatedAtTimestamp = :updatedAt
        WHERE jobId = :jobId
        """
    )
    abstract suspend fun updatePrintJobJournalStage(
        jobId: String,
        stage: String,
        pendingOutcome: String?,
        errorCode: String? = null,
        errorMessage: String? = null,
        updatedAt: Long = System.currentTimeMillis()
    ): Int

    /**
     * Writes the intent state into pendingReportOutcome and leaves localStage as it is;
     * clearStalePreClaimAndDisconnectedJournals later reads that column on PRE_CLAIM rows.
     */
    @Query(
        """
        UPDATE local_print_job_journal
        SET pendingReportOutcome = :intentState,
            lastErrorCode = :errorCode,
            lastErrorMessage = :errorMessage,
            updatedAtTimestamp = :updatedAt
        WHERE jobId = :jobId
        """
    )
    abstract suspend fun updateClaimIntentRequestState(
        jobId: String,
        intentState: String,
        errorCode: String? = null,
        errorMessage: String? = null,
        updatedAt: Long = System.currentTimeMillis()
    ): Int

    /**
     * Unlike updatePrintJobJournalStage, this leaves the error columns untouched and records
     * manualReason instead.
     */
    @Query(
        """
        UPDATE local_print_job_journal
        SET localStage = :stage,
            pendingReportOutcome = :pendingOutcome,
            manualReason = :manualReason,
            updatedAtTimestamp = :updatedAt
        WHERE jobId = :jobId
        """
    )
    abstract suspend fun updatePrintJobJournalManualResolution(
        jobId: String,
        stage: String,
        pendingOutcome: String?,
        manualReason: String,
        updatedAt: Long = System.currentTimeMillis()
    ): Int

    /**
     * PRE_CLAIM rows are in this list as well as in getAllActivePreClaimIntents.
     * Results come least recently updated first.
     */
    @Query(
        """
        SELECT * FROM local_print_job_journal
        WHERE localStage IN (
            'PRE_CLAIM',
            'CLAIMED',
            'DISPATCH_INTENT',
            'SPOOLER_SUBMITTED',
            'PRINTED_PENDING_REPORT',
            'OUTCOME_UNKNOWN',
            'PRE_DISPATCH_FAILED'
        )
        ORDER BY updatedAtTimestamp ASC
        """
    )
    /**
     * Rows in any stage not listed, including MANUAL_REPRINT_AUTHORIZED, are left out.
     */
    abstract suspend fun getUnresolvedPrintJobJournals(): List<QrPrintJobJournalEntity>

    /**
     * Newest first, the reverse of the unresolved list.
     */
    @Query(
        """
        SELECT * FROM local_print_job_journal
        ORDER BY updatedAtTimestamp DESC
        """
    )
    abstract suspend fun getAllPrintJobJournals(): List<QrPrintJobJournalEntity>

    /**
     * Newest first; an order can have several journal rows, one per jobId.
     */
    @Query("SELECT * FROM local_print_job_journal WHERE orderId = :orderId ORDER BY updatedAtTimestamp DESC")
    abstract suspend fun getPrintJobJournalsByOrder(orderId: String): List<QrPrintJobJournalEntity>

    /**
     * MAX over no matching rows gives NULL, hence the nullable result. The two-argument overload
     * below matches on store and terminal only, across all branches.
     */
    @Query("SELECT MAX(sequenceNumber) FROM orders WHERE storeCode = :storeCode AND branchId = :branchId AND terminalId = :terminalId")
    abstract suspend fun getMaxSequenceNumber(storeCode: String, branchId: String, terminalId: String): Long?

    @Query("SELECT MAX(sequenceNumber) FROM orders WHERE storeCode = :storeCode AND terminalId = :terminalId")
    abstract suspend fun getMaxSequenceNumber(storeCode: String, terminalId: String): Long?

    @Query("SELECT * FROM orders WHERE orderId = :orderId")
    abstract suspend fun getOrderWithItemsById(orderId: String): OrderWithItems?

    @Query("SELECT * FROM orders WHERE orderNumber = :orderNumber")
    abstract suspend fun getOrderWithItemsByNumber(orderNumber: String): OrderWithItems?

    @Query("SELECT * FROM orders WHERE idempotencyKey = :idempotencyKey LIMIT 1")
    abstract suspend fun getOrderByIdempotencyKey(idempotencyKey: String): OrderWithItems?

    @Query("UPDATE orders SET orderNumber = :newOrderNumber WHERE orderNumber = :oldOrderNumber AND orderId != :keepOrderId")
    abstract suspend fun deconflictCollidingOrderNumber(
        oldOrderNumber: String,
        newOrderNumber: String,
        keepOrderId: String
    ): Int

    /**
     * Same renaming pattern as the order-number query above, applied to idempotencyKey.
     */
    @Query("UPDATE orders SET idempotencyKey = :newIdempotencyKey WHERE idempotencyKey = :oldIdempotencyKey AND orderId != :keepOrderId")
    abstract suspend fun deconflictCollidingIdempotencyKey(
        oldIdempotencyKey: String,
        newIdempotencyKey: String,
        keepOrderId: String
    ): Int

    /**
     * Always returns true; collisions are settled by renaming the older rows, never by rejecting
     * the incoming order. Meant to run just before insertOrder inside the caller's transaction.
     */
    suspend fun ensureUniqueOrderConstraintsBeforeInsert(order: OrderEntity): Boolean {
        // Existing rows holding the same order number or idempotency key are renamed so the new order keeps them
        val alreadyHeld = getOrderWithItemsByNumber(order.orderNumber)
        // A row with the same orderId is the order itself and is left alone.
        if (alreadyHeld != null && alreadyHeld.order.orderId != order.orderId) {
            // For an existing orderId "3f9a1c2e-77..." this gives "3f9a1c2e".
            val fragment = alreadyHeld.order.orderId.take(8)
            // Every other row holding the number gets the same new value; with number "A-0012" and
            // the fragment above, the old row becomes "A-0012#3f9a1c2e".
            deconflictCollidingOrderNumber(order.orderNumber, "${order.orderNumber}#$fragment", order.orderId)
        }
        
        // A blank key is never checked, so several orders may share a blank key.
        if (order.idempotencyKey.isNotBlank()) {
            val collidingIdem = getOrderByIdempotencyKey(order.idempotencyKey)
            if (collidingIdem != null && collidingIdem.order.orderId != order.orderId) {
                // The older row's key becomes its own orderId plus "-idem", which is distinct for
                // each order.
                deconflictCollidingIdempotencyKey(order.idempotencyKey, "${collidingIdem.order.orderId}-idem", order.orderId)
            }
        }
        return true
    }

    /**
     * Renames, order insert and item insert commit together; if insertOrder throws on a duplicate
     * orderId, the renames are rolled back too.
     */
    @Transaction
    suspend fun insertOrderWithItems(order: OrderEntity, items: List<OrderItemEntity>): Boolean {
        ensureUniqueOrderConstraintsBeforeInsert(order)
        insertOrder(order)
        insertOrderItems(items)
        return true
    }

    suspend fun importOrUpdateQrOrderFromPrintJob(order: OrderEntity, items: List<OrderItemEntity>): Boolean {
        // Only an unpaid incoming order replaces other unpaid orders on its table.
        if (order.paymentStatus == "UNPAID") {
            // Strips the table prefix text and spaces: for a table given as the prefix then "5",
            // this is "5".
            val cleanTable = order.tableNumber.removePrefix("โต๊ะ").trim()
            // Ensures the prefixed form: "5" becomes the prefix, a space and "5", and an already
            // prefixed value is kept as written.
            val rawTable = if (order.tableNumber.startsWith("โต๊ะ")) order.tableNumber else "โต๊ะ ${order.tableNumber}"
            
            // Takeaway orders share no table, so other unpaid takeaway orders must not be voided.
            val isTakeaway = cleanTable.contains("กลับบ้าน") || cleanTable.equals("Takeaway", ignoreCase = true)
            if (!isTakeaway) {
                // The void query also matches the prefix plus a space plus cleanTable, so a table
                // stored without the space still hits its spaced form. The incoming order's own
                // row is spared.
                voidOtherUnpaidOrdersForTable(cleanTable, rawTable, order.orderId)
            }
        }

        val existing = getOrderWithItemsById(order.orderId)
        if (existing != null) {
            // A local order already PAID stays PAID; otherwise the incoming status is used.
            val status = if (existing.order.paymentStatus == "PAID") "PAID" else order.paymentStatus
            // Claim metadata and payment status are set before totals; both updates touch only
            // this orderId.
            updateQrOrderClaimMetadata(order.orderId, order.remotePrintJobId, order.activePrintClaimId, status)
            // Uses the incoming order's timestamp rather than the current time that
            // updateQrOrderTotals defaults to.
            updateQrOrderTotals(order.orderId, order.subtotalSatang, order.vatSatang, order.totalSatang, order.customerNote, order.timestamp)
            // An empty incoming list keeps the stored items instead of wiping them.
            if (items.isNotEmpty()) {
                // Old items are deleted before the new ones are inserted, so a re-sent list never
                // leaves duplicates.
                deleteOrderItemsByOrderId(order.orderId)
                insertOrderItems(items)
            }
            return true
        } else {
            // A new order goes through the same collision renaming as insertOrderWithItems.
            ensureUniqueOrderConstraintsBeforeInsert(order)
            insertOrder(order)
            insertOrderItems(items)
            return true
        }
    }

    /**
     * All checks run before any write; any exception rolls the whole swap back, so the pre-claim
     * row, journal and order stay as they were. The pre-claim and claimed jobIds must differ: with
     * equal ids, the pre-claim row would be found as an existing journal in PRE_CLAIM and rejected
     * as a collision.
     */
    @Transaction
    suspend fun commitClaimedJobAtomically(
        preClaimJobId: String,
        qrOrder: OrderEntity,
        qrItems: List<OrderItemEntity>,
        claimedJournal: QrPrintJobJournalEntity
    ): Boolean {
        // A missing intent means there is nothing to swap, so the call fails before writing.
        val preClaim = getPrintJobJournalById(preClaimJobId)
            ?: throw IllegalArgumentException("Active pre-claim intent $preClaimJobId not found during atomic swap")
            
        // Only a row still in PRE_CLAIM may be swapped; an intent that has moved to another stage
        // is rejected.
        if (preClaim.localStage != "PRE_CLAIM") {
            throw IllegalArgumentException("Expected STAGE_PRE_CLAIM for $preClaimJobId but was ${preClaim.localStage}")
        }
        // The claim, store, terminal and device installation must all match the intent, one check
        // each, so a confirmation for another device or claim is refused.
        if (preClaim.claimId != claimedJournal.claimId) {
            throw IllegalArgumentException("Claim ID mismatch: expected ${preClaim.claimId} but confirmed job has ${claimedJournal.claimId}")
        }
        if (preClaim.storeCode != claimedJournal.storeCode) {
            throw IllegalArgumentException("Store code mismatch: expected ${preClaim.storeCode} but got ${claimedJournal.storeCode}")
        }
        if (preClaim.terminalId != claimedJournal.terminalId) {
            throw IllegalArgumentException("Terminal ID mismatch: expected ${preClaim.terminalId} but got ${claimedJournal.terminalId}")
        }
        if (preClaim.deviceInstallationId != claimedJournal.deviceInstallationId) {
            throw IllegalArgumentException("Device installation ID mismatch: expected ${preClaim.deviceInstallationId} but got ${claimedJournal.deviceInstallationId}")
        }

        // Looks for a journal row already stored under the confirmed job's id.
        val existingJournal = getPrintJobJournalById(claimedJournal.jobId)
        if (existingJournal != null) {
            // Both conditions are needed: the incoming job must be flagged as a reprint and the
            // stored row must be in MANUAL_REPRINT_AUTHORIZED.
            val isManualReprint = claimedJournal.isReprint && existingJournal.localStage == "MANUAL_REPRINT_AUTHORIZED"
            if (!isManualReprint) {
                throw IllegalStateException("CRITICAL_JOURNAL_COLLISION: Refusing to overwrite existing journal for jobId=${claimedJournal.jobId} in stage=${existingJournal.localStage} (claimId=${existingJournal.claimId})")
            }
            // Only an authorized manual reprint may replace the existing journal row
            deletePrintJobJournalById(claimedJournal.jobId)
        }

        // Uses the ABORT insert; reaching here means no row with this jobId remains.
        insertPrintJobJournal(claimedJournal)
        // Runs within this transaction, so an order import failure also undoes the journal insert.
        importOrUpdateQrOrderFromPrintJob(qrOrder, qrItems)
        // The intent is removed last, after the claimed journal and order are in place.
        deletePrintJobJournalById(preClaimJobId)
        return true
    }

    /**
     * Sets paymentStatus together with the claim ids; importOrUpdateQrOrderFromPrintJob passes
     * PAID back in for already paid orders.
     */
    @Query("UPDATE orders SET paymentStatus = :paymentStatus, remotePrintJobId = :remotePrintJobId, activePrintClaimId = :activePrintClaimId WHERE orderId = :orderId")
    abstract suspend fun updateQrOrderClaimMetadata(orderId: String, remotePrintJobId: String?, activePrintClaimId: String?, paymentStatus: String): Int

    /**
     * Amounts are in satang, stored as Long.
     */
    @Query("UPDATE orders SET subtotalSatang = :subtotalSatang, vatSatang = :vatSatang, totalSatang = :totalSatang, customerNote = :customerNote, timestamp = :timestamp WHERE orderId = :orderId")
    abstract suspend fun updateQrOrderTotals(orderId: String, subtotalSatang: Long, vatSatang: Long, totalSatang: Long, customerNote: String?, timestamp: Long = System.currentTimeMillis()): Int

    @Query("SELECT * FROM orders")
    abstract suspend fun getAllOrdersWithItems(): List<OrderWithItems>

    /**
     * Matches only the two given spellings, unlike the void queries, which also match the prefix
     * plus a space plus cleanTable; with several matches, which row LIMIT 1 returns is not fixed.
     */
    @Query("SELECT * FROM orders WHERE paymentStatus = 'UNPAID' AND tableNumber IN (:rawTable, :cleanTable) LIMIT 1")
    abstract suspend fun getActiveUnpaidOrderForTable(cleanTable: String, rawTable: String): OrderWithItems?

    @Query(
        """
        UPDATE orders
        SET paymentStatus = 'VOID',
            tableStatus = 'CLOSED',
            paymentMethod = 'REPLACED_BY_QR'
        WHERE paymentStatus = 'UNPAID'
          AND (tableNumber = :cleanTable OR tableNumber = :rawTable OR tableNumber = ('โต๊ะ ' || :cleanTable))
        """
    )
    /**
     * Voids every unpaid order on the table, including any that the caller may want to keep;
     * paymentMethod records the replacement by a QR order.
     */
    abstract suspend fun voidAllUnpaidOrdersForTable(cleanTable: String, rawTable: String): Int

    /**
     * Used by importOrUpdateQrOrderFromPrintJob, so an incoming order already stored as UNPAID
     * survives the sweep.
     */
    @Query(
        """
        UPDATE orders
        SET paymentStatus = 'VOID',
            tableStatus = 'CLOSED',
            paymentMethod = 'REPLACED_BY_QR'
        WHERE paymentStatus = 'UNPAID'
          AND orderId != :keepOrderId
          AND (tableNumber = :cleanTable OR tableNumber = :rawTable OR tableNumber = ('โต๊ะ ' || :cleanTable))
        """
    )
    /**
     * Unlike voidAllUnpaidOrdersForTable, this spares keepOrderId.
     */
    abstract suspend fun voidOtherUnpaidOrdersForTable(cleanTable: String, rawTable: String, keepOrderId: String): Int

    /**
     * Does not touch paymentMethod, unlike the two bulk void queries.
     */
    @Query("UPDATE orders SET paymentStatus = :paymentStatus, tableStatus = :tableStatus WHERE orderId = :orderId")
    abstract suspend fun voidTableOrder(orderId: String, paymentStatus: String = "VOID", tableStatus: String = "CLOSED"): Int

    /**
     * DISTINCT compares strings, so prefixed and unprefixed spellings of one table come back as
     * separate entries.
     */
    @Query("SELECT DISTINCT tableNumber FROM orders WHERE paymentStatus = 'UNPAID'")
    abstract suspend fun getTableNumbersWithUnpaidOrders(): List<String>

    /**
     * Same filter as getAllLocalUnpaidOrders, but each order is loaded with its items.
     */
    @Query("SELECT * FROM orders WHERE paymentStatus = 'UNPAID'")
    abstract suspend fun getAllLocalUnpaidOrdersWithItems(): List<OrderWithItems>

    /**
     * Ordered by kitchen round, then by insertion id within a round.
     */
    @Query("SELECT * FROM order_items WHERE orderId = :orderId AND isSentToKitchen = 1 ORDER BY round ASC, id ASC")
    abstract suspend fun getSentItemsForOrder(orderId: String): List<OrderItemEntity>

    @Query("SELECT * FROM orders WHERE paymentStatus = 'UNPAID'")
    abstract suspend fun getAllLocalUnpaidOrders(): List<OrderEntity>

    /**
     * Always sets tableStatus to CLOSED and replaces the timestamp with the payment time.
     */
    @Query("UPDATE orders SET paymentStatus = 'PAID', tableStatus = 'CLOSED', paymentMethod = :method, shiftId = :shiftId, cashierName = :cashierName, guestCount = :guestCount, subtotalSatang = :subtotalSatang, vatSatang = :vatSatang, totalSatang = :totalSatang, timestamp = :paidTimestamp WHERE orderId = :orderId")
    abstract suspend fun updateOrderSettled(
        orderId: String,
        method: String,
        shiftId: String?,
        cashierName: String = "แคชเชียร์",
        guestCount: Int,
        subtotalSatang: Long,
        vatSatang: Long,
        totalSatang: Long,
        paidTimestamp: Long
    ): Int

    /**
     * Returns the number of items removed, 0 when the order had none.
     */
    @Query("DELETE FROM order_items WHERE orderId = :orderId")
    abstract suspend fun deleteOrderItemsByOrderId(orderId: String): Int

    /**
     * Returns 1 whether or not an order row matched. shiftId is required here although
     * updateOrderSettled accepts null.
     */
    @Transaction
    suspend fun settleExistingOrderWithItems(
        orderId: String,
        method: String,
        shiftId: String,
        cashierName: String = "แคชเชียร์",
        guestCount: Int,
        subtotalSatang: Long,
        vatSatang: Long,
        totalSatang: Long,
        items: List<OrderItemEntity>,
        paidTimestamp: Long = System.currentTimeMillis()
    ): Int {
        updateOrderSettled(orderId, method, shiftId, cashierName, guestCount, subtotalSatang, vatSatang, totalSatang, paidTimestamp)
        // Deleting first means items passed back with their stored ids cannot clash with the old
        // rows on insert.
        deleteOrderItemsByOrderId(orderId)
        // Items are inserted as given, without resetting ids or orderId.
        insertOrderItems(items)
        return 1
    }

    /**
     * Does not check paymentStatus, and unlike updateOrderSettled it changes neither the timestamp
     * nor the status.
     */
    @Transaction
    suspend fun updatePaidOrderItemsAndTotals(
        orderId: String,
        items: List<OrderItemEntity>,
        subtotalSatang: Long,
        vatSatang: Long,
        totalSatang: Long
    ): Int {
        updateOrderTotals(orderId, subtotalSatang, vatSatang, totalSatang)
        deleteOrderItemsByOrderId(orderId)
        // An empty list leaves the order with no items.
        if (items.isNotEmpty()) {
            insertOrderItems(items.map { it.copy(id = 0, orderId = orderId) })
        }
        return 1
    }

    @Query("UPDATE orders SET taxType = :taxType WHERE orderId = :orderId")
    abstract suspend fun updateOrderTaxType(orderId: String, taxType: String): Int

    /**
     * Changes amounts only; status, guest count and items are untouched.
     */
    @Query("UPDATE orders SET subtotalSatang = :subtotalSatang, vatSatang = :vatSatang, totalSatang = :totalSatang WHERE orderId = :orderId")
    abstract suspend fun updateOrderTotals(orderId: String, subtotalSatang: Long, vatSatang: Long, totalSatang: Long): Int

    @Query("SELECT * FROM orders WHERE paymentStatus = 'PAID' AND shiftId = :shiftId ORDER BY timestamp DESC")
    abstract suspend fun getPaidOrdersByShiftId(shiftId: String): List<OrderEntity>

    /**
     * BETWEEN includes both ends, and the timestamp on a paid order is the payment time set by
     * updateOrderSettled.
     */
    @Query("SELECT * FROM orders WHERE paymentStatus = 'PAID' AND timestamp BETWEEN :startTime AND :endTime ORDER BY timestamp DESC")
    abstract suspend fun getPaidOrdersBetween(startTime: Long, endTime: Long): List<OrderEntity>

    /**
     * Throws for a PAID order, rolling back; returns the row as stored for updates and the given
     * entity for new inserts.
     */
    @Transaction
    suspend fun saveOrUpdateOpenTableOrder(order: OrderEntity, items: List<OrderItemEntity>): OrderEntity {
        val existing = getOrderWithItemsById(order.orderId)
        if (existing != null) {
            if (existing.order.paymentStatus == "PAID") {
                throw IllegalStateException("Cannot mutate PAID order ${order.orderId}")
            }
            // On update, only totals, guest count, table status and items change; other fields of
            // the stored row, such as its order number, are kept.
            updateOrderTotals(order.orderId, order.subtotalSatang, order.vatSatang, order.totalSatang)
            updateOrderGuestCount(order.orderId, order.guestCount)
            // Forces OPEN, so an order reopened here leaves any earlier CLOSED state.
            updateOrderTableStatus(order.orderId, "OPEN")
            deleteOrderItemsByOrderId(order.orderId)
            if (items.isNotEmpty()) {
                // Items are rebound to this order with id reset, as in
                // updatePaidOrderItemsAndTotals.
                insertOrderItems(items.map { it.copy(id = 0, orderId = order.orderId) })
            }
        } else {
            // A new order goes through collision renaming, which changes only other rows, so the
            // given entity matches what is stored.
            ensureUniqueOrderConstraintsBeforeInsert(order)
            insertOrder(order)
            insertOrderItems(items)
            return order
        }
        // The row was found above and nothing in between deletes it, so the non-null assertion
        // holds.
        return getOrderWithItemsById(order.orderId)!!.order
    }

    /**
     * Totals and guest count are rewritten and the items replaced wholesale, in one transaction.
     */
    @Transaction
    suspend fun updateOpenOrderWithItems(
        orderId: String,
        guestCount: Int,
        subtotalSatang: Long,
        vatSatang: Long,
        totalSatang: Long,
        orderItems: List<OrderItemEntity>
    ): Int {
        // Has no PAID check, unlike saveOrUpdateOpenTableOrder, and inserts the items as given
        // without rebinding them.
        updateOrderTotals(orderId, subtotalSatang, vatSatang, totalSatang)
        updateOrderGuestCount(orderId, guestCount)
        deleteOrderItemsByOrderId(orderId)
        insertOrderItems(orderItems)
        // Returns 1 regardless of how many rows were changed.
        return 1
    }

    @Query("UPDATE orders SET guestCount = :guestCount WHERE orderId = :orderId")
    abstract suspend fun updateOrderGuestCount(orderId: String, guestCount: Int): Int

    @Query("UPDATE orders SET tableStatus = :tableStatus WHERE orderId = :orderId")
    abstract suspend fun updateOrderTableStatus(orderId: String, tableStatus: String): Int

    /**
     * Leaves printCount as it is; incrementAndSetPrintStatus also bumps the count.
     */
    @Query("UPDATE orders SET printStatus = :status WHERE orderId = :orderId")
    abstract suspend fun updatePrintStatus(orderId: String, status: String): Int

    /**
     * The print log row and the order's print status commit together. Returns the log row id.
     */
    @Transaction
    suspend fun confirmPrintTransaction(
        orderId: String,
        isReprint: Boolean,
        status: String,
        errorMessage: String?,
        printStatus: String
    ): Long {
        // A null errorMessage is stored as an empty string.
        val logId = insertPrintLog(
            PrintAttemptLogEntity(orderId = orderId, isReprint = isReprint, status = status, message = errorMessage.orEmpty())
        )
        // If no order matches, the log row is still written and only this update changes 0 rows.
        updatePrintStatus(orderId, printStatus)
        return logId
    }

    @Query("UPDATE orders SET syncStatus = :status WHERE orderId = :orderId")
    abstract suspend fun updateSyncStatus(orderId: String, status: String): Int

    /**
     * Removes only PRE_CLAIM intents whose pendingReportOutcome is one of these two values;
     * intents in other states and later stages stay.
     */
    @Query("DELETE FROM local_print_job_journal WHERE localStage = 'PRE_CLAIM' AND pendingReportOutcome IN ('SUCCESS_STABLE', 'AMBIGUOUS_DISCONNECT')")
    abstract suspend fun clearStalePreClaimAndDisconnectedJournals(): Int

    /**
     * Oldest first. A NULL syncStatus does not satisfy != in SQL, so such rows are not returned.
     */
    @Query("SELECT * FROM orders WHERE syncStatus != 'SYNCED' ORDER BY timestamp ASC")
    abstract suspend fun getPendingSyncOrders(): List<OrderEntity>

    /**
     * retryCount is incremented inside the statement itself, so a count of 2 becomes 3 without a
     * separate read.
     */
    @Query("UPDATE orders SET lastSyncAttemptTimestamp = :timestamp, syncErrorMessage = :errorMessage, syncStatus = :status, retryCount = retryCount + 1 WHERE orderId = :orderId")
    abstract suspend fun recordSyncFailure(orderId: String, status: String, timestamp: Long, errorMessage: String): Int

    @Query("UPDATE order_items SET kitchenStatus = :status WHERE id = :itemId")
    abstract suspend fun updateOrderItemKitchenStatus(itemId: Long, status: String): Int

    /**
     * isSentToKitchen 0 marks items not yet sent to the kitchen; getSentItemsForOrder reads those
     * with 1. Cancelled items are left out.
     */
    @Query("SELECT * FROM order_items WHERE orderId = :orderId AND isSentToKitchen = 0 AND kitchenStatus != 'CANCELLED' ORDER BY id ASC")
    abstract suspend fun getUnsentItemsForOrder(orderId: String): List<OrderItemEntity>

    /**
     * After this, the items drop out of getUnsentItemsForOrder and show up in
     * getSentItemsForOrder, and getMaxRoundForOrder can return this round.
     */
    @Query("UPDATE order_items SET isSentToKitchen = 1, kitchenStatus = 'PRINTED', round = :round, sentAtTimestamp = :timestamp WHERE id IN (:itemIds)")
    abstract suspend fun markItemsSentToKitchen(itemIds: List<Long>, round: Int, timestamp: Long = System.currentTimeMillis()): Int

    /**
     * Null when the order has no items sent to the kitchen.
     */
    @Query("SELECT MAX(round) FROM order_items WHERE orderId = :orderId AND isSentToKitchen = 1")
    abstract suspend fun getMaxRoundForOrder(orderId: String): Int?

    @Query("SELECT * FROM print_logs WHERE orderId = :orderId ORDER BY attemptTimestamp DESC")
    abstract suspend fun getPrintLogsByOrder(orderId: String): List<PrintAttemptLogEntity>

    @Query("DELETE FROM orders")
    abstract suspend fun deleteAllOrders(): Int

    @Query("DELETE FROM order_items")
    abstract suspend fun deleteAllOrderItems(): Int

    @Query("DELETE FROM print_logs")
    abstract suspend fun deleteAllPrintLogs(): Int

    @Query("DELETE FROM local_print_job_journal")
    abstract suspend fun deleteAllPrintJobJournals(): Int

    /**
     * Journals, logs and items are deleted before orders, so no row that refers to an order is
     * left behind at any step of the transaction. Returns only the number of orders deleted.
     */
    @Transaction
    suspend fun clearAllOfflineOrderHistory(): Int {
        deleteAllPrintJobJournals()
        deleteAllPrintLogs()
        deleteAllOrderItems()
        val deleted = deleteAllOrders()
        return deleted
    }

    @Query("SELECT COUNT(*) FROM orders")
    abstract suspend fun getOrderCount(): Int

    /**
     * Returns 0 when no row has this jobId; commitClaimedJobAtomically uses it both to clear an
     * authorized reprint row and to remove the pre-claim intent.
     */
    @Query("DELETE FROM local_print_job_journal WHERE jobId = :jobId")
    abstract suspend fun deletePrintJobJournalById(jobId: String): Int

    /**
     * Sets the status and adds one to printCount in a single statement, so a count of 1 becomes 2.
     */
    @Query("UPDATE orders SET printStatus = :status, printCount = printCount + 1 WHERE orderId = :orderId")
    abstract suspend fun incrementAndSetPrintStatus(orderId: String, status: String): Int
}
