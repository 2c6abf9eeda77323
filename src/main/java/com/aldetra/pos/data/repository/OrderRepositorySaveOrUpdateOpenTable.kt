/*
 * Creates or updates the single open, unpaid order for a dining table and returns it re-read from
 * the database as an Order. Bill totals are computed once up front from the cart, the discount,
 * the service charge and VAT, and both paths use them. The create path holds the shared repository
 * mutex. Inside it the code checks again for an existing order, takes the next sequence number and
 * inserts the order with its items. The update path keeps the stored order's identity and replaces
 * its totals and items.
 */
package com.aldetra.pos.data.repository

import com.aldetra.pos.data.local.device.DeviceIdentityManager
import com.aldetra.pos.data.local.entity.OrderEntity
import com.aldetra.pos.data.local.entity.OrderItemEntity
import com.aldetra.pos.data.model.CartItem
import com.aldetra.pos.data.model.Order
import com.aldetra.pos.util.MoneyUtil
import kotlinx.coroutines.sync.withLock
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID

// Inserts a new OPEN, unpaid order for table when none exists, otherwise
// rewrites its items in place. A new order takes OrderRepository.mutex while
// its sequence number is allocated and the order is inserted.
internal suspend fun OrderRepository.saveOrUpdateOpenTableInternal(
    table: String,
    items: List<CartItem>,
    discountSatang: Long,
    serviceChargeBps: Int,
    vatBps: Int,
    taxType: MoneyUtil.TaxType,
    shiftId: String?,
    cashierName: String,
    guestCount: Int
): Order {
    // The lookup receives both the prefix-stripped, trimmed label and the raw label, so an order
    // saved under either form is found.
    val normalizedTableNumber = table.removePrefix("โต๊ะ").trim()
    val existing = orderDao.getActiveUnpaidOrderForTable(normalizedTableNumber, table)

    val storeId = deviceIdentityManager?.getStoreId() ?: DeviceIdentityManager.DEFAULT_STORE_ID
    val branchId = deviceIdentityManager?.getBranchId() ?: DeviceIdentityManager.DEFAULT_BRANCH_ID
    val terminalId = deviceIdentityManager?.getTerminalId() ?: DeviceIdentityManager.DEFAULT_TERMINAL_ID
    // Without a DeviceIdentityManager each call makes a fresh random installation id, unlike the
    // fixed defaults used for store, branch and terminal.
    val installationId = deviceIdentityManager?.getInstallationId() ?: UUID.randomUUID().toString()

    val subtotal = items.sumOf { it.lineTotalSatang }
    // The discount is clamped so the base never goes negative: a subtotal of 10000 satang with a
    // 15000 discount gives 0. Service charge and VAT are then computed on this discounted base.
    val discountedSubtotal = (subtotal - discountSatang).coerceAtLeast(0)
    val baseCalc = MoneyUtil.calculateBillWithServiceChargeAndVat(
        rawItemsSatang = discountedSubtotal,
        serviceChargeBps = serviceChargeBps,
        vatBps = vatBps,
        taxType = taxType
    )
    val subtotalSatang = baseCalc.subtotalSatang
    val vatSatang = baseCalc.vatSatang
    val totalSatang = baseCalc.totalSatang

    if (existing == null) {
        val orderId = UUID.randomUUID().toString()
        val deviceOrderId = UUID.randomUUID().toString()
        val nowMillis = System.currentTimeMillis()

        val created = OrderRepository.mutex.withLock {
            // A concurrent caller may have opened this table between the first lookup and
            // acquiring the lock; returning null sends control to the retry below instead of
            // inserting a duplicate.
            if (orderDao.getActiveUnpaidOrderForTable(normalizedTableNumber, table) != null) return@withLock null
            // Falls back to the store/terminal sequence when the branch has none yet
            val lastSequence = orderDao.getMaxSequenceNumber(storeId, branchId, terminalId)
                ?: orderDao.getMaxSequenceNumber(storeId, terminalId)
                ?: 0L
            val sequenceNumber = lastSequence + 1
            // The date uses the device's default time zone, so the number carries the local
            // calendar day.
            val localDate = SimpleDateFormat("yyyyMMdd", Locale.US).format(Date(nowMillis))
            // The sequence is zero-padded to at least four digits: 7 becomes 0007, while 12345
            // keeps all five. The branch does not appear in the order number.
            val eosOrderNo = String.format(Locale.US, "%s-%s-%s-%04d", storeId, terminalId, localDate, sequenceNumber)

            // The unnamed arguments fill the constructor parameters that follow retryCount, in
            // declaration order, so reordering that constructor silently changes which fields they
            // set.
            val orderEntity = OrderEntity(
                orderId = orderId,
                orderNumber = eosOrderNo,
                sequenceNumber = sequenceNumber,
                storeCode = storeId,
                branchId = branchId,
                terminalId = terminalId,
                deviceInstallationId = installationId,
                idempotencyKey = deviceOrderId,
                tableNumber = table,
                taxType = taxType.name,
                subtotalSatang = subtotalSatang,
                vatSatang = vatSatang,
                totalSatang = totalSatang,
                timestamp = nowMillis,
                paymentMethod = "UNPAID_HOLD",
                syncStatus = "PENDING_SYNC",
                retryCount = 0,
                null,
                null,
                "NOT_PRINTED",
                0,
                "POS_COUNTER",
                "UNPAID",
                shiftId = shiftId,
                cashierName = cashierName,
                guestCount = guestCount,
                tableStatus = "OPEN"
            )

            // New items all start in round 1, not sent to the kitchen and PENDING, whatever the
            // cart items carry.
            val itemEntities = items.map { cartItem ->
                OrderItemEntity(
                    id = 0L,
                    orderId = orderId,
                    menuItemId = cartItem.menuItem.id,
                    menuItemName = cartItem.menuItem.name,
                    category = cartItem.menuItem.category,
                    unitPriceSatang = cartItem.menuItem.priceSatang,
                    quantity = cartItem.quantity,
                    lineTotalSatang = cartItem.lineTotalSatang,
                    itemNote = cartItem.itemNote,
                    isSentToKitchen = false,
                    kitchenStatus = "PENDING",
                    round = 1
                )
            }

            orderDao.insertOrderWithItems(orderEntity, itemEntities)
            orderDao.getOrderWithItemsById(orderId)!!.let(Order::fromEntity)
        }
        // On retry the order now exists, so the recursive call normally takes the update branch.
        return created ?: saveOrUpdateOpenTableInternal(table, items, discountSatang, serviceChargeBps, vatBps, taxType, shiftId, cashierName, guestCount)
    } else {
        // A PAID order raises IllegalStateException rather than being edited.
        if (existing.order.paymentStatus == "PAID") {
            error("Order ${existing.order.orderId} is already PAID and cannot be reopened")
        }

        val orderId = existing.order.orderId
        val newItemEntities = items.map { cartItem ->
            OrderItemEntity(
                id = cartItem.orderItemId ?: 0L,
                orderId = orderId,
                menuItemId = cartItem.menuItem.id,
                menuItemName = cartItem.menuItem.name,
                category = cartItem.menuItem.category,
                unitPriceSatang = cartItem.menuItem.priceSatang,
                quantity = cartItem.quantity,
                lineTotalSatang = cartItem.lineTotalSatang,
                itemNote = cartItem.itemNote,
                isSentToKitchen = cartItem.isSentToKitchen,
                kitchenStatus = cartItem.kitchenStatus,
                round = cartItem.round
            )
        }

        // The copy keeps the order's number, sequence, payment fields and identity. Only totals,
        // shift, cashier, guest count and status change.
        val updatedOrderEntity = existing.order.copy(
            subtotalSatang = subtotalSatang,
            vatSatang = vatSatang,
            totalSatang = totalSatang,
            shiftId = shiftId ?: existing.order.shiftId,
            cashierName = if (cashierName.isNotBlank() && cashierName != "แคชเชียร์") cashierName else existing.order.cashierName,
            guestCount = guestCount,
            tableStatus = "OPEN"
        )

        // The copy above leaves taxType as stored. A changed tax type is written through its own
        // DAO call, and only when it differs.
        if (existing.order.taxType != taxType.name) {
            orderDao.updateOrderTaxType(orderId, taxType.name)
        }
        orderDao.saveOrUpdateOpenTableOrder(updatedOrderEntity, newItemEntities)
        // The result is re-read after saving, so it reflects the rows as the DAO stored them.
        return orderDao.getOrderWithItemsById(orderId)!!.let(Order::fromEntity)
    }
}
