/*
 * Sets an order's print status to confirmed or failed through incrementAndSetPrintStatus and
 * returns that call's Int, writing no log.
 */
package com.aldetra.pos.data.repository

internal class PrintStatusUpdater(
    private val isSuccess: Boolean,
    private val repository: OrderRepository,
    private val orderId: String
) {
    suspend fun execute(): Int {
        val newPrintStatus = if (isSuccess) "PRINT_CONFIRMED" else "PRINT_FAILED"
        return repository.orderDao.incrementAndSetPrintStatus(orderId, newPrintStatus)
    }
}
