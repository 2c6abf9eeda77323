/*
 * Logs one print attempt for an order, then sets the order's print status through
 * incrementAndSetPrintStatus, folding the attempt status into four stored values.
 */
package com.aldetra.pos.data.repository

import com.aldetra.pos.data.local.entity.PrintAttemptLogEntity

internal class PrintAttemptRecorder(
    private val orderId: String,
    private val isReprint: Boolean,
    private val status: String,
    private val message: String,
    private val repository: OrderRepository
) {
    suspend fun execute(): Long {
        val log = PrintAttemptLogEntity(
            orderId = orderId,
            attemptTimestamp = System.currentTimeMillis(),
            isReprint = isReprint,
            status = status,
            message = message
        )
        // The log row is inserted before the order is touched, and its generated id is what
        // execute returns.
        val logId = repository.orderDao.insertPrintLog(log)
        
        // Any status not known here is stored as a failure
        val newPrintStatus = when (status) {
            "PRINT_CONFIRMED" -> "PRINT_CONFIRMED"
            "JOB_SUBMITTED" -> "JOB_SUBMITTED"
            "PRINT_UNCONFIRMED" -> "PRINT_UNCONFIRMED"
            else -> "PRINT_FAILED"
        }
        // A status such as "TIMEOUT" is stored as "PRINT_FAILED", yet this same DAO call still
        // runs.
        repository.orderDao.incrementAndSetPrintStatus(orderId, newPrintStatus)
        
        return logId
    }
}
