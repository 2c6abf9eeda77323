/*
 * Reprints a past order's receipt on the IO dispatcher, records the attempt, reloads the history
 * list and reports the outcome in a toast.
 */
package com.aldetra.pos.ui

import com.aldetra.pos.data.model.Order
import com.aldetra.pos.data.repository.PrintAttemptRecorder
import com.aldetra.pos.databinding.DialogOrderHistoryBinding
import com.aldetra.pos.ui.adapter.OrderHistoryAdapter
import android.widget.Toast
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun MainActivity.reprintLegacyCounterReceipt(
    fullOrder: Order,
    dialogBinding: DialogOrderHistoryBinding,
    chosenLang: String
) {
    // Printing runs on Dispatchers.IO; the steps after it resume on the caller's context, which
    // must be the UI thread for the list reload and toasts.
    val printResult = withContext(Dispatchers.IO) {
        this@reprintLegacyCounterReceipt.printerHelper.executePrintOrderReceipt(
            order = fullOrder,
            isReprint = true,
            openCashDrawerAfter = false,
            receiptLang = chosenLang
        )
    }
    // The attempt is recorded, flagged as a reprint, whether printing succeeded or not.
    PrintAttemptRecorder(
        orderId = fullOrder.orderId,
        isReprint = true,
        status = printResult.status,
        message = printResult.message,
        repository = orderRepository
    ).execute()
    (dialogBinding.rvOrderHistory.adapter as? OrderHistoryAdapter)?.let {
        // The list is reloaded only if the adapter is an OrderHistoryAdapter; otherwise this step
        // is skipped.
        loadHistoryOrders(dialogBinding, it)
    }
    if (printResult.isSuccess) {
        // On success the toast names the language and print status; on failure it shows the
        // printer's message for longer.
        Toast.makeText(this@reprintLegacyCounterReceipt, "ส่งงานพิมพ์ซ้ำ ($chosenLang) เรียบร้อย (${printResult.status}) ไม่สร้างยอดขายใหม่", Toast.LENGTH_SHORT).show()
    } else {
        Toast.makeText(this@reprintLegacyCounterReceipt, "พิมพ์ซ้ำไม่สำเร็จ: ${printResult.message}", Toast.LENGTH_LONG).show()
    }
}
