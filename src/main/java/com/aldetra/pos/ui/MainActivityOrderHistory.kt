/*
 * Gives the main screen its order history dialog, opened from btnOrderHistory.
 * showOrderHistoryDialog inflates the dialog, attaches an OrderHistoryAdapter and wires the close,
 * clear and cloud sync buttons. It then loads the bills into that adapter. Tapping a row opens a
 * chooser that reprints the receipt in one of three languages. The same chooser can open, through
 * requireAdminSession, the admin actions that take one item off the bill or void it. The same
 * dialogBinding and adapter are handed down every path, so each later step works on the list that
 * is still open.
 */
package com.aldetra.pos.ui

import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import com.aldetra.pos.AldetraApp
import com.aldetra.pos.data.model.Order
import com.aldetra.pos.databinding.DialogOrderHistoryBinding
import com.aldetra.pos.ui.adapter.OrderHistoryAdapter
import com.aldetra.pos.util.MoneyUtil
import kotlinx.coroutines.launch

/**
 * The order history dialog (btnOrderHistory): the bills with their print and sync badges, a row's
 * receipt reprint in the chosen language, admin changes to a bill behind the admin PIN, clearing the
 * local history and the manual cloud sync.
 */
internal fun MainActivity.setupOrderHistory() {
    binding.btnOrderHistory.setOnClickListener { showOrderHistoryDialog() }
}

internal fun MainActivity.showOrderHistoryDialog() {
    val dialogBinding = DialogOrderHistoryBinding.inflate(layoutInflater)
    // Each row click hands the row's Order and this dialog's binding to the reprint chooser, so
    // later steps can refresh the open list.
    val historyAdapter = OrderHistoryAdapter { order -> showHistoryReprintDialog(order, dialogBinding) }
    dialogBinding.rvOrderHistory.layoutManager = LinearLayoutManager(this)
    dialogBinding.rvOrderHistory.adapter = historyAdapter
    val dialog = AlertDialog.Builder(this).setView(dialogBinding.root).create()

    dialogBinding.btnCloseHistory.setOnClickListener { dialog.dismiss() }
    // Clearing asks first because it deletes every local bill, including bills not yet synced;
    // only the confirm button starts the work.
    dialogBinding.btnClearHistory.setOnClickListener {
        AlertDialog.Builder(this)
            .setTitle("ล้างประวัติบิลในเครื่อง")
            .setMessage("บิลทั้งหมดในเครื่องจะถูกลบ รวมถึงบิลที่ยังไม่ได้ซิงก์ Cloud ต้องการล้างใช่หรือไม่?")
            .setPositiveButton("ล้างประวัติ") { _, _ ->
                lifecycleScope.launch { clearOfflineOrderHistory(dialogBinding, historyAdapter) }
            }
            .setNegativeButton("ยกเลิก", null)
            .show()
    }
    // Disabling the button before the coroutine starts keeps a second tap from launching a second
    // sync while one is running.
    dialogBinding.btnSyncCloud.setOnClickListener {
        // handleManualCloudSync restores the button when it ends.
        dialogBinding.btnSyncCloud.isEnabled = false
        dialogBinding.btnSyncCloud.text = "กำลังซิงก์..."
        val app = application as AldetraApp
        lifecycleScope.launch {
            // The store id comes from the device identity at tap time and goes to the sync
            // together with the dialog's binding and adapter.
            handleManualCloudSync(app, this@showOrderHistoryDialog, dialogBinding, historyAdapter, app.deviceIdentityManager.storeId)
        }
    }
    dialog.show()
    // The list is filled after the dialog is shown, into the same adapter that the clear and sync
    // paths also receive.
    loadHistoryOrders(dialogBinding, historyAdapter)
}

/** A row's reprint: the receipt's language, or the admin changes to the bill. */
private fun MainActivity.showHistoryReprintDialog(order: Order, dialogBinding: DialogOrderHistoryBinding) {
    // The order of langs must match the item labels below, because which indexes both; for
    // example, tapping the second item, English, reprints in EN.
    val langs = listOf("TH", "EN", "ZH")
    AlertDialog.Builder(this)
        .setTitle("🧾 พิมพ์ใบเสร็จซ้ำ #${order.orderNumber}")
        .setItems(arrayOf("ภาษาไทย", "English", "中文")) { _, which ->
            lifecycleScope.launch { reprintLegacyCounterReceipt(order, dialogBinding, langs[which]) }
        }
        .setNeutralButton("🔒 แก้ไขบิล (Admin)") { _, _ ->
            requireAdminSession { showAdminOrderActions(order, dialogBinding) }
        }
        .setNegativeButton("ยกเลิก", null)
        .show()
}

/** After the admin PIN: take one item off the bill, or void the whole bill. */
private fun MainActivity.showAdminOrderActions(order: Order, dialogBinding: DialogOrderHistoryBinding) {
    // One entry per bill item, then the void entry last, so which below 0 until items.size picks
    // an item. For a three-item bill, which == 3 picks the void.
    val entries = order.items.map {
        "➖ นำออก: ${it.menuItem.name} x${it.quantity} (${MoneyUtil.formatSatangWithCurrency(it.lineTotalSatang)})"
    } + "🗑️ ยกเลิกทั้งบิล (Void)"
    AlertDialog.Builder(this)
        .setTitle("🔒 แก้ไขบิล #${order.orderNumber}")
        .setItems(entries.toTypedArray()) { _, which ->
            if (which < order.items.size) {
                // The item and its position in the bill are both passed, so the removal knows
                // which line was chosen even when two lines have the same menu item.
                lifecycleScope.launch { removeItemFromOrder(order, order.items[which], dialogBinding, which) }
            } else {
                // Voiding the whole bill takes a second confirmation that shows the bill's total;
                // removing a single item does not.
                AlertDialog.Builder(this)
                    .setTitle("ยกเลิกบิล #${order.orderNumber}")
                    .setMessage("ยกเลิกทั้งบิล ยอด ${MoneyUtil.formatSatangWithCurrency(order.totalSatang)} ใช่หรือไม่?")
                    .setPositiveButton("ยืนยันยกเลิกบิล") { _, _ ->
                        lifecycleScope.launch { voidWholeBillAsAdmin(this@showAdminOrderActions, order, dialogBinding) }
                    }
                    .setNegativeButton("ไม่", null)
                    .show()
            }
        }
        .setNegativeButton("ปิด", null)
        .show()
}
