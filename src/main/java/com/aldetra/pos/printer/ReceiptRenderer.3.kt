package com.aldetra.pos.printer

import com.aldetra.pos.data.model.Order
import com.aldetra.pos.qr.PromptPayUtil
import com.aldetra.pos.util.MoneyUtil
import java.util.Date

object ReceiptRenderer {

    /**
     * สร้างรูปแบบบิล (Check Bill / ใบเรียกเก็บเงิน) เพื่อใช้ดูยอดทานชิม และพิมพ์จ่ายเงิน
     */
    fun buildBillCheckSlipPayload(
        order: Order,
        promptPayId: String? = null,
        lang: String = "TH"
    ): BillCheckSlipPayload {
        // Every language switch below treats any value other than "EN" or "ZH" as Thai.
        val nLang = MenuTranslationCatalog.normalizeLang(lang)
        // A test store is detected by a case-sensitive "TEST" prefix on storeCode. Only test bills
        // show branchDisplay; live bills print fixed store names and just the terminal id.
        val isTestData = order.storeCode.startsWith("TEST")
        // Long ids containing '-' are UUIDs and are not shown on the slip
        val branchDisplay = if (order.branchId.length >= 32 && order.branchId.contains("-")) {
            "Store: ${order.storeCode} | POS: ${order.terminalId}"
        } else {
            "Branch ${order.branchId} (Store: ${order.storeCode} | POS: ${order.terminalId})"
        }
        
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
        
        // The slip shows the time it was rendered, not the time the order was placed.
        val dateStr = bangkokDateFormatter().format(Date())
        // A table counts as takeaway if it contains the Thai takeaway word or equals "Takeaway" in
        // any case. Other table names lose the leading table prefix and surrounding spaces.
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
        
        // A guest count of zero or less leaves out the guest suffix entirely.
        val guestsStr = if (order.guestCount > 0) {
            when (nLang) {
                "EN" -> " (${order.guestCount} guests)"
                "ZH" -> " (${order.guestCount} 位)"
                else -> " (${order.guestCount} ท่าน)"
            }
        } else ""
        
        // A blank cashier name, or the generic placeholder name, prints as "-".
        val cashierLine = when (nLang) {
            "EN" -> if (order.cashierName.isBlank() || order.cashierName == "แคชเชียร์") "Cashier: -" else "Cashier: ${order.cashierName}"
            "ZH" -> if (order.cashierName.isBlank() || order.cashierName == "แคชเชียร์") "收银员: -" else "收银员: ${order.cashierName}"
            else -> if (order.cashierName.isBlank() || order.cashierName == "แคชเชียร์") "แคชเชียร์: -" else "แคชเชียร์: ${order.cashierName}"
        }
        
        val infoLines = mutableListOf<String>()
        when (nLang) {
            "EN" -> {
                // Text is wrapped at 48 columns, the same width as the divider lines, so long bill
                // numbers never run past the paper edge.
                infoLines.addAll(wrapText("Bill No: ${order.orderNumber}", 48))
                infoLines.addAll(buildTableAndDateLines(nLang, displayTable, guestsStr, dateStr, true))
                infoLines.add(cashierLine)
                infoLines.add("Status: UNPAID (Pending Settlement)")
            }
            "ZH" -> {
                infoLines.addAll(wrapText("账单号: ${order.orderNumber}", 48))
                infoLines.addAll(buildTableAndDateLines(nLang, displayTable, guestsStr, dateStr, true))
                infoLines.add(cashierLine)
                infoLines.add("付款状态: 未付款 (待结账)")
            }
            else -> {
                infoLines.addAll(wrapText("เลขที่บิล: ${order.orderNumber}", 48))
                infoLines.addAll(buildTableAndDateLines(nLang, displayTable, guestsStr, dateStr, true))
                infoLines.add(cashierLine)
                infoLines.add("สถานะ: ยังไม่ได้ชำระเงิน (รอเช็คบิล)")
            }
        }
        infoLines.add("------------------------------------------------")
        
        val headerRow = when (nLang) {
            "EN" -> formatRow("Item / Qty x Price", "Amount (THB)", 48)
            "ZH" -> formatRow("菜品 / 数量 x 单价", "小计 (THB)", 48)
            else -> formatRow("รายการ / รายละเอียด", "รวม (บาท)", 48)
        }
        
        val currencyText = when(nLang) {
            "EN" -> "THB"
            "ZH" -> "泰铢"
            else -> "บาท"
        }
        
        val itemLines = mutableListOf<String>()
        itemLines.add("------------------------------------------------")
        if (order.items.isNotEmpty()) {
            order.items.forEachIndexed { index, item ->
                val translatedName = MenuTranslationCatalog.resolveItemName(item.menuItem, nLang)
                val itemNum = "${index + 1}. $translatedName"
                itemLines.addAll(wrapText(itemNum, 48))
                // The unit price comes from the menu item, while the amount column uses
                // lineTotalSatang as stored and is not recomputed from quantity times price.
                val unitPriceStr = MoneyUtil.formatSatang(item.menuItem.priceSatang)
                val totalItemBaht = MoneyUtil.formatSatang(item.lineTotalSatang)
                val itemStr = "   ${item.quantity} x $unitPriceStr $currencyText"
                val priceStr = "$totalItemBaht $currencyText"
                itemLines.add(formatRow(itemStr, priceStr, 48))
                if (item.itemNote.isNotBlank()) {
                    val notePrefix = when (nLang) {
                        "EN" -> "   * Note: "
                        "ZH" -> "   * 备注: "
                        else -> "   * หมายเหตุ: "
                    }
                    // Notes are trimmed and printed only when not blank, and they are wrapped like
                    // item names.
                    itemLines.addAll(wrapText("$notePrefix${item.itemNote.trim()}", 48))
                }
            }
        } else {
            val noItemsText = when (nLang) {
                "EN" -> "   (No items)"
                "ZH" -> "   (暂无菜品)"
                else -> "   (ไม่มีข้อมูลรายการสินค้า)"
            }
            // An empty order still prints a placeholder row with 0.00, so the item section is
            // never blank.
            itemLines.add(formatRow(noItemsText, "0.00 $currencyText", 48))
        }
        itemLines.add("------------------------------------------------")
        
        val totalStr = MoneyUtil.formatSatang(order.totalSatang)
        // buildChargeTotalLines must return a mutable list because a divider is appended to it
        // here.
        val chargeLines = buildChargeTotalLines(nLang, order, isBillCheck = true)
        chargeLines.add("------------------------------------------------")
        
        // สร้าง PromptPay Payload สำหรับการสแกน QR Code จ่ายเงินจริง
        val promptPayPayload = if (!promptPayId.isNullOrBlank() && order.totalSatang > 0) {
            // The QR payload is built only when a PromptPay ID is given and the total is above
            // zero, so a zero or negative total prints no QR and no scan hint.
            val totalBaht = MoneyUtil.satangToBaht(order.totalSatang)
            PromptPayUtil.generatePayload(promptPayId, totalBaht)
        } else null
        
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
        
        // This joins the sections in print order. The section lists are also returned on their own
        // in the payload.
        val fullLines = mutableListOf<String>()
        fullLines.addAll(headerLines)
        fullLines.addAll(titleLines)
        fullLines.addAll(infoLines)
        fullLines.add(headerRow)
        fullLines.addAll(itemLines)
        fullLines.addAll(chargeLines)
        
        // The scan hint and its divider appear only with a payload, between the charge totals and
        // the footer. The amount in the hint is the same order.totalSatang that was encoded into
        // the payload.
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
            fullLines.addAll(qrHint)
            fullLines.add("------------------------------------------------")
        }
        
        fullLines.addAll(footerLines)
        
        return BillCheckSlipPayload(
            headerLines = headerLines,
            titleLines = titleLines,
            infoLines = infoLines,
            headerRow = headerRow,
            itemLines = itemLines,
            chargeLines = chargeLines,
            promptPayPayload = promptPayPayload,
            footerLines = footerLines,
            fullLines = fullLines
        )
    }

}
