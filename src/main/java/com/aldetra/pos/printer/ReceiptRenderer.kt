package com.aldetra.pos.printer

import com.aldetra.pos.data.model.Order
import com.aldetra.pos.util.MoneyUtil
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone

object ReceiptRenderer {

    const val RECEIPT_WIDTH_80MM = 48

    /**
     * Both separators are 48 characters long, matching RECEIPT_WIDTH_80MM.
     */
    private const val SEPARATOR_DASH   = "------------------------------------------------"
    private const val SEPARATOR_DOUBLE = "================================================"

    /** Returns the number of terminal columns a character occupies:
     *  Thai combining marks = 0, CJK/wide = 2, otherwise 1.
     */
    fun getCharVisualWidth(c: Char): Int {
        return when {
            // Thai combining marks render over the preceding character and add no columns.
            
            isThaiCombiningChar(c) -> 0
            
            isCjkChar(c) -> 2
            
            else -> 1
        }
    }

    /** Computes the terminal column width of [text] by summing per-character visual widths. */
    fun getVisualWidth(text: String): Int {
        var w = 0
        // Counts each UTF-16 unit, so a surrogate pair adds two widths.
        for (c in text) w += getCharVisualWidth(c)
        return w
    }

    /** Formats a two-column row: [left] left-aligned, [right] right-aligned to [totalWidth] columns. */
    fun formatRow(left: String, right: String, totalWidth: Int = RECEIPT_WIDTH_80MM): String {
        val lw      = getVisualWidth(left)
        val rw      = getVisualWidth(right)
        val spacing = (totalWidth - lw - rw)
        // When the columns do not fit, a single space is used and the row runs past totalWidth.
        return if (spacing > 0) left + " ".repeat(spacing) + right else "$left $right"
    }

    /** Centers [text] within [totalWidth] columns, padding with spaces. */
    fun centerText(text: String, totalWidth: Int = RECEIPT_WIDTH_80MM): String {
        val tw      = getVisualWidth(text)
        // Text at or over the width is returned unpadded, never truncated.
        if (tw >= totalWidth) return text
        // Odd leftover goes to the right. Example: width 11 in 48 gives 18 left and 19 right.
        val leftPad  = (totalWidth - tw) / 2
        val rightPad = totalWidth - tw - leftPad
        return " ".repeat(leftPad) + text + " ".repeat(rightPad)
    }

    /**
     * Word-wraps [text] to fit within [maxWidth] terminal columns.
     * Breaks at the last space when it lies within the last 15 characters of the line;
     * otherwise the line is hard-wrapped at the column boundary. A single trailing
     * closing bracket `)]}>` is never stranded alone on a new line; it is attached
     * back to the previous line.
     */
    fun wrapText(text: String, maxWidth: Int = RECEIPT_WIDTH_80MM): List<String> {
        val totalVisualWidth = getVisualWidth(text)
        if (totalVisualWidth <= maxWidth) return listOf(text)

        val result = mutableListOf<String>()
        val currentLine = StringBuilder()
        var currentVisWidth = 0

        for (c in text) {
            val charWidth = getCharVisualWidth(c)
            
            if (currentVisWidth + charWidth > maxWidth) {
                val str = currentLine.toString()
                val lastSpace = currentLine.lastIndexOf(' ')
                
                // If there's a space, and it's within the last 15 chars, split there (cleaner word wrapping)
                if (lastSpace > 0 && lastSpace >= str.length - 15) {
                    val validPart = str.substring(0, lastSpace)
                    // The word after the space is carried to the next line, and its width is
                    // recounted because it may hold wide or zero-width chars.
                    val overflowPart = str.substring(lastSpace + 1)
                    result.add(validPart)
                    
                    currentLine.clear()
                    currentLine.append(overflowPart)
                    
                    currentVisWidth = getVisualWidth(overflowPart)
                } else {
                    // Force split
                    result.add(str)
                    
                    currentLine.clear()
                    
                    currentVisWidth = 0
                }
            }
            
            currentLine.append(c)
            currentVisWidth += charWidth
        }
        
        if (currentLine.isNotEmpty()) {
            val finalLineStr = currentLine.toString()
            // Prevent stranding closing brackets alone on a new line
            val trimmedFinal = finalLineStr.trim()
            // Only a lone closing bracket, ignoring spaces, is merged back. Longer final fragments
            // stay on their own line.
            if (trimmedFinal.length == 1 && (trimmedFinal == ")" || trimmedFinal == "]" || trimmedFinal == "}" || trimmedFinal == ">") && result.isNotEmpty()) {
                val prevLine = result.removeAt(result.size - 1)
                // If the previous line is full, its last char moves down with the bracket, so both
                // lines still fit.
                if (getVisualWidth(prevLine) + 1 <= maxWidth) {
                    result.add(prevLine + trimmedFinal)
                } else {
                    val lastChar = prevLine.last()
                    val prevWithoutLast = prevLine.substring(0, prevLine.length - 1)
                    result.add(prevWithoutLast)
                    result.add("$lastChar$trimmedFinal")
                }
            } else {
                result.add(finalLineStr)
            }
        }
        return result
    }

