package com.aldetra.pos.ui

import android.text.InputType
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.lifecycleScope
import com.aldetra.pos.AldetraApp
import com.aldetra.pos.util.MoneyUtil
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.launch

/**
 * Shifts (btnShiftManagement: open with a float, live summary with X report, close with the cash
 * count and Z report, history) and cashiers (btnHeaderUser: switch; long press: manage).
 */
internal fun MainActivity.setupShiftAndCashierControls() {
    binding.btnShiftManagement.setOnClickListener { showShiftManagement() }
    binding.btnHeaderUser.setOnClickListener { showSwitchCashierDialog() }
    binding.btnHeaderUser.setOnLongClickListener { showCashierManagementDialog(); true }
    // A shift left open by an earlier run is shown on the button at start.
    lifecycleScope.launch {
        currentOpenShift = loadCurrentShiftTask()
        refreshShiftStatusUI()
    }
}

/** The open shift's summary, or the open-shift dialog when none is open. */
fun MainActivity.showShiftManagement() {
    lifecycleScope.launch {
        val shift = loadCurrentShiftTask()
        currentOpenShift = shift
        refreshShiftStatusUI()
        if (shift != null) showActiveShiftDialog(this@showShiftManagement, shift) else showOpenShiftDialog()
    }
}

/** Cashier name (typed or picked from the backend's list) and the opening float in baht. */
fun MainActivity.showOpenShiftDialog() {
    val etCashier = EditText(this).apply {
        hint = "ชื่อพนักงานผู้เปิดรอบ"
        setText(currentCashierName)
    }
    val btnPick = Button(this).apply {
        text = "👥 เลือกจากรายชื่อพนักงาน"
        isAllCaps = false
        setOnClickListener { lifecycleScope.launch { pickCashierFromCloud(etCashier) } }
    }
    val etFloat = EditText(this).apply {
        hint = "เงินทอนเริ่มต้นในลิ้นชัก (บาท)"
        inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL
    }
    val container = LinearLayout(this).apply {
        orientation = LinearLayout.VERTICAL
        setPadding(32, 16, 32, 0)
        addView(etCashier)
        addView(btnPick)
        addView(etFloat)
    }
    AlertDialog.Builder(this)
        .setTitle("🟢 เปิดรอบขาย (Open Shift)")
        .setView(container)
        .setPositiveButton("เปิดรอบขาย") { _, _ ->
            val cashier = etCashier.text.toString().trim().ifBlank { currentCashierName }
            val floatSatang = MoneyUtil.bahtToSatang(etFloat.text.toString().trim().toDoubleOrNull() ?: 0.0)
            lifecycleScope.launch { openShiftAndReport(cashier, floatSatang) { refreshShiftStatusUI() } }
        }
        .setNeutralButton("📜 ประวัติรอบขาย") { _, _ -> showShiftHistoryDialog() }
        .setNegativeButton("ยกเลิก", null)
        .show()
}

/** All shifts, newest first; a tap opens the shift's report (reprint, or close an open one). */
fun MainActivity.showShiftHistoryDialog() {
    lifecycleScope.launch {
        val shifts = ShiftHistoryLoader(this@showShiftHistoryDialog).load()
        if (shifts.isEmpty()) {
            Toast.makeText(this@showShiftHistoryDialog, "ยังไม่มีประวัติรอบขาย", Toast.LENGTH_SHORT).show()
            return@launch
        }
        val sdf = SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.getDefault())
        val rows = shifts.map { s ->
            val status = if (s.status == "OPEN") "🟢" else "🔒"
            "$status #${s.shiftNumber} • ${s.cashierName} • ${sdf.format(Date(s.openedAtTimestamp))} • ฿${MoneyUtil.formatSatang(s.totalSalesSatang)}"
        }
        AlertDialog.Builder(this@showShiftHistoryDialog)
            .setTitle("📜 ประวัติรอบขาย")
            .setItems(rows.toTypedArray()) { _, which ->
                lifecycleScope.launch { ShiftDetailDialogJob(this@showShiftHistoryDialog, shifts[which]).show() }
            }
            .setNegativeButton("ปิด", null)
            .show()
    }
}

/** The backend's cashiers to switch to, or a name typed by hand. */
fun MainActivity.showSwitchCashierDialog() {
    val loading = AlertDialog.Builder(this).setMessage("กำลังโหลดรายชื่อพนักงาน...").setCancelable(false).show()
    lifecycleScope.launch { showSwitchCashierDialogBody(application as AldetraApp, loading) }
}
