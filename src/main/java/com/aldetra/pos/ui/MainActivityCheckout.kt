package com.aldetra.pos.ui

import android.text.InputType
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.lifecycleScope
import com.aldetra.pos.AldetraApp
import com.aldetra.pos.data.local.entity.PosShiftEntity
import com.aldetra.pos.data.repository.createOrderBlock
import com.aldetra.pos.data.sync.PendingSettlementQueue
import com.aldetra.pos.printer.MenuTranslationCatalog
import com.aldetra.pos.util.MoneyUtil
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Checkout of the cart on screen (cash, PromptPay, card), the cash drawer button and the CRM member
 * lookup of the More menu.
 */
internal fun MainActivity.setupCheckout() {
    binding.btnCheckoutCash.setOnClickListener { handleCheckout() }
    binding.btnCheckoutPromptPay.setOnClickListener { handleCheckoutPromptPay() }
    binding.btnCheckoutCreditCard.setOnClickListener { showCardCheckoutDialog() }
    binding.btnOpenDrawer.setOnClickListener { lifecycleScope.launch(Dispatchers.IO) { openCashDrawerTask() } }
    // Settlements and orders an earlier run could not send go out at start.
    lifecycleScope.launch { flushSettlementAndSyncOrders(application as AldetraApp, isTakeaway = false) }
}

/** An empty cart or no open shift refuses the checkout; otherwise the payment dialog gets the shift and the total. */
private fun MainActivity.startCheckout(showPaymentDialog: (PosShiftEntity, Long) -> Unit) {
    if (cartItems.none { it.kitchenStatus != "CANCELLED" }) {
        Toast.makeText(this, "ไม่มีรายการในตะกร้า", Toast.LENGTH_SHORT).show()
        return
    }
    val totalSatang = calculateCartBill().second.totalSatang
    lifecycleScope.launch {
        val shift = currentOpenShift ?: loadCurrentShiftTask()?.also { currentOpenShift = it }
        if (shift == null) {
            Toast.makeText(this@startCheckout, "⚠️ กรุณาเปิดรอบขาย (กะ) ก่อนรับชำระเงิน", Toast.LENGTH_LONG).show()
            return@launch
        }
        showPaymentDialog(shift, totalSatang)
    }
}

/** Cash: the tendered amount shows the change as it is typed; confirm stays off until it covers the total. */
internal fun MainActivity.showCashCheckoutDialog() = startCheckout { shift, totalSatang ->
    val etTendered = EditText(this).apply {
        hint = "รับเงินมา (บาท)"
        inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL
    }
    val tvChange = TextView(this)
    val langGroup = receiptLanguageGroup()
    val container = LinearLayout(this).apply {
        orientation = LinearLayout.VERTICAL
        setPadding(32, 16, 32, 0)
        addView(TextView(this@showCashCheckoutDialog).apply { text = "ยอดชำระ: ${MoneyUtil.formatSatangWithCurrency(totalSatang)}" })
        addView(etTendered)
        addView(tvChange)
        addView(langGroup)
    }
    val dlg = Ref.ObjectRef<AlertDialog?>()
    etTendered.addTextChangedListener(CashTenderedWatcher(etTendered, totalSatang, tvChange, dlg))
    val dialog = AlertDialog.Builder(this)
        .setTitle("💵 ชำระเงินสด")
        .setView(container)
        .setPositiveButton("ยืนยันรับเงิน") { _, _ ->
            val tenderedSatang = MoneyUtil.bahtToSatang(etTendered.text.toString().trim().toDouble())
            settleCheckout(shift, "CASH", langGroup.chosenLang(), tenderedSatang, tenderedSatang - totalSatang)
        }
        .setNegativeButton("ยกเลิก", null)
        .create()
    dlg.element = dialog
    dialog.setOnShowListener { MainActivity.updateCashChange(etTendered, totalSatang, tvChange, dlg) }
    dialog.show()
}

/** PromptPay: the QR for the amount goes to the customer display; the cashier confirms once the money is in. */
internal fun MainActivity.showPromptPayCheckoutDialog() = startCheckout { shift, totalSatang ->
    customerDisplayManager.showPaymentQr(MoneyUtil.satangToBaht(totalSatang))
    showPaymentConfirmDialog(
        "📲 ชำระด้วย PromptPay",
        "ยอดชำระ: ${MoneyUtil.formatSatangWithCurrency(totalSatang)}\nให้ลูกค้าสแกน QR พร้อมเพย์ ${customerDisplayManager.promptPayId} แล้วกดยืนยันเมื่อได้รับเงิน"
    ) { lang -> settleCheckout(shift, "PROMPTPAY", lang) }
}

/** Card: the customer display asks for the card; the cashier confirms once the EDC has approved it. */
internal fun MainActivity.showCardCheckoutDialog() = startCheckout { shift, totalSatang ->
    customerDisplayManager.showCreditCardPayment(MoneyUtil.satangToBaht(totalSatang))
    showPaymentConfirmDialog(
        "💳 ชำระด้วยบัตรเครดิต",
        "ยอดชำระ: ${MoneyUtil.formatSatangWithCurrency(totalSatang)}\nรูด/แตะบัตรที่เครื่อง EDC แล้วกดยืนยันเมื่อรายการอนุมัติ"
    ) { lang -> settleCheckout(shift, "CREDIT_CARD", lang) }
}

