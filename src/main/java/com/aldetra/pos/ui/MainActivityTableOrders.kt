/*
 * Wires the main screen's table-order buttons, and each action runs in lifecycleScope against the
 * activity's shared state: cartItems, activeUnpaidOrderId, currentOpenShift and the tax and
 * service settings. Every action that needs a table goes through selectedTableOrNull first, which
 * turns a missing choice into a toast instead of an error. Saving stores the cart with
 * saveOrUpdateOpenTableInternal, may then send a kitchen round, reloads the stored order into the
 * UI and pushes it to the backend. Lines whose kitchenStatus is "CANCELLED" are left out of the
 * empty-cart checks, the stored order and the bill check.
 */
package com.aldetra.pos.ui

import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.lifecycleScope
import com.aldetra.pos.AldetraApp
import com.aldetra.pos.data.model.Order
import com.aldetra.pos.data.repository.saveOrUpdateOpenTableInternal
import com.aldetra.pos.util.MoneyUtil
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The table-order controls of the main screen: send to kitchen, hold, sync, table overview, table
 * QR slip and bill check.
 */
fun MainActivity.setupTableOrderControls() {
    binding.btnSendKitchen.setOnClickListener { saveTableOrder(sendToKitchen = true) }
    binding.btnHoldBill.setOnClickListener { saveTableOrder(sendToKitchen = false) }
    binding.btnSyncTableOrder.setOnClickListener { syncSelectedTableOrder() }
    binding.btnTableOverview.setOnClickListener { showTableOverview() }
    binding.btnOpenTableQr.setOnClickListener { openSelectedTableQr() }
    // The slip button runs the same confirm-and-print QR flow as btnOpenTableQr.
    binding.btnOpenTableSlip.setOnClickListener { openSelectedTableQr() }
    binding.btnPrintBillCheck.setOnClickListener { showBillCheckLanguageDialog() }
}

/** The selected table, or null (with a message) when the custom-table entry is still showing. */
private fun MainActivity.selectedTableOrNull(): String? {
    val table = getSelectedTableClean()
    // The custom-table entry counts as no choice, because its real name has not been typed yet.
    if (table.isBlank() || binding.spinnerTable.selectedItem == OPTION_CUSTOM_TABLE) {
        Toast.makeText(this, "⚠️ กรุณาเลือกโต๊ะก่อน", Toast.LENGTH_SHORT).show()
        return null
    }
    return table
}

/**
 * Saves the cart as the selected table's open order, sends its new lines to the kitchen when asked,
 * shows the stored order (lines marked as sent) and pushes it to the backend.
 */
private fun MainActivity.saveTableOrder(sendToKitchen: Boolean) {
    // A cart that holds only cancelled lines counts as empty here.
    if (cartItems.none { it.kitchenStatus != "CANCELLED" }) {
        Toast.makeText(this, "⚠️ ตะกร้าว่าง กรุณาเลือกรายการอาหารก่อน", Toast.LENGTH_SHORT).show()
        return
    }
    val table = selectedTableOrNull() ?: return
    // rawTable keeps the spinner's label for applyLoadedUnpaidOrderToUi, while the cleaned table
    // value is what gets stored, synced and shown in messages.
    val rawTable = binding.spinnerTable.selectedItem?.toString() ?: table
    val app = application as AldetraApp
    lifecycleScope.launch {
        try {
            // Only the discount is taken from the cart bill; the repository gets the raw items and
            // rates.
            val (discountSatang, _) = calculateCartBill()
            val order = orderRepository.saveOrUpdateOpenTableInternal(
                table = table,
                // Cancelled lines stay out of the stored order, as cancelCartItemTask leaves them out of the cart.
                items = cartItems.filter { it.kitchenStatus != "CANCELLED" },
                guestCount = guestCount,
                shiftId = currentOpenShift?.shiftId,
                taxType = taxType,
                cashierName = currentCashierName,
                serviceChargeBps = if (isServiceChargeEnabled) serviceChargeBps else 0,
                vatBps = if (isVatEnabled) vatBps else 0,
                discountSatang = discountSatang
            )
            // Set before the kitchen round, so the cart stays tied to the stored order even when
            // the round prints nothing.
            activeUnpaidOrderId = order.orderId
            val message = if (sendToKitchen) {
                // The round's message is shown whether or not it succeeded, for example when no
                // line was still waiting to be sent.
                orderRepository.sendKitchenRound(order.orderId, printerHelper).message
            } else {
                "💾 พักบิลโต๊ะ $table เรียบร้อย"
            }
            // Reloading brings back the stored lines with their sent flags and rounds; a null
            // result leaves the screen as it was.
            loadUpdatedLocalOrder(app, order)?.let { applyLoadedUnpaidOrderToUi(it, rawTable, false) }
            // The cart is copied after the reload, so the backend gets the lines as now shown and
            // later cart edits do not touch the list being sent.
            syncOpenTableTask(this@saveTableOrder, table, order.orderId, cartItems.toList())
            Toast.makeText(this@saveTableOrder, message, Toast.LENGTH_SHORT).show()
        } catch (e: Exception) {
            // Any exception from saving, sending or syncing ends here, and the cart is left as it
            // was.
            Toast.makeText(this@saveTableOrder, "บันทึกบิลไม่สำเร็จ: ${e.message}", Toast.LENGTH_LONG).show()
        }
    }
}

