/*
 * Credits a CRM member with a purchase through the cloud sync service and, on success, shows the
 * points earned in a toast on the main thread.
 */
package com.aldetra.pos.ui

import com.aldetra.pos.AldetraApp
import com.aldetra.pos.data.model.Order
import com.aldetra.pos.data.sync.CloudSyncService
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun MainActivity.recordCrmPurchase(
    app: AldetraApp?,
    crmMemberToCredit: CloudSyncService.CrmMemberInfo,
    totalBaht: Double,
    order: Order
) {
    try {
        // If app is null, this whole chain yields null, so nothing is recorded and no toast
        // appears.
        val purchaseResult = app?.cloudSyncService?.recordCrmPurchase(
            memberId = crmMemberToCredit.memberId,
            purchaseAmountThb = totalBaht,
            orderId = order.orderNumber,
            cashierName = currentCashierName
        )
        if (purchaseResult != null && purchaseResult.isSuccess) {
            // A successful result that holds null is shown as 0 points.
            val pts = purchaseResult.getOrNull() ?: 0
            // The toast needs the UI thread, and this function may be called off it.
            withContext(Dispatchers.Main) {
                showCrmPointsToast(pts, crmMemberToCredit)
            }
        }
    } catch (e: Exception) {
    }
}
