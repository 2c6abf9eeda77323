/*
 * Asks the kitchen print manager to authorize a staff reprint of one job, with a reason, and
 * writes a success message or the failure text to the feedback view.
 */
package com.aldetra.pos.ui

import android.widget.Button
import android.widget.TextView

suspend fun authorizeManualReprint(activity: MainActivity, targetJobId: String, reasonText: String, tvFeedback: TextView, btnMarkPrinted: Button, btnAuthorizeReprint: Button) {
    val authResult = activity.qrKitchenPrintManager.authorizeManualReprintByStaff(targetJobId, reasonText)
    if (authResult.isSuccess) {
        tvFeedback.text = "✅ อนุมัติพิมพ์ซ้ำสำเร็จ: จัดคิวใบสั่งครัวใหม่พร้อมแบนเนอร์ REPRINT และบันทึก Audit Log เรียบร้อย"
    } else {
        // Uses a fixed default text when the failure has no exception or message.
        val errorMsg = authResult.exceptionOrNull()?.message ?: "เกิดข้อผิดพลาด"
        tvFeedback.text = "❌ ไม่สามารถอนุมัติพิมพ์ซ้ำได้: $errorMsg"
        // Both buttons are re-enabled only on failure, so staff can retry; on success they are
        // left as they are.
        btnMarkPrinted.isEnabled = true
        btnAuthorizeReprint.isEnabled = true
    }
}
