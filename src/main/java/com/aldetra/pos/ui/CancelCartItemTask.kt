/*
 * Cancels one cart line and keeps the order consistent. If the line was already submitted under an
 * unpaid order, the repository cancels it with a bill recomputed from the remaining items. The
 * line is then removed locally, the UI is refreshed, and the remaining cart is synced off the main
 * thread.
 */
package com.aldetra.pos.ui

import android.widget.Toast

import com.aldetra.pos.data.model.CartItem

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun MainActivity.cancelCartItemTask(item: CartItem) {
    val orderId = activeUnpaidOrderId
    val orderItemId = item.orderItemId

    // Lines without an orderItemId were never submitted, so they are only removed locally.
    if (orderId != null && orderItemId != null) {
        // Disabled charges are sent as 0 bps, and the total uses the cart minus this item,
        // computed before the local removal.
        orderRepository.cancelSubmittedItem(
            orderId, orderItemId,
            if (isServiceChargeEnabled) serviceChargeBps else 0,
            if (isVatEnabled) vatBps else 0,
            calculateCartBill(cartItems - item).first
        )
    }

    item.kitchenStatus = "CANCELLED"
    item.quantity = 0
    cartItems.remove(item)

    updateCartUI()

    // Sync is skipped once the cart becomes empty.
    if (!orderId.isNullOrBlank() && cartItems.isNotEmpty()) {
        val selected = getSelectedTableClean()
        // toList gives the IO coroutine its own list, separate from cartItems.
        val snapshot = cartItems.toList()

        withContext(Dispatchers.IO) {
            syncCurrentOpenTableToCloudSafe(selected, orderId, snapshot)
        }
    }

    Toast.makeText(this, "✅ อนุมัติยกเลิกรายการเรียบร้อย", Toast.LENGTH_SHORT).show()
}
