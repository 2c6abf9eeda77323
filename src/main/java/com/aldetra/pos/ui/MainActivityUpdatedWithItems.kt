package com.aldetra.pos.ui

import com.aldetra.pos.data.local.entity.OrderWithItems

/**
 * Uses only the local database and returns null when the table has no unpaid order.
 */
private suspend fun MainActivity.updatedWithItemsOrder(cleanTable: String): OrderWithItems? {
    return (orderRepository.getActiveUnpaidOrderForTable(cleanTable))
}
