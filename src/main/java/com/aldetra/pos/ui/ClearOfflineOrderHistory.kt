/*
 * Clears the offline order history stored on the device, reloads the open history dialog's list,
 * and shows a toast with the number of cleared entries. Any exception is caught and shown as a
 * long toast, so it never reaches the caller.
 */
package com.aldetra.pos.ui

import android.widget.Toast
import com.aldetra.pos.databinding.DialogOrderHistoryBinding
import com.aldetra.pos.ui.adapter.OrderHistoryAdapter

suspend fun MainActivity.clearOfflineOrderHistory(
    dialogBinding: DialogOrderHistoryBinding,
    historyAdapter: OrderHistoryAdapter
) {
    try {
        val n = orderRepository.clearAllOfflineOrderHistory()
        // Reloading right after the clear keeps the dialog from listing orders that are gone.
        loadHistoryOrders(dialogBinding, historyAdapter)
        Toast.makeText(
            this,
            "✅ ล้างประวัติในเครื่องเรียบร้อยแล้ว ($n รายการ)",
            Toast.LENGTH_SHORT
        ).show()
    } catch (e: Exception) {
        Toast.makeText(
            this,
            "เกิดข้อผิดพลาดในการล้างประวัติ: ${e.message}",
            Toast.LENGTH_LONG
        ).show()
    }
}
