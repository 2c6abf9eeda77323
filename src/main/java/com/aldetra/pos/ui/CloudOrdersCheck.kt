/*
 * Looks up the cloud order for the selected table and reloads that table's order through
 * checkAndLoadTableOrder when the screen is out of step with it. If no cloud order matches,
 * nothing happens.
 */
package com.aldetra.pos.ui

import com.aldetra.pos.data.local.entity.OrderWithItems

fun MainActivity.checkCloudOrdersForSelectedTable(cloudOrders: List<OrderWithItems>) {
    val displayTableName = getSelectedTableClean()
    
    // Find the cloud order belonging to the currently selected table
    val matchingUnpaidOrder = cloudOrders.firstOrNull { orderWithItems ->
        val cloudTableName = orderWithItems.order.tableNumber.removePrefix("โต๊ะ").trim()
        cloudTableName == displayTableName
    }
    
    if (matchingUnpaidOrder != null) {
        val cloudTotalItems = matchingUnpaidOrder.items
            .filter { it.kitchenStatus != "CANCELLED" }
            .sumOf { it.quantity }
            
        val cartTotalItems = cartItems
            .filter { it.kitchenStatus != "CANCELLED" }
            .sumOf { it.quantity }
            
        // Reloads when no order is active, a different order is active, or the non-cancelled
        // quantities differ, e.g. cloud 5 against cart 4.
        if (activeUnpaidOrderId == null || activeUnpaidOrderId != matchingUnpaidOrder.order.orderId || cloudTotalItems != cartTotalItems) {
            checkAndLoadTableOrder(displayTableName)
        }
    }
}
