/*
 * Sorts orders ascending by how many of their items have a kitchen status other than "CANCELLED",
 * so cancelled lines never count.
 */
package com.aldetra.pos.data.repository

import com.aldetra.pos.data.local.entity.OrderWithItems

class ActiveItemCountComparator : Comparator<OrderWithItems> {
    override fun compare(o1: OrderWithItems, o2: OrderWithItems): Int {
        val count1 = o1.items.count { it.kitchenStatus != "CANCELLED" }
        val count2 = o2.items.count { it.kitchenStatus != "CANCELLED" }
        return compareValues(count1, count2)
    }
}
