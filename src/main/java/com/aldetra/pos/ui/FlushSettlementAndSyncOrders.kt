/*
 * Drains the pending settlement queue only for non-takeaway checkouts, then always tries to push
 * pending orders to the cloud through the order DAO.
 */
package com.aldetra.pos.ui

import com.aldetra.pos.AldetraApp
import com.aldetra.pos.data.sync.PendingSettlementQueue

internal suspend fun MainActivity.flushSettlementAndSyncOrders(
    app: AldetraApp,
    isTakeaway: Boolean
) {
    if (!isTakeaway) {
        PendingSettlementQueue.flushQueue(this@flushSettlementAndSyncOrders, app.cloudSyncService, 3)
    }
    try {
        // Any Throwable from this sync is caught and dropped, so the caller carries on.
        app.cloudSyncService.syncPendingOrders(app.database.orderDao())
    } catch (e: Throwable) {
    }
}
