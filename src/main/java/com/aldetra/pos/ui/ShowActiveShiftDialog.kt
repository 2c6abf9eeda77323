/*
 * Computes the summary for an open shift on the IO dispatcher, then builds a text report of
 * opening details, per-payment totals and expected drawer cash. It shows that report in a dialog
 * with buttons to close the shift, print an X-Report or dismiss. All amounts are in satang and are
 * formatted through MoneyUtil.
 */
package com.aldetra.pos.ui

import androidx.appcompat.app.AlertDialog

import com.aldetra.pos.data.local.entity.PosShiftEntity
import com.aldetra.pos.util.MoneyUtil

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun showActiveShiftDialog(activity: MainActivity, shift: PosShiftEntity) {
    // withContext resumes on the caller's context afterwards, so the dialog is built wherever this
    // was called, which must be the main thread.
    val summary = withContext(Dispatchers.IO) {
        activity.shiftManager.calculateShiftSummary(shift)
    }
    val formatter = java.text.SimpleDateFormat("dd/MM/yyyy HH:mm", java.util.Locale.getDefault())
    // The Date constructor reads openedAtTimestamp as epoch milliseconds.
    val timeString = formatter.format(java.util.Date(shift.openedAtTimestamp))

    val msg = StringBuilder()
    msg.append("รอบขายที่: #${shift.shiftNumber}\n")
    msg.append("ผู้เปิดรอบ: ${shift.cashierName}\n")
    msg.append("เวลาเปิดรอบ: $timeString\n")
    msg.append("------------------------------------------\n")
    msg.append("เงินทอนเริ่มต้น: ฿${MoneyUtil.formatSatang(shift.startingCashSatang)}\n\n")
    msg.append("💵 เงินสด (Cash): ฿${MoneyUtil.formatSatang(summary.cashSalesSatang)} (${summary.cashOrderCount} บิล)\n")
    msg.append("📱 เงินโอน (PromptPay): ฿${MoneyUtil.formatSatang(summary.promptPaySalesSatang)} (${summary.promptPayOrderCount} บิล)\n")
    msg.append("💳 บัตรเครดิต: ฿${MoneyUtil.formatSatang(summary.creditCardSalesSatang)} (${summary.creditCardOrderCount} บิล)\n")
    msg.append("------------------------------------------\n")
    msg.append("💰 ยอดขายรวม: ฿${MoneyUtil.formatSatang(summary.totalSalesSatang)} (${summary.totalOrderCount} บิล)\n")
    msg.append("📥 เงินสดที่ควรมีในลิ้นชัก: ฿${MoneyUtil.formatSatang(summary.expectedCashSatang)}\n")

    val builder = AlertDialog.Builder(activity)
        .setTitle("🟢 ข้อมูลรอบขายปัจจุบัน (#${shift.shiftNumber})")
        .setMessage(msg.toString())
    // The summary captured when this dialog opened is handed on unchanged, so the close dialog
    // shows those figures rather than recalculating them.
    builder.setPositiveButton("🔒 ปิดรอบขาย (Close Shift)") { _, _ ->
        activity.showCloseShiftDialog(shift, summary)
    }
    .setNeutralButton("🖨️ พิมพ์ X-Report") { _, _ ->
        activity.printShiftReportBothPrinters(shift, false)
    }
    .setNegativeButton("ปิด", null).show()
}
