package com.aldetra.pos.ui

import android.text.InputType
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog

/**
 * The customer display on a second screen and the voice notifications: started with the screen,
 * stopped with it, and their settings in the More menu.
 */
internal fun MainActivity.setupCustomerDisplayAndVoice() {
    // Nothing is shown when no second display is connected.
    customerDisplayManager.attach(this, binding.tvBranchTitle.text.toString())
    // A QR order's kitchen ticket was printed: announce the new order (called from the poller's IO thread).
    qrKitchenPrintManager.onKitchenJobExecuted = { order, _ ->
        runOnUiThread { voiceNotificationManager.speakNewOrder(order.table) }
    }
}

internal fun MainActivity.releaseCustomerDisplayAndVoice() {
    customerDisplayManager.detach()
    voiceNotificationManager.shutdown()
}

/** More menu: the customer display's switch, welcome text, promo image and PromptPay id, in the manager's own preferences. */
internal fun MainActivity.showCustomerDisplaySettingsDialog() {
    val cdm = customerDisplayManager
    val cbEnabled = CheckBox(this).apply { text = "เปิดใช้งานจอลูกค้า"; isChecked = cdm.isEnabled }
    val etWelcome = EditText(this).apply { hint = "ข้อความต้อนรับ"; setText(cdm.welcomeMessage) }
    val etPromo = EditText(this).apply {
        hint = "URL รูปโปรโมชั่น (http://...)"
        inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_URI
        setText(cdm.promoImageUrl)
    }
    val etPromptPay = EditText(this).apply {
        hint = "หมายเลขพร้อมเพย์ (เบอร์โทร / เลขผู้เสียภาษี)"
        inputType = InputType.TYPE_CLASS_PHONE
        setText(cdm.promptPayId)
    }
    val container = LinearLayout(this).apply {
        orientation = LinearLayout.VERTICAL
        setPadding(32, 16, 32, 0)
        addView(cbEnabled)
        addView(etWelcome)
        addView(etPromo)
        addView(etPromptPay)
    }
    AlertDialog.Builder(this)
        .setTitle("🖥️ ตั้งค่าจอลูกค้า")
        .setView(container)
        .setPositiveButton("บันทึก") { _, _ ->
            val promoChanged = etPromo.text.toString().trim() != cdm.promoImageUrl
            cdm.isEnabled = cbEnabled.isChecked
            cdm.welcomeMessage = etWelcome.text.toString()
            cdm.promoImageUrl = etPromo.text.toString()
            cdm.promptPayId = etPromptPay.text.toString()
            // Attaching again applies the switch and the welcome text; the cart goes back on screen.
            cdm.attach(this, binding.tvBranchTitle.text.toString())
            if (promoChanged && cdm.presentation != null) cdm.loadBannerImage(this)
            updateCartUI()
            Toast.makeText(this, "บันทึกการตั้งค่าจอลูกค้าแล้ว", Toast.LENGTH_SHORT).show()
        }
        .setNegativeButton("ยกเลิก", null)
        .show()
}

/** More menu: the voice switches, speech rate and pitch, through the manager's own setters. */
internal fun MainActivity.showVoiceSettingsDialog() {
    val vm = voiceNotificationManager
    fun check(label: String, on: Boolean) = CheckBox(this).apply { text = label; isChecked = on }
    fun decimal(label: String, value: Float) = EditText(this).apply {
        hint = label
        inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL
        setText(value.toString())
    }
    val cbVoice = check("เปิดเสียงแจ้งเตือนทั้งหมด", vm.isVoiceEnabled())
    val cbTts = check("เสียงพูด (TTS)", vm.isTtsEnabled())
    val cbChime = check("เสียงกริ่ง", vm.isChimeEnabled())
    val cbOrder = check("ออเดอร์ใหม่", vm.isOrderNotifyEnabled())
    val cbCallStaff = check("เรียกพนักงาน", vm.isCallStaffNotifyEnabled())
    val cbPayment = check("ชำระเงินสำเร็จ", vm.isPaymentNotifyEnabled())
    val etRate = decimal("ความเร็วเสียงพูด (1.0 = ปกติ)", vm.getSpeechRate())
    val etPitch = decimal("ระดับเสียง (1.0 = ปกติ)", vm.getSpeechPitch())
    val container = LinearLayout(this).apply {
        orientation = LinearLayout.VERTICAL
        setPadding(32, 16, 32, 0)
        listOf(cbVoice, cbTts, cbChime, cbOrder, cbCallStaff, cbPayment).forEach { addView(it) }
        addView(TextView(this@showVoiceSettingsDialog).apply { text = "ความเร็วเสียงพูด" })
        addView(etRate)
        addView(TextView(this@showVoiceSettingsDialog).apply { text = "ระดับเสียง" })
        addView(etPitch)
    }
    AlertDialog.Builder(this)
        .setTitle("🔊 ตั้งค่าเสียงแจ้งเตือน")
        .setView(container)
        .setPositiveButton("บันทึก") { _, _ ->
            vm.setVoiceEnabled(cbVoice.isChecked)
            vm.setTtsEnabled(cbTts.isChecked)
            vm.setChimeEnabled(cbChime.isChecked)
            vm.setOrderNotifyEnabled(cbOrder.isChecked)
            vm.setCallStaffNotifyEnabled(cbCallStaff.isChecked)
            vm.setPaymentNotifyEnabled(cbPayment.isChecked)
            // A blank or unreadable number keeps the saved value.
            etRate.text.toString().toFloatOrNull()?.let { vm.setSpeechRate(it) }
            etPitch.text.toString().toFloatOrNull()?.let { vm.setSpeechPitch(it) }
            Toast.makeText(this, "บันทึกการตั้งค่าเสียงแล้ว", Toast.LENGTH_SHORT).show()
        }
        .setNegativeButton("ยกเลิก", null)
        .show()
}
