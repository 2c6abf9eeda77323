/*
 * Room entity that logs each print attempt for an order in print_logs, one auto-numbered row per
 * attempt.
 */
package com.aldetra.pos.data.local.entity

import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * Deleting an order cascades to its log rows, and the orderId index serves that check and lookups
 * by order.
 */
@Entity(
    tableName = "print_logs",
    foreignKeys = [ForeignKey(entity = OrderEntity::class, parentColumns = ["orderId"], childColumns = ["orderId"], onDelete = ForeignKey.CASCADE)],
    indices = [Index(value = ["orderId"])]
)
data class PrintAttemptLogEntity(
    @PrimaryKey(autoGenerate = true)
    val id: Long = 0,
    val orderId: String,
    val attemptTimestamp: Long = System.currentTimeMillis(),
    val isReprint: Boolean,
    val status: String, // "JOB_SUBMITTED", "PRINT_CONFIRMED", "PRINT_UNCONFIRMED", "PRINT_FAILED"
    val message: String
) {
    /**
     * status is stored as plain text, so nothing limits it to these four values.
     */
    companion object {
        const val STATUS_SUBMITTED = "JOB_SUBMITTED"
        const val STATUS_CONFIRMED = "PRINT_CONFIRMED"
        const val STATUS_UNCONFIRMED = "PRINT_UNCONFIRMED"
        const val STATUS_FAILED = "PRINT_FAILED"
    }
}
