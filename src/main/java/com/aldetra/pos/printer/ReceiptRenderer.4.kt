package com.aldetra.pos.printer

import com.aldetra.pos.data.model.CartItem
import com.aldetra.pos.data.model.Order
import java.util.Date

object ReceiptRenderer {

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
        stationName: String?,
    ): KitchenTicketPayload {
        // The prefix check is case-sensitive.
        val isTest = order.storeCode.startsWith("TEST")
        
        // 1. สร้าง Header สำหรับใบสั่งครัว
        val roundSuffix = if (round > 1) " (รอบที่ $round)" else ""
        val stName = if (!stationName.isNullOrBlank()) " - $stationName" else ""
        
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
        val dateStr = dateFormat.format(Date(order.timestamp))
        
        // A branchId of 32 or more characters that contains "-" is hidden, and only the store code
        // is shown.
        val displayShopName = if (order.branchId.length >= 32 && order.branchId.contains("-")) {
            "ร้าน: ${order.storeCode}"
        } else {
            "สาขา: ${order.branchId} (ร้าน: ${order.storeCode})"
        }

        // The cashier line is dropped when the name is blank or equals the literal "แคชเชียร์".
        val displayCashierName = if (order.cashierName.isNotBlank() && order.cashierName != "แคชเชียร์") {
            "ผู้รับออเดอร์: ${order.cashierName}"
        } else {
            null
        }

        val headerInfo = listOfNotNull(
            "เลขที่ออเดอร์: ${order.orderNumber}",
            "เวลาสั่ง: $dateStr",
            displayCashierName,
            displayShopName,
            "จุดขาย POS: ${order.terminalId}",
            "สถานะชำระเงิน: ยังไม่ได้ชำระเงิน (UNPAID QR ORDER)"
        ).flatMapTo(mutableListOf()) { wrapText(it, 48) }
        headerInfo.add("------------------------------------------------")

        // 5. สร้ำง Itemized Areas (List ของรายการสินค้าและหมายเหตุเฉพาะรายการ)
        val itemsList = mutableListOf<String>()
        itemsList.add(formatRow("จำนวน x รายการอาหาร", "รายการสั่งครัว", 48))
        itemsList.add("------------------------------------------------")
        
        // A null itemsToPrint falls back to every order item, but an empty list does not fall back
        // and prints the "no items" placeholder.
        val targetItems = itemsToPrint ?: order.items
        if (targetItems.isNotEmpty()) {
            targetItems.forEachIndexed { index, item ->
                val itemText = "[x${item.quantity}] ${index + 1}. ${item.menuItem.name}"
                // Item and note lines wrap at 36 columns, while header metadata wraps at 48.
                itemsList.addAll(wrapText(itemText, 36))
                
                if (item.itemNote.isNotBlank()) {
                    itemsList.addAll(wrapText("   * หมายเหตุ: ${item.itemNote.trim()}", 36))
                }
            }
        } else {
            itemsList.add("   (ไม่มีรายการอาหาร)")
        }
        itemsList.add("------------------------------------------------")

        // 6. สร้ำง Customer Note (หมายเหตุทั้งบิลของ QR ลูกค้า)
        val customerNoteList = mutableListOf<String>()
        if (order.customerNote.isNotBlank()) {
            customerNoteList.add("หมายเหตุทั้งบิล (Customer Note):")
            customerNoteList.addAll(wrapText("   ${order.customerNote.trim()}", 36))
            customerNoteList.add("------------------------------------------------")
        }

        // 7. สร้ำง Job Ref & Footer
        val shortJobRef = if (jobId.length >= 12) jobId.substring(0, 12) else jobId
        val shortClaim = if (claimId.length >= 12) claimId.substring(0, 12) else claimId
        
        val footer = mutableListOf<String>()
        footer.add("Job Ref: $shortJobRef | Claim: $shortClaim")
        if (isReprint) {
            footer.add("เอกสารพิมพ์ซ้ำโดยได้รับอนุมัติจากพนักงาน (Authorized Reprint)")
        }
        footer.add("*** ใบสั่งครัวเท่านั้น (ห้ามใช้เรียกเก็บเงิน/ไม่ใช่ใบกำกับภาษี) ***")
        footer.add("สถานะบิล: UNPAID (รอชำระเงินที่แคชเชียร์)")

        // Print order is header, reprint banner, table, optional station block, metadata, items,
        // customer note, then footer. Each section is also returned separately in the payload.
        val fullTicket = mutableListOf<String>()
        fullTicket.addAll(header)
        fullTicket.addAll(reprintBannerLines)
        fullTicket.add(tableInfo)
        if (!stationName.isNullOrBlank()) {
            fullTicket.add("สเตชั่น / แผนก: $stationName")
            fullTicket.add("------------------------------------------------")
        }
        fullTicket.addAll(headerInfo)
        fullTicket.addAll(itemsList)
        fullTicket.addAll(customerNoteList)
        fullTicket.addAll(footer)

        // Reprint count is 0 when not a reprint; for reprints it is at least 1, since counts of
        // zero or below are raised to 1.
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
}
