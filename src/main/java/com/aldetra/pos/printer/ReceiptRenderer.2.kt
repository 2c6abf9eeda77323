package com.aldetra.pos.printer

import com.aldetra.pos.data.model.Order
import com.aldetra.pos.util.MoneyUtil
import java.util.Date

object ReceiptRenderer {

    /**
     * Builds the full receipt payload: the header, reprint notice, payment and table lines,
     * item rows, totals and footer, and assembles them into one ReceiptPayload.
     */
    fun buildReceiptPayload(order: Order, isReprint: Boolean, cashTenderedSatang: Long?, changeSatang: Long?, lang: String): ReceiptPayload {
        // Only "EN" and "ZH" are compared below. Every other normalized value falls through to the
        // Thai text.
        val nLang = MenuTranslationCatalog.normalizeLang(lang)
        // Test mode depends only on a store code that starts with "TEST" (case-sensitive). It
        // replaces the tax-invoice title with test banners and changes the reprint banner.
        val isTestReceipt = order.storeCode.startsWith("TEST")
        // A branch id of 32 or more characters that contains a hyphen is left out of the header,
        // so only the store and terminal are printed. Shorter ids are shown in front of them.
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
            // A first print still gets one separator, so the header stays visually split from the
            // info block.
            listOf("================================================")
        }

        // 3. Build Header Info
        val dateFormatter = ReceiptRenderer.bangkokDateFormatter()
        val dateStr = dateFormatter.format(Date(order.timestamp))

