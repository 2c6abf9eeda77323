/*
 * Hands an order's print outcome to a PrintConfirmationUpdater and runs it.
 */
package com.aldetra.pos.ui

import com.aldetra.pos.data.repository.PrintConfirmationUpdater

suspend fun MainActivity.confirmPrintOnRepository(orderId: String, isSuccess: Boolean, errorMsg: String?) {
    // The constructor takes the success flag first, unlike this function's parameter order.
    PrintConfirmationUpdater(isSuccess, orderRepository, orderId, errorMsg).execute()
}
