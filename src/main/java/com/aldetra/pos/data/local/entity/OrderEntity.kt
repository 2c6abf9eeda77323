/*
 * Defines the Room row for one order in the orders table, with its number, amounts, payment, sync,
 * print and table state stored as plain columns. Each status field is a string whose intended
 * values are the constants in the companion object, so writes and queries should use those
 * constants rather than literals.
 */
package com.aldetra.pos.data.local.entity

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * The two unique indices make Room reject an insert whose orderNumber or idempotencyKey is already
 * stored. The other indices serve queries that filter by store, branch, terminal and sequence, by
 * time, sync status or shift, or by table and payment status.
 */
@Entity(
    tableName = "orders",
    indices = [
        Index(value = ["orderNumber"], unique = true),
        Index(value = ["idempotencyKey"], unique = true),
        Index(value = ["storeCode", "branchId", "terminalId", "sequenceNumber"]),
        Index(value = ["timestamp"]),
        Index(value = ["syncStatus"]),
        Index(value = ["shiftId"]),
        Index(value = ["tableNumber", "paymentStatus"])
    ]
)
/**
 * Amounts are Long counts of satang, so sums stay exact. The timestamp default reads the system
 * clock in epoch milliseconds when each instance is built. The nullable sync and print fields stay
 * null until a copy sets them.
 */
data class OrderEntity(
    @PrimaryKey val orderId: String,
    val orderNumber: String,
    val sequenceNumber: Long,
    val storeCode: String = "KN01",
    val branchId: String = "B01",
    val terminalId: String = "T01",
    val deviceInstallationId: String = "",
    val idempotencyKey: String = "",
    val tableNumber: String,
    val taxType: String = "EXCLUSIVE",
    val subtotalSatang: Long,
    val vatSatang: Long,
    val totalSatang: Long,
    val timestamp: Long = System.currentTimeMillis(),
    val paymentMethod: String = PAYMENT_METHOD_CASH,
    val syncStatus: String = SYNC_STATUS_PENDING,
    val retryCount: Int = 0,
    val lastSyncAttemptTimestamp: Long? = null,
    val syncErrorMessage: String? = null,
    val printStatus: String = PRINT_STATUS_NOT_PRINTED,
    val printCount: Int = 0,
    val orderSource: String = ORDER_SOURCE_POS_COUNTER,
    val paymentStatus: String = PAYMENT_STATUS_PAID,
    val customerNote: String = "",
    val remotePrintJobId: String? = null,
    val activePrintClaimId: String? = null,
    val shiftId: String? = null,
    val cashierName: String = "แคชเชียร์",
    val guestCount: Int = 1,
    val tableStatus: String = TABLE_STATUS_OPEN
) {
    // Room stores these values verbatim as text, so renaming one changes what new rows hold but
    // leaves saved rows unchanged.
    companion object {
        const val SYNC_STATUS_PENDING = "PENDING_SYNC"
        const val SYNC_STATUS_SYNCING = "SYNCING"
        const val SYNC_STATUS_SYNCED = "SYNCED"
        const val SYNC_STATUS_FAILED = "SYNC_FAILED"
        const val PRINT_STATUS_NOT_PRINTED = "NOT_PRINTED"
        const val PRINT_STATUS_SUBMITTED = "JOB_SUBMITTED"
        const val PRINT_STATUS_PRINTED = "PRINTED"
        const val PRINT_STATUS_CONFIRMED = "PRINT_CONFIRMED"
        const val PRINT_STATUS_UNCONFIRMED = "PRINT_UNCONFIRMED"
        const val PRINT_STATUS_FAILED = "PRINT_FAILED"

        const val PAYMENT_METHOD_CASH = "CASH"
        const val PAYMENT_METHOD_CREDIT_CARD = "CREDIT_CARD"
        const val PAYMENT_METHOD_PROMPTPAY = "PROMPTPAY"
        const val PAYMENT_METHOD_DELIVERY_PLATFORM = "DELIVERY_PLATFORM"
        const val PAYMENT_METHOD_DELIVERY_COD = "DELIVERY_COD"
        const val PAYMENT_METHOD_UNPAID_QR = "UNPAID_QR"
        
        const val ORDER_SOURCE_POS_COUNTER = "POS_COUNTER"
        const val ORDER_SOURCE_QR_TABLE = "QR_TABLE"
        const val ORDER_SOURCE_DELIVERY_EXTERNAL = "DELIVERY_EXTERNAL"

        const val PAYMENT_STATUS_PAID = "PAID"
        const val PAYMENT_STATUS_UNPAID = "UNPAID"
        
        const val TABLE_STATUS_OPEN = "OPEN"
        const val TABLE_STATUS_BILLED = "BILLED"
        const val TABLE_STATUS_CLOSED = "CLOSED"
    }
}
