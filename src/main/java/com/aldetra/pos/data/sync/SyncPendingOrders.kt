/*
 * Uploads locally pending orders one at a time. Each DAO row is rebuilt into an Order with its
 * line items and sent through CloudSyncService.syncOrder. Its local sync status is then set from
 * the returned Result, and the loop moves on to the next order whatever the outcome.
 */
package com.aldetra.pos.data.sync

import com.aldetra.pos.data.local.dao.OrderDao
import com.aldetra.pos.data.model.CartItem
import com.aldetra.pos.data.model.MenuItem
import com.aldetra.pos.data.model.Order
import com.aldetra.pos.util.MoneyUtil

/** Syncs every order the DAO reports as pending and tallies synced, failed and already-synced results. */
internal suspend fun sendPendingOrders(orderDao: OrderDao, service: CloudSyncService, terminalToken: String?): CloudSyncService.SyncBatchResult {
    val pending = orderDao.getPendingSyncOrders()
    var synced = 0; var failed = 0; var alreadySynced = 0
    for (entity in pending) {
        // If the lookup finds nothing, the order is still sent with an empty item list.
        val orderWithItems = orderDao.getOrderWithItemsById(entity.orderId)
        val orderItemEntities = orderWithItems?.items ?: emptyList()

        // TaxType.valueOf throws for a stored name that matches no constant. That throw happens
        // outside the Result fold, so it leaves the function and the remaining orders are not
        // sent.
        val order = Order(
            orderId = entity.orderId, orderNumber = entity.orderNumber,
            sequenceNumber = entity.sequenceNumber, storeCode = entity.storeCode,
            branchId = entity.branchId, terminalId = entity.terminalId,
            deviceInstallationId = entity.deviceInstallationId,
            idempotencyKey = entity.idempotencyKey, table = entity.tableNumber,
            taxType = MoneyUtil.TaxType.valueOf(entity.taxType),
            items = orderItemEntities.map { itemEntity ->
                CartItem(menuItem = MenuItem(id = itemEntity.menuItemId, name = itemEntity.menuItemName, category = itemEntity.category, priceSatang = itemEntity.unitPriceSatang, ""), quantity = itemEntity.quantity, itemNote = itemEntity.itemNote)
            },
            subtotalSatang = entity.subtotalSatang, vatSatang = entity.vatSatang,
            totalSatang = entity.totalSatang, paymentMethod = entity.paymentMethod,
            timestamp = entity.timestamp, syncStatus = entity.syncStatus,
            orderSource = entity.orderSource, paymentStatus = entity.paymentStatus,
            customerNote = entity.customerNote, remotePrintJobId = entity.remotePrintJobId,
            activePrintClaimId = entity.activePrintClaimId, cashierName = entity.cashierName
        )

        val result = service.syncOrder(order, terminalToken)
        // Taken after the call returns and stored by recordSyncFailure; a failure message is cut
        // to 255 characters, or replaced with fixed text when null.
        val nowEpoch = System.currentTimeMillis()
        // Example: if one reply has status ALREADY_SYNCED, another reply has any other status and
        // a third call fails, the counts are 1 synced, 1 already synced and 1 failed. Both
        // successful orders are stored as SYNCED.
        result.fold(
            onSuccess = { response ->
                orderDao.updateSyncStatus(entity.orderId, "SYNCED")
                if (response.status == "ALREADY_SYNCED") alreadySynced++ else synced++ },
            onFailure = { cause ->
                failed++
                orderDao.recordSyncFailure(entity.orderId, "SYNC_FAILED", nowEpoch, cause.message?.take(255) ?: "Sync failed") }
        )
    }
    // When the loop completes, totalPending equals synced + failed + alreadySynced.
    return CloudSyncService.SyncBatchResult(totalPending = pending.size, successCount = synced, failedCount = failed, alreadySyncedCount = alreadySynced)
}
