package com.aldetra.pos.printer

import com.aldetra.pos.data.local.entity.PosShiftEntity
import com.aldetra.pos.util.MoneyUtil
import java.util.Date
import java.util.Locale

// This file shows part 5 of 9 of the ReceiptRenderer class. This part builds the shift
// receipt (X or Z report) as a payload of printable lines and money values.
// Members used here but declared in other parts of the class:
//   fun formatRow(left: String, right: String, totalWidth: Int): String
//   fun centerText(text: String, totalWidth: Int): String
//   fun wrapText(text: String, maxWidth: Int): List<String>
//   internal fun bangkokDateFormatter(s: String? = null): SimpleDateFormat
//   class ShiftReceiptPayload
class ReceiptRenderer {

    /**
     * Builds an X (mid-shift) or Z (close-of-day) shift report. The result carries both the
     * printable line groups and the raw money values. Every text line is laid out for a
     * 48-character row, matching the separator lines.
     */
    fun renderShiftReport(shift: PosShiftEntity, branchName: String, isZReport: Boolean): ShiftReceiptPayload {
        val sdf = bangkokDateFormatter()
        val openedAtStr = sdf.format(Date(shift.openedAtTimestamp))
        // Null while the shift has no close timestamp. It then stays null in the payload.
        val closedAtStr = shift.closedAtTimestamp?.let { sdf.format(Date(it)) }

        val reportTitle = if (isZReport) "ใบสรุปยอดปิดรอบสิ้นวัน (Z-REPORT)" else "ใบสรุปยอดระหว่างรอบ (X-REPORT)"
        val header = mutableListOf<String>()
        header.add("================================================")
        header.add(centerText(reportTitle, 48))
        header.add(centerText("NORTHWIND SMART RESTAURANT POS", 48))
        header.add("================================================")
        header.add("สาขา: $branchName (${shift.storeCode} / ${shift.branchId})")
        header.add("เครื่องคิดเงิน (Terminal): ${shift.terminalId}")
        header.add("แคชเชียร์: ${shift.cashierName}")
        // Locale.US keeps the shift number in ASCII digits, zero-padded to four places, whatever
        // the device locale is. For example, 7 prints as "0007".
        header.add("รอบขายที่: #${String.format(Locale.US, "%04d", shift.shiftNumber)} (ID: ${shift.shiftId})")
        header.add("เวลาเปิดรอบ: $openedAtStr")
        // A close time is printed only on a Z report that has one. An X report, or a Z report
        // without a close timestamp, shows the active-shift line instead.
        if (isZReport && closedAtStr != null) {
            header.add("เวลาปิดรอบ: $closedAtStr")
        } else {
            header.add("สถานะรอบ: กำลังเปิดขาย (Active Shift)")
        }
        header.add("------------------------------------------------")

        val salesSummary = mutableListOf<String>()
        salesSummary.add(centerText("--- สรุปยอดขายแยกตามประเภทการชำระเงิน ---", 48))
        salesSummary.add("------------------------------------------------")
        
        // Cash sales are formatted once here and reused in the cash-drawer section below.
        val cashSalesStr = MoneyUtil.formatSatang(shift.cashSalesSatang)
        val ppSalesStr = MoneyUtil.formatSatang(shift.promptPaySalesSatang)
        val ccSalesStr = MoneyUtil.formatSatang(shift.creditCardSalesSatang)
        val totalSalesStr = MoneyUtil.formatSatang(shift.totalSalesSatang)
        
        salesSummary.add(formatRow("💵 เงินสด (CASH) [${shift.cashOrderCount} บิล]:", "$cashSalesStr บาท", 48))
        salesSummary.add(formatRow("📲 โอน/PromptPay [${shift.promptPayOrderCount} บิล]:", "$ppSalesStr บาท", 48))
        salesSummary.add(formatRow("💳 บัตรเครดิต [${shift.creditCardOrderCount} บิล]:", "$ccSalesStr บาท", 48))
        salesSummary.add("------------------------------------------------")
        salesSummary.add(formatRow("💰 ยอดขายรวมสุทธิ [${shift.totalOrderCount} บิล]:", "$totalSalesStr บาท", 48))
        salesSummary.add("================================================")

        val cashDrawer = mutableListOf<String>()
        cashDrawer.add(centerText("--- ตรวจสอบเงินสดในลิ้นชัก (Cash Drawer) ---", 48))
        cashDrawer.add("------------------------------------------------")
        val startingCashStr = MoneyUtil.formatSatang(shift.startingCashSatang)
        val expectedCashStr = MoneyUtil.formatSatang(shift.expectedCashSatang)
        
        cashDrawer.add(formatRow("เงินทอนเริ่มต้นในเก๊ะ (Float):", "$startingCashStr บาท", 48))
        cashDrawer.add(formatRow("บวก ยอดขายเงินสดรับเข้า:", "$cashSalesStr บาท", 48))
        cashDrawer.add("------------------------------------------------")
        cashDrawer.add(formatRow("เงินสดที่ควรมีในลิ้นชัก:", "$expectedCashStr บาท", 48))

        // Counted cash and the difference appear only on a Z report after a count. A missing
        // difference is treated as zero and printed as exact.
        if (isZReport && shift.actualCashCountedSatang != null) {
            val actualStr = MoneyUtil.formatSatang(shift.actualCashCountedSatang)
            val diffSatang = shift.cashDifferenceSatang ?: 0L
            val diffStr = MoneyUtil.formatSatang(diffSatang)
            val diffStatus = when {
                diffSatang == 0L -> "(เงินตรงพอดี)"
                diffSatang > 0L -> "(เงินเกิน +$diffStr)"
                else -> "(เงินขาด $diffStr)"
            }
            cashDrawer.add(formatRow("เงินสดนับได้จริงตอนปิดรอบ:", "$actualStr บาท", 48))
            cashDrawer.add(formatRow("ส่วนต่าง $diffStatus:", "$diffStr บาท", 48))
        }
        cashDrawer.add("================================================")

        val footer = mutableListOf<String>()
        if (shift.notes.isNotBlank()) {
            footer.add("หมายเหตุ:")
            // The three-space indent is part of the text passed to wrapText, so it counts toward
            // the 48-character width.
            wrapText("   ${shift.notes}", 48).forEach { footer.add(it) }
            footer.add("------------------------------------------------")
        }
        footer.add("")
        footer.add("ลงชื่อ...................................")
        footer.add("     ( ผู้จัดการร้าน / ผู้ตรวจสอบ )")
        footer.add("")
        footer.add("ลงชื่อ...................................")
        footer.add("     ( แคชเชียร์ผู้ปิดรอบ )")
        footer.add("")
        footer.add(centerText("*** NORTHWIND CLOUD RESTAURANT POS ***", 48))
        footer.add("================================================")

        // Sections are joined in print order: header, sales summary, cash drawer, footer.
        val allEscPosLines = mutableListOf<String>()
        allEscPosLines.addAll(header)
        allEscPosLines.addAll(salesSummary)
        allEscPosLines.addAll(cashDrawer)
        allEscPosLines.addAll(footer)

        // Money is passed in baht. The counted cash and difference stay null when the shift has
        // none.
        return ShiftReceiptPayload(
            isZReport,
            shift.shiftNumber,
            shift.storeCode,
            branchName,
            shift.terminalId,
            shift.cashierName,
            openedAtStr,
            closedAtStr,
            MoneyUtil.satangToBaht(shift.startingCashSatang),
            MoneyUtil.satangToBaht(shift.cashSalesSatang),
            shift.cashOrderCount,
            MoneyUtil.satangToBaht(shift.promptPaySalesSatang),
            shift.promptPayOrderCount,
            MoneyUtil.satangToBaht(shift.creditCardSalesSatang),
            shift.creditCardOrderCount,
            MoneyUtil.satangToBaht(shift.totalSalesSatang),
            shift.totalOrderCount,
            MoneyUtil.satangToBaht(shift.expectedCashSatang),
            shift.actualCashCountedSatang?.let { MoneyUtil.satangToBaht(it) },
            shift.cashDifferenceSatang?.let { MoneyUtil.satangToBaht(it) },
            shift.notes,
            header,
            salesSummary,
            cashDrawer,
            footer,
            allEscPosLines
        )
    }

}
