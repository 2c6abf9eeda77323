package com.aldetra.pos.ui

/**
 * Passes the print outcome for orderId straight to the repository; errorMsg is optional.
 */
suspend fun MainActivity.confirmPrintOnRepository(orderId: String, isSuccess: Boolean, errorMsg: String?) {
    orderRepository.updatePrintConfirmation(orderId, isSuccess, errorMsg)
}
