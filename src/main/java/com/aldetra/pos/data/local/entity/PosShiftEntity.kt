/*
 * Room entity for one cashier shift in the shifts table. It holds the shift's store, branch and
 * terminal, its open and close times, and an OPEN/CLOSED status. It also holds sales and order
 * totals for each payment method, plus cash drawer reconciliation. Money is kept as whole satang
 * in Long columns, and the nullable fields stay null until set.
 */
package com.aldetra.pos.data.local.entity

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * The composite index helps queries that filter on storeCode first, then branchId and terminalId.
 */
@Entity(
    tableName = "shifts",
    indices = [
        Index(value = ["shiftNumber"]),
        Index(value = ["status"]),
        Index(value = ["openedAtTimestamp"]),
        Index(value = ["storeCode", "branchId", "terminalId"])
    ]
)
/**
 * With every other field defaulted, a new open shift needs only shiftId and shiftNumber.
 * openedAtTimestamp reads the clock when the object is built, not when the row is inserted.
 */
data class PosShiftEntity(
    @PrimaryKey
    val shiftId: String,
    val shiftNumber: Long,
    val storeCode: String = "KN01",
    val branchId: String = "B01",
    val terminalId: String = "T01",
    val cashierName: String = "แคชเชียร์",
    val openedAtTimestamp: Long = System.currentTimeMillis(),
    val closedAtTimestamp: Long? = null,
    val status: String = STATUS_OPEN, // "OPEN" or "CLOSED"
    
    // Opening balance
    val startingCashSatang: Long = 0L,
    
    // Closing summaries
    val cashSalesSatang: Long = 0L,
    val promptPaySalesSatang: Long = 0L,
    val creditCardSalesSatang: Long = 0L,
    val totalSalesSatang: Long = 0L,
    
    // Order counts
    val cashOrderCount: Int = 0,
    val promptPayOrderCount: Int = 0,
    val creditCardOrderCount: Int = 0,
    val totalOrderCount: Int = 0,
    
    // Cash drawer reconciliation
    val expectedCashSatang: Long = 0L,
    val actualCashCountedSatang: Long? = null,
    val cashDifferenceSatang: Long? = null,
    
    val notes: String = "",
    val syncStatus: String = SYNC_STATUS_PENDING
) {
    companion object {
        const val STATUS_OPEN = "OPEN"
        const val STATUS_CLOSED = "CLOSED"
        
        /**
         * New rows default to PENDING_SYNC.
         */
        const val SYNC_STATUS_PENDING = "PENDING_SYNC"
        const val SYNC_STATUS_SYNCED = "SYNCED"
    }
}