/** Cancelling puts the cart back on the customer display. */
private fun MainActivity.showPaymentConfirmDialog(title: String, message: String, onPaid: (String) -> Unit) {
    val langGroup = receiptLanguageGroup()
    AlertDialog.Builder(this)
        .setTitle(title)
        .setMessage(message)
        .setView(langGroup)
        .setPositiveButton("✅ ได้รับเงินแล้ว") { _, _ -> onPaid(langGroup.chosenLang()) }
        .setNegativeButton("ยกเลิก") { _, _ -> updateCartUI() }
        .setOnCancelListener { updateCartUI() }
        .show()
}

/** The receipt's language, starting from the store's default receipt language. */
private fun MainActivity.receiptLanguageGroup(): RadioGroup = RadioGroup(this).apply {
    orientation = RadioGroup.HORIZONTAL
    setPadding(32, 16, 32, 0)
    val default = MenuTranslationCatalog.normalizeLang(MenuTranslationCatalog.defaultReceiptLanguage)
    listOf("TH" to "ไทย", "EN" to "English", "ZH" to "中文").forEach { (code, label) ->
        val button = RadioButton(context).apply {
            id = View.generateViewId()
            text = label
            tag = code
        }
        addView(button)
        if (code == default) check(button.id)
    }
}

private fun RadioGroup.chosenLang(): String = findViewById<RadioButton>(checkedRadioButtonId)?.tag as? String ?: "TH"

/**
 * Settles the table's saved order, or creates a paid order (takeaway, or a table with nothing saved),
 * in the shift; then the drawer for cash, the receipt with its recorded outcome, the member's points
 * and the backend. A saved order's settlement waits in PendingSettlementQueue until the backend takes it.
 */
private fun MainActivity.settleCheckout(
    shift: PosShiftEntity,
    method: String,
    receiptLang: String,
    cashTenderedSatang: Long? = null,
    changeSatang: Long? = null
) {
    val app = application as AldetraApp
    val items = cartItems.filter { it.kitchenStatus != "CANCELLED" }
    val (discountSatang, bill) = calculateCartBill()
    val existingOrderId = activeUnpaidOrderId
    val table = getSelectedTableClean()
    val member = activeCrmMember
    val scBps = if (isServiceChargeEnabled) serviceChargeBps else 0
    val billVatBps = if (isVatEnabled) vatBps else 0
    lifecycleScope.launch {
        val order = try {
            if (existingOrderId != null) {
                orderRepository.settleExistingOrder(
                    existingOrderId, method, shift.shiftId, guestCount, items, currentCashierName,
                    serviceChargeBps = scBps, vatBps = billVatBps, taxTypeOverride = taxType, discountSatang = discountSatang
                )
            } else {
                orderRepository.createOrderBlock(
                    items, null, null, null, null, null, discountSatang, scBps, billVatBps, taxType,
                    System.currentTimeMillis(), table, method, shift.shiftId, currentCashierName, guestCount
                )
            }
        } catch (e: Exception) {
            Toast.makeText(this@settleCheckout, "❌ ชำระเงินไม่สำเร็จ: ${e.message}", Toast.LENGTH_LONG).show()
            return@launch
        }
        if (order == null) {
            Toast.makeText(this@settleCheckout, "❌ ไม่พบบิลของโต๊ะ $table ในเครื่อง", Toast.LENGTH_LONG).show()
            return@launch
        }
        if (existingOrderId != null) {
            PendingSettlementQueue.enqueue(
                this@settleCheckout,
                PendingSettlementQueue.PendingSettlement(
                    order.orderId, method, order.totalSatang, order.subtotalSatang, bill.serviceChargeSatang, order.vatSatang, order.table
                )
            )
        }
        resetActiveTableOrder()
        customerDisplayManager.showPaymentSuccess(order.orderNumber)
        voiceNotificationManager.speakPaymentSuccess(order.total, order.table)
        activeCrmMember = null
        val changeText = changeSatang?.let { "\nเงินทอน ${MoneyUtil.formatSatangWithCurrency(it)}" } ?: ""
        Toast.makeText(this@settleCheckout, "✅ ชำระเงินเรียบร้อย #${order.orderNumber}$changeText", Toast.LENGTH_LONG).show()

        val printResult = withContext(Dispatchers.IO) {
            if (method == "CASH") openCashDrawerOnCash()
            printOrderReceiptForPayment(order, cashTenderedSatang, changeSatang, receiptLang)
        }
        confirmPrintOnRepository(order.orderId, printResult.isSuccess, printResult.message.takeIf { !printResult.isSuccess })
        if (!printResult.isSuccess) {
            Toast.makeText(this@settleCheckout, "⚠️ พิมพ์ใบเสร็จไม่สำเร็จ: ${printResult.message}", Toast.LENGTH_LONG).show()
        }
        if (member != null) recordCrmPurchase(app, member, order.total, order)
        flushSettlementAndSyncOrders(app, isTakeaway = existingOrderId == null)
    }
}

/** More menu: a member found by phone, member id or name becomes the active member (credited at checkout). */
internal fun MainActivity.showCrmLookupDialog() {
    val etQuery = EditText(this).apply { hint = "เบอร์โทร / รหัสสมาชิก / ชื่อ" }
    AlertDialog.Builder(this)
        .setTitle("👤 ค้นหาสมาชิก CRM")
        .setView(etQuery)
        .setPositiveButton("ค้นหา") { _, _ ->
            val query = etQuery.text.toString().trim()
            if (query.isBlank()) {
                Toast.makeText(this, "กรุณาระบุเบอร์โทรหรือรหัสสมาชิก", Toast.LENGTH_SHORT).show()
                return@setPositiveButton
            }
            lifecycleScope.launch { lookupCrmMemberAndShow(application as AldetraApp, query) }
        }
        .setNegativeButton("ยกเลิก", null)
        .show()
}
