package com.aldetra.pos.data.local.entity

/**
 * Aggregate type combining an order with its line items.
 */
data class OrderWithItems(
    val order: OrderEntity,
    val items: List<OrderItemEntity>
)
