/*
 * Reads the table's active unpaid order, with its items, from the local repository only, returning
 * null when the lookup finds none.
 */
package com.aldetra.pos.ui

import com.aldetra.pos.data.local.entity.OrderWithItems
import com.aldetra.pos.data.repository.ActiveUnpaidOrderForTableLookup

suspend fun loadLocalImmediate(activity: MainActivity, cleanTable: String): OrderWithItems? {
    return (ActiveUnpaidOrderForTableLookup(cleanTable, activity.orderRepository).execute())
}
