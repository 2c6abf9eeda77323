/*
 * Records the printer's final answer for an order: it sets the print status to confirmed or
 * failed, then appends a matching log entry that always has isReprint false.
 */
package com.aldetra.pos.data.repository

import com.aldetra.pos.data.local.entity.PrintAttemptLogEntity

internal class PrintConfirmationUpdater(
    private val isSuccess: Boolean,
    private val repository: OrderRepository,
    private val orderId: String,
    private val errorMessage: String?
) {
    suspend fun execute(): Long {
        val printStatus = if (isSuccess) "PRINT_CONFIRMED" else "PRINT_FAILED"
        // This uses updatePrintStatus, not the incrementAndSetPrintStatus call that
        // PrintStatusUpdater makes.
        repository.orderDao.updatePrintStatus(orderId, printStatus)
        
        // A null errorMessage still yields a message, using the fixed fallback text.
        val log = PrintAttemptLogEntity(
            orderId = orderId,
            attemptTimestamp = System.currentTimeMillis(),
            isReprint = false,
            status = printStatus,
            message = if (isSuccess) "ได้รับการยืนยันการพิมพ์จริงจาก SUNMI Hardware (Print Confirmed)" else "ข้อผิดพลาดฮาร์ดแวร์: ${errorMessage ?: "ไม่ทราบสาเหตุ"}"
        )
        return repository.orderDao.insertPrintLog(log)
    }
}
