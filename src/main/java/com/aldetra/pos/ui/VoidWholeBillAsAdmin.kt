/*
 * Voids a bill in the local database first, then asks the server to cancel it under the current
 * cashier's name. Finally, it reloads the dialog's history list when its adapter is an
 * OrderHistoryAdapter.
 */
package com.aldetra.pos.ui

import android.widget.Toast
import com.aldetra.pos.AldetraApp
import com.aldetra.pos.data.model.Order
import com.aldetra.pos.databinding.DialogOrderHistoryBinding
import com.aldetra.pos.ui.adapter.OrderHistoryAdapter

internal suspend fun voidWholeBillAsAdmin(
    activity: MainActivity,
    fullOrder: Order,
    dialogBinding: DialogOrderHistoryBinding
) {
    try {
        val app = (activity.application as AldetraApp)
        app.database.orderDao().voidTableOrder(fullOrder.orderId)
        try {
            // Catching Throwable means even Errors from the server call are swallowed, and no
            // retry is made here.
            app.cloudSyncService.cancelOrderOnServer(
                fullOrder.orderId,
                "Voided by Admin PIN at POS",
                activity.currentCashierName
            )
        } catch (ignored: Throwable) {
            // A failed server cancel does not block the local void
        }

        (dialogBinding.rvOrderHistory.adapter as? OrderHistoryAdapter)?.let { 
            activity.loadHistoryOrders(dialogBinding, it) 
        }
        Toast.makeText(
            activity,
            "🗑️ ยกเลิกบิล #${fullOrder.orderNumber} เรียบร้อยแล้ว",
            Toast.LENGTH_LONG
        ).show()
    } catch (e: Exception) {
        // Only failures of the local void, the reload or the success toast reach this point.
        Toast.makeText(
            activity,
            "เกิดข้อผิดพลาด: ${e.message}",
            Toast.LENGTH_LONG
        ).show()
    }
}
