/*
 * Re-reads an order and its items from the local database by order id, passing a null result
 * straight through.
 */
package com.aldetra.pos.ui

import com.aldetra.pos.AldetraApp
import com.aldetra.pos.data.local.entity.OrderWithItems
import com.aldetra.pos.data.model.Order

suspend fun loadUpdatedLocalOrder(
    app: AldetraApp,
    order: Order
): OrderWithItems? {
    return app.database.orderDao().getOrderWithItemsById(order.orderId)
}
