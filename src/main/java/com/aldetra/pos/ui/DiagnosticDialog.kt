/*
 * Fills three TextViews with diagnostic results, where a negative count means a read error and the
 * backend Result picks the status label.
 */
package com.aldetra.pos.ui

import android.widget.TextView

/**
 * แสดงผลการวินิจฉัย: ตั้งข้อความ TextView 3 กล่อง จากจำนวนออเดอร์ในเครื่อง
 * งานพิมพ์ QR ที่ยังค้าง และสถานะการเชื่อมต่อ Backend
 */
fun showDiagnosticResults(
    tvOrders: TextView,
    orders: Int,
    tvJobs: TextView,
    jobs: Int,
    stResult: kotlin.Result<Boolean>,
    tvBackend: TextView,
    activity: MainActivity
) {
    // For example, orders = -1 shows the read-error text, while 0 shows a count of 0.
    tvOrders.text = if (orders >= 0) "Local Orders: $orders รายการ" else "Local Orders: เกิดข้อผิดพลาดในการอ่าน"
    tvJobs.text = if (jobs >= 0) "QR Print Jobs (Unresolved): $jobs รายการ" else "QR Print Jobs (Unresolved): เกิดข้อผิดพลาด"
    // A success shows connected or unavailable by its Boolean, and a failure shows the error text.
    val err = stResult.exceptionOrNull()
    if (err == null) {
        val up = stResult.getOrThrow()
        val statusLabel = if (up) "🟢 เชื่อมต่อสำเร็จ (200 OK)" else "🔴 ไม่พร้อมใช้งาน"
        tvBackend.text = "Backend Status: $statusLabel"
    } else {
        // Without a message, the exception's class simple name is used, then sanitizeErrorMessage
        // is applied before display.
        val msg = err.message ?: err.javaClass.simpleName
        val safe = activity.sanitizeErrorMessage(msg)
        tvBackend.text = "Backend Status: 🔴 เชื่อมต่อไม่สำเร็จ ($safe)"
    }
}
