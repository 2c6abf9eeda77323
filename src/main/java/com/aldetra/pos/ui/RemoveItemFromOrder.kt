/*
 * Removes one line from an order that is already saved. It drops the line by its position,
 * rebuilds the item entities, and recomputes subtotal, VAT and total. It writes these to the local
 * database, then asks the cloud service to remove the item by its menu name. The history dialog
 * list is then reloaded, and a toast says whether the cloud step succeeded; any exception along
 * the way is shown as an error toast instead.
 */
package com.aldetra.pos.ui

import android.widget.Toast
import com.aldetra.pos.util.MoneyUtil

/**
 * เจาะจงเมนูอาหารจานย่อยในบิลที่สั่งไปแล้ว และทำการลบออกให้สำเร็จ พร้อมอัปเดตยอดรวม
 */
suspend fun MainActivity.removeItemFromOrder(
    fullOrder: com.aldetra.pos.data.model.Order,
    targetItem: com.aldetra.pos.data.model.CartItem,
    dialogBinding: com.aldetra.pos.databinding.DialogOrderHistoryBinding,
    which: Int
) {
    // The local write comes before the cloud call, so a failed cloud result still leaves the item
    // removed on the device; if the database write throws, the cloud is never contacted.
    try {
        val app = application as com.aldetra.pos.AldetraApp
        
        // 1. ลบเมนูอาหารในลิสต์ชั่วคราวก่อน
        val updatedCartItems = fullOrder.items.filterIndexed { index, _ -> index != which }
        
        // 2. แปลงเป็น OrderItemEntity สำหรับ Database
        val newItemEntities = updatedCartItems.map { itemDetail ->
            com.aldetra.pos.data.local.entity.OrderItemEntity(
                orderId = fullOrder.orderId,
                menuItemId = itemDetail.menuItem.id,
                menuItemName = itemDetail.menuItem.name,
                category = itemDetail.menuItem.category,
                unitPriceSatang = itemDetail.menuItem.priceSatang,
                quantity = itemDetail.quantity,
                lineTotalSatang = itemDetail.lineTotalSatang,
                itemNote = itemDetail.itemNote,
                kitchenStatus = itemDetail.kitchenStatus,
                round = itemDetail.round
            )
        }
        
        // 3. คำนวณยอดรวมยอดสุทธิใหม่เป๊ะๆ (หักจานที่ลบออก)
        val newSubtotalSatang = updatedCartItems.sumOf { it.lineTotalSatang }
        // VAT is scaled to the new subtotal at the original rate: VAT 700 on subtotal 10000 with a
        // new subtotal of 6000 gives round(700 * 6000 / 10000) = 420 satang. A zero original VAT
        // or subtotal gives zero VAT, which also avoids dividing by zero.
        val newVatSatang = if (fullOrder.vatSatang > 0 && fullOrder.subtotalSatang > 0) {
            Math.round(fullOrder.vatSatang.toDouble() * newSubtotalSatang / fullOrder.subtotalSatang)
        } else {
            0L
        }
        val newTotalSatang = newSubtotalSatang + newVatSatang
        
        // 4. บันทึกลง Database ของเครื่อง
        app.database.orderDao().updatePaidOrderItemsAndTotals(
            fullOrder.orderId,
            newItemEntities,
            newSubtotalSatang,
            newVatSatang,
            newTotalSatang
        )
        
        // 5. ส่งคำขอลบรายการไปยัง Cloud
        val syncResult = app.cloudSyncService.removeOrderItemOnServer(
            orderId = fullOrder.orderId,
            menuName = targetItem.menuItem.name,
            cashierName = currentCashierName
        )
        
        // 6. รีโหลดรายการประวัติในหน้าต่าง Dialog ทันที
        val adapter = dialogBinding.rvOrderHistory.adapter as? com.aldetra.pos.ui.adapter.OrderHistoryAdapter
        // The reload is skipped when the list has no OrderHistoryAdapter attached.
        if (adapter != null) {
            loadHistoryOrders(dialogBinding, adapter)
        }
        
        val message = if (syncResult.isSuccess) {
            "✅ นำ '${targetItem.menuItem.name}' ออกสำเร็จ! ยอดใหม่: ${MoneyUtil.formatSatangWithCurrency(newTotalSatang)} (ซิงก์ Cloud แล้ว)"
        } else {
            "✅ นำ '${targetItem.menuItem.name}' ออกจากเครื่องแล้ว (ยอดใหม่: ${MoneyUtil.formatSatangWithCurrency(newTotalSatang)})"
        }
        Toast.makeText(
            this@removeItemFromOrder,
            message,
            Toast.LENGTH_LONG
        ).show()
        
    } catch (e: Exception) {
        Toast.makeText(this@removeItemFromOrder, "เกิดข้อผิดพลาด: ${e.message}", Toast.LENGTH_LONG).show()
    }
}