    /**
     * A new formatter per call keeps callers from sharing one instance. The fixed zone means the
     * device's zone does not change printed times.
     */
    internal fun bangkokDateFormatter(pattern: String = "dd/MM/yyyy HH:mm:ss"): SimpleDateFormat {
        return SimpleDateFormat(pattern, Locale.getDefault()).apply {
            timeZone = TimeZone.getTimeZone("Asia/Bangkok")
        }
    }

    /** Builds the items total / food discount / subtotal / service / VAT / total rows. */
    private fun buildChargeTotalLines(nLang: String, order: Order, isBillCheck: Boolean): List<String> {
        val fSubtotal     = MoneyUtil.formatSatang(order.subtotalSatang)
        val fService      = MoneyUtil.formatSatang(order.serviceChargeSatang)
        val fVat          = MoneyUtil.formatSatang(order.vatSatang)
        val fTotal        = MoneyUtil.formatSatang(order.totalSatang)
        // The VAT row is shown when VAT was charged, or always for stores whose code starts with "TEST".
        val hasTestSuffixVat = order.vatSatang > 0L || order.storeCode.startsWith("TEST")
        // Cancelled lines are left out so the items total matches what the cashier charges.
        val cashierItems = order.items.filter { it.kitchenStatus != "CANCELLED" }
        val itemsTotalSatang = cashierItems.sumOf { it.lineTotalSatang }
        // Recovers the discount from stored totals: total less service charge, less VAT only when
        // VAT was added on top. Example: items 10000, exclusive VAT 630, total 9630, no service
        // gives 9000 applied and 1000 discount.
        val discountApplied  = order.totalSatang - order.serviceChargeSatang -
                (if (order.taxType == MoneyUtil.TaxType.EXCLUSIVE) order.vatSatang else 0L)
        // A negative applied amount, or one at or above the items total, yields no discount rows.
        val autoDiscount     = if (itemsTotalSatang > discountApplied && discountApplied >= 0L) (itemsTotalSatang - discountApplied) else 0L

        
        if (nLang == "EN") {
            val lists = mutableListOf<String>()
            if (autoDiscount > 0) {
                lists.add(formatRow("Items Total:", "${MoneyUtil.formatSatang(itemsTotalSatang)} THB", RECEIPT_WIDTH_80MM))
                lists.add(formatRow("Food Discount (10%):", "-${MoneyUtil.formatSatang(autoDiscount)} THB", RECEIPT_WIDTH_80MM))
            }
            lists.add(formatRow("Subtotal:", "$fSubtotal THB", RECEIPT_WIDTH_80MM))
            if (order.serviceChargeSatang > 0) {
                lists.add(formatRow("Service Charge:", "$fService THB", RECEIPT_WIDTH_80MM))
            }
            if (hasTestSuffixVat) {
                lists.add(formatRow(
                    if (order.taxType == MoneyUtil.TaxType.INCLUSIVE) "VAT (7% Incl.):" else "VAT (7%):",
                    "$fVat THB", RECEIPT_WIDTH_80MM))
            }

            lists.add(formatRow(
                if (isBillCheck) "TOTAL AMOUNT DUE:" else "GRAND TOTAL:",
                "$fTotal THB", RECEIPT_WIDTH_80MM))
            return lists
        } else if (nLang == "ZH") {
            val lists = mutableListOf<String>()
            val subtotalLabel = if (isBillCheck) "菜品小计 (Subtotal):" else "税前小计 (Subtotal):"
            lists.add(formatRow(subtotalLabel, "$fSubtotal THB", RECEIPT_WIDTH_80MM))
            if (order.serviceChargeSatang > 0) {
                lists.add(formatRow("服务费 (Service):", "$fService THB", RECEIPT_WIDTH_80MM))
            }
            if (hasTestSuffixVat) {
                lists.add(formatRow("增值税 (VAT 7%):", "$fVat THB", RECEIPT_WIDTH_80MM))
            }
            lists.add(formatRow("应付总额 (TOTAL):", "$fTotal THB", RECEIPT_WIDTH_80MM))
            return lists
        } else {
            val lists = mutableListOf<String>()
            if (autoDiscount > 0) {
                lists.add(formatRow("ยอดรวมรายการ:", "${MoneyUtil.formatSatang(itemsTotalSatang)} บาท", RECEIPT_WIDTH_80MM))
                lists.add(formatRow("ส่วนลดอาหาร 10%:", "-${MoneyUtil.formatSatang(autoDiscount)} บาท", RECEIPT_WIDTH_80MM))
            }
            val subtotalLabel = if (isBillCheck) "ยอดอาหารหลังหักส่วนลด:" else "ยอดก่อนภาษี (Subtotal):"
            lists.add(formatRow(subtotalLabel, "$fSubtotal บาท", RECEIPT_WIDTH_80MM))
            if (order.serviceChargeSatang > 0) {
                lists.add(formatRow("ค่าบริการ (Service Charge):", "$fService บาท", RECEIPT_WIDTH_80MM))
            }
            if (hasTestSuffixVat) {
                lists.add(formatRow(
                    if (order.taxType == MoneyUtil.TaxType.INCLUSIVE) "ภาษี (VAT 7% ในบิล):" else "ภาษีมูลค่าเพิ่ม (VAT 7%):",
                    "$fVat บาท", RECEIPT_WIDTH_80MM))
            }

            lists.add(formatRow(
                if (isBillCheck) "ยอดสุทธิที่ต้องชำระ (TOTAL):" else "ยอดสุทธิ (TOTAL):",
                "$fTotal บาท", RECEIPT_WIDTH_80MM))
            return lists
        }
    }

