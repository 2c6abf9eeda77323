package com.aldetra.pos.data.local.entity

import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * Order line item entity belonging to an order.
 */
@Entity(
    tableName = "order_items",
    foreignKeys = [ForeignKey(entity = OrderEntity::class, parentColumns = ["orderId"], childColumns = ["orderId"], onDelete = ForeignKey.CASCADE)],
    indices = [Index(value = ["orderId"]), Index(value = ["menuItemId"]), Index(value = ["orderId", "isSentToKitchen"])]
)
data class OrderItemEntity(
    @PrimaryKey(autoGenerate = true)
    val id: Long = 0,
    val orderId: String,             // References OrderEntity.orderId
    val menuItemId: String,          // References MenuEntity.id
    val menuItemName: String,
    val category: String,
    val unitPriceSatang: Long,
    val quantity: Int,
    val lineTotalSatang: Long,
    val itemNote: String = "",
    val isSentToKitchen: Boolean = false,  // Kitchen Display System flag
    val kitchenStatus: String = KITCHEN_STATUS_PENDING,  // PENDING, SENT, PRINTED, CANCELLED
    val round: Int = 1,                    // Sequence round this item was added
    val sentAtTimestamp: Long? = null      // When the batch was sent to kitchen
) {
    /**
     * kitchenStatus is a plain String, so any text compiles; these constants are the values this
     * class defines for it, and a new item starts as KITCHEN_STATUS_PENDING.
     */
    companion object {
        const val KITCHEN_STATUS_PENDING = "PENDING"
        const val KITCHEN_STATUS_SENT = "SENT"
        const val KITCHEN_STATUS_PRINTED = "PRINTED"
        const val KITCHEN_STATUS_CANCELLED = "CANCELLED"
    }
}
