/*
 * Asks the kitchen print manager to record one job as already printed, with a staff reason, and
 * writes a success message or the failure text to the feedback view.
 */
package com.aldetra.pos.ui

import android.widget.Button
import android.widget.TextView

suspend fun confirmJobAlreadyPrinted(activity: MainActivity, targetJobId: String, reasonText: String, tvFeedback: TextView, btnMarkPrinted: Button, btnAuthorizeReprint: Button) {
    val confirmResult = activity.qrKitchenPrintManager.confirmJobAlreadyPrintedByStaff(targetJobId, reasonText)
    if (confirmResult.isSuccess) {
        tvFeedback.text = "✅ ยืนยันสำเร็จ: บันทึกสถานะว่าใบสั่งครัวพิมพ์ออกแล้ว (MARK_PRINTED) และบันทึก Audit Log เรียบร้อย"
    } else {
        // Uses a fixed default text when the failure has no exception or message.
        val errorMsg = confirmResult.exceptionOrNull()?.message ?: "เกิดข้อผิดพลาด"
        tvFeedback.text = "❌ ไม่สามารถยืนยันสถานะได้: $errorMsg"
        // Both buttons are re-enabled only on failure, so staff can retry; on success they are
        // left untouched.
        btnMarkPrinted.isEnabled = true
        btnAuthorizeReprint.isEnabled = true
    }
}
