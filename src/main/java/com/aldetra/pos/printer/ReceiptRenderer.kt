/*
 * Turns orders, shifts and daily summaries into lists of fixed-width text lines for an 80 mm
 * receipt printer. Each result is a payload data class that keeps the lines grouped by section,
 * plus an allLines list in print order. The layout helpers measure text in terminal columns, where
 * Thai combining marks count 0 and CJK characters count 2, so that formatRow, centerText and
 * wrapText can line up mixed Thai, Chinese and Latin text to 48 columns. The customer receipt and
 * the check bill share buildChargeTotalLines and buildTableAndDateLines and choose English,
 * Chinese or Thai text from the normalized language code; any code other than "EN" or "ZH" gets
 * the Thai text. Kitchen tickets, shift reports and the two daily reports take no language
 * parameter and use fixed labels.
 */
package com.aldetra.pos.printer

import com.aldetra.pos.data.model.Order
import com.aldetra.pos.util.MoneyUtil
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone
import java.util.Date
import com.aldetra.pos.qr.PromptPayUtil
import com.aldetra.pos.data.model.CartItem
import com.aldetra.pos.data.local.entity.PosShiftEntity
import com.aldetra.pos.data.local.dashboard.DailyDashboardManager

/**
 * Keeps no mutable state. Every call builds its own lists and its own SimpleDateFormat, so no
 * formatter instance is shared between calls.
 */
object ReceiptRenderer {

    /**
     * Columns per printed line. Every layout helper defaults to it and every builder passes it,
     * except the kitchen ticket's item, item-note and customer-note wrapping, which use 36.
     */
    const val RECEIPT_WIDTH_80MM = 48

    private const val SEPARATOR_DASH   = "------------------------------------------------"
    private const val SEPARATOR_DOUBLE = "================================================"

    /** Returns the number of terminal columns a character occupies:
     *  Thai combining marks = 0, CJK/wide = 2, otherwise 1.
     */
    fun getCharVisualWidth(c: Char): Int {
        // The Thai test runs first, but the Thai and CJK ranges do not overlap, so swapping the
        // order would not change any result. A character outside the Basic Multilingual Plane,
        // such as an emoji, is two Kotlin Chars (a surrogate pair); neither half matches either
        // range, so it counts 1 + 1 = 2 columns.
        return when {
            // Thai combining marks render over the preceding character and add no columns.
            
            isThaiCombiningChar(c) -> 0
            
            // Example: '中' (U+4E2D) falls in the common Han range and counts 2, so a
            // three-character Chinese label takes 6 columns when formatRow works out its padding.
            isCjkChar(c) -> 2
            
            else -> 1
        }
    }

    /** Computes the terminal column width of [text] by summing per-character visual widths. */
    fun getVisualWidth(text: String): Int {
        // The width is a plain sum, so zero-width marks simply add nothing. For example, "中A"
        // gives 2 + 1 = 3, and 'ก' followed by a tone mark in U+0E47..U+0E4E gives 1 + 0 = 1.
        var w = 0
        for (c in text) w += getCharVisualWidth(c)
        return w
    }

    /** Formats a two-column row: [left] left-aligned, [right] right-aligned to [totalWidth] columns. */
    fun formatRow(left: String, right: String, totalWidth: Int = RECEIPT_WIDTH_80MM): String {
        // Both sides are measured in columns, not in Chars, so Thai vowel and tone marks and
        // Chinese text still line the right column up at the edge.
        val lw      = getVisualWidth(left)
        val rw      = getVisualWidth(right)
        // Example: with width 48, a 20-column left and a 12-column right give 16 spaces between
        // them. If the two sides together fill or exceed the width, spacing is zero or negative.
        val spacing = (totalWidth - lw - rw)
        // When there is no room, this falls back to a single space. The row is then wider than
        // totalWidth and is not wrapped or cut, so long labels and amounts print past the edge.
        return if (spacing > 0) left + " ".repeat(spacing) + right else "$left $right"
    }

