/*
 * Wraps another comparator and breaks its ties by order timestamp, smaller first.
 */
package com.aldetra.pos.data.repository

import com.aldetra.pos.data.local.entity.OrderWithItems

class ThenByOrderTimestamp(
    private val base: Comparator<OrderWithItems>
) : Comparator<OrderWithItems> {
    override fun compare(o1: OrderWithItems, o2: OrderWithItems): Int {
        val comparison = base.compare(o1, o2)
        // Timestamps are compared only on a tie, e.g. two orders that both have 3 active items.
        return if (comparison != 0) comparison
        else compareValues(o1.order.timestamp, o2.order.timestamp)
    }
}
