/*
 * Reconciles a table's local unpaid order with the cloud copy. It first tries to flush queued
 * settlements, then reads the local order and fetches the remote one. Depending on the result, it
 * either voids the local order or imports the remote one. It returns true only when it voided or
 * imported an order.
 */
package com.aldetra.pos.ui

import com.aldetra.pos.AldetraApp
import com.aldetra.pos.data.repository.ActiveUnpaidOrderForTableLookup
import com.aldetra.pos.data.sync.PendingSettlementQueue

suspend fun loadCloudUpdated(activity: MainActivity, app: AldetraApp, cleanTable: String, rawTable: String): Boolean {
    // Any failure while flushing is swallowed, so reconciliation still runs when the queue cannot
    // be flushed.
    runCatching { PendingSettlementQueue.flushQueue(activity, app.cloudSyncService, 2) }
    val localOrder = ActiveUnpaidOrderForTableLookup(cleanTable, activity.orderRepository).execute()
    val remoteResult = app.cloudSyncService.fetchUnpaidOrderFromCloud(cleanTable)
    return remoteResult.fold(
        onSuccess = { remote ->
            // No open order in the cloud (or it is still waiting to be settled): void the local copy if it came from the cloud
            if (remote == null || PendingSettlementQueue.isPending(activity, remote.order.orderId)) {
                // A local order that is neither QR_TABLE nor SYNCED is kept, so an order that was
                // never uploaded is not voided.
                if (localOrder != null && (localOrder.order.orderSource == "QR_TABLE" || localOrder.order.syncStatus == "SYNCED")) {
                    app.database.orderDao().voidTableOrder(localOrder.order.orderId)
                    return@fold true
                }
                return@fold false
            }
            val remoteOrderId = remote.order.orderId
            if (localOrder != null && localOrder.order.orderId != remoteOrderId) {
                // Voids stale unpaid orders under either form of the table name, keeping only the
                // remote order id, before the import.
                app.database.orderDao().voidOtherUnpaidOrdersForTable(cleanTable, rawTable, remoteOrderId)
            }
            val normalizedRemote = remote.order.copy(timestamp = System.currentTimeMillis())
            app.database.orderDao().importOrUpdateQrOrderFromPrintJob(normalizedRemote, remote.items)
            true
        },
        onFailure = { false },
    )
}
