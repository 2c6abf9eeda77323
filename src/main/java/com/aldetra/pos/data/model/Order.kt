/*
 * Holds one sale as an immutable value with all money kept as whole satang, and turns it to and
 * from its stored rows. Baht amounts are never stored; they are computed from the satang fields
 * through MoneyUtil on every read. toEntity and toOrderItems split an Order into one order row
 * plus one row per cart item, and fromEntity joins an OrderWithItems back into an Order. The
 * stored payment status and shift come from toEntity's arguments, not from the paymentStatus and
 * shiftId fields. The companion builds order numbers from a branch, a yyyyMMdd date and a
 * sequence.
 */
package com.aldetra.pos.data.model

import com.aldetra.pos.data.local.entity.OrderEntity
import com.aldetra.pos.data.local.entity.OrderItemEntity
import com.aldetra.pos.data.local.entity.OrderWithItems
import com.aldetra.pos.util.MoneyUtil
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID

/**
 * orderId and idempotencyKey get a fresh random UUID only when an Order is built without them;
 * copy() and fromEntity keep the existing values. subtotalSatang, vatSatang and totalSatang are
 * not checked against each other or against the items, so the caller must keep them consistent.
 */
data class Order(
    val orderId: String = UUID.randomUUID().toString(),
    val orderNumber: String,
    val sequenceNumber: Long = 0L,
    val storeCode: String = "KN01",
    val branchId: String = "B01",
    val terminalId: String = "T01",
    val deviceInstallationId: String = "",
    val idempotencyKey: String = UUID.randomUUID().toString(),
    val table: String,
    val taxType: MoneyUtil.TaxType = MoneyUtil.TaxType.EXCLUSIVE,
    val items: List<CartItem>,
    val subtotalSatang: Long,        // Exact subtotal in satang
    val vatSatang: Long,             // Exact VAT in satang
    val totalSatang: Long,           // Exact total in satang
    val timestamp: Long = System.currentTimeMillis(),
    val paymentMethod: String = "CASH",
    val syncStatus: String = "PENDING_SYNC",
    val retryCount: Int = 0,
    val lastSyncAttemptTimestamp: Long? = null,
    val syncErrorMessage: String? = null,
    val printStatus: String = "NOT_PRINTED",
    val printCount: Int = 0,
    val orderSource: String = "POS_COUNTER",
    val paymentStatus: String = "PAID",
    val customerNote: String = "",
    val remotePrintJobId: String? = null,
    val activePrintClaimId: String? = null,
    val shiftId: String? = null,
    val cashierName: String = "แคชเชียร์",
    val guestCount: Int = 1,
    val tableStatus: String = "OPEN"
) {
    /**
     * Converted by MoneyUtil on each read, so it always follows subtotalSatang and can't drift
     * from it.
     */
    val subtotal: Double get() = MoneyUtil.satangToBaht(subtotalSatang)
    // Whatever the total holds beyond subtotal and VAT, never negative
    val serviceChargeSatang: Long get() = (totalSatang - subtotalSatang - vatSatang).coerceAtLeast(0L)
    /**
     * For example, subtotal 10000, VAT 700 and total 11700 give a service charge of 1000 satang. A
     * total of 10500 would give -200, which is clamped to 0.
     */
    val serviceCharge: Double get() = MoneyUtil.satangToBaht(serviceChargeSatang)
    /**
     * VAT and total are derived the same way, so all baht figures come from the exact satang
     * values and not from adding Doubles.
     */
    val vat: Double get() = MoneyUtil.satangToBaht(vatSatang)
    val total: Double get() = MoneyUtil.satangToBaht(totalSatang)

    /**
     * The order row as stored; shiftId is the shift given at checkout and checkoutStatus its
     * payment status.
     */
    fun toEntity(shiftId: String?, checkoutStatus: String): OrderEntity = OrderEntity(
        orderId, orderNumber, sequenceNumber, storeCode, branchId, terminalId, deviceInstallationId,
        idempotencyKey, table, taxType.name, subtotalSatang, vatSatang, totalSatang, timestamp,
        paymentMethod, syncStatus, retryCount, lastSyncAttemptTimestamp, syncErrorMessage, printStatus,
        printCount, orderSource, checkoutStatus, customerNote, remotePrintJobId, activePrintClaimId,
        shiftId, cashierName, guestCount, tableStatus
    )

    /**
     * New item rows of this order; ids are left to the database.
     */
    fun toOrderItems(): List<OrderItemEntity> = items.map { item ->
        OrderItemEntity(
            orderId = orderId,
            menuItemId = item.menuItem.id,
            menuItemName = item.menuItem.name,
            category = item.menuItem.category,
            unitPriceSatang = item.menuItem.priceSatang,
            quantity = item.quantity,
            lineTotalSatang = item.lineTotalSatang,
            itemNote = item.itemNote,
            isSentToKitchen = item.isSentToKitchen,
            kitchenStatus = item.kitchenStatus,
            round = item.round
        )
    }

    /**
     * Helpers that need no instance: order-number formatting and rebuilding an Order from its
     * stored rows.
     */
    companion object {
        /** yyyyMMdd in the device's time zone, ASCII digits. */
        fun formatDateForNumber(timestamp: Long): String =
            SimpleDateFormat("yyyyMMdd", Locale.US).format(Date(timestamp))

        /** Branch, date and the sequence padded to four digits, e.g. B01-20240501-0042. */
        fun generateOrderNumber(branchId: String?, dateStr: String, sequence: Int): String =
            String.format(Locale.US, "%s-%s-%04d", branchId ?: "B01", dateStr, sequence)

        /**
         * Reverses toEntity and toOrderItems. Each item row's own id is carried into orderItemId,
         * so a rebuilt cart item still points at its stored row. Items and fields are copied as
         * stored and never recomputed.
         */
        fun fromEntity(withItems: OrderWithItems): Order {
            val entity = withItems.order
            // The MenuItem is rebuilt from the name, category and unit price saved on the item
            // row. It therefore shows the values at the time of sale, not the current menu.
            val cartItems = withItems.items.map { item ->
                CartItem(
                    menuItem = MenuItem(
                        id = item.menuItemId,
                        name = item.menuItemName,
                        category = item.category,
                        priceSatang = item.unitPriceSatang
                    ),
                    quantity = item.quantity,
                    itemNote = item.itemNote,
                    isSentToKitchen = item.isSentToKitchen,
                    kitchenStatus = item.kitchenStatus,
                    round = item.round,
                    orderItemId = item.id
                )
            }
            // Unknown stored tax types fall back to EXCLUSIVE
            val taxTypeEnum = try {
                // valueOf matches the enum constant name exactly and is case-sensitive. Any other
                // text, such as a lowercase name, throws and falls through to the catch.
                MoneyUtil.TaxType.valueOf(entity.taxType)
            } catch (e: Exception) {
                // Falling back here means one bad tax-type string can't stop the whole order from
                // loading, but that order is then treated as tax-exclusive.
                MoneyUtil.TaxType.EXCLUSIVE
            }
            // tableNumber maps back to table. paymentStatus and shiftId are read from the row, so
            // after a round trip they hold the checkoutStatus and shiftId that were passed to
            // toEntity.
            return Order(
                orderId = entity.orderId,
                orderNumber = entity.orderNumber,
                sequenceNumber = entity.sequenceNumber,
                storeCode = entity.storeCode,
                branchId = entity.branchId,
                terminalId = entity.terminalId,
                deviceInstallationId = entity.deviceInstallationId,
                idempotencyKey = entity.idempotencyKey,
                table = entity.tableNumber,
                taxType = taxTypeEnum,
                items = cartItems,
                subtotalSatang = entity.subtotalSatang,
                vatSatang = entity.vatSatang,
                totalSatang = entity.totalSatang,
                timestamp = entity.timestamp,
                paymentMethod = entity.paymentMethod,
                syncStatus = entity.syncStatus,
                retryCount = entity.retryCount,
                lastSyncAttemptTimestamp = entity.lastSyncAttemptTimestamp,
                syncErrorMessage = entity.syncErrorMessage,
                printStatus = entity.printStatus,
                printCount = entity.printCount,
                orderSource = entity.orderSource,
                paymentStatus = entity.paymentStatus,
                customerNote = entity.customerNote,
                remotePrintJobId = entity.remotePrintJobId,
                activePrintClaimId = entity.activePrintClaimId,
                shiftId = entity.shiftId,
                cashierName = entity.cashierName,
                guestCount = entity.guestCount,
                tableStatus = entity.tableStatus
            )
        }
    }
}
