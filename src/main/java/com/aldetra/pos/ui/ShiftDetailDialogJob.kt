/*
 * Builds and shows a shift report dialog: the shift summary is computed on the IO dispatcher, then
 * combined with the shift's own fields into a single text message. Counted cash and difference
 * lines appear only for CLOSED shifts. The positive button reprints the report on both printers,
 * and the close-shift button is added only while the shift is OPEN, passing along the summary
 * already computed. Call show from a coroutine running on the main thread, because the dialog is
 * built after withContext returns to the caller's context.
 */
package com.aldetra.pos.ui

import androidx.appcompat.app.AlertDialog
import com.aldetra.pos.data.local.entity.PosShiftEntity
import com.aldetra.pos.util.MoneyUtil
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * ShiftDetailDialogJob — แสดง modal รายละเอียดรอบขาย (ส่งพิมพ์ / ปิดรอบ)
 * แยก logic จาก [MainActivity.showShiftDetailDialog]
 */
class ShiftDetailDialogJob(
    private val activity: MainActivity,
    private val shift: PosShiftEntity
) {

    suspend fun show() {
        // The summary query runs off the main thread; the result comes back to the caller's
        // dispatcher.
        val summary = withContext(Dispatchers.IO) {
            activity.shiftManager.calculateShiftSummary(shift)
        }
        val sdf = SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale.getDefault())
        val openedAtStr = sdf.format(Date(shift.openedAtTimestamp))
        // An open shift has no close time yet, so a null timestamp is shown as "-".
        val closedAtStr = shift.closedAtTimestamp?.let { sdf.format(Date(it)) } ?: "-"

        // Any status other than "OPEN" is labeled as closed here.
        val statusStr = if (shift.status == "OPEN") "🟢 กำลังเปิดรอบขาย (Active)" else "🔒 ปิดรอบขายแล้ว (Closed)"

        val sb = StringBuilder()
        sb.append("สถานะ: $statusStr\n")
        sb.append("รอบขายที่: #${shift.shiftNumber}\n")
        sb.append("ผู้เปิดรอบ: ${shift.cashierName}\n")
        sb.append("เวลาเปิดรอบ: $openedAtStr\n")
        sb.append("เวลาปิดรอบ: $closedAtStr\n")
        sb.append("------------------------------------------\n")
        sb.append("เงินทอนเริ่มต้น: ฿${MoneyUtil.formatSatang(shift.startingCashSatang)}\n\n")
        sb.append("💵 เงินสด (Cash): ฿${MoneyUtil.formatSatang(summary.cashSalesSatang)} (${summary.cashOrderCount} บิล)\n")
        sb.append("📱 โอน PromptPay: ฿${MoneyUtil.formatSatang(summary.promptPaySalesSatang)} (${summary.promptPayOrderCount} บิล)\n")
        sb.append("💳 บัตรเครดิต: ฿${MoneyUtil.formatSatang(summary.creditCardSalesSatang)} (${summary.creditCardOrderCount} บิล)\n")
        sb.append("------------------------------------------\n")
        sb.append("💰 ยอดขายรวม: ฿${MoneyUtil.formatSatang(summary.totalSalesSatang)} (${summary.totalOrderCount} บิล)\n")
        sb.append("📥 เงินสดที่ควรมี: ฿${MoneyUtil.formatSatang(summary.expectedCashSatang)}\n")

        if (shift.status == "CLOSED") {
            // Null counted cash or difference is shown as 0 rather than hidden.
            sb.append("💵 เงินสดนับได้จริง: ฿${MoneyUtil.formatSatang(shift.actualCashCountedSatang ?: 0L)}\n")
            sb.append("⚖️ ส่วนต่าง: ฿${MoneyUtil.formatSatang(shift.cashDifferenceSatang ?: 0L)}\n")
        }
        if (!shift.notes.isNullOrEmpty()) {
            sb.append("📝 หมายเหตุ: ${shift.notes}\n")
        }

        // The reprint flag is true only for CLOSED shifts.
        val dialogBuilder = AlertDialog.Builder(activity)
            .setTitle("รายงานรอบขาย #${shift.shiftNumber}")
            .setMessage(sb.toString())
            .setPositiveButton("🖨️ พิมพ์รายงานซ้ำ") { _, _ ->
                activity.printShiftReportBothPrinters(shift, shift.status == "CLOSED")
            }
            .setNegativeButton("ปิด", null)

        // The close-shift button reuses this summary, so the numbers are not recalculated.
        if (shift.status == "OPEN") {
            dialogBuilder.setNeutralButton("🔒 ปิดรอบขายนี้") { _, _ ->
                activity.showCloseShiftDialog(shift, summary)
            }
        }

        dialogBuilder.show()
    }
}
