/*
 * Turns a non-empty cart into a stored order and returns its in-memory model. Device identity
 * fields are resolved first, then totals are priced outside any lock. Only sequence allocation,
 * order-number formatting and the database write run under the repository-wide mutex, so two
 * concurrent calls cannot read the same maximum and mint the same number. The returned Order is
 * built from the same values that were written, not read back from the DAO.
 */
package com.aldetra.pos.data.repository

import com.aldetra.pos.data.local.device.DeviceIdentityManager
import com.aldetra.pos.data.local.entity.OrderEntity
import com.aldetra.pos.data.local.entity.OrderItemEntity
import com.aldetra.pos.data.model.CartItem
import com.aldetra.pos.data.model.Order
import com.aldetra.pos.util.MoneyUtil
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID
import kotlinx.coroutines.sync.withLock

internal suspend fun OrderRepository.createOrderBlock(
        items: List<CartItem>,
        // Device identity; any value left null falls back to the device identity manager, then the defaults.
        storeCode: String?,
        branchId: String?,
        terminalId: String?,
        deviceInstallationId: String?,
        idempotencyKey: String?,
        discountSatang: Long,
        serviceChargeBps: Int,
        vatBps: Int,
        taxType: MoneyUtil.TaxType,
        timestamp: Long,
        // Dine-in label; null = no table / takeout.
        table: String?,
        paymentMethod: String,
        shiftId: String?,
        cashierName: String,
        guestCount: Int
    ): Order {
        // An empty cart is rejected before any id is generated or the lock is taken, so nothing is
        // written.
        if (items.isEmpty()) {
            throw IllegalArgumentException("Cart items cannot be empty")
        }

        // Each identity field falls back on its own, so a caller may override just one of them.
        val storeId = storeCode ?: deviceIdentityManager?.storeId
                ?: DeviceIdentityManager.DEFAULT_STORE_ID
        val branchRef = branchId ?: deviceIdentityManager?.branchId
                ?: DeviceIdentityManager.DEFAULT_BRANCH_ID
        val terminalRef = terminalId ?: deviceIdentityManager?.terminalId
                ?: DeviceIdentityManager.DEFAULT_TERMINAL_ID
        // With no argument and no manager value, a fresh random id is minted on every call, so
        // such orders share no installation id.
        val installationRef = deviceInstallationId ?: deviceIdentityManager?.installationId
                ?: UUID.randomUUID().toString()
        // A caller-supplied key is stored unchanged, and without one each call gets a new random
        // key.
        val effectiveIdempotencyKey = idempotencyKey ?: UUID.randomUUID().toString()

        val lineItemTotal = items.sumOf { it.lineTotalSatang }
        val subtotalSatang = (lineItemTotal - discountSatang).coerceAtLeast(0L)

        // Service charge and VAT are applied to the discounted subtotal, and the stored subtotal
        // comes from this result rather than from subtotalSatang above.
        val vat = MoneyUtil.calculateBillWithServiceChargeAndVat(
            subtotalSatang,
            serviceChargeBps,
            vatBps,
            taxType
        )

        val totalSatang = vat.totalSatang
        // This single id ties the order row, every item row and the returned model together.
        val orderId = UUID.randomUUID().toString()

        // Serialize sequence allocation (and order-number minting) across concurrent writers.
        return OrderRepository.mutex.withLock {
            // The branch-scoped maximum is used first; if it is null the store-and-terminal
            // maximum is tried; if both are null the first order gets sequence 1.
            val currentMaxSeq = orderDao.getMaxSequenceNumber(storeId, branchRef, terminalRef) ?: (orderDao.getMaxSequenceNumber(storeId, terminalRef) ?: 0L)
            val sequenceNumber = currentMaxSeq + 1L

            // The date part uses the device's default time zone, and Locale.US keeps the digits
            // ASCII.
            val dateStr = SimpleDateFormat("yyyyMMdd", Locale.US).format(Date(timestamp))
            // %04d pads to at least four digits, e.g. sequence 7 becomes 0007, while 12345 stays
            // 12345.
            val orderNumber = String.format(
                Locale.US,
                "%s-%s-%s-%04d",
                storeId,
                terminalRef,
                dateStr,
                sequenceNumber
            )

            // A null table is stored as an empty string, and the order starts as PENDING_SYNC and
            // NOT_PRINTED.
            val orderEntity = OrderEntity(
                orderId = orderId,
                orderNumber = orderNumber,
                sequenceNumber = sequenceNumber,
                storeCode = storeId,
                branchId = branchRef,
                terminalId = terminalRef,
                deviceInstallationId = installationRef,
                idempotencyKey = effectiveIdempotencyKey,
                tableNumber = table.orEmpty(),
                taxType = taxType.name,
                subtotalSatang = vat.subtotalSatang,
                vatSatang = vat.vatSatang,
                totalSatang = totalSatang,
                timestamp = timestamp,
                paymentMethod = paymentMethod,
                syncStatus = "PENDING_SYNC",
                0,
                null,
                null,
                "NOT_PRINTED",
                0,
                shiftId = shiftId,
                cashierName = cashierName,
                guestCount = guestCount,
                tableStatus = "CLOSED"
            )

            // Each item row carries the cart's unit price and line total as they are now, not
            // looked up again.
            val orderItemEntities = items.map { cartItem ->
                OrderItemEntity(
                    orderId = orderId,
                    menuItemId = cartItem.menuItem.id,
                    menuItemName = cartItem.menuItem.name,
                    category = cartItem.menuItem.category,
                    unitPriceSatang = cartItem.menuItem.priceSatang,
                    quantity = cartItem.quantity,
                    lineTotalSatang = cartItem.lineTotalSatang,
                    itemNote = cartItem.itemNote
                )
            }

            // Order and its items are written together.
            orderDao.insertOrderWithItems(orderEntity, orderItemEntities)

            // This value is the lambda's result and is returned after the insert succeeds; the
            // items are copied, not shared with the caller's cart.
            Order(
                orderId = orderId,
                orderNumber = orderNumber,
                sequenceNumber = sequenceNumber,
                storeCode = storeId,
                branchId = branchRef,
                terminalId = terminalRef,
                deviceInstallationId = installationRef,
                idempotencyKey = effectiveIdempotencyKey,
                table = table.orEmpty(),
                taxType = taxType,
                items = items.map { it.copy() },
                subtotalSatang = vat.subtotalSatang,
                vatSatang = vat.vatSatang,
                totalSatang = totalSatang,
                timestamp = timestamp,
                paymentMethod = paymentMethod,
                syncStatus = "PENDING_SYNC",
                0,
                null,
                null,
                "NOT_PRINTED",
                0,
                shiftId = shiftId,
                cashierName = cashierName,
                guestCount = guestCount,
                // The local echo is a sale, never a refund.
                tableStatus = "CLOSED",
            )
        }
    }
