/*
 * Compares unpaid orders in the cloud with the local database and reports whether any local data
 * changed. It first runs PendingSettlementQueue.flushQueue, then fetches cloud orders, and returns
 * false without touching local data if that fetch fails. Cloud orders that are missing locally or
 * have a different total are imported, except those still pending settlement. Local orders missing
 * from the cloud are voided, but only when they are not take-away and came from QR_TABLE or are
 * already SYNCED.
 */
package com.aldetra.pos.ui

import kotlin.coroutines.cancellation.CancellationException
import com.aldetra.pos.AldetraApp
import com.aldetra.pos.data.sync.PendingSettlementQueue

// ซิงก์ออเดอร์ที่ยังไม่ชำระระหว่าง Cloud กับเครื่อง คืนค่า true เมื่อข้อมูลในเครื่องเปลี่ยน
suspend fun MainActivity.refreshTableOverview(app: AldetraApp): Boolean {
    var dataChanged = false
    try {
        PendingSettlementQueue.flushQueue(this@refreshTableOverview, app.cloudSyncService, 1)

        val cloudOrdersResult = app.cloudSyncService.fetchAllUnpaidOrdersFromCloud()
        if (cloudOrdersResult.isFailure) return dataChanged

        val cloudOrders = cloudOrdersResult.getOrNull() ?: emptyList()
        val cloudOrderIds = cloudOrders.map { it.order.orderId }.toSet()
        val dao = app.database.orderDao()
        val localUnpaidOrders = dao.getAllLocalUnpaidOrders()

        val localOrdersMap = localUnpaidOrders.associateBy { it.orderId }

        for (cloudData in cloudOrders) {
            if (PendingSettlementQueue.isPending(this, cloudData.order.orderId)) continue

            val localOrder = localOrdersMap[cloudData.order.orderId]
            // Only totalSatang is compared, so a local order with the same total is left as it is.
            if (localOrder == null || localOrder.totalSatang != cloudData.order.totalSatang) {
                dao.importOrUpdateQrOrderFromPrintJob(cloudData.order, cloudData.items)
                dataChanged = true
            }
        }

        for (localOrder in localUnpaidOrders) {
            // Example: a local order for table "5" with source QR_TABLE that the cloud no longer
            // lists is voided. An unsynced order from another source is kept, because it may not
            // have reached the cloud yet.
            if (localOrder.orderId !in cloudOrderIds &&
                !localOrder.tableNumber.contains("กลับบ้าน") &&
                (localOrder.orderSource == "QR_TABLE" || localOrder.syncStatus == "SYNCED")
            ) {
                dao.voidTableOrder(localOrder.orderId)
                dataChanged = true
            }
        }
    } catch (e: Throwable) {
        // Cancellation is rethrown so that the coroutine stops when its scope is cancelled,
        // instead of returning a result.
        if (e is CancellationException) throw e
        // เกิดข้อผิดพลาดระหว่างซิงก์: คืนสถานะที่เปลี่ยนไปแล้วจนถึงตอนนั้น
    }
    // Errors other than cancellation are swallowed, and changes made before an error are still reported.
    return dataChanged
}
