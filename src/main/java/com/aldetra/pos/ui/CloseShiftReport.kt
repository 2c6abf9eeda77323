/*
 * Closes the current shift with the counted cash, then prints a Z-Report and shows a summary
 * dialog. Only the shift close runs on the IO dispatcher. The code after it resumes on the
 * caller's context. It clears currentOpenShift and refreshes the status UI before printing. Any
 * exception from closing, printing or building the dialog ends in a long Toast instead of the
 * dialog.
 */
package com.aldetra.pos.ui

import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import com.aldetra.pos.util.MoneyUtil
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * ปิดกะ พิมพ์รายงานปิดรอบออกทั้งสองเครื่องพิมพ์ แล้วแสดง AlertDialog สรุปยอด — ใช้จาก [MainActivity.showCloseShiftDialog] หลังกรอกเงินสดที่นับได้เสร็จ
 */
suspend fun MainActivity.closeShiftAndShowReport(
    actualCashCountedSatang: Long,
    notes: String?
) {
    // The try covers every step, so a print failure also skips the dialog even though the shift is
    // already closed by then.
    try {
        // ── Core: Close shift on the IO dispatcher ───────────
        val closedShift = withContext(Dispatchers.IO) {
            systemLocalShiftManager.closeShift(
                actualCashCountedSatang = actualCashCountedSatang,
                notes = notes
            )
        }
        
        // Update active shift reference
        currentOpenShift = null
        // currentOpenShift is cleared only after closeShift returns, so if closing throws, the
        // open-shift reference stays set.
        refreshShiftStatusUI()
        
        // ── Print Z-Report ──────────────────────────────────────────────────────
        printShiftReportBothPrinters(closedShift, isZReport = true)
        
        // A null counted-cash or difference value is shown as 0.00 through the ?: 0L defaults.
        AlertDialog.Builder(this)
            .setTitle("✅ ปิดรอบการขาย #${closedShift.shiftNumber} เรียบร้อย!")
            .setMessage(
                "ยอดขายรวม: ฿${MoneyUtil.formatSatang(closedShift.totalSalesSatang)}\n" +
                "• เงินสด: ฿${MoneyUtil.formatSatang(closedShift.cashSalesSatang)}\n" +
                "• โอน PromptPay: ฿${MoneyUtil.formatSatang(closedShift.promptPaySalesSatang)}\n" +
                "• บัตรเครดิต: ฿${MoneyUtil.formatSatang(closedShift.creditCardSalesSatang)}\n\n" +
                "เงินทอน: ฿${MoneyUtil.formatSatang(closedShift.startingCashSatang)}\n" +
                "เงินสดที่ควรมี: ฿${MoneyUtil.formatSatang(closedShift.expectedCashSatang)}\n" +
                "เงินสดนับได้: ฿${MoneyUtil.formatSatang(closedShift.actualCashCountedSatang ?: 0L)}\n" +
                "ส่วนต่าง: ฿${MoneyUtil.formatSatang(closedShift.cashDifferenceSatang ?: 0L)}\n\n" +
                "🖨️ ส่งพิมพ์รายงานปิดรอบ (Z-Report) ออกเครื่องพิมพ์แล้ว"
            )
            .setPositiveButton("ตกลง", null)
            .show()
    } catch (e: Exception) {
        Toast.makeText(this, "ปิดรอบล้มเหลว: ${e.message}", Toast.LENGTH_LONG).show()
    }
}
