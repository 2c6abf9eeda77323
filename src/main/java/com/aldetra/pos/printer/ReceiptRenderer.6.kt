package com.aldetra.pos.printer

import com.aldetra.pos.data.local.dashboard.DailyDashboardManager
import com.aldetra.pos.util.MoneyUtil
import java.util.Date
import java.util.Locale

object ReceiptRenderer {
    /**
     * Builds a 48-column text report whose rule lines are exactly 48 characters long. Every
     * centered or two-column row is given that same width.
     */
    fun renderDailyDashboardReport(
        summary: DailyDashboardManager.DailyDashboardSummary,
        storeCode: String,
        branchName: String,
        terminalId: String
    ): DailyDashboardReceiptPayload {
        // The timestamp is formatted once and reused for both the printed header and the payload,
        // so the two always agree.
        val printedFormatter = bangkokDateFormatter()
        val printedAtText = printedFormatter.format(Date())

        val lines = mutableListOf<String>()
        lines.add("================================================")
        lines.add(centerText("RIVERBEND RESTAURANT POS", 48))
        lines.add(centerText("📊 สรุปยอดขาย & แดชบอร์ดรายวัน", 48))
        lines.add(centerText("(DAILY OPERATIONS & SALES DASHBOARD)", 48))
        lines.add("================================================")
        lines.add("ร้าน: $branchName ($storeCode)")
        lines.add("วันที่สรุปข้อมูล: ${summary.dateFormatted}")
        lines.add("เวลาพิมพ์รายงาน: $printedAtText")
        lines.add("เครื่อง POS: $terminalId")
        lines.add("------------------------------------------------")

        val totalSales = MoneyUtil.formatSatang(summary.totalSalesSatang)
        val netFood = MoneyUtil.formatSatang(summary.netFoodSalesSatang)
        val sc = MoneyUtil.formatSatang(summary.totalServiceChargeSatang)
        val vat = MoneyUtil.formatSatang(summary.totalVatSatang)
        val perBill = MoneyUtil.formatSatang(summary.avgPerBillSatang)
        val perHead = MoneyUtil.formatSatang(summary.avgPerHeadSatang)
        // Locale.US keeps the decimal separator a dot whatever the device locale is. For example,
        // 3.14 guests per table prints as "3.1 ท่าน/โต๊ะ".
        val avgG = String.format(Locale.US, "%.1f ท่าน/โต๊ะ", summary.avgGuestsPerTable)

        lines.add(centerText("--- ภาพรวมผลการดำเนินงาน (Key Performance) ---", 48))
        lines.add("------------------------------------------------")
        lines.add(formatRow("💰 ยอดขายรวมสุทธิ:", "$totalSales บาท", 48))
        lines.add(formatRow("  🍽️ ค่าอาหารสุทธิ:", "$netFood บาท", 48))
        lines.add(formatRow("  🛎️ Service Charge (${summary.serviceChargeOrdersCount} บิล):", "$sc บาท", 48))
        lines.add(formatRow("  🏛️ ภาษี VAT 7% (${summary.vatOrdersCount} บิล):", "$vat บาท", 48))
        lines.add(formatRow("🧾 จำนวนบิลที่ชำระแล้ว:", "${summary.totalOrdersCount} บิล", 48))
        lines.add(formatRow("👥 จำนวนลูกค้ารวม:", "${summary.totalGuestsCount} ท่าน", 48))
        lines.add(formatRow("👤 ยอดเฉลี่ยต่อหัว (Per Head):", "$perHead บาท", 48))
        lines.add(formatRow("🧾 ยอดเฉลี่ยต่อบิล (Per Bill):", "$perBill บาท", 48))
        lines.add(formatRow("👥 เฉลี่ยลูกค้าต่อโต๊ะ:", avgG, 48))

        lines.add("================================================")
        lines.add(centerText("--- สรุปยอดขายแยกประเภทการชำระเงิน ---", 48))
        lines.add("------------------------------------------------")

        val cashSales = MoneyUtil.formatSatang(summary.cashSalesSatang)
        val promptPaySales = MoneyUtil.formatSatang(summary.promptPaySalesSatang)
        val creditCardSales = MoneyUtil.formatSatang(summary.creditCardSalesSatang)

        lines.add(formatRow("💵 เงินสด (CASH) [${summary.cashOrderCount} บิล]:", "$cashSales บาท", 48))
        lines.add(formatRow("📱 สแกน QR (PromptPay) [${summary.promptPayOrderCount} บิล]:", "$promptPaySales บาท", 48))
        lines.add(formatRow("💳 บัตรเครดิต [${summary.creditCardOrderCount} บิล]:", "$creditCardSales บาท", 48))

        // The "other" row appears only when that total is above zero. A zero or negative amount
        // drops the row, and its bill count with it.
        if (summary.otherSalesSatang > 0) {
            val otherSales = MoneyUtil.formatSatang(summary.otherSalesSatang)
            lines.add(formatRow("🏷️ อื่นๆ [${summary.otherOrderCount} บิล]:", "$otherSales บาท", 48))
        }

        lines.add("================================================")
        lines.add(centerText("--- 🏆 สินค้าขายดีประจำวัน (Top Sellers) ---", 48))
        lines.add("------------------------------------------------")
        // With no best sellers, a single centered notice replaces the list, so the section is
        // never blank.
        if (summary.bestSellers.isEmpty()) {
            lines.add(centerText("(ยังไม่มีรายการขายในวันที่ระบุ)", 48))
        } else {
            for (item in summary.bestSellers) {
                val revStr = MoneyUtil.formatSatang(item.totalRevenueSatang)
                // "%%" emits a literal percent sign, so a share of 12.34 prints as "12.3%".
                val pctStr = String.format(Locale.US, "%.1f%%", item.percentageOfTotal)
                lines.add("${item.rank}. ${item.menuItemName}")
                lines.add(formatRow("   จำนวน: ${item.quantity} จาน", "$revStr บาท ($pctStr)", 48))
            }
        }

        lines.add("================================================")
        lines.add(centerText("*** RIVERBEND CLOUD RESTAURANT POS ***", 48))
        lines.add("================================================")

        // Arguments are positional, so their order must track the payload's constructor. Money
        // goes in as baht from satang, and the rendered lines travel with it.
        return DailyDashboardReceiptPayload(
            summary.dateFormatted,
            storeCode,
            branchName,
            terminalId,
            printedAtText,
            MoneyUtil.satangToBaht(summary.totalSalesSatang),
            summary.totalOrdersCount,
            summary.totalGuestsCount,
            MoneyUtil.satangToBaht(summary.avgPerBillSatang),
            MoneyUtil.satangToBaht(summary.avgPerHeadSatang),
            summary.avgGuestsPerTable,
            MoneyUtil.satangToBaht(summary.cashSalesSatang),
            summary.cashOrderCount,
            MoneyUtil.satangToBaht(summary.promptPaySalesSatang),
            summary.promptPayOrderCount,
            MoneyUtil.satangToBaht(summary.creditCardSalesSatang),
            summary.creditCardOrderCount,
            summary.bestSellers,
            lines
        )
    }

