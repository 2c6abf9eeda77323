package com.aldetra.pos.ui

import com.aldetra.pos.data.local.entity.OrderWithItems

/**
 * Uses only the local database and returns null when the table has no unpaid order.
 */
suspend fun loadUpdatedWithItems(activity: MainActivity, cleanTable: String): OrderWithItems? {
    return (activity.orderRepository.getActiveUnpaidOrderForTable(cleanTable))
}
