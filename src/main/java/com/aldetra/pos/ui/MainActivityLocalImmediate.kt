package com.aldetra.pos.ui

import com.aldetra.pos.data.local.entity.OrderWithItems

/**
 * Reads only the local database and returns null when the table has no unpaid order.
 */
suspend fun loadLocalImmediate(activity: MainActivity, cleanTable: String): OrderWithItems? {
    return (activity.orderRepository.getActiveUnpaidOrderForTable(cleanTable))
}