    /** Centers [text] within [totalWidth] columns, padding with spaces. */
    fun centerText(text: String, totalWidth: Int = RECEIPT_WIDTH_80MM): String {
        // A text that is already as wide as the line, or wider, comes back unchanged: it is
        // neither cut nor wrapped.
        val tw      = getVisualWidth(text)
        if (tw >= totalWidth) return text
        // An odd leftover column goes to the right side. A 11-column text in 48 columns gets 18
        // spaces before it and 19 after, and the full 48-column string is returned, trailing
        // spaces included.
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
        // If the whole text fits, it is returned as a one-element list unchanged. An empty string
        // has width 0 and therefore yields [""], not an empty list.
        val totalVisualWidth = getVisualWidth(text)
        if (totalVisualWidth <= maxWidth) return listOf(text)

        val result = mutableListOf<String>()
        val currentLine = StringBuilder()
        var currentVisWidth = 0

        for (c in text) {
            val charWidth = getCharVisualWidth(c)
            
            // The check runs before the character is appended, so the character that would
            // overflow always starts or joins the next line. A line never exceeds maxWidth, except
            // for the bracket fix-up at the end.
            if (currentVisWidth + charWidth > maxWidth) {
                val str = currentLine.toString()
                // lastIndexOf counts Chars, and the 15-character window below is measured in
                // Chars, not columns. With Thai marks or CJK text, the window therefore covers a
                // different number of columns.
                val lastSpace = currentLine.lastIndexOf(' ')
                
                // If there's a space, and it's within the last 15 chars, split there (cleaner word wrapping)
                if (lastSpace > 0 && lastSpace >= str.length - 15) {
                    val validPart = str.substring(0, lastSpace)
                    // The space at lastSpace itself is dropped. It ends up on neither line, so
                    // wrapped lines do not start with that space.
                    val overflowPart = str.substring(lastSpace + 1)
                    result.add(validPart)
                    
                    currentLine.clear()
                    currentLine.append(overflowPart)
                    
                    // The carried-over fragment is measured again because it can hold zero- or
                    // double-width characters.
                    currentVisWidth = getVisualWidth(overflowPart)
                } else {
                    // Force split
                    result.add(str)
                    
                    // Hard split: the whole buffer becomes a line and nothing is carried over, so
                    // a word with no usable space before it is cut at the column limit.
                    currentLine.clear()
                    
                    // The width resets to zero. The overflowing character is then counted on the
                    // new line by the two statements below.
                    currentVisWidth = 0
                }
            }
            
            // Every character ends up in the buffer, either on the current line or as the first
            // character after a flush; none is lost except the space consumed by a word break.
            currentLine.append(c)
            currentVisWidth += charWidth
        }
        
        // The buffer is non-empty here whenever the loop ran, because the last character is always
        // appended after any flush.
        if (currentLine.isNotEmpty()) {
            val finalLineStr = currentLine.toString()
            // Prevent stranding closing brackets alone on a new line
            val trimmedFinal = finalLineStr.trim()
            if (trimmedFinal.length == 1 && (trimmedFinal == ")" || trimmedFinal == "]" || trimmedFinal == "}" || trimmedFinal == ">") && result.isNotEmpty()) {
                val prevLine = result.removeAt(result.size - 1)
                // Example with maxWidth 10: previous line "abcdefghi" (9 columns) and final ")"
                // give "abcdefghi)". If the previous line were "abcdefghij" (10 columns), the else
                // branch makes "abcdefghi" and "j)" instead.
                if (getVisualWidth(prevLine) + 1 <= maxWidth) {
                    result.add(prevLine + trimmedFinal)
                } else {
                    // Only the last Char moves down. If that Char is a combining mark or half of a
                    // surrogate pair, it is separated from the Char before it.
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
     * A fresh formatter is made per call with the device's default locale, but the zone is fixed
     * to Asia/Bangkok. Printed times are therefore Bangkok wall-clock time whatever the device's
     * own time zone is.
     */
    internal fun bangkokDateFormatter(pattern: String = "dd/MM/yyyy HH:mm:ss"): SimpleDateFormat {
        return SimpleDateFormat(pattern, Locale.getDefault()).apply {
            timeZone = TimeZone.getTimeZone("Asia/Bangkok")
        }
    }

    /** Builds the items total / food discount / subtotal / service / VAT / total rows. */
    private fun buildChargeTotalLines(nLang: String, order: Order, isBillCheck: Boolean): MutableList<String> {
        // These money fields are read from the order as stored. Only the items total and the
        // discount are derived here; subtotal, service charge, VAT and total are printed as given.
        val fSubtotal     = MoneyUtil.formatSatang(order.subtotalSatang)
        val fService      = MoneyUtil.formatSatang(order.serviceChargeSatang)
        val fVat          = MoneyUtil.formatSatang(order.vatSatang)
        val fTotal        = MoneyUtil.formatSatang(order.totalSatang)
        // The VAT row is shown when VAT was charged, or always for stores whose code starts with "TEST".
        val hasTestSuffixVat = order.vatSatang > 0L || order.storeCode.startsWith("TEST")
        // Lines whose kitchen status is exactly "CANCELLED" are left out of the items total,
        // matching the item list that both the receipt and the bill check print.
        val cashierItems = order.items.filter { it.kitchenStatus != "CANCELLED" }
        val itemsTotalSatang = cashierItems.sumOf { it.lineTotalSatang }
        // This amount is what remains of the total after removing service charge, and also VAT for
        // EXCLUSIVE tax. For INCLUSIVE tax the VAT stays inside, because it is already part of the
        // price. Example, all in satang: total 105930, service 9000, exclusive VAT 6930 gives
        // 90000.
        val discountApplied  = order.totalSatang - order.serviceChargeSatang -
                (if (order.taxType == MoneyUtil.TaxType.EXCLUSIVE) order.vatSatang else 0L)
        // The discount is the items total minus that amount, and only when the difference is
        // positive and the remaining amount is not negative. Continuing the example: items 100000
        // minus 90000 gives 10000, printed as "-100.00" if formatSatang shows baht with two
        // decimals. Equal or smaller item totals print no discount rows.
        val autoDiscount     = if (itemsTotalSatang > discountApplied && discountApplied >= 0L) (itemsTotalSatang - discountApplied) else 0L

        
        // The English block prints the items total and discount rows only when autoDiscount > 0,
        // so an order with no derived discount starts at the Subtotal row.
        if (nLang == "EN") {
            val lists = mutableListOf<String>()
            if (autoDiscount > 0) {
                lists.add(formatRow("Items Total:", "${MoneyUtil.formatSatang(itemsTotalSatang)} THB", RECEIPT_WIDTH_80MM))
                lists.add(formatRow("Food Discount (10%):", "-${MoneyUtil.formatSatang(autoDiscount)} THB", RECEIPT_WIDTH_80MM))
            }
            lists.add(formatRow("Subtotal:", "$fSubtotal THB", RECEIPT_WIDTH_80MM))
            // A zero service charge drops the row entirely instead of printing 0.00.
            if (order.serviceChargeSatang > 0) {
                lists.add(formatRow("Service Charge:", "$fService THB", RECEIPT_WIDTH_80MM))
            }
            if (hasTestSuffixVat) {
                // The VAT label depends on the order's tax type: INCLUSIVE gets the "Incl." text,
                // and EXCLUSIVE or any other value gets the plain label.
                lists.add(formatRow(
                    if (order.taxType == MoneyUtil.TaxType.INCLUSIVE) "VAT (7% Incl.):" else "VAT (7%):",
                    "$fVat THB", RECEIPT_WIDTH_80MM))
            }

            // Only the final label depends on isBillCheck. The amount is always order.totalSatang.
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
            // Any other language code takes this Thai block. Like English, it adds the items-total
            // and discount rows when autoDiscount > 0, and it picks the subtotal and total labels
            // by isBillCheck.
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
        // The guest text is already formatted by the caller, including its leading space, or is
        // empty, so it is appended directly after the table name.
        val prefixLeft = when (nLang) {
            "EN" -> "Table: $displayTable$guestsStr"
            "ZH" -> "桌号: $displayTable$guestsStr"
            else -> "โต๊ะ: $displayTable$guestsStr"
        }
        val leftWidth = getVisualWidth(prefixLeft)
        val rightWidth = getVisualWidth(dateStr)

        // The + 1 reserves at least one space, so formatRow never hits its single-space fallback
        // here. Example: "Table: 12 (4 guests)" is 20 columns and the default date pattern is 19,
        // so 20 + 1 + 19 = 40 ≤ 48 and they share one row with 9 spaces between them.
        return if (leftWidth + 1 + rightWidth <= RECEIPT_WIDTH_80MM) {
            listOf(formatRow(prefixLeft, dateStr, RECEIPT_WIDTH_80MM))
        } else {
            // When they do not fit together, the date gets its own label. English and Thai say
            // "Time" on a bill check and "Date" on a receipt; Chinese always uses the same label.
            val dateLabel = when (nLang) {
                "EN" -> if (isBillCheck) "Time: $dateStr" else "Date: $dateStr"
                "ZH" -> "时间: $dateStr"
                else -> if (isBillCheck) "เวลา: $dateStr" else "วันที่: $dateStr"
            }
            val wrappedDate = wrapText(dateLabel, RECEIPT_WIDTH_80MM)
            val wrappedTable = wrapText(prefixLeft, RECEIPT_WIDTH_80MM)
            // The table lines come before the date lines. Either part may span several lines after
            // wrapping.
            wrappedTable + wrappedDate
        }
    }

    /**
     * Builds the full receipt payload: the header, reprint notice, payment and table lines,
     * item rows, totals and footer, and assembles them into one ReceiptPayload.
     */
    fun buildReceiptPayload(order: Order, isReprint: Boolean, cashTenderedSatang: Long?, changeSatang: Long?, lang: String): ReceiptPayload {
        // The branches below compare nLang only with "EN" and "ZH". Whatever normalizeLang returns
        // for other inputs falls through to the Thai text.
        val nLang = MenuTranslationCatalog.normalizeLang(lang)
        // A store code starting with "TEST" switches the header and reprint banner to the test
        // wording. The charge rows make their own VAT decision from the same prefix.
        val isTestReceipt = order.storeCode.startsWith("TEST")
        // Branch ids of 32 or more characters that contain a dash are left off the header line,
        // which then shows only the store code and terminal.
        val isCompactBranchId = order.branchId.length >= 32 && order.branchId.contains("-")

        // 1. Build Header Lines
        val branchDisplay = if (nLang == "EN") {
            if (isCompactBranchId) "Store: ${order.storeCode} | POS: ${order.terminalId}"
            else "Branch ${order.branchId} (Store: ${order.storeCode} | POS: ${order.terminalId})"
        } else if (nLang == "ZH") {
            if (isCompactBranchId) "门店: ${order.storeCode} | 收银机: ${order.terminalId}"
            else "分店 ${order.branchId} (门店: ${order.storeCode} | POS: ${order.terminalId})"
        } else {
            if (isCompactBranchId) "ร้าน: ${order.storeCode} | POS: ${order.terminalId}"
            else "สาขา ${order.branchId} (Store: ${order.storeCode} | POS: ${order.terminalId})"
        }
        // A test receipt has five header lines (two banners, the name, the branch line and a
        // closing line); a normal receipt has three. The branch line always comes from
        // branchDisplay.
        val headerLines = if (nLang == "EN") {
            if (isTestReceipt) {
                listOf(
                    "*** ALDETRA TEST RECEIPT ***",
                    "[TEST RECEIPT - NOT VALID FOR TAX]",
                    "ALDETRA RESTAURANT (TEST MODE)",
                    branchDisplay,
                    "TEST RECEIPT"
                )
            } else {
                listOf(
                    "ALDETRA RESTAURANT",
                    branchDisplay,
                    "TAX INVOICE (ABB) / OFFICIAL RECEIPT"
                )
            }
        } else if (nLang == "ZH") {
            if (isTestReceipt) {
                listOf(
                    "*** ALDETRA 测试小票 ***",
                    "[系统测试单据 - 非正式发票]",
                    "ALDETRA RESTAURANT (TEST MODE)",
                    branchDisplay,
                    "测试收据 (TEST RECEIPT)"
                )
            } else {
                listOf(
                    "ALDETRA RESTAURANT",
                    branchDisplay,
                    "结账小票 / 正式收据 (RECEIPT)"
                )
            }
        } else {
            if (isTestReceipt) {
                listOf(
                    "*** ALDETRA TEST RECEIPT ***",
                    "[เอกสารทดสอบระบบ - ห้ามใช้เป็นใบกำกับภาษีจริง]",
                    "ALDETRA RESTAURANT (TEST MODE)",
                    branchDisplay,
                    "ใบเสร็จรับเงินทดสอบ (TEST RECEIPT)"
                )
            } else {
                listOf(
                    "ALDETRA RESTAURANT",
                    branchDisplay,
                    "ใบเสร็จรับเงิน / ใบกำกับภาษีอย่างย่อ"
                )
            }
        }

        // 2. Build Reprint Banner
        val reprintInfoLines = if (isReprint) {
            // The printed reprint number is order.printCount + 1. An order whose printCount is 1
            // shows count 2; the count is not written back to the order here.
            if (nLang == "EN") {
                listOf(
                    "================================================",
                    if (isTestReceipt) "*** [TEST REPRINT] ***" else "*** [REPRINT COPY] ***",
                    "Reprint Count: ${order.printCount + 1}",
                    "================================================"
                )
            } else if (nLang == "ZH") {
                listOf(
                    "================================================",
                    if (isTestReceipt) "*** [测试重打小票] ***" else "*** [重打小票 / REPRINT] ***",
                    "重打次数: ${order.printCount + 1}",
                    "================================================"
                )
            } else {
                listOf(
                    "================================================",
                    if (isTestReceipt) "*** [สำเนาทดสอบ / TEST REPRINT] ***" else "*** [สำเนา / REPRINT] ***",
                    "พิมพ์ซ้ำครั้งที่: ${order.printCount + 1}",
                    "================================================"
                )
            }
        } else {
            // A first print still gets a single rule, so this section is never empty and the
            // header is always set off from the info block.
            listOf("================================================")
        }

        // 3. Build Header Info
        val dateFormatter = ReceiptRenderer.bangkokDateFormatter()
        // The receipt shows the order's own timestamp, in epoch milliseconds, formatted in Bangkok
        // time, not the moment of printing.
        val dateStr = dateFormatter.format(Date(order.timestamp))

        // Checks run in a fixed order: unpaid first, then any method containing "PROMPT", then
        // "CREDIT", in any letter case. Anything else prints as cash. For example, "UNPAID_QR"
        // shows unpaid even if paymentStatus says otherwise, and an unknown method string shows as
        // cash.
        val paymentMethodDisplay = if (nLang == "EN") {
            if (order.paymentStatus == "UNPAID" || order.paymentMethod == "UNPAID_QR") "UNPAID"
            else if (order.paymentMethod == "PROMPTPAY" || order.paymentMethod.contains("PROMPT", ignoreCase = true)) "QR Transfer / PromptPay"
            else if (order.paymentMethod == "CREDIT_CARD" || order.paymentMethod.contains("CREDIT", ignoreCase = true)) "Credit Card"
            else "CASH"
        } else if (nLang == "ZH") {
            if (order.paymentStatus == "UNPAID" || order.paymentMethod == "UNPAID_QR") "未付款 (UNPAID)"
            else if (order.paymentMethod == "PROMPTPAY" || order.paymentMethod.contains("PROMPT", ignoreCase = true)) "扫码转账 / PromptPay QR"
            else if (order.paymentMethod == "CREDIT_CARD" || order.paymentMethod.contains("CREDIT", ignoreCase = true)) "信用卡 (Credit Card)"
            else "现金支付 (CASH)"
        } else {
            if (order.paymentStatus == "UNPAID" || order.paymentMethod == "UNPAID_QR") "ยังไม่ได้ชำระเงิน (UNPAID)"
            else if (order.paymentMethod == "PROMPTPAY" || order.paymentMethod.contains("PROMPT", ignoreCase = true)) "โอนเงิน / PromptPay QR"
            else if (order.paymentMethod == "CREDIT_CARD" || order.paymentMethod.contains("CREDIT", ignoreCase = true)) "บัตรเครดิต (Credit Card)"
            else "เงินสด (CASH)"
        }

        // A table containing the Thai takeaway word, or equal to "Takeaway" in any case, is shown
        // as takeaway in the chosen language.
        val displayTable = if (order.table.contains("กลับบ้าน") || order.table.equals("Takeaway", ignoreCase = true)) {
            if (nLang == "EN") "Takeaway"
            else if (nLang == "ZH") "打包外带 (Takeaway)"
            else "กลับบ้าน (Takeaway)"
        } else {
            // Otherwise the leading Thai table word is stripped and the rest is trimmed, so "โต๊ะ
            // 5" prints as "5". Text without that prefix is only trimmed.
            order.table.removePrefix("โต๊ะ").trim()
        }

        // A guest count of zero or less leaves the suffix empty rather than printing "(0 guests)".
        val guestsStr = if (order.guestCount > 0) {
            if (nLang == "EN") " (${order.guestCount} guests)"
            else if (nLang == "ZH") " (${order.guestCount} 位)"
            else " (${order.guestCount} ท่าน)"
        } else ""

        // Only the order number is wrapped here; the cashier, payment and tax-type lines are added
        // as they are and can run past 48 columns. The tax type prints the enum constant's name.
        val infoLines = buildList {
            if (nLang == "EN") {
                addAll(ReceiptRenderer.wrapText("Receipt No: ${order.orderNumber}", RECEIPT_WIDTH_80MM))
                addAll(buildTableAndDateLines(nLang, displayTable, guestsStr, dateStr, false))
                add(if (order.cashierName.isNotBlank()) "Cashier: ${order.cashierName}" else "Cashier: -")
                add("Payment: $paymentMethodDisplay")
                add("Tax Type: ${order.taxType.name}")
            } else if (nLang == "ZH") {
                addAll(ReceiptRenderer.wrapText("单号: ${order.orderNumber}", RECEIPT_WIDTH_80MM))
                addAll(buildTableAndDateLines(nLang, displayTable, guestsStr, dateStr, false))
                add(if (order.cashierName.isNotBlank()) "收银员: ${order.cashierName}" else "收银员: -")
                add("付款方式: $paymentMethodDisplay")
                add("税率类型: ${order.taxType.name}")
            } else {
                addAll(ReceiptRenderer.wrapText("เลขที่ใบเสร็จ: ${order.orderNumber}", RECEIPT_WIDTH_80MM))
                addAll(buildTableAndDateLines(nLang, displayTable, guestsStr, dateStr, false))
                add(if (order.cashierName.isNotBlank()) "แคชเชียร์: ${order.cashierName}" else "แคชเชียร์: -")
                add("การชำระ: $paymentMethodDisplay")
                add("ประเภทภาษี: ${order.taxType.name}")
            }
            add("------------------------------------------------")
        }

        // Only the item rows use this currency word. The cash rows in the totals always print
        // "THB" for Chinese, and the charge rows print "THB" for both English and Chinese.
        val currencyText = if (nLang == "EN") "THB" else if (nLang == "ZH") "泰铢" else "บาท"
        val itemHeaderText = if (nLang == "EN") "Item / Qty x Price" else if (nLang == "ZH") "菜品 / 数量 x 单价" else "รายการ / รายละเอียด"
        // The column heading is a formatRow, so its right label ends exactly at column 48 like the
        // amounts below it.
        val itemHeader = ReceiptRenderer.formatRow(itemHeaderText, if (nLang == "EN") "Amount (THB)" else if (nLang == "ZH") "小计 (THB)" else "รวม (บาท)", RECEIPT_WIDTH_80MM)

        val itemLines = buildList {
            add("------------------------------------------------")
            // Cancelled lines are skipped and numbering runs over the remaining lines from 1, so
            // the printed numbers have no gaps.
            val receiptItems = order.items.filter { it.kitchenStatus != "CANCELLED" }
            if (receiptItems.isNotEmpty()) {
                receiptItems.forEachIndexed { index, cartItem ->
                    val nameToPrint = "${index + 1}. ${MenuTranslationCatalog.resolveItemName(cartItem.menuItem, nLang)}"
                    // A long translated name wraps onto several lines. The amount row always
                    // follows as a separate line indented by three spaces.
                    addAll(ReceiptRenderer.wrapText(nameToPrint, RECEIPT_WIDTH_80MM))
                    val priceStr = MoneyUtil.formatSatang(cartItem.menuItem.priceSatang)
                    val lineTotalStr = MoneyUtil.formatSatang(cartItem.lineTotalSatang)
                    // The unit price comes from the menu item and the amount from the line total;
                    // both are printed as stored, with no multiplication done here.
                    val qtyPricePart = "   ${cartItem.quantity} x $priceStr $currencyText"
                    val rowStr = ReceiptRenderer.formatRow(qtyPricePart, "$lineTotalStr $currencyText", RECEIPT_WIDTH_80MM)
                    add(rowStr)
                }
            } else {
                // With no printable lines, a single placeholder row showing 0.00 keeps the section
                // in the same shape.
                val emptyQtyPath = if (nLang == "EN") "   (No items)" else if (nLang == "ZH") "   (暂无菜品)" else "   (ไม่มีข้อมูลรายการสินค้า)"
                add(ReceiptRenderer.formatRow(emptyQtyPath, "0.00 $currencyText", RECEIPT_WIDTH_80MM))
            }
            add("------------------------------------------------")
        }

        val totalLines = buildList {
            // isBillCheck = false selects the receipt's subtotal and grand-total labels.
            addAll(buildChargeTotalLines(nLang, order, isBillCheck = false))
            add(ReceiptRenderer.formatRow(if (nLang == "EN") "Payment Method:" else if (nLang == "ZH") "付款方式:" else "วิธีชำระเงิน:", paymentMethodDisplay, RECEIPT_WIDTH_80MM))
            // Cash received and change are printed only when a positive tendered amount is passed.
            // A null or zero tender prints neither row.
            if (cashTenderedSatang != null && cashTenderedSatang > 0) {
                val tenderStr = MoneyUtil.formatSatang(cashTenderedSatang)
                // A missing change value prints as 0.00, using formatSatang of zero.
                val changeStr = MoneyUtil.formatSatang(changeSatang ?: 0L)
                if (nLang == "EN") {
                    add(ReceiptRenderer.formatRow("Cash Received:", "$tenderStr THB", RECEIPT_WIDTH_80MM))
                    add(ReceiptRenderer.formatRow("Change:", "$changeStr THB", RECEIPT_WIDTH_80MM))
                } else if (nLang == "ZH") {
                    add(ReceiptRenderer.formatRow("实收现金 (Cash):", "$tenderStr THB", RECEIPT_WIDTH_80MM))
                    add(ReceiptRenderer.formatRow("找零 (Change):", "$changeStr THB", RECEIPT_WIDTH_80MM))
                } else {
                    add(ReceiptRenderer.formatRow("รับเงินสด (Cash):", "$tenderStr บาท", RECEIPT_WIDTH_80MM))
                    add(ReceiptRenderer.formatRow("เงินทอน (Change):", "$changeStr บาท", RECEIPT_WIDTH_80MM))
                }
            }
            add("------------------------------------------------")
        }

        // Only the first 8 characters of the order id are printed. Shorter ids are printed whole.
        val uidDisplay = if (order.orderId.length >= 8) order.orderId.substring(0, 8) else order.orderId
        val footerLines = buildList {
            if (nLang == "EN") {
                add("Order ID (UUID): $uidDisplay")
                // The pending-cloud line appears only for the exact status "PENDING_SYNC".
                if (order.syncStatus == "PENDING_SYNC") {
                    add("Sync Status: Saved Locally (Pending Cloud)")
                }
                // Reprints add a note that the sale is already recorded; this builder itself
                // records nothing.
                if (isReprint) {
                    add("Note: Duplicate copy - sales already recorded.")
                }
                add("THANK YOU FOR DINING WITH US!")
            } else if (nLang == "ZH") {
                add("订单编号 (UUID): $uidDisplay")
                if (order.syncStatus == "PENDING_SYNC") {
                    add("同步状态: 本地已保存 (待云端确认)")
                }
                if (isReprint) {
                    add("备注: 重打单据，金额已入账不会重复计算。")
                }
                add("谢谢惠顾，欢迎再次光临！/ THANK YOU")
            } else {
                add("รหัสออเดอร์ (UUID): $uidDisplay")
                if (order.syncStatus == "PENDING_SYNC") {
                    add("สถานะการเชื่อมต่อ: บันทึกในเครื่อง (รอยืนยัน Cloud)")
                }
                if (isReprint) {
                    add("หมายเหตุ: ยอดขายถูกบันทึกในระบบเรียบร้อยแล้ว ไม่สร้างยอดซ้ำ")
                }
                add("ขอบคุณที่มาอุดหนุนครับ / THANK YOU")
            }
        }

        // Print order is header, reprint banner, info, column heading, items, totals, footer. The
        // separate section fields hold the same lines.
        val allLines = mutableListOf<String>()
        allLines.addAll(headerLines)
        allLines.addAll(reprintInfoLines)
        allLines.addAll(infoLines)
        allLines.add(itemHeader)
        allLines.addAll(itemLines)
        allLines.addAll(totalLines)
        allLines.addAll(footerLines)

        // The arguments are positional and map in order onto storeHeaderLines, isReprint,
        // reprintHeaderLines, metadataLines, tableHeaderLine, itemLines, totalLines, footerLines
        // and allLines, so reordering either list swaps sections.
        return ReceiptPayload(
            headerLines,
            isReprint,
            reprintInfoLines,
            infoLines,
            itemHeader,
            itemLines,
            totalLines,
            footerLines,
            allLines
        )
    }

    /**
     * สร้างรูปแบบบิล (Check Bill / ใบเรียกเก็บเงิน) เพื่อใช้ดูยอดทานชิม และพิมพ์จ่ายเงิน
     */
    fun buildBillCheckSlipPayload(
        order: Order,
        promptPayId: String? = null,
        lang: String = "TH"
    ): BillCheckSlipPayload {
        // The same language rule as the receipt applies: only "EN" and "ZH" get their own text,
        // and everything else gets Thai.
        val nLang = MenuTranslationCatalog.normalizeLang(lang)
        // Test stores get test banners and the branch line. Other stores get a fixed two-line
        // header in which only the terminal id comes from the order.
        val isTestData = order.storeCode.startsWith("TEST")
        // Long ids containing '-' are UUIDs and are not shown on the slip
        val branchDisplay = if (order.branchId.length >= 32 && order.branchId.contains("-")) {
            "Store: ${order.storeCode} | POS: ${order.terminalId}"
        } else {
            "Branch ${order.branchId} (Store: ${order.storeCode} | POS: ${order.terminalId})"
        }
        
        // branchDisplay appears only in the test header, and it is English for every language.
        val headerLines = if (isTestData) {
            when (nLang) {
                "EN" -> listOf("*** LUMAPOS TEST BILL ***", "[TEST MODE - NOT TAX INVOICE]", "LUMAPOS RESTAURANT", branchDisplay)
                "ZH" -> listOf("*** LUMAPOS 测试预结单 ***", "[测试单据 - 非正式发票]", "LUMAPOS RESTAURANT", branchDisplay)
                else -> listOf("*** LUMAPOS TEST BILL ***", "[เอกสารทดสอบ - ห้ามใช้เป็นใบกำกับภาษี]", "LUMAPOS RESTAURANT (TEST MODE)", branchDisplay)
            }
        } else {
            when (nLang) {
                "EN" -> listOf("🍕 Sunleaf Kitchen - Riverside", "Main Branch | Terminal: ${order.terminalId}")
                "ZH" -> listOf("🍕 日叶厨房 (Riverside)", "总店 (Main Branch) | 收银台: ${order.terminalId}")
                else -> listOf("🍕 ครัวใบตะวัน ริมน้ำ", "สาขาหลัก (Main Branch) | จุดขาย: ${order.terminalId}")
            }
        }
        
        // The title block is framed by two rules in every language, so no extra separator is
        // needed before the info lines.
        val titleLines = when (nLang) {
            "EN" -> listOf(
                "================================================",
                "*** CHECK BILL / PRE-SETTLEMENT ***",
                "[Please review items - Not an official receipt]",
                "================================================"
            )
            "ZH" -> listOf(
                "================================================",
                "*** 预结账单 / CHECK BILL ***",
                "[请核对您的菜品明细 - 非正式收据]",
                "================================================"
            )
            else -> listOf(
                "================================================",
                "*** ใบเรียกเก็บเงิน / CHECK BILL ***",
                "[เอกสารตรวจสอบรายการ - ยังไม่ใช่ใบเสร็จรับเงิน]",
                "================================================"
            )
        }
        
        // Unlike the receipt, the bill check shows the current time when the slip is built, not
        // the order's timestamp.
        val dateStr = bangkokDateFormatter().format(Date())
        val isTakeaway = order.table.contains("กลับบ้าน") || order.table.equals("Takeaway", ignoreCase = true)
        val displayTable = if (isTakeaway) {
            when (nLang) {
                "EN" -> "Takeaway"
                "ZH" -> "打包外带 (Takeaway)"
                else -> "กลับบ้าน (Takeaway)"
            }
        } else {
            order.table.removePrefix("โต๊ะ").trim()
        }
        
        val guestsStr = if (order.guestCount > 0) {
            when (nLang) {
                "EN" -> " (${order.guestCount} guests)"
                "ZH" -> " (${order.guestCount} 位)"
                else -> " (${order.guestCount} ท่าน)"
            }
        } else ""
        
        // A blank cashier name, or one equal to the Thai text used as the cashier label, prints
        // "-" instead of a name.
        val cashierLine = when (nLang) {
            "EN" -> if (order.cashierName.isBlank() || order.cashierName == "แคชเชียร์") "Cashier: -" else "Cashier: ${order.cashierName}"
            "ZH" -> if (order.cashierName.isBlank() || order.cashierName == "แคชเชียร์") "收银员: -" else "收银员: ${order.cashierName}"
            else -> if (order.cashierName.isBlank() || order.cashierName == "แคชเชียร์") "แคชเชียร์: -" else "แคชเชียร์: ${order.cashierName}"
        }
        
        // The status line is always "unpaid". Nothing in the order is consulted for it.
        val infoLines = mutableListOf<String>()
        when (nLang) {
            "EN" -> {
                infoLines.addAll(wrapText("Bill No: ${order.orderNumber}", RECEIPT_WIDTH_80MM))
                // isBillCheck = true makes the fallback date label read "Time" in English and
                // Thai.
                infoLines.addAll(buildTableAndDateLines(nLang, displayTable, guestsStr, dateStr, true))
                infoLines.add(cashierLine)
                infoLines.add("Status: UNPAID (Pending Settlement)")
            }
            "ZH" -> {
                infoLines.addAll(wrapText("账单号: ${order.orderNumber}", RECEIPT_WIDTH_80MM))
                infoLines.addAll(buildTableAndDateLines(nLang, displayTable, guestsStr, dateStr, true))
                infoLines.add(cashierLine)
                infoLines.add("付款状态: 未付款 (待结账)")
            }
            else -> {
                infoLines.addAll(wrapText("เลขที่บิล: ${order.orderNumber}", RECEIPT_WIDTH_80MM))
                infoLines.addAll(buildTableAndDateLines(nLang, displayTable, guestsStr, dateStr, true))
                infoLines.add(cashierLine)
                infoLines.add("สถานะ: ยังไม่ได้ชำระเงิน (รอเช็คบิล)")
            }
        }
        infoLines.add("------------------------------------------------")
        
        // This is the same heading text as the receipt's column header.
        val headerRow = when (nLang) {
            "EN" -> formatRow("Item / Qty x Price", "Amount (THB)", RECEIPT_WIDTH_80MM)
            "ZH" -> formatRow("菜品 / 数量 x 单价", "小计 (THB)", RECEIPT_WIDTH_80MM)
            else -> formatRow("รายการ / รายละเอียด", "รวม (บาท)", RECEIPT_WIDTH_80MM)
        }
        
        val currencyText = when(nLang) {
            "EN" -> "THB"
            "ZH" -> "泰铢"
            else -> "บาท"
        }
        
        val itemLines = mutableListOf<String>()
        itemLines.add("------------------------------------------------")
        // Cancelled lines are skipped, as on the receipt, so the bill check and the receipt list
        // the same items.
        val billItems = order.items.filter { it.kitchenStatus != "CANCELLED" }
        if (billItems.isNotEmpty()) {
            billItems.forEachIndexed { index, item ->
                val translatedName = MenuTranslationCatalog.resolveItemName(item.menuItem, nLang)
                val itemNum = "${index + 1}. $translatedName"
                itemLines.addAll(wrapText(itemNum, RECEIPT_WIDTH_80MM))
                val unitPriceStr = MoneyUtil.formatSatang(item.menuItem.priceSatang)
                val totalItemBaht = MoneyUtil.formatSatang(item.lineTotalSatang)
                val itemStr = "   ${item.quantity} x $unitPriceStr $currencyText"
                val priceStr = "$totalItemBaht $currencyText"
                itemLines.add(formatRow(itemStr, priceStr, RECEIPT_WIDTH_80MM))
                // The bill check also prints each line's note, trimmed and wrapped under the item;
                // the receipt prints no notes.
                if (item.itemNote.isNotBlank()) {
                    val notePrefix = when (nLang) {
                        "EN" -> "   * Note: "
                        "ZH" -> "   * 备注: "
                        else -> "   * หมายเหตุ: "
                    }
                    itemLines.addAll(wrapText("$notePrefix${item.itemNote.trim()}", RECEIPT_WIDTH_80MM))
                }
            }
        } else {
            val noItemsText = when (nLang) {
                "EN" -> "   (No items)"
                "ZH" -> "   (暂无菜品)"
                else -> "   (ไม่มีข้อมูลรายการสินค้า)"
            }
            itemLines.add(formatRow(noItemsText, "0.00 $currencyText", RECEIPT_WIDTH_80MM))
        }
        itemLines.add("------------------------------------------------")
        
        // This formatted total is used only in the QR hint lines below.
        val totalStr = MoneyUtil.formatSatang(order.totalSatang)
        // The charge rows come back as a mutable list so the closing rule can be appended. They
        // become the payload's totalLines with that rule included.
        val chargeLines = buildChargeTotalLines(nLang, order, isBillCheck = true)
        chargeLines.add("------------------------------------------------")
        
        // สร้าง PromptPay Payload สำหรับการสแกน QR Code จ่ายเงินจริง
        val promptPayPayload = if (!promptPayId.isNullOrBlank() && order.totalSatang > 0) {
            // This runs only when a non-blank PromptPay id is given and the total is above zero.
            // The amount is converted from satang to baht before being passed to
            // PromptPayUtil.generatePayload.
            val totalBaht = MoneyUtil.satangToBaht(order.totalSatang)
            PromptPayUtil.generatePayload(promptPayId, totalBaht)
        } else null
        
        // Every footer ends with an equals rule, which is also the last line of allLines.
        val footerLines = mutableListOf<String>()
        when (nLang) {
            "EN" -> {
                footerLines.add("* Please check your items and total amount")
                footerLines.add("* Accepts Cash / PromptPay QR / Credit Card")
                footerLines.add("THANK YOU FOR DINING WITH US!")
                footerLines.add("================================================")
            }
            "ZH" -> {
                footerLines.add("* 请仔细核对您的菜品明细与应付总额")
                footerLines.add("* 支持现金 / 扫码转账 PromptPay / 信用卡支付")
                footerLines.add("谢谢惠顾，欢迎再次光临！/ THANK YOU")
                footerLines.add("================================================")
            }
            else -> {
                footerLines.add("* กรุณาตรวจสอบความถูกต้องของรายการอาหารและยอดเงิน")
                footerLines.add("* ชำระเงินได้ทั้ง เงินสด / สแกน QR โอนเงิน / บัตรเครดิต")
                footerLines.add("ขอบคุณที่มาอุดหนุนครับ / THANK YOU")
                footerLines.add("================================================")
            }
        }
        
        // The full list follows header, title, info, column heading, items, charges, optional QR
        // hint, footer.
        val fullLines = mutableListOf<String>()
        fullLines.addAll(headerLines)
        fullLines.addAll(titleLines)
        fullLines.addAll(infoLines)
        fullLines.add(headerRow)
        fullLines.addAll(itemLines)
        fullLines.addAll(chargeLines)
        
        // The QR hint lines exist only in allLines and have no separate field in the payload, so a
        // printer working from the section fields must rebuild them itself.
        if (promptPayPayload != null) {
            val qrHint = when (nLang) {
                "EN" -> listOf(
                    centerText("[Scan PromptPay QR to Pay]"),
                    centerText("Amount: $totalStr THB")
                )
                "ZH" -> listOf(
                    centerText("[请扫描 PromptPay 二维码付款]"),
                    centerText("应付金额: $totalStr THB")
                )
                else -> listOf(
                    centerText("[สแกน QR PromptPay เพื่อชำระเงิน]"),
                    centerText("ยอดชำระ: $totalStr บาท")
                )
            }
            // The hint lines are centred on 48 columns and are followed by a rule that separates
            // them from the footer.
            fullLines.addAll(qrHint)
            fullLines.add("------------------------------------------------")
        }
        
        fullLines.addAll(footerLines)
        
        // Named arguments tie each section to its field. totalLines includes the trailing rule
        // added above, and promptPayPayload is null when no QR should be shown.
        return BillCheckSlipPayload(
            storeHeaderLines = headerLines,
            billTitleLines = titleLines,
            metadataLines = infoLines,
            tableHeaderLine = headerRow,
            itemLines = itemLines,
            totalLines = chargeLines,
            promptPayPayload = promptPayPayload,
            footerLines = footerLines,
            allLines = fullLines
        )
    }

    /**
     * สร้างโครงสร้างคำสั่งปรินต์ใบสั่งครัว (Kitchen Ticket)
     * รองรับสถานีแยกกัน, หมายเหตุรายการ, หมายเหตุทั้งบิล และ Job Ref / Claim
     */
    fun buildKitchenTicketPayload(
        order: Order,
        jobId: String,
        claimId: String,
        isReprint: Boolean,
        reprintCount: Int,
        round: Int,
        itemsToPrint: List<CartItem>?,
        stationName: String? = null,
    ): KitchenTicketPayload {
        // As elsewhere, a "TEST" store-code prefix switches to the test header wording.
        val isTest = order.storeCode.startsWith("TEST")
        
        // 1. สร้าง Header สำหรับใบสั่งครัว
        val roundSuffix = if (round > 1) " (รอบที่ $round)" else ""
        // The station name appears in the title line when given. A separate station line is added
        // to the full ticket further down.
        val stName = if (!stationName.isNullOrBlank()) " - $stationName" else ""
        
        // The round suffix appears only from round 2 on, so round 1 and any lower value print no
        // round text.
        val header = if (isTest) {
            listOf(
                "*** [ใบสั่งครัว QR ORDER$stName - TEST$roundSuffix] ***",
                "[เอกสารใบสั่งครัวสำหรับห้องครัว - ไม่ใช่ใบเสร็จรับเงิน]",
            )
        } else {
            listOf(
                "*** [ใบสั่งครัว KITCHEN TICKET$stName$roundSuffix] ***",
                "[เอกสารใบสั่งครัวสำหรับห้องครัว - ไม่ใช่ใบเสร็จรับเงิน]",
            )
        }

        // 2. สร้ำง Reprint Marker
        val printCount = if (reprintCount <= 0) 1 else reprintCount
        // A reprint count of zero or less is shown as 1. When isReprint is false the count is not
        // printed, and the payload gets reprintCount 0.
        val reprintBannerLines = if (isReprint) {
            listOf(
                "================================================",
                "*** [ใบสั่งครัวพิมพ์ซ้ำ / KITCHEN REPRINT] ***",
                "พิมพ์ซ้ำครั้งที่: $printCount",
                "================================================",
            )
        } else {
            listOf("================================================")
        }

        // 3. สร้ำง Table Info
        val tableInfo = if (order.table.contains("กลับบ้าน") || order.table.equals("Takeaway", ignoreCase = true)) {
            "กลับบ้าน / TAKEAWAY"
        } else {
            "โต๊ะ / TABLE: ${order.table.removePrefix("โต๊ะ").trim()}${if (order.guestCount > 0) " (${order.guestCount} ท่าน)" else ""}"
        }

        // 4. สร้ำง Header Metadata
        val dateFormat = bangkokDateFormatter()
        // The ticket shows the order's timestamp in Bangkok time.
        val dateStr = dateFormat.format(Date(order.timestamp))
        
        // The same rule as the receipt: a branch id of at least 32 characters containing a dash is
        // hidden and only the store code is shown.
        val displayShopName = if (order.branchId.length >= 32 && order.branchId.contains("-")) {
            "ร้าน: ${order.storeCode}"
        } else {
            "สาขา: ${order.branchId} (ร้าน: ${order.storeCode})"
        }

        // A blank cashier, or the Thai default cashier label, yields null, and listOfNotNull then
        // drops the line completely instead of printing "-".
        val displayCashierName = if (order.cashierName.isNotBlank() && order.cashierName != "แคชเชียร์") {
            "ผู้รับออเดอร์: ${order.cashierName}"
        } else {
            null
        }

        // Each metadata line is wrapped to 48 columns separately, and the results are joined into
        // one mutable list so the closing rule can be appended.
        val headerInfo = listOfNotNull(
            "เลขที่ออเดอร์: ${order.orderNumber}",
            "เวลาสั่ง: $dateStr",
            displayCashierName,
            displayShopName,
            "จุดขาย POS: ${order.terminalId}",
            "สถานะชำระเงิน: ยังไม่ได้ชำระเงิน (UNPAID QR ORDER)"
        ).flatMapTo(mutableListOf()) { wrapText(it, RECEIPT_WIDTH_80MM) }
        headerInfo.add("------------------------------------------------")

        // 5. สร้ำง Itemized Areas (List ของรายการสินค้าและหมายเหตุเฉพาะรายการ)
        val itemsList = mutableListOf<String>()
        // The item area begins with its own column heading and rule; both are part of the
        // payload's itemLines.
        itemsList.add(formatRow("จำนวน x รายการอาหาร", "รายการสั่งครัว", RECEIPT_WIDTH_80MM))
        itemsList.add("------------------------------------------------")
        
        // When itemsToPrint is null, every order line is printed. No kitchen-status filter is
        // applied to either list here.
        val targetItems = itemsToPrint ?: order.items
        if (targetItems.isNotEmpty()) {
            targetItems.forEachIndexed { index, item ->
                val itemText = "[x${item.quantity}] ${index + 1}. ${item.menuItem.name}"
                // Items use the menu item's own name with no translation, and wrap at 36 columns.
                // A line reads "[x2] 1. name", with numbering from 1 over the printed list.
                itemsList.addAll(wrapText(itemText, 36))
                
                // Notes are trimmed, prefixed with an indented Thai note label, and wrapped at 36
                // columns under their item.
                if (item.itemNote.isNotBlank()) {
                    itemsList.addAll(wrapText("   * หมายเหตุ: ${item.itemNote.trim()}", 36))
                }
            }
        } else {
            // An empty list prints a single Thai placeholder line instead of leaving the area
            // blank.
            itemsList.add("   (ไม่มีรายการอาหาร)")
        }
        itemsList.add("------------------------------------------------")

        // 6. สร้ำง Customer Note (หมายเหตุทั้งบิลของ QR ลูกค้า)
        val customerNoteList = mutableListOf<String>()
        // The whole-bill customer note section exists only when the note is non-blank; otherwise
        // customerNoteLines is empty.
        if (order.customerNote.isNotBlank()) {
            customerNoteList.add("หมายเหตุทั้งบิล (Customer Note):")
            customerNoteList.addAll(wrapText("   ${order.customerNote.trim()}", 36))
            customerNoteList.add("------------------------------------------------")
        }

        // 7. สร้ำง Job Ref & Footer
        val shortJobRef = if (jobId.length >= 12) jobId.substring(0, 12) else jobId
        // The job and claim ids are cut to their first 12 characters for the reference line.
        // Shorter ids are printed whole.
        val shortClaim = if (claimId.length >= 12) claimId.substring(0, 12) else claimId
        
        // The footer always says the ticket is not a bill and is unpaid. The authorized-reprint
        // line is added only for reprints.
        val footer = mutableListOf<String>()
        footer.add("Job Ref: $shortJobRef | Claim: $shortClaim")
        if (isReprint) {
            footer.add("เอกสารพิมพ์ซ้ำโดยได้รับอนุมัติจากพนักงาน (Authorized Reprint)")
        }
        footer.add("*** ใบสั่งครัวเท่านั้น (ห้ามใช้เรียกเก็บเงิน/ไม่ใช่ใบกำกับภาษี) ***")
        footer.add("สถานะบิล: UNPAID (รอชำระเงินที่แคชเชียร์)")

        // Print order is header, reprint banner, table line, optional station lines, metadata,
        // items, customer note, footer.
        val fullTicket = mutableListOf<String>()
        fullTicket.addAll(header)
        fullTicket.addAll(reprintBannerLines)
        fullTicket.add(tableInfo)
        // The station line and its rule exist only in allLines; no payload field carries them
        // separately.
        if (!stationName.isNullOrBlank()) {
            fullTicket.add("สเตชั่น / แผนก: $stationName")
            fullTicket.add("------------------------------------------------")
        }
        fullTicket.addAll(headerInfo)
        fullTicket.addAll(itemsList)
        fullTicket.addAll(customerNoteList)
        fullTicket.addAll(footer)

        // The arguments are positional: reprintCount receives printCount only for reprints and 0
        // otherwise, and tableInfo fills tableBannerLine.
        return KitchenTicketPayload(
            header,
            isReprint,
            if (isReprint) printCount else 0,
            reprintBannerLines,
            tableInfo,
            headerInfo,
            itemsList,
            customerNoteList,
            footer,
            fullTicket
        )
    }

    // Shift receipt (X or Z report) as a payload of printable lines and money values.
    fun renderShiftReport(shift: PosShiftEntity, branchName: String, isZReport: Boolean): ShiftReceiptPayload {
        // Both shift times are formatted in Bangkok time with the default pattern.
        val sdf = bangkokDateFormatter()
        val openedAtStr = sdf.format(Date(shift.openedAtTimestamp))
        // The close time is null while the shift has no close timestamp. It stays null in the
        // payload too.
        val closedAtStr = shift.closedAtTimestamp?.let { sdf.format(Date(it)) }

        // The report title is the only header line that differs between X and Z, apart from the
        // close-time or status line below.
        val reportTitle = if (isZReport) "ใบสรุปยอดปิดรอบสิ้นวัน (Z-REPORT)" else "ใบสรุปยอดระหว่างรอบ (X-REPORT)"
        val header = mutableListOf<String>()
        header.add("================================================")
        header.add(centerText(reportTitle, RECEIPT_WIDTH_80MM))
        header.add(centerText("NORTHWIND SMART RESTAURANT POS", RECEIPT_WIDTH_80MM))
        header.add("================================================")
        header.add("สาขา: $branchName (${shift.storeCode} / ${shift.branchId})")
        header.add("เครื่องคิดเงิน (Terminal): ${shift.terminalId}")
        header.add("แคชเชียร์: ${shift.cashierName}")
        // The shift number is zero-padded to four digits with a US locale so the digits are ASCII:
        // 7 prints "#0007", and numbers above 9999 print in full.
        header.add("รอบขายที่: #${String.format(Locale.US, "%04d", shift.shiftNumber)} (ID: ${shift.shiftId})")
        header.add("เวลาเปิดรอบ: $openedAtStr")
        // The close time prints only for a Z report that has a close timestamp. Every other case,
        // including a Z report without one, prints the active-shift status line.
        if (isZReport && closedAtStr != null) {
            header.add("เวลาปิดรอบ: $closedAtStr")
        } else {
            header.add("สถานะรอบ: กำลังเปิดขาย (Active Shift)")
        }
        header.add("------------------------------------------------")

        val salesSummary = mutableListOf<String>()
        salesSummary.add(centerText("--- สรุปยอดขายแยกตามประเภทการชำระเงิน ---", RECEIPT_WIDTH_80MM))
        salesSummary.add("------------------------------------------------")
        
        // All amounts and counts come straight from the shift entity; nothing is summed here.
        val cashSalesStr = MoneyUtil.formatSatang(shift.cashSalesSatang)
        val ppSalesStr = MoneyUtil.formatSatang(shift.promptPaySalesSatang)
        val ccSalesStr = MoneyUtil.formatSatang(shift.creditCardSalesSatang)
        val totalSalesStr = MoneyUtil.formatSatang(shift.totalSalesSatang)
        
        salesSummary.add(formatRow("💵 เงินสด (CASH) [${shift.cashOrderCount} บิล]:", "$cashSalesStr บาท", RECEIPT_WIDTH_80MM))
        salesSummary.add(formatRow("📲 โอน/PromptPay [${shift.promptPayOrderCount} บิล]:", "$ppSalesStr บาท", RECEIPT_WIDTH_80MM))
        salesSummary.add(formatRow("💳 บัตรเครดิต [${shift.creditCardOrderCount} บิล]:", "$ccSalesStr บาท", RECEIPT_WIDTH_80MM))
        salesSummary.add("------------------------------------------------")
        // The total row shows the shift's stored totals, not the sum of the three rows above, so
        // any other payment types counted in the total are not listed separately.
        salesSummary.add(formatRow("💰 ยอดขายรวมสุทธิ [${shift.totalOrderCount} บิล]:", "$totalSalesStr บาท", RECEIPT_WIDTH_80MM))
        salesSummary.add("================================================")

        val cashDrawer = mutableListOf<String>()
        cashDrawer.add(centerText("--- ตรวจสอบเงินสดในลิ้นชัก (Cash Drawer) ---", RECEIPT_WIDTH_80MM))
        cashDrawer.add("------------------------------------------------")
        val startingCashStr = MoneyUtil.formatSatang(shift.startingCashSatang)
        // The expected cash is read from the entity. The float and cash-sales rows above it are
        // shown as its parts but are not added up here.
        val expectedCashStr = MoneyUtil.formatSatang(shift.expectedCashSatang)
        
        cashDrawer.add(formatRow("เงินทอนเริ่มต้นในเก๊ะ (Float):", "$startingCashStr บาท", RECEIPT_WIDTH_80MM))
        cashDrawer.add(formatRow("บวก ยอดขายเงินสดรับเข้า:", "$cashSalesStr บาท", RECEIPT_WIDTH_80MM))
        cashDrawer.add("------------------------------------------------")
        cashDrawer.add(formatRow("เงินสดที่ควรมีในลิ้นชัก:", "$expectedCashStr บาท", RECEIPT_WIDTH_80MM))

        // The counted-cash and difference rows appear only on a Z report whose actual count is
        // set.
        if (isZReport && shift.actualCashCountedSatang != null) {
            val actualStr = MoneyUtil.formatSatang(shift.actualCashCountedSatang)
            // A missing difference value prints as 0.00 with the "exact" status.
            val diffSatang = shift.cashDifferenceSatang ?: 0L
            val diffStr = MoneyUtil.formatSatang(diffSatang)
            // Positive means over and gets a "+" prefix in the status; negative means short. The
            // amount column shows formatSatang of the signed value in both cases.
            val diffStatus = when {
                diffSatang == 0L -> "(เงินตรงพอดี)"
                diffSatang > 0L -> "(เงินเกิน +$diffStr)"
                else -> "(เงินขาด $diffStr)"
            }
            cashDrawer.add(formatRow("เงินสดนับได้จริงตอนปิดรอบ:", "$actualStr บาท", RECEIPT_WIDTH_80MM))
            cashDrawer.add(formatRow("ส่วนต่าง $diffStatus:", "$diffStr บาท", RECEIPT_WIDTH_80MM))
        }
        cashDrawer.add("================================================")

        val footer = mutableListOf<String>()
        // Shift notes are indented by three spaces and wrapped to 48 columns under a heading,
        // followed by a rule. With blank notes, the footer starts at the signature lines.
        if (shift.notes.isNotBlank()) {
            footer.add("หมายเหตุ:")
            wrapText("   ${shift.notes}", RECEIPT_WIDTH_80MM).forEach { footer.add(it) }
            footer.add("------------------------------------------------")
        }
        // Empty strings print blank lines that leave room for the two handwritten signatures.
        footer.add("")
        footer.add("ลงชื่อ...................................")
        footer.add("     ( ผู้จัดการร้าน / ผู้ตรวจสอบ )")
        footer.add("")
        footer.add("ลงชื่อ...................................")
        footer.add("     ( แคชเชียร์ผู้ปิดรอบ )")
        footer.add("")
        footer.add(centerText("*** NORTHWIND CLOUD RESTAURANT POS ***", RECEIPT_WIDTH_80MM))
        footer.add("================================================")

        // allLines is header, sales summary, cash drawer, footer, which are the same lists
        // returned in the matching fields.
        val allEscPosLines = mutableListOf<String>()
        allEscPosLines.addAll(header)
        allEscPosLines.addAll(salesSummary)
        allEscPosLines.addAll(cashDrawer)
        allEscPosLines.addAll(footer)

        // The arguments are positional and follow the ShiftReceiptPayload field order. Money is
        // passed through satangToBaht, and the nullable actual-count and difference values stay
        // null when unset.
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

    /**
     * Renders the daily dashboard summary as a 48-column Thai report: key figures, sales by
     * payment type, then ranked best sellers. It returns both the lines and the figures converted
     * to baht.
     */
    fun renderDailyDashboardReport(
        summary: DailyDashboardManager.DailyDashboardSummary,
        storeCode: String,
        branchName: String,
        terminalId: String
    ): DailyDashboardReceiptPayload {
        // The print time is the current time in Bangkok, while the data date is the summary's own
        // preformatted text.
        val printedFormatter = bangkokDateFormatter()
        val printedAtText = printedFormatter.format(Date())

        val lines = mutableListOf<String>()
        lines.add("================================================")
        lines.add(centerText("RIVERBEND RESTAURANT POS", RECEIPT_WIDTH_80MM))
        lines.add(centerText("📊 สรุปยอดขาย & แดชบอร์ดรายวัน", RECEIPT_WIDTH_80MM))
        lines.add(centerText("(DAILY OPERATIONS & SALES DASHBOARD)", RECEIPT_WIDTH_80MM))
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
        // One decimal with a US locale: an average of 2.46 guests prints "2.5", always with a dot
        // as the decimal separator.
        val avgG = String.format(Locale.US, "%.1f ท่าน/โต๊ะ", summary.avgGuestsPerTable)

        lines.add(centerText("--- ภาพรวมผลการดำเนินงาน (Key Performance) ---", RECEIPT_WIDTH_80MM))
        lines.add("------------------------------------------------")
        // Net food, service charge and VAT appear only in these lines. The payload carries none of
        // them as separate values.
        lines.add(formatRow("💰 ยอดขายรวมสุทธิ:", "$totalSales บาท", RECEIPT_WIDTH_80MM))
        lines.add(formatRow("  🍽️ ค่าอาหารสุทธิ:", "$netFood บาท", RECEIPT_WIDTH_80MM))
        lines.add(formatRow("  🛎️ Service Charge (${summary.serviceChargeOrdersCount} บิล):", "$sc บาท", RECEIPT_WIDTH_80MM))
        lines.add(formatRow("  🏛️ ภาษี VAT 7% (${summary.vatOrdersCount} บิล):", "$vat บาท", RECEIPT_WIDTH_80MM))
        lines.add(formatRow("🧾 จำนวนบิลที่ชำระแล้ว:", "${summary.totalOrdersCount} บิล", RECEIPT_WIDTH_80MM))
        lines.add(formatRow("👥 จำนวนลูกค้ารวม:", "${summary.totalGuestsCount} ท่าน", RECEIPT_WIDTH_80MM))
        lines.add(formatRow("👤 ยอดเฉลี่ยต่อหัว (Per Head):", "$perHead บาท", RECEIPT_WIDTH_80MM))
        lines.add(formatRow("🧾 ยอดเฉลี่ยต่อบิล (Per Bill):", "$perBill บาท", RECEIPT_WIDTH_80MM))
        lines.add(formatRow("👥 เฉลี่ยลูกค้าต่อโต๊ะ:", avgG, RECEIPT_WIDTH_80MM))

        lines.add("================================================")
        lines.add(centerText("--- สรุปยอดขายแยกประเภทการชำระเงิน ---", RECEIPT_WIDTH_80MM))
        lines.add("------------------------------------------------")

        val cashSales = MoneyUtil.formatSatang(summary.cashSalesSatang)
        val promptPaySales = MoneyUtil.formatSatang(summary.promptPaySalesSatang)
        val creditCardSales = MoneyUtil.formatSatang(summary.creditCardSalesSatang)

        lines.add(formatRow("💵 เงินสด (CASH) [${summary.cashOrderCount} บิล]:", "$cashSales บาท", RECEIPT_WIDTH_80MM))
        lines.add(formatRow("📱 สแกน QR (PromptPay) [${summary.promptPayOrderCount} บิล]:", "$promptPaySales บาท", RECEIPT_WIDTH_80MM))
        lines.add(formatRow("💳 บัตรเครดิต [${summary.creditCardOrderCount} บิล]:", "$creditCardSales บาท", RECEIPT_WIDTH_80MM))

        // The "other" payment row appears only when that amount is above zero.
        if (summary.otherSalesSatang > 0) {
            val otherSales = MoneyUtil.formatSatang(summary.otherSalesSatang)
            lines.add(formatRow("🏷️ อื่นๆ [${summary.otherOrderCount} บิล]:", "$otherSales บาท", RECEIPT_WIDTH_80MM))
        }

        lines.add("================================================")
        lines.add(centerText("--- 🏆 สินค้าขายดีประจำวัน (Top Sellers) ---", RECEIPT_WIDTH_80MM))
        lines.add("------------------------------------------------")
        // With no best sellers, one centred placeholder line replaces the list.
        if (summary.bestSellers.isEmpty()) {
            lines.add(centerText("(ยังไม่มีรายการขายในวันที่ระบุ)", RECEIPT_WIDTH_80MM))
        } else {
            for (item in summary.bestSellers) {
                val revStr = MoneyUtil.formatSatang(item.totalRevenueSatang)
                // The share is printed with one decimal and a literal percent sign: 12.34 prints
                // "12.3%".
                val pctStr = String.format(Locale.US, "%.1f%%", item.percentageOfTotal)
                lines.add("${item.rank}. ${item.menuItemName}")
                // Each best seller takes two lines: rank and name, then quantity with revenue and
                // share aligned right.
                lines.add(formatRow("   จำนวน: ${item.quantity} จาน", "$revStr บาท ($pctStr)", RECEIPT_WIDTH_80MM))
            }
        }

        lines.add("================================================")
        lines.add(centerText("*** RIVERBEND CLOUD RESTAURANT POS ***", RECEIPT_WIDTH_80MM))
        lines.add("================================================")

        // Positional arguments in DailyDashboardReceiptPayload field order, with sales and
        // averages converted from satang to baht.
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
     * Lists every paid bill of the summary day with its time and payment method, followed by
     * per-method totals. It reuses the dashboard payload type, and its parameters have default
     * store, branch and terminal values.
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
        lines.add(centerText("RIVERBEND RESTAURANT POS", RECEIPT_WIDTH_80MM))
        lines.add(centerText("🧾 รายละเอียดยอดรับรายบิลประจำวัน", RECEIPT_WIDTH_80MM))
        lines.add(centerText("(DAILY PAID BILLS DETAIL)", RECEIPT_WIDTH_80MM))
        lines.add("================================================")
        lines.add("ร้าน: $branchName ($storeCode)")
        lines.add("วันที่สรุปข้อมูล: ${summary.dateFormatted}")
        lines.add("เวลาพิมพ์รายงาน: $printedAtText")
        lines.add("เครื่อง POS: $terminalId")
        lines.add("------------------------------------------------")
        lines.add(formatRow("บิล / โต๊ะ (เวลา | ชำระ)", "ยอดเงิน (บาท)", RECEIPT_WIDTH_80MM))
        lines.add("------------------------------------------------")

        // An empty paid-bill list prints a single centred placeholder in place of the rows.
        if (summary.paidBills.isEmpty()) {
            lines.add(centerText("(ยังไม่มีบิลที่ชำระเงินในวันนี้)", RECEIPT_WIDTH_80MM))
        } else {
            summary.paidBills.forEachIndexed { index, bill ->
                val billTotalStr = MoneyUtil.formatSatang(bill.totalSatang)
                // Bill numbers run from 1 in the summary's list order. The right column shows only
                // the amount, without a currency word.
                lines.add(formatRow("${index + 1}. #${bill.billNo} | ${bill.tableLabel}", billTotalStr, RECEIPT_WIDTH_80MM))
                // The second line of each bill is indented by three spaces and is not wrapped.
                lines.add("   ${bill.timeFormatted} น. | ${bill.paymentMethod}")
            }
        }

        lines.add("================================================")
        lines.add(formatRow("จำนวนบิลทั้งหมด:", "${summary.totalOrdersCount} บิล", RECEIPT_WIDTH_80MM))
        lines.add(formatRow("💵 เงินสด (${summary.cashOrderCount} บิล):", "${MoneyUtil.formatSatang(summary.cashSalesSatang)} บาท", RECEIPT_WIDTH_80MM))
        lines.add(formatRow("📱 โอน QR (${summary.promptPayOrderCount} บิล):", "${MoneyUtil.formatSatang(summary.promptPaySalesSatang)} บาท", RECEIPT_WIDTH_80MM))
        lines.add(formatRow("💳 บัตรเครดิต (${summary.creditCardOrderCount} บิล):", "${MoneyUtil.formatSatang(summary.creditCardSalesSatang)} บาท", RECEIPT_WIDTH_80MM))
        // As in the dashboard, the "other" row appears only for a positive amount.
        if (summary.otherSalesSatang > 0) {
            lines.add(formatRow("🏷️ อื่นๆ (${summary.otherOrderCount} บิล):", "${MoneyUtil.formatSatang(summary.otherSalesSatang)} บาท", RECEIPT_WIDTH_80MM))
        }
        lines.add("------------------------------------------------")
        lines.add(formatRow("💰 ยอดขายรวมสุทธิ:", "${MoneyUtil.formatSatang(summary.totalSalesSatang)} บาท", RECEIPT_WIDTH_80MM))
        lines.add("================================================")
        lines.add(centerText("*** RIVERBEND CLOUD RESTAURANT POS ***", RECEIPT_WIDTH_80MM))
        lines.add("================================================")

        // The payload is the same shape as the dashboard's and still carries the summary's best
        // sellers, although this report does not print them.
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
     * Every character in these four ranges counts as two columns in getCharVisualWidth; any
     * character outside them and outside the Thai mark set counts as one.
     */
    fun isCjkChar(c: Char): Boolean {
        return (c in '\u4E00'..'\u9FFF') || // Common Han/CJK
               (c in '\u3400'..'\u4DBF') || // CJK Ext A
               (c in '\u3000'..'\u303F') || // CJK Punctuations
               (c in '\uFF00'..'\uFFEF')    // Full-width forms
    }

    /**
     * Characters matched here count zero columns, so a Thai consonant with a vowel or tone mark
     * above or below it occupies a single column in every width calculation.
     */
    fun isThaiCombiningChar(c: Char): Boolean {
        return c == '\u0E31' || // Mai Han-Akat
               (c in '\u0E34'..'\u0E39') || // Sara I to Sara Uu
               c == '\u0E3A' ||  // Phinthu
               (c in '\u0E47'..'\u0E4E')    // Maitaikhu, Mai Ek, Mai Tho, Mai Tri, Mai Chattawa, etc.
    }

    /**
     * Everything the check slip receipt needs to render: its lines grouped by section,
     * plus an optional PromptPay payload.
     */
    data class BillCheckSlipPayload(
        val storeHeaderLines: List<String>,
        val billTitleLines: List<String>,
        val metadataLines: List<String>,
        val tableHeaderLine: String,
        val itemLines: List<String>,
        val totalLines: List<String>,
        val promptPayPayload: String?,
        val footerLines: List<String>,
        val allLines: List<String>
    )

    /**
     * Everything the Daily Dashboard receipt needs to render: the day's figures,
     * best sellers and the prepared lines.
     *
     * @property dateFormatted the day the figures belong to, already formatted by the caller.
     * @property printedAtFormatted when this specific print was made.
     */
    data class DailyDashboardReceiptPayload(
        val dateFormatted: String,
        val storeCode: String,
        val branchName: String,
        val terminalId: String,
        val printedAtFormatted: String,
        val totalSalesBaht: Double,
        val totalOrderCount: Int,
        val totalGuestCount: Int,
        val avgPerBillBaht: Double,
        val avgPerHeadBaht: Double,
        val avgGuestsPerTable: Double,
        val cashSalesBaht: Double,
        val cashOrderCount: Int,
        val promptPaySalesBaht: Double,
        val promptPayOrderCount: Int,
        val creditCardSalesBaht: Double,
        val creditCardOrderCount: Int,
        val bestSellers: List<DailyDashboardManager.BestSellerItem>,
        val allLines: List<String>
    )

    // Nested payload types that hold the line groups for kitchen tickets and customer receipts.
    data class ReceiptPayload(
        val storeHeaderLines: List<String>,
        val isReprint: Boolean,
        val reprintHeaderLines: List<String>,
        val metadataLines: List<String>,
        val tableHeaderLine: String,
        val itemLines: List<String>,
        val totalLines: List<String>,
        val footerLines: List<String>,
        val allLines: List<String>,
    )

    /**
     * Payload for a kitchen ticket (bếp).
     *
     * [tableBannerLine] is the table banner line and is always present.
     *
     * [reprintBannerLines] / [isReprint] mirror the customer receipt, with
     * [reprintCount] counting the reprints.
     *
     * [customerNoteLines] carries the customer note lines.
     *
     * [metadataLines] carries the compact subtitle lines.
     */
    data class KitchenTicketPayload(
        val headerLines: List<String>,
        val isReprint: Boolean,
        val reprintCount: Int,
        val reprintBannerLines: List<String>,
        val tableBannerLine: String,
        val metadataLines: List<String>,
        val itemLines: List<String>,
        val customerNoteLines: List<String>,
        val footerLines: List<String>,
        val allLines: List<String>,
    )

    /**
     * The plain-data snapshot a shift receipt is rendered from (the X-Report or Z-Report).
     *
     * @param isZReport `true` for the Z-Report; `false` for an interim X-Report.
     */
    data class ShiftReceiptPayload(
        val isZReport: Boolean,
        val shiftNumber: Long,
        val storeCode: String,
        val branchName: String,
        val terminalId: String,
        val cashierName: String,
        val openedAtFormatted: String,
        val closedAtFormatted: String?,
        val startingCashBaht: Double,
        val cashSalesBaht: Double,
        val cashOrderCount: Int,
        val promptPaySalesBaht: Double,
        val promptPayOrderCount: Int,
        val creditCardSalesBaht: Double,
        val creditCardOrderCount: Int,
        val totalSalesBaht: Double,
        val totalOrderCount: Int,
        val expectedCashBaht: Double,
        val actualCashBaht: Double?,
        val differenceBaht: Double?,
        val notes: String,
        val headerLines: List<String>,
        val summaryLines: List<String>,
        val reconciliationLines: List<String>,
        val footerLines: List<String>,
        val allLines: List<String>,
    )
}
