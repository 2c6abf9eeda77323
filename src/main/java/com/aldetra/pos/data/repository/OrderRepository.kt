/*
 * Stores the orders of a point-of-sale device in a local Room database through OrderDao and turns
 * cart contents into stored orders. At checkout, createOrder takes a shared Mutex, sums the cart
 * lines, subtracts the discount and asks MoneyUtil for service charge and VAT. It then numbers the
 * order from the count of stored orders and inserts the header with its items. Table service keeps
 * one unpaid order per table: saveOrUpdateOpenTable creates it through createOrder with status
 * UNPAID or replaces its items, sendKitchenRound and reprintKitchenTicket print kitchen tickets
 * and log every attempt, cancelSubmittedItem recomputes the totals, and settleExistingOrder marks
 * the order PAID. Every public method moves its DAO work onto Dispatchers.IO, so callers may run
 * them from any coroutine.
 */
package com.aldetra.pos.data.repository

import com.aldetra.pos.data.local.dao.OrderDao
import com.aldetra.pos.data.local.device.DeviceIdentityManager
import com.aldetra.pos.data.local.entity.OrderEntity
import com.aldetra.pos.data.local.entity.OrderItemEntity
import com.aldetra.pos.data.local.entity.OrderWithItems
import com.aldetra.pos.data.local.entity.PrintAttemptLogEntity
import com.aldetra.pos.data.model.CartItem
import com.aldetra.pos.data.model.Order
import com.aldetra.pos.util.MoneyUtil
import com.aldetra.pos.util.MoneyUtil.TaxType
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * Wraps OrderDao with order-level rules; deviceIdentityManager is optional and may be left null by
 * callers.
 */