        val paymentMethodDisplay = if (nLang == "EN") {
            // The order of checks matters. An UNPAID status wins over any method. "PROMPT" is
            // matched before "CREDIT", case-insensitively, as a substring. Any method that matches
            // none of these prints as cash.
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

        // Takeaway is detected by the Thai word anywhere in the name or by "Takeaway" ignoring
        // case. Other names lose the Thai table prefix and surrounding spaces, so "โต๊ะ 5" prints
        // as "5".
        val displayTable = if (order.table.contains("กลับบ้าน") || order.table.equals("Takeaway", ignoreCase = true)) {
            if (nLang == "EN") "Takeaway"
            else if (nLang == "ZH") "打包外带 (Takeaway)"
            else "กลับบ้าน (Takeaway)"
        } else {
            order.table.removePrefix("โต๊ะ").trim()
        }

        // A guest count of zero or less adds no suffix.
        val guestsStr = if (order.guestCount > 0) {
            if (nLang == "EN") " (${order.guestCount} guests)"
            else if (nLang == "ZH") " (${order.guestCount} 位)"
            else " (${order.guestCount} ท่าน)"
        } else ""

        val infoLines = buildList {
            if (nLang == "EN") {
                // The order number is wrapped to the 48-character line width used by every row and
                // separator, so it may take more than one line.
                addAll(ReceiptRenderer.wrapText("Receipt No: ${order.orderNumber}", 48))
                addAll(buildTableAndDateLines(nLang, displayTable, guestsStr, dateStr, false))
                // A blank cashier name prints as "-" so the label is never left dangling.
                add(if (order.cashierName.isNotBlank()) "Cashier: ${order.cashierName}" else "Cashier: -")
                add("Payment: $paymentMethodDisplay")
                add("Tax Type: ${order.taxType.name}")
            } else if (nLang == "ZH") {
                addAll(ReceiptRenderer.wrapText("单号: ${order.orderNumber}", 48))
                addAll(buildTableAndDateLines(nLang, displayTable, guestsStr, dateStr, false))
                add(if (order.cashierName.isNotBlank()) "收银员: ${order.cashierName}" else "收银员: -")
                add("付款方式: $paymentMethodDisplay")
                add("税率类型: ${order.taxType.name}")
            } else {
                addAll(ReceiptRenderer.wrapText("เลขที่ใบเสร็จ: ${order.orderNumber}", 48))
                addAll(buildTableAndDateLines(nLang, displayTable, guestsStr, dateStr, false))
                add(if (order.cashierName.isNotBlank()) "แคชเชียร์: ${order.cashierName}" else "แคชเชียร์: -")
                add("การชำระ: $paymentMethodDisplay")
                add("ประเภทภาษี: ${order.taxType.name}")
            }
            add("------------------------------------------------")
        }

        // The item rows use this label. The cash rows below set their own currency text.
        val currencyText = if (nLang == "EN") "THB" else if (nLang == "ZH") "泰铢" else "บาท"
        val itemHeaderText = if (nLang == "EN") "Item / Qty x Price" else if (nLang == "ZH") "菜品 / 数量 x 单价" else "รายการ / รายละเอียด"
        val itemHeader = ReceiptRenderer.formatRow(itemHeaderText, if (nLang == "EN") "Amount (THB)" else if (nLang == "ZH") "小计 (THB)" else "รวม (บาท)", 48)

        val itemLines = buildList {
            add("------------------------------------------------")
            // An empty order still gets a placeholder row showing 0.00, so the item section is
            // never just two separators.
            if (order.items.isNotEmpty()) {
                order.items.forEachIndexed { index, cartItem ->
                    val nameToPrint = "${index + 1}. ${MenuTranslationCatalog.resolveItemName(cartItem.menuItem, nLang)}"
                    addAll(ReceiptRenderer.wrapText(nameToPrint, 48))
                    // The unit price comes from the menu item, and the line total is used as
                    // stored rather than recomputed from quantity times price.
                    val priceStr = MoneyUtil.formatSatang(cartItem.menuItem.priceSatang)
                    val lineTotalStr = MoneyUtil.formatSatang(cartItem.lineTotalSatang)
                    val qtyPricePart = "   ${cartItem.quantity} x $priceStr $currencyText"
                    val rowStr = ReceiptRenderer.formatRow(qtyPricePart, "$lineTotalStr $currencyText", 48)
                    add(rowStr)
                }
            } else {
                val emptyQtyPath = if (nLang == "EN") "   (No items)" else if (nLang == "ZH") "   (暂无菜品)" else "   (ไม่มีข้อมูลรายการสินค้า)"
                add(ReceiptRenderer.formatRow(emptyQtyPath, "0.00 $currencyText", 48))
            }
            add("------------------------------------------------")
        }

        val totalLines = buildList {
            // Built with isBillCheck = false because this is the receipt form of the totals.
            addAll(buildChargeTotalLines(nLang, order, isBillCheck = false))
            add(ReceiptRenderer.formatRow(if (nLang == "EN") "Payment Method:" else if (nLang == "ZH") "付款方式:" else "วิธีชำระเงิน:", paymentMethodDisplay, 48))
            // Cash and change rows appear only when a positive tendered amount is given. A null
            // change amount prints as 0.00.
            if (cashTenderedSatang != null && cashTenderedSatang > 0) {
                val tenderStr = MoneyUtil.formatSatang(cashTenderedSatang)
                val changeStr = MoneyUtil.formatSatang(changeSatang ?: 0L)
                if (nLang == "EN") {
                    add(ReceiptRenderer.formatRow("Cash Received:", "$tenderStr THB", 48))
                    add(ReceiptRenderer.formatRow("Change:", "$changeStr THB", 48))
                } else if (nLang == "ZH") {
                    add(ReceiptRenderer.formatRow("实收现金 (Cash):", "$tenderStr THB", 48))
                    add(ReceiptRenderer.formatRow("找零 (Change):", "$changeStr THB", 48))
                } else {
                    add(ReceiptRenderer.formatRow("รับเงินสด (Cash):", "$tenderStr บาท", 48))
                    add(ReceiptRenderer.formatRow("เงินทอน (Change):", "$changeStr บาท", 48))
                }
            }
            add("------------------------------------------------")
        }

        // Only the first 8 characters of the order id are printed. Ids shorter than that print
        // whole.
        val uidDisplay = if (order.orderId.length >= 8) order.orderId.substring(0, 8) else order.orderId
        val footerLines = buildList {
            if (nLang == "EN") {
                add("Order ID (UUID): $uidDisplay")
                // The pending-sync note appears only for the exact status "PENDING_SYNC".
                if (order.syncStatus == "PENDING_SYNC") {
                    add("Sync Status: Saved Locally (Pending Cloud)")
                }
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

        // This concatenation sets the printed order. The item header sits between the info block's
        // closing dashes and the item section's opening dashes.
        val allLines = mutableListOf<String>()
        allLines.addAll(headerLines)
        allLines.addAll(reprintInfoLines)
        allLines.addAll(infoLines)
        allLines.add(itemHeader)
        allLines.addAll(itemLines)
        allLines.addAll(totalLines)
        allLines.addAll(footerLines)

        // Each section is returned alongside the combined list. Both come from the same lists, so
        // any section change must also be reflected in the assembly above.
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

}
