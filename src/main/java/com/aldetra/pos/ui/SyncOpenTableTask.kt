/*
 * Forwards a table sync to the given activity; the extension receiver itself is ignored.
 */
package com.aldetra.pos.ui

import com.aldetra.pos.data.model.CartItem

suspend fun MainActivity.syncOpenTableTask(
    activity: MainActivity,
    selectedTable: String,
    orderId: String,
    snapshot: List<CartItem>
) {
    activity.syncCurrentOpenTableToCloudSafe(selectedTable, orderId, snapshot)
}