class OrderRepository(
    internal val orderDao: OrderDao,
    internal val deviceIdentityManager: DeviceIdentityManager? = null
) {

    // Checkout lock
    companion object {
        /**
         * Lives in the companion object, so one lock is shared by every OrderRepository instance
         * in the process; only createOrder takes it. Kotlin's Mutex is not reentrant, so code that
         * already holds it must not call createOrder.
         */
        internal val mutex = Mutex()
    }

    /**
     * On a failed send, round and sentCount are 0 and jobId is null. On success, round is the new
     * kitchen round and jobId is the UUID of the print job.
     */
    data class SendKitchenRoundResult(
        val isSuccess: Boolean,
        val round: Int,
        val sentCount: Int,
        val jobId: String?,
        val message: String
    )

    /**
     * The default values describe a free table. Occupied entries take their other fields from the
     * latest matching unpaid order.
     */
    data class TableOverviewItem(
        val tableNumber: String,
        val isOccupied: Boolean,
        val orderNumber: String? = null,
        val totalSatang: Long = 0L,
        val itemCount: Int = 0,
        val guestCount: Int = 0
    )

    /**
     * Offline-first creation of order:
     * 1. Calculates totals with service charge, VAT and discount.
     * 2. Generates a sequential order number from branch and date.
     * 3. Saves Order Header and all order items in Room.
     */
    suspend fun createOrder(
        table: String,
        items: List<CartItem>,
        paymentMethod: String = "CASH",
        taxType: TaxType = TaxType.EXCLUSIVE,
        storeCode: String? = null,
        branchId: String? = null,
        terminalId: String? = null,
        deviceInstallationId: String? = null,
        idempotencyKey: String? = null,
        timestamp: Long = System.currentTimeMillis(),
        shiftId: String? = null,
        guestCount: Int = 1,
        cashierName: String = "แคชเชียร์",
        serviceChargeBps: Int = 0,
        vatBps: Int = MoneyUtil.DEFAULT_VAT_BPS,
        discountSatang: Long = 0L,
        checkoutStatus: String = "PAID"
    ): Order = withContext(Dispatchers.IO) {
        /**
         * The lock covers both the order count and the insert, so two checkouts in this process
         * cannot read the same count and get the same sequence number.
         */
        mutex.withLock {
            // 1. Calculate Total Before VAT (Subtotal) with discount
            var subtotalBeforeDiscount = 0L
            // Sums the precomputed line totals; an empty cart gives 0.
            items.forEach { item ->
                subtotalBeforeDiscount += item.lineTotalSatang
            }
            // A discount larger than the lines is clamped rather than going negative, e.g. 5000
            // satang of items minus an 8000 discount bills 0.
            val netBeforeTax = (subtotalBeforeDiscount - discountSatang).coerceAtLeast(0L)

            // 2. Calculate VAT breakdown
            val vatBreakdown = MoneyUtil.calculateBillWithServiceChargeAndVat(
                rawItemsSatang = netBeforeTax,
                serviceChargeBps = serviceChargeBps,
                vatBps = vatBps,
                taxType = taxType
            )

            // The stored subtotal, VAT and total are the MoneyUtil results for netBeforeTax, not
            // the raw line sum.
            val subtotalSatang = vatBreakdown.subtotalSatang
            val vatSatang = vatBreakdown.vatSatang
            val totalSatang = vatBreakdown.totalSatang

            // 3. Sequence count and save while holding the checkout lock
            val allOrders = orderDao.getAllOrdersWithItems()
            // Only the date part of the timestamp goes into the order number.
            val dateStr = Order.formatDateForNumber(timestamp)
            // The sequence counts every stored order of any status, including open-table orders,
            // so with 41 rows stored the new order is number 42. The whole order list with items
            // is loaded just to take its size.
            val sequence = allOrders.size + 1
            // The order number uses the branchId argument as passed, possibly null, before the
            // fallback that is applied to the stored branchId below.
            val orderNumber = Order.generateOrderNumber(branchId, dateStr, sequence)

            // Missing store, branch and terminal values fall back to fixed codes, and a missing
            // device id becomes an empty string. Without a key, a fresh random UUID is used, so a
            // caller that wants getOrderByIdempotencyKey to find a retry must pass the same key
            // each time.
            val order = Order(
                table = table,
                items = items,
                taxType = taxType,
                subtotalSatang = subtotalSatang,
                vatSatang = vatSatang,
                totalSatang = totalSatang,
                timestamp = timestamp,
                paymentMethod = paymentMethod,
                storeCode = storeCode ?: "KN01",
                branchId = branchId ?: "B01",
                terminalId = terminalId ?: "T01",
                deviceInstallationId = deviceInstallationId ?: "",
                idempotencyKey = idempotencyKey ?: java.util.UUID.randomUUID().toString(),
                shiftId = shiftId,
                guestCount = guestCount,
                cashierName = cashierName,
                orderNumber = orderNumber,
                sequenceNumber = sequence.toLong(),
                paymentStatus = checkoutStatus
            )

            // The header and its item rows go to the DAO in one call. checkoutStatus is written to
            // the entity as well as to paymentStatus on the domain object.
            orderDao.insertOrderWithItems(
                order = order.toEntity(shiftId, checkoutStatus = checkoutStatus),
                items = order.toOrderItems()
            )
            // Returns the Order built in memory here, not a row read back from Room.
            order
        }
    }

    /**
     * Query all order entities from Room.
     */
    suspend fun getAllOrders(): List<Order> = withContext(Dispatchers.IO) {
        // Each OrderWithItems row is mapped through Order.fromEntity; an empty table gives an
        // empty list.
        orderDao.getAllOrdersWithItems().map { Order.fromEntity(it) }
    }

    /**
     * Query order by ID.
     */
    suspend fun getOrderById(orderId: String): Order? = withContext(Dispatchers.IO) {
        // Null when no order has this id.
        orderDao.getOrderWithItemsById(orderId)?.let { Order.fromEntity(it) }
    }

    /**
     * Query order by idempotency key to prevent duplicate checkouts.
     */
    suspend fun getOrderByIdempotencyKey(idempotencyKey: String): Order? = withContext(Dispatchers.IO) {
        // Null means no order has used this key yet, so the checkout can go ahead.
        orderDao.getOrderByIdempotencyKey(idempotencyKey)?.let { Order.fromEntity(it) }
    }

    /**
     * Append print attempt to local log table.
     */
    suspend fun recordPrintAttempt(
        orderId: String,
        isReprint: Boolean,
        status: String,
        message: String?
    ): Long = withContext(Dispatchers.IO) {
        // The timestamp is taken when the log row is built, and a null message is stored as an
        // empty string.
        val log = PrintAttemptLogEntity(
            orderId = orderId,
            attemptTimestamp = System.currentTimeMillis(),
            isReprint = isReprint,
            status = status,
            message = message.orEmpty()
        )
        // Passes back the Long that insertPrintLog returns.
        orderDao.insertPrintLog(log)
    }

    /**
     * Get print logs from local database.
     */
    suspend fun getPrintLogs(orderId: String): List<PrintAttemptLogEntity> = withContext(Dispatchers.IO) {
        orderDao.getPrintLogsByOrder(orderId)
    }

    /**
     * Records the print attempt and updates the order's print status together.
     */
    suspend fun updatePrintConfirmation(
        orderId: String,
        isSuccess: Boolean,
        errorMessage: String? = null
    ): Long = withContext(Dispatchers.IO) {
        // Success maps to the PRINT_CONFIRMED log status and the CONFIRMED print status; failure
        // maps to PRINT_UNCONFIRMED and PANIC. The log entry and the status change go to the DAO
        // in a single call, always as a first print, never a reprint.
        val status = if (isSuccess) "PRINT_CONFIRMED" else "PRINT_UNCONFIRMED"
        val newPrintStatus = if (isSuccess) "CONFIRMED" else "PANIC"
        orderDao.confirmPrintTransaction(
            orderId = orderId,
            isReprint = false,
            status = status,
            errorMessage = errorMessage,
            printStatus = newPrintStatus
        )
    }

    /**
     * Update print status of order.
     */
    suspend fun updatePrintStatus(orderId: String, isSuccess: Boolean): Int = withContext(Dispatchers.IO) {
        // Uses the same CONFIRMED or PANIC mapping as updatePrintConfirmation but writes no print
        // log entry.
        val newPrintStatus = if (isSuccess) "CONFIRMED" else "PANIC"
        orderDao.updatePrintStatus(orderId, newPrintStatus)
    }

    /**
     * Update sync status of order.
     */
    suspend fun updateSyncStatus(orderId: String, syncStatus: String): Int = withContext(Dispatchers.IO) {
        // The status string is passed through unchecked; the Int comes straight from the DAO.
        orderDao.updateSyncStatus(orderId, syncStatus)
    }

    /**
     * Query pending queued orders in Room.
     */
    suspend fun getPendingSyncOrders(): List<OrderEntity> = withContext(Dispatchers.IO) {
        orderDao.getPendingSyncOrders()
    }

    /**
     * Marks the order's sync as failed and stores the error details.
     */
    suspend fun recordSyncFailure(orderId: String, errorMessage: String): Int = withContext(Dispatchers.IO) {
        // Always writes SYNC_FAILED with the current time next to the given error text.
        orderDao.recordSyncFailure(
            orderId = orderId,
            status = "SYNC_FAILED",
            timestamp = System.currentTimeMillis(),
            errorMessage = errorMessage
        )
    }

    /**
     * Count of orders stored locally.
     */
    suspend fun getOrderCount(): Int = withContext(Dispatchers.IO) {
        // Asks the DAO for the count instead of loading the rows.
        orderDao.getOrderCount()
    }

    /**
     * Clears the local offline order history.
     */
    suspend fun clearAllOfflineOrderHistory(): Int = withContext(Dispatchers.IO) {
        // Returns the Int reported by the DAO for the cleared history.
        orderDao.clearAllOfflineOrderHistory()
    }

    // =========================================================================
    // POS Table-Centric Workflow (Open Tables & Settlement)
    // =========================================================================

    suspend fun getActiveUnpaidOrderForTable(table: String): OrderWithItems? = withContext(Dispatchers.IO) {
        // The same table string fills both parameters of the DAO query.
        orderDao.getActiveUnpaidOrderForTable(table, table)
    }

    suspend fun getTableNumbersWithUnpaidOrders(): List<String> = withContext(Dispatchers.IO) {
        // Delegates to the DAO and returns its list of table numbers as it comes.
        orderDao.getTableNumbersWithUnpaidOrders()
    }

    /**
     * Settles an existing unpaid order by committing all items, calculating final
     * subtotal/VAT/total, and marking it as PAID with the chosen payment method.
     * Service charge and VAT rates can be passed in; otherwise the stored tax type with 7% VAT is used.
     */
    suspend fun settleExistingOrder(
        orderId: String,
        method: String,
        shiftId: String,
        guestCount: Int,
        items: List<CartItem>,
        cashierName: String = "แคชเชียร์",
        serviceChargeBps: Int? = null,
        vatBps: Int? = null,
        taxTypeOverride: TaxType? = null,
        discountSatang: Long = 0L
    ): Order? = withContext(Dispatchers.IO) {
        // A missing order gives null, while an already paid order throws below, so callers must
        // handle both outcomes.
        val existingWithItems = orderDao.getOrderWithItemsById(orderId) ?: return@withContext null
        
        // STRICT DATA INTEGRITY: If order already paid, prevent duplicate payments
        if (existingWithItems.order.paymentStatus == "PAID") {
            // Throws before anything is written, so a second settle attempt leaves the stored
            // order untouched.
            throw IllegalStateException("Order ${existingWithItems.order.orderId} is already PAID and cannot be settled again")
        }

        // An explicit override wins. Otherwise the stored name is parsed, and an unknown or
        // malformed name falls back to EXCLUSIVE.
        val taxType = taxTypeOverride ?: try {
            TaxType.valueOf(existingWithItems.order.taxType)
        } catch (_: Exception) {
            TaxType.EXCLUSIVE
        }
        
        // 1. Calculate totals
        var subtotalBeforeDiscount = 0L
        // Same line sum as createOrder, over the items being settled now, not the stored ones.
        items.forEach { item ->
            subtotalBeforeDiscount += item.lineTotalSatang
        }
        // Clamped at zero in the same way as createOrder.
        val netBeforeTax = (subtotalBeforeDiscount - discountSatang).coerceAtLeast(0L)

        val subtotalSatang: Long
        val vatSatang: Long
        val totalSatang: Long

        // If any of the three rates is given, MoneyUtil is used, with a missing service charge
        // taken as 0 and a missing VAT rate as the default. Otherwise a fixed 7% VAT with no
        // service charge is applied according to the stored tax type.
        if (serviceChargeBps != null || vatBps != null || taxTypeOverride != null) {
            val breakdown = MoneyUtil.calculateBillWithServiceChargeAndVat(
                rawItemsSatang = netBeforeTax,
                serviceChargeBps = serviceChargeBps ?: 0,
                vatBps = vatBps ?: MoneyUtil.DEFAULT_VAT_BPS,
                taxType = taxType
            )
            subtotalSatang = breakdown.subtotalSatang
            vatSatang = breakdown.vatSatang
            totalSatang = breakdown.totalSatang
        } else if (existingWithItems.order.taxType == "INCLUSIVE") {
            val net = netBeforeTax
            // Inclusive prices already contain VAT, so the VAT is taken out as 7/107 of the
            // amount: net 10700 gives vat 700, while subtotal and total both stay 10700.
            val vat = Math.round(net * 7.0 / 107.0)
            subtotalSatang = net
            vatSatang = vat
            totalSatang = net
        } else {
            val net = netBeforeTax
            // Exclusive VAT is added on top: net 10000 gives vat 700 and total 10700, and net
            // 10005 gives 700.35, rounded to 700.
            val vat = Math.round(net * 0.07)
            subtotalSatang = net
            vatSatang = vat
            totalSatang = net + vat
        }

        // 2. Map CartItems to local OrderItemEntity list
        val newOrderItems = items.map { item ->
            OrderItemEntity(
                orderId = orderId,
                menuItemId = item.menuItem.id,
                menuItemName = item.menuItem.name,
                quantity = item.quantity,
                unitPriceSatang = item.menuItem.priceSatang,
                lineTotalSatang = item.lineTotalSatang,
                itemNote = item.itemNote,
                category = item.menuItem.category
            )
        }

        // 3. Update Order header and replace order items
        val settledAtMillis = System.currentTimeMillis()
        
        // If taxType was overridden, update it in the order record
        if (taxTypeOverride != null && existingWithItems.order.taxType != taxType.name) {
            // Writes the tax type only when an override changes the stored name, so settling with
            // the stored type costs no extra update.
            orderDao.updateOrderTaxType(orderId, taxType.name)
        }

        // Passes the recomputed totals, the new item rows and the settle time to the DAO. The
        // Order returned below uses that settle time as its timestamp, not the creation time.
        orderDao.settleExistingOrderWithItems(
            orderId = orderId,
            method = method,
            shiftId = shiftId,
            cashierName = cashierName,
            guestCount = guestCount,
            subtotalSatang = subtotalSatang,
            vatSatang = vatSatang,
            totalSatang = totalSatang,
            items = newOrderItems,
            paidTimestamp = settledAtMillis
        )

        // 4. Return domain Order object
        return@withContext Order(
            orderId = existingWithItems.order.orderId,
            orderNumber = existingWithItems.order.orderNumber,
            sequenceNumber = existingWithItems.order.sequenceNumber,
            storeCode = existingWithItems.order.storeCode,
            branchId = existingWithItems.order.branchId,
            terminalId = existingWithItems.order.terminalId,
            deviceInstallationId = existingWithItems.order.deviceInstallationId,
            idempotencyKey = existingWithItems.order.idempotencyKey,
            table = existingWithItems.order.tableNumber,
            taxType = taxType,
            items = items,
            subtotalSatang = subtotalSatang,
            vatSatang = vatSatang,
            totalSatang = totalSatang,
            timestamp = settledAtMillis,
            paymentMethod = method,
            syncStatus = existingWithItems.order.syncStatus,
            orderSource = existingWithItems.order.orderSource,
            paymentStatus = "PAID",
            shiftId = shiftId,
            cashierName = cashierName,
            guestCount = guestCount,
            tableStatus = "CLOSED"
        )
    }

    /**
     * Creates or updates a table-centric OPEN order.
     * If an open order exists for this table, replaces its items and recalculates totals.
     * If not, creates a brand new order record.
     */
    suspend fun saveOrUpdateOpenTable(
        table: String,
        items: List<CartItem>,
        guestCount: Int = 1,
        shiftId: String? = null,
        taxType: TaxType = TaxType.EXCLUSIVE,
        cashierName: String = "แคชเชียร์",
        serviceChargeBps: Int = 0,
        vatBps: Int = MoneyUtil.DEFAULT_VAT_BPS,
        discountSatang: Long = 0L
    ): Order = withContext(Dispatchers.IO) {
        // Query current unpaid order for this table
        val existingWithItems = orderDao.getActiveUnpaidOrderForTable(table, table)
        
        // When an unpaid order exists, it is rewritten in place. Otherwise the else branch calls
        // createOrder with status UNPAID, which takes the checkout lock and gives the table a new
        // order number.
        if (existingWithItems != null) {
            // Update existing order
            // 1. Calculate totals with dynamic charges and discount
            var subtotalBeforeDiscount = 0L
            // Sums the lines from the current cart, which replace the stored lines.
            items.forEach { item ->
                subtotalBeforeDiscount += item.lineTotalSatang
            }
            // Clamped at zero in the same way as createOrder.
            val netBeforeTax = (subtotalBeforeDiscount - discountSatang).coerceAtLeast(0L)

            // The totals use the rates and tax type passed in now, not values stored with the
            // order.
            val breakdown = MoneyUtil.calculateBillWithServiceChargeAndVat(
                rawItemsSatang = netBeforeTax,
                serviceChargeBps = serviceChargeBps,
                vatBps = vatBps,
                taxType = taxType
            )

            val subtotalSatang = breakdown.subtotalSatang
            val vatSatang = breakdown.vatSatang
            val totalSatang = breakdown.totalSatang

            // Each cart line becomes a fresh entity tied to the existing order id; lines that
            // match no stored row keep the entity defaults for id and kitchen state.
            val newOrderItems = items.map { item ->
                val entity = OrderItemEntity(
                    orderId = existingWithItems.order.orderId,
                    menuItemId = item.menuItem.id,
                    menuItemName = item.menuItem.name,
                    quantity = item.quantity,
                    unitPriceSatang = item.menuItem.priceSatang,
                    lineTotalSatang = item.lineTotalSatang,
                    itemNote = item.itemNote,
                    category = item.menuItem.category
                )
                // A stored line keeps its id and kitchen state, so a sent or cancelled line stays so.
                val prior = existingWithItems.items.find { it.id == item.orderItemId }
                // A cart line is matched to a stored row only through orderItemId. For example, a
                // line with orderItemId 12 that was sent in round 1 keeps id 12, isSentToKitchen
                // true and round 1, so sendKitchenRound will not print it again.
                prior?.let { entity.copy(id = it.id, isSentToKitchen = it.isSentToKitchen, kitchenStatus = it.kitchenStatus, round = it.round, sentAtTimestamp = it.sentAtTimestamp) } ?: entity
            }

            // Only the guest count, the totals and the item rows are handed to the DAO here.
            orderDao.updateOpenOrderWithItems(
                orderId = existingWithItems.order.orderId,
                guestCount = guestCount,
                subtotalSatang = subtotalSatang,
                vatSatang = vatSatang,
                totalSatang = totalSatang,
                orderItems = newOrderItems
            )

            // Built in memory: paymentMethod is always CASH and paymentStatus OPEN_TABLE, the
            // creation timestamp is kept, and a null shiftId falls back to the stored one.
            return@withContext Order(
                orderId = existingWithItems.order.orderId,
                orderNumber = existingWithItems.order.orderNumber,
                sequenceNumber = existingWithItems.order.sequenceNumber,
                storeCode = existingWithItems.order.storeCode,
                branchId = existingWithItems.order.branchId,
                terminalId = existingWithItems.order.terminalId,
                deviceInstallationId = existingWithItems.order.deviceInstallationId,
                idempotencyKey = existingWithItems.order.idempotencyKey,
                table = table,
                taxType = taxType,
                items = items,
                subtotalSatang = subtotalSatang,
                vatSatang = vatSatang,
                totalSatang = totalSatang,
                timestamp = existingWithItems.order.timestamp,
                paymentMethod = "CASH", // Default placeholder
                syncStatus = existingWithItems.order.syncStatus,
                retryCount = existingWithItems.order.retryCount,
                lastSyncAttemptTimestamp = existingWithItems.order.lastSyncAttemptTimestamp,
                syncErrorMessage = existingWithItems.order.syncErrorMessage,
                printStatus = existingWithItems.order.printStatus,
                orderSource = existingWithItems.order.orderSource,
                paymentStatus = "OPEN_TABLE",
                shiftId = shiftId ?: existingWithItems.order.shiftId,
                cashierName = cashierName,
                guestCount = guestCount,
                tableStatus = "OPEN"
            )
        } else {
            // Create brand new order
            return@withContext createOrder(
                table = table,
                items = items,
                paymentMethod = "CASH",
                taxType = taxType,
                shiftId = shiftId,
                guestCount = guestCount,
                cashierName = cashierName,
                serviceChargeBps = serviceChargeBps,
                vatBps = vatBps,
                discountSatang = discountSatang,
                checkoutStatus = "UNPAID"
            )
        }
    }

    // =============================================================================
    // Kitchen Ticket Workflow (Round Increment & Cancellations)
    // =============================================================================

    /**
     * Submits current pending (unsent) items of the order to the kitchen:
     * 1. Queries pending (unsent) items from database.
     * 2. Increments round counter.
     * 3. Prints a kitchen ticket.
     * 4. Marks items as sent.
     */
    suspend fun sendKitchenRound(orderId: String, printerHelper: com.aldetra.pos.printer.SunmiPrinterHelper): SendKitchenRoundResult = withContext(Dispatchers.IO) {
        // A missing order gives a failure result without printing or logging.
        val orderWithItems = orderDao.getOrderWithItemsById(orderId)
            ?: return@withContext SendKitchenRoundResult(false, 0, 0, null, "ไม่พบออเดอร์ $orderId ในระบบ")
            
        // The domain order is needed by the ticket printer for the header details.
        val order = Order.fromEntity(orderWithItems)
        // Pending means not yet sent and not cancelled; a cancelled line is never printed, even if
        // it was never sent.
        val pendingItems = orderWithItems.items.filter { !it.isSentToKitchen && it.kitchenStatus != "CANCELLED" }
        
        // With nothing pending, it returns before any round number is used or any print is tried.
        if (pendingItems.isEmpty()) {
            // This result leaves round 0, so callers can tell that no round was used.
            return@withContext SendKitchenRoundResult(false, 0, 0, null, "ไม่มีรายการอาหารใหม่สำหรับส่งครัว")
        }
        
        // The next round is the highest stored round plus one, with no stored round counted as 0.
        // The first send is round 1, and after rounds 1 and 2 the next is round 3.
        val maxRound = orderDao.getMaxRoundForOrder(orderId) ?: 0
        val nextRound = maxRound + 1
        
        // The job id and ticket id are new for every attempt, including a retry after a failed
        // print.
        val jobId = java.util.UUID.randomUUID().toString()
        val kticketId = java.util.UUID.randomUUID().toString()
        
        // Rebuilds cart items from the stored rows, carrying the new round and the row id so the
        // ticket lines can be traced to rows.
        val pendingCartItems = pendingItems.map { item ->
            CartItem(
                menuItem = com.aldetra.pos.data.model.MenuItem(
                    id = item.menuItemId,
                    name = item.menuItemName,
                    category = item.category,
                    priceSatang = item.unitPriceSatang
                ),
                quantity = item.quantity,
                itemNote = item.itemNote,
                isSentToKitchen = false,
                round = nextRound,
                orderItemId = item.id
            )
        }
        
        // Print Kitchen Ticket
        val printRes = printerHelper.executePrintKitchenTicket(
            order = order,
            jobId = jobId,
            kticketId = kticketId,
            isReprint = false,
            reprintCount = 0,
            kitchenRound = nextRound,
            kitchenItems = pendingCartItems
        )
        
        // Record log
        PrintAttemptRecorder(
            orderId = orderId,
            isReprint = false,
            status = printRes.status,
            message = "Kitchen Round $nextRound: ${printRes.message}",
            repository = this@OrderRepository
        ).execute()
        
        // The print attempt is logged before this check, so failures are logged too. On failure
        // the items are not marked, so a later call finds them pending again.
        if (!printRes.isSuccess) {
            // The failure result carries the printer's message and round 0.
            return@withContext SendKitchenRoundResult(false, 0, 0, null, "Kitchen Round $nextRound: ${printRes.message}")
        }
        
        // Mark items as sent
        orderDao.markItemsSentToKitchen(
            itemIds = pendingItems.map { it.id },
            round = nextRound,
            timestamp = System.currentTimeMillis()
        )
        
        // Success is reported only when the print succeeded. The print outcome is also kept in
        // the print log.
        return@withContext SendKitchenRoundResult(
            isSuccess = true,
            round = nextRound,
            sentCount = pendingItems.size,
            jobId = jobId,
            message = "ส่งรายการอาหารเข้าครัวรอบที่ $nextRound สำเร็จ (${pendingItems.size} รายการ)"
        )
    }

    /**
     * Prints a kitchen reprint without incrementing the round number.
     */
    suspend fun reprintKitchenTicket(
        orderId: String,
        printerHelper: com.aldetra.pos.printer.SunmiPrinterHelper
    ): com.aldetra.pos.printer.SunmiPrinterHelper.PrintExecutionResult = withContext(Dispatchers.IO) {
        // A missing order returns an unconfirmed result directly, with no print and no log entry.
        val orderWithItems = orderDao.getOrderWithItemsById(orderId)
            ?: return@withContext com.aldetra.pos.printer.SunmiPrinterHelper.PrintExecutionResult("PRINT_UNCONFIRMED", false, "ไม่พบออเดอร์ $orderId ในระบบ")
            
        // The domain order supplies the header details for the reprinted ticket.
        val order = Order.fromEntity(orderWithItems)
        // A reprint lists every line that is not cancelled, whether or not it was sent.
        val allItems = orderWithItems.items.filter { it.kitchenStatus != "CANCELLED" }
        
        // For summary reprints, we list all current items (both sent and un-sent)
        val maxRound = orderDao.getMaxRoundForOrder(orderId) ?: 1
        
        // Each line keeps its own stored round and is flagged as sent, even lines that were never
        // sent; the database is not changed by a reprint.
        val cartItems = allItems.map { item ->
            CartItem(
                menuItem = com.aldetra.pos.data.model.MenuItem(
                    id = item.menuItemId,
                    name = item.menuItemName,
                    category = item.category,
                    priceSatang = item.unitPriceSatang
                ),
                quantity = item.quantity,
                itemNote = item.itemNote,
                isSentToKitchen = true,
                round = item.round,
                orderItemId = item.id
            )
        }
        
        // Fresh ids per reprint, so repeated reprints can be told apart in the printer job.
        val jobId = java.util.UUID.randomUUID().toString()
        val kticketId = java.util.UUID.randomUUID().toString()
        
        // Always printed as reprint number 1, with the header round taken as the highest stored
        // round, or 1 when there is none.
        val printRes = printerHelper.executePrintKitchenTicket(
            order = order,
            jobId = jobId,
            kticketId = kticketId,
            isReprint = true,
            reprintCount = 1,
            kitchenRound = maxRound,
            kitchenItems = cartItems
        )
        
        // Logged as a reprint whatever the outcome; the round label matches the one on the ticket.
        PrintAttemptRecorder(
            orderId = orderId,
            isReprint = true,
            status = printRes.status,
            message = "Kitchen Reprint Round $maxRound: ${printRes.message}",
            repository = this@OrderRepository
        ).execute()
        // Returns the printer's result unchanged to the caller.
        return@withContext printRes
    }

    /**
     * Marks a submitted item as CANCELLED and recalculates the order totals from the remaining items.
     */
    suspend fun cancelSubmittedItem(
        orderId: String,
        orderItemId: Long,
        serviceChargeBps: Int = 0,
        vatBps: Int = MoneyUtil.DEFAULT_VAT_BPS,
        discountSatang: Long = 0L
    ): Boolean = withContext(Dispatchers.IO) {
        // A missing order gives false, while a paid order throws, so a settled bill cannot change.
        val orderWithItems = orderDao.getOrderWithItemsById(orderId) ?: return@withContext false
        // The paid check runs before the cancel is written.
        if (orderWithItems.order.paymentStatus == "PAID") {
            throw IllegalStateException("Cannot cancel items on a PAID order")
        }
        
        // Mark item as cancelled
        orderDao.updateOrderItemKitchenStatus(orderItemId, "CANCELLED")
        
        // Re-evaluate and recalculate subtotal, VAT, total
        val updatedOrder = orderDao.getOrderWithItemsById(orderId) ?: return@withContext false
        // The order is read again after the status change so that the freshly cancelled line is
        // left out.
        val activeItems = updatedOrder.items.filter { it.kitchenStatus != "CANCELLED" }
        
        // Only lines that are not cancelled count toward the new subtotal.
        var newSubtotal = 0L
        for (item in activeItems) {
            newSubtotal += item.lineTotalSatang
        }
        
        // Recalculate VAT and Total with the bill's service charge, VAT rate and discount
        val breakdown = MoneyUtil.calculateBillWithServiceChargeAndVat(
            rawItemsSatang = (newSubtotal - discountSatang).coerceAtLeast(0L),
            serviceChargeBps = serviceChargeBps,
            vatBps = vatBps,
            taxType = if (updatedOrder.order.taxType == "INCLUSIVE") MoneyUtil.TaxType.INCLUSIVE else MoneyUtil.TaxType.EXCLUSIVE
        )
        
        // The rates and discount come from the caller, not from stored values, so calling with the
        // defaults recomputes the totals with no service charge, no discount and the default VAT.
        // Any stored tax type other than INCLUSIVE is treated as exclusive.
        orderDao.updateOrderTotals(
            orderId = orderId,
            subtotalSatang = breakdown.subtotalSatang,
            vatSatang = breakdown.vatSatang,
            totalSatang = breakdown.totalSatang
        )
        
        // True means the order existed, was unpaid and its totals were rewritten.
        return@withContext true
    }

    /**
     * Overviews table statuses for table layout grid.
     */
    suspend fun getTablesOverview(configuredTables: List<String>): List<TableOverviewItem> = withContext(Dispatchers.IO) {
        // All unpaid orders are loaded once and matched against each table in memory.
        val activeOrders = orderDao.getAllLocalUnpaidOrdersWithItems()
        return@withContext configuredTables.map { table ->
            val tableKey = table.removePrefix("โต๊ะ").trim()
            // The latest of the matching unpaid orders represents the table
            val match = activeOrders.filter {
                // Both the configured entry and the stored number lose the leading word stripped
                // by removePrefix and any surrounding spaces. An entry written with or without
                // that word therefore matches a stored number written either way, and case is
                // ignored.
                val orderTableRaw = it.order.tableNumber.trim()
                val orderTableKey = orderTableRaw.removePrefix("โต๊ะ").trim()
                orderTableRaw.equals(table, ignoreCase = true) ||
                    orderTableKey.equals(tableKey, ignoreCase = true) ||
                    orderTableRaw.equals("โต๊ะ $tableKey", ignoreCase = true)
            }.maxWithOrNull(
                compareBy<OrderWithItems> { it.order.timestamp }.thenBy { it.order.sequenceNumber }
            )
            // With several matching unpaid orders, the one with the latest timestamp is shown, and
            // ties are broken by the higher sequence number.
            if (match != null) {
                // The item count sums quantities of lines that are not cancelled: lines of 2 and 1
                // plus a cancelled line of 3 show 3.
                TableOverviewItem(
                    tableNumber = table,
                    isOccupied = true,
                    orderNumber = match.order.orderNumber,
                    totalSatang = match.order.totalSatang,
                    itemCount = match.items.filter { it.kitchenStatus != "CANCELLED" }.sumOf { it.quantity },
                    guestCount = match.order.guestCount
                )
            } else {
                // A table with no matching unpaid order is shown as free, with the default values.
                TableOverviewItem(tableNumber = table, isOccupied = false)
            }
        }
    }

}