/** Pulls the backend's unpaid orders and reloads the selected table when they differ from the cart. */
private fun MainActivity.syncSelectedTableOrder() {
    val table = selectedTableOrNull() ?: return
    val app = application as AldetraApp
    lifecycleScope.launch {
        val result = app.cloudSyncService.fetchAllUnpaidOrdersFromCloud()
        result.onSuccess { cloudOrders ->
            val inCloud = cloudOrders.any { it.order.tableNumber.removePrefix("โต๊ะ").trim() == table }
            // A table the backend no longer holds is reloaded too, so a bill closed elsewhere goes.
            if (inCloud) checkCloudOrdersForSelectedTable(cloudOrders) else checkAndLoadTableOrder(table)
            // This toast appears only when the fetch succeeded, whichever reload path ran.
            Toast.makeText(this@syncSelectedTableOrder, "🔄 ซิงก์โต๊ะ $table กับ Cloud แล้ว", Toast.LENGTH_SHORT).show()
        }.onFailure {
            Toast.makeText(this@syncSelectedTableOrder, "ซิงก์โต๊ะไม่สำเร็จ: ${it.message}", Toast.LENGTH_LONG).show()
        }
    }
}

/** Reconciles the unpaid orders with the backend, then lists the tables; a pick selects the table. */
private fun MainActivity.showTableOverview() {
    val app = application as AldetraApp
    lifecycleScope.launch {
        refreshTableOverview(app)
        // The takeaway and custom entries are not real tables, so they get no overview row.
        val tables = tableSpinnerList.filter { it != OPTION_TAKEAWAY && it != OPTION_CUSTOM_TABLE }
        val overview = orderRepository.getTablesOverview(tables)
        val labels = overview.map {
            if (it.isOccupied) {
                "🔴 ${it.tableNumber} • ${it.itemCount} รายการ • ${it.guestCount} ท่าน • ${MoneyUtil.formatSatangWithCurrency(it.totalSatang)}"
            } else {
                "🟢 ${it.tableNumber} • ว่าง"
            }
        }
        AlertDialog.Builder(this@showTableOverview)
            .setTitle("🍽️ ภาพรวมโต๊ะ (มีบิลค้าง ${overview.count { it.isOccupied }} โต๊ะ)")
            .setItems(labels.toTypedArray()) { _, which ->
                val label = overview[which].tableNumber
                // A spinner does not report picking the position it already shows, so that case
                // loads the table directly.
                val position = tableSpinnerList.indexOf(label)
                if (position == binding.spinnerTable.selectedItemPosition) checkAndLoadTableOrder(label)
                else binding.spinnerTable.setSelection(position)
            }
            .setNegativeButton("ปิด", null)
            .show()
    }
}

/**
 * Prints the selected table's QR after a confirmation; one further literal table name is refused
 * with the same message as no table at all.
 */
private fun MainActivity.openSelectedTableQr() {
    val table = selectedTableOrNull() ?: return
    if (table == "กลับบ้าน") {
        Toast.makeText(this, "⚠️ กรุณาเลือกโต๊ะก่อน", Toast.LENGTH_SHORT).show()
        return
    }
    confirmAndPrintTableQr(table)
}

/** Asks the slip's language, then prints the bill check of the cart with the PromptPay QR. */
private fun MainActivity.showBillCheckLanguageDialog() {
    if (cartItems.none { it.kitchenStatus != "CANCELLED" }) {
        Toast.makeText(this, "⚠️ ตะกร้าว่าง ไม่มีรายการสำหรับเช็กบิล", Toast.LENGTH_SHORT).show()
        return
    }
    // The language codes follow the item order: 0 is TH, 1 is EN, 2 is ZH.
    val langs = listOf("TH", "EN", "ZH")
    AlertDialog.Builder(this)
        .setTitle("🧾 พิมพ์ใบเช็กบิล")
        .setItems(arrayOf("ภาษาไทย", "English", "中文")) { _, which -> printBillCheck(langs[which]) }
        .setNegativeButton("ยกเลิก", null)
        .show()
}

/**
 * Prints a bill check for the cart as shown now, whether or not it has been saved.
 */
private fun MainActivity.printBillCheck(lang: String) {
    val app = application as AldetraApp
    val items = cartItems.filter { it.kitchenStatus != "CANCELLED" }
    // Totals come from the non-cancelled lines only; the discount part of the result is not used.
    val (_, bill) = calculateCartBill(items)
    val table = getSelectedTableClean()
    lifecycleScope.launch {
        val idMgr = app.deviceIdentityManager
        // A stored order keeps its own number and IDs on the slip; without one, an order with an
        // empty number is built from the device identity.
        val stored = activeUnpaidOrderId?.let { orderRepository.getOrderById(it) }
        val base = stored ?: Order(
            orderNumber = "",
            storeCode = idMgr.storeId,
            branchId = idMgr.branchId,
            terminalId = idMgr.terminalId,
            table = table,
            items = items,
            subtotalSatang = 0L,
            vatSatang = 0L,
            totalSatang = 0L
        )
        // The current cart and totals replace the stored values on this copy only; nothing is
        // written back to the repository.
        val order = base.copy(
            items = items,
            taxType = taxType,
            subtotalSatang = bill.subtotalSatang,
            vatSatang = bill.vatSatang,
            totalSatang = bill.totalSatang,
            cashierName = currentCashierName,
            guestCount = guestCount,
            paymentStatus = "UNPAID"
        )
        val promptPayId = customerDisplayManager.promptPayId
        // Printing runs on the IO dispatcher, and the result is shown back on the main thread.
        val result = withContext(Dispatchers.IO) { executePrintBillCheckInLanguageRes(order, promptPayId, lang) }
        val text = if (result.isSuccess) "🧾 พิมพ์ใบเช็กบิลโต๊ะ $table เรียบร้อย" else "พิมพ์ใบเช็กบิลไม่สำเร็จ: ${result.message}"
        Toast.makeText(this@printBillCheck, text, Toast.LENGTH_SHORT).show()
    }
}