    /** Builds the Table and Date rows; one row when both fit, otherwise each field wrapped on its own lines. */
    private fun buildTableAndDateLines(
        nLang: String,
        displayTable: String,
        guestsStr: String,
        dateStr: String,
        isBillCheck: Boolean
    ): List<String> {
        val prefixLeft = when (nLang) {
            "EN" -> "Table: $displayTable$guestsStr"
            "ZH" -> "桌号: $displayTable$guestsStr"
            else -> "โต๊ะ: $displayTable$guestsStr"
        }
        val leftWidth = getVisualWidth(prefixLeft)
        val rightWidth = getVisualWidth(dateStr)

        // The +1 reserves the one space formatRow needs to keep the date right-aligned on the same
        // row.
        return if (leftWidth + 1 + rightWidth <= RECEIPT_WIDTH_80MM) {
            listOf(formatRow(prefixLeft, dateStr, RECEIPT_WIDTH_80MM))
        } else {
            val dateLabel = when (nLang) {
                "EN" -> if (isBillCheck) "Time: $dateStr" else "Date: $dateStr"
                "ZH" -> "时间: $dateStr"
                else -> if (isBillCheck) "เวลา: $dateStr" else "วันที่: $dateStr"
            }
            val wrappedDate = wrapText(dateLabel, RECEIPT_WIDTH_80MM)
            val wrappedTable = wrapText(prefixLeft, RECEIPT_WIDTH_80MM)
            // The table wraps first, then the date, each labelled because they no longer share a
            // row.
            wrappedTable + wrappedDate
        }
    }
}