    /**
     * Uses the same header and payload shape as the dashboard report. Default identifiers apply
     * when the caller omits them.
     */
    fun renderDailyBillsDetailReport(
        summary: DailyDashboardManager.DailyDashboardSummary,
        storeCode: String = "KN01",
        branchName: String = "Riverbend Restaurant",
        terminalId: String = "T01"
    ): DailyDashboardReceiptPayload {
        val printedFormatter = bangkokDateFormatter()
        val printedAtText = printedFormatter.format(Date())

        val lines = mutableListOf<String>()
        lines.add("================================================")
        lines.add(centerText("RIVERBEND RESTAURANT POS", 48))
        lines.add(centerText("🧾 รายละเอียดยอดรับรายบิลประจำวัน", 48))
        lines.add(centerText("(DAILY PAID BILLS DETAIL)", 48))
        lines.add("================================================")
        lines.add("ร้าน: $branchName ($storeCode)")
        lines.add("วันที่สรุปข้อมูล: ${summary.dateFormatted}")
        lines.add("เวลาพิมพ์รายงาน: $printedAtText")
        lines.add("เครื่อง POS: $terminalId")
        lines.add("------------------------------------------------")
        lines.add(formatRow("บิล / โต๊ะ (เวลา | ชำระ)", "ยอดเงิน (บาท)", 48))
        lines.add("------------------------------------------------")

        if (summary.paidBills.isEmpty()) {
            lines.add(centerText("(ยังไม่มีบิลที่ชำระเงินในวันนี้)", 48))
        } else {
            summary.paidBills.forEachIndexed { index, bill ->
                val billTotalStr = MoneyUtil.formatSatang(bill.totalSatang)
                // Bills are numbered from 1 in the order paidBills already holds. Each bill takes
                // two lines: number, bill and table with the total, then time and payment method.
                lines.add(formatRow("${index + 1}. #${bill.billNo} | ${bill.tableLabel}", billTotalStr, 48))
                lines.add("   ${bill.timeFormatted} น. | ${bill.paymentMethod}")
            }
        }

        lines.add("================================================")
        lines.add(formatRow("จำนวนบิลทั้งหมด:", "${summary.totalOrdersCount} บิล", 48))
        lines.add(formatRow("💵 เงินสด (${summary.cashOrderCount} บิล):", "${MoneyUtil.formatSatang(summary.cashSalesSatang)} บาท", 48))
        lines.add(formatRow("📱 โอน QR (${summary.promptPayOrderCount} บิล):", "${MoneyUtil.formatSatang(summary.promptPaySalesSatang)} บาท", 48))
        lines.add(formatRow("💳 บัตรเครดิต (${summary.creditCardOrderCount} บิล):", "${MoneyUtil.formatSatang(summary.creditCardSalesSatang)} บาท", 48))
        // The same rule as the dashboard applies here: the "other" row prints only for a positive
        // total.
        if (summary.otherSalesSatang > 0) {
            lines.add(formatRow("🏷️ อื่นๆ (${summary.otherOrderCount} บิล):", "${MoneyUtil.formatSatang(summary.otherSalesSatang)} บาท", 48))
        }
        lines.add("------------------------------------------------")
        lines.add(formatRow("💰 ยอดขายรวมสุทธิ:", "${MoneyUtil.formatSatang(summary.totalSalesSatang)} บาท", 48))
        lines.add("================================================")
        lines.add(centerText("*** RIVERBEND CLOUD RESTAURANT POS ***", 48))
        lines.add("================================================")

        // Best sellers and guest averages are carried in the payload even though this report does
        // not print them.
        return DailyDashboardReceiptPayload(
            summary.dateFormatted,
            storeCode,
            branchName,
            terminalId,
            printedAtText,
            MoneyUtil.satangToBaht(summary.totalSalesSatang),
            summary.totalOrdersCount,
            summary.totalGuestsCount,
            MoneyUtil.satangToBaht(summary.avgPerBillSatang),
            MoneyUtil.satangToBaht(summary.avgPerHeadSatang),
            summary.avgGuestsPerTable,
            MoneyUtil.satangToBaht(summary.cashSalesSatang),
            summary.cashOrderCount,
            MoneyUtil.satangToBaht(summary.promptPaySalesSatang),
            summary.promptPayOrderCount,
            MoneyUtil.satangToBaht(summary.creditCardSalesSatang),
            summary.creditCardOrderCount,
            summary.bestSellers,
            lines
        )
    }

    /**
     * Checks a single UTF-16 unit against ranges whose glyphs are typically printed double-width.
     * Ideographs outside the BMP arrive as surrogate pairs and never match here.
     */
    fun isCjkChar(c: Char): Boolean {
        return (c in '\u4E00'..'\u9FFF') || // Common Han/CJK
               (c in '\u3400'..'\u4DBF') || // CJK Ext A
               (c in '\u3000'..'\u303F') || // CJK Punctuations
               (c in '\uFF00'..'\uFFEF')    // Full-width forms
    }

    /**
     * Matches Thai vowel and tone marks that sit above or below the preceding consonant rather
     * than taking a column of their own, so a string's character count is larger than its printed
     * width when these are present.
     */
    fun isThaiCombiningChar(c: Char): Boolean {
        return c == '\u0E31' || // Mai Han-Akat
               (c in '\u0E34'..'\u0E39') || // Sara I to Sara Uu
               c == '\u0E3A' ||  // Phinthu
               (c in '\u0E47'..'\u0E4E')    // Maitaikhu, Mai Ek, Mai Tho, Mai Tri, Mai Chattawa, etc.
    }
}
