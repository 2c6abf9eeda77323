/*
 * Wires the main screen's printer tools: a test print on the built-in and network printers,
 * admin-only dialogs that read and write printer settings, a stress test, and the QR kitchen
 * auto-print status. setupPrinterJobs ties the QR print manager to the activity lifecycle. Polling
 * therefore starts on ON_START and stops on ON_STOP, and status reports reach showQrPrintStatus on
 * the UI thread. showQrPrintStatus and showQrRecoveryDialog share lastQrRecoveryJobId and
 * lastShownQrRecoveryDialog, so a blocking job opens its recovery dialog once and a newer dialog
 * replaces an older one. The helpers vertical, numberField and choice build the settings dialogs'
 * layouts.
 */
package com.aldetra.pos.ui

import android.text.InputType
import android.view.View
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.lifecycleScope
import com.aldetra.pos.data.sync.QrKitchenPrintManager
import com.aldetra.pos.printer.EscPosNetworkPrinterHelper
import com.aldetra.pos.printer.EscPosNetworkPrinterHelper.KitchenStation
import com.aldetra.pos.printer.FontSizeConfigManager
import com.aldetra.pos.printer.ValidationEngine
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The printers: btnTestPrint on both printers, the printer settings and tests behind the admin PIN
 * (More menu), and the QR kitchen auto-print with its banner and staff recovery dialog.
 */
internal fun MainActivity.setupPrinterJobs() {
    // The test button goes straight to runTestPrint with no admin PIN, unlike the printer settings
    // menu.
    binding.btnTestPrint.setOnClickListener { runTestPrint() }

    // The poller reports from its IO thread; the banner and the recovery dialog follow on the UI thread.
    qrKitchenPrintManager.onUiStatusChanged = { s -> runOnUiThread { showQrPrintStatus(s) } }
    // Tapping the banner reopens the recovery dialog only while the latest status still needs a
    // staff decision, for example after staff closed it; otherwise the tap does nothing.
    binding.layoutTestModeBanner.setOnClickListener {
        val s = qrKitchenPrintManager.latestUiStatus
        if (s.requiresStaffRecoveryAction) showQrRecoveryDialog(s)
    }
    // Polling runs while the screen is started (each start first recovers interrupted journals).
    lifecycle.addObserver(LifecycleEventObserver { _, event ->
        when (event) {
            // Starting polling and refreshing the banner on each start makes the banner match the
            // current status when the screen comes back.
            Lifecycle.Event.ON_START -> {
                qrKitchenPrintManager.startPolling()
                lifecycleScope.launch { refreshQrPrintStatusBanner() }
            }
            // Stopping here pairs with ON_START, so the poller never runs while the screen is
            // stopped.
            Lifecycle.Event.ON_STOP -> qrKitchenPrintManager.stopPolling()
            // The status callback is cleared before dispose, so no later report reaches the
            // destroyed activity, and any open recovery dialog is closed with it.
            Lifecycle.Event.ON_DESTROY -> {
                qrKitchenPrintManager.onUiStatusChanged = null
                qrKitchenPrintManager.dispose()
                lastShownQrRecoveryDialog?.dismiss()
            }
            else -> Unit
        }
    })
}

// ── Test print ──────────────────────────────────────────────────

/** The Sunmi test receipt, then the network printer's test slip when network printing is on. */
internal fun MainActivity.runTestPrint() {
    // The Sunmi receipt prints on Dispatchers.IO; the toast and the network test follow back on
    // the main thread, after the Sunmi result is known.
    lifecycleScope.launch {
        val result = withContext(Dispatchers.IO) { printerHelper.executePrintTestReceipt() }
        Toast.makeText(this@runTestPrint, if (result.isSuccess) "✅ ${result.message}" else "❌ ${result.message}", Toast.LENGTH_SHORT).show()
        // A new helper is built on each tap, and its isEnabled decides whether the network test
        // slip is sent at all.
        val networkHelper = EscPosNetworkPrinterHelper(this@runTestPrint)
        if (networkHelper.isEnabled) testNetworkPrinter(networkHelper)
    }
}

// ── Printer settings and tests (admin) ──────────────────────────

/** More menu: the printer tools, after the admin PIN. */
internal fun MainActivity.showPrinterSettingsMenu() = requireAdminSession {
    // Each entry pairs its label with its action, so the index chosen in the list runs the
    // matching action. A new tool needs only one more pair here.
    val entries = listOf<Pair<String, () -> Unit>>(
        "🌐 เครื่องพิมพ์ LAN (IP / พอร์ต / โหมด)" to { showNetworkPrinterSettingsDialog() },
        "🍳 เครื่องพิมพ์ครัวแยกสถานี" to { showKitchenStationsDialog() },
        "🔠 ขนาดตัวอักษรและทดสอบฟอนต์" to { showFontSizeDialog() },
        "🔥 ทดสอบพิมพ์ต่อเนื่อง (Stress Test)" to { showStressTestDialog() },
    )
    AlertDialog.Builder(this)
        .setTitle("🖨️ ตั้งค่าเครื่องพิมพ์")
        .setItems(entries.map { it.first }.toTypedArray()) { _, which -> entries[which].second() }
        .setNegativeButton("ปิด", null)
        .show()
}

/**
 * The shared column for this file's dialogs adds its views in argument order with the same padding
 * each time.
 */
private fun MainActivity.vertical(vararg views: View) = LinearLayout(this).apply {
    orientation = LinearLayout.VERTICAL
    setPadding(32, 16, 32, 0)
    views.forEach { addView(it) }
}

/**
 * TYPE_CLASS_NUMBER without the decimal flag keeps the field to whole numbers, which the callers
 * parse with toIntOrNull.
 */
private fun MainActivity.numberField(hintText: String, value: String) = EditText(this).apply {
    hint = hintText
    inputType = InputType.TYPE_CLASS_NUMBER
    setText(value)
}

/**
 * The spinner preselects the saved value. A value missing from the list has indexOf -1, coerced to
 * 0, so it shows as the first entry.
 */
private fun MainActivity.choice(values: List<String>, selected: String) = Spinner(this).apply {
    adapter = ArrayAdapter(this@choice, android.R.layout.simple_spinner_dropdown_item, values)
    setSelection(values.indexOf(selected).coerceAtLeast(0))
}

/** The network printer's switch, address, port and print mode, kept by EscPosNetworkPrinterHelper. */
internal fun MainActivity.showNetworkPrinterSettingsDialog() {
    // The settings are read from and written back to this helper; nothing is stored until บันทึก
    // passes the IP check.
    val helper = EscPosNetworkPrinterHelper(this)
    val cbEnabled = CheckBox(this).apply { text = "เปิดใช้เครื่องพิมพ์ LAN (ESC/POS)"; isChecked = helper.isEnabled }
    val etIp = EditText(this).apply { hint = "IP เครื่องพิมพ์"; setText(helper.ipAddress) }
    val etPort = numberField("พอร์ต (${EscPosNetworkPrinterHelper.DEFAULT_PORT})", helper.port.toString())
    val modes = listOf(EscPosNetworkPrinterHelper.MODE_DUAL, EscPosNetworkPrinterHelper.MODE_SUNMI_ONLY, EscPosNetworkPrinterHelper.MODE_IP_ONLY)
    val spMode = choice(modes, helper.printMode)
    val container = vertical(
        cbEnabled, etIp, etPort,
        TextView(this).apply { text = "เลือกกลยุทธ์การพิมพ์หลัก" }, spMode
    )
    // A blank or non-numeric port becomes DEFAULT_PORT, both when saving and when testing. For
    // example, "abc" is saved as DEFAULT_PORT.
    fun typedPort() = etPort.text.toString().trim().toIntOrNull() ?: EscPosNetworkPrinterHelper.DEFAULT_PORT
    // The buttons get null listeners here and are rewired in setOnShowListener, because
    // AlertDialog's own button listeners always close the dialog. This way a bad IP keeps it open,
    // and a test leaves it open.
    val dialog = AlertDialog.Builder(this)
        .setTitle("🌐 เครื่องพิมพ์ LAN")
        .setView(container)
        .setPositiveButton("บันทึก", null)
        .setNeutralButton("🧪 ทดสอบพิมพ์", null)
        .setNegativeButton("ปิด", null)
        .create()
    dialog.setOnShowListener {
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
            val ip = etIp.text.toString().trim()
            // An IP that fails ValidationEngine.isIp stops the save before any setting changes;
            // unlike the station dialog, a blank IP is refused here too.
            if (!ValidationEngine.isIp(ip)) {
                Toast.makeText(this, "❌ IP Address format invalid (Must be 127.0.0.1 format)", Toast.LENGTH_LONG).show()
                return@setOnClickListener
            }
            helper.ipAddress = ip
            helper.port = typedPort()
            // The spinner was built from modes, so its position indexes the same list: position 2
            // saves MODE_IP_ONLY.
            helper.printMode = modes[spMode.selectedItemPosition]
            helper.isEnabled = cbEnabled.isChecked
            // Re-sends the current connection state to whatever status listener is set, so what it
            // shows follows the new settings; with no listener this does nothing.
            printerHelper.onStatusChanged?.invoke(printerHelper.isConnected)
            Toast.makeText(this, "บันทึกการตั้งค่าเครื่องพิมพ์ LAN แล้ว", Toast.LENGTH_SHORT).show()
            dialog.dismiss()
        }
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener {
            // The test uses the typed IP and port rather than the saved ones, so an address can be
            // tried before it is saved.
            lifecycleScope.launch { testIpPrinter(etIp.text.toString(), typedPort(), helper) }
        }
    }
    dialog.show()
}

/** Multi-station kitchen printing: the switch and one button per station. */
internal fun MainActivity.showKitchenStationsDialog() {
    // The station dialogs receive this same helper, so their saves go through the same object as
    // the multi-station switch.
    val helper = EscPosNetworkPrinterHelper(this)
    val cbMulti = CheckBox(this).apply { text = "แยกพิมพ์ใบสั่งครัวตามสถานี"; isChecked = helper.isMultiStationEnabled }
    val container = vertical(cbMulti)
    val dialog = AlertDialog.Builder(this)
        .setTitle("🍳 เครื่องพิมพ์ครัวแยกสถานี")
        .setView(container)
        .setPositiveButton("บันทึก") { _, _ ->
            helper.isMultiStationEnabled = cbMulti.isChecked
            Toast.makeText(this, "บันทึกการแยกสถานีครัวแล้ว", Toast.LENGTH_SHORT).show()
        }
        .setNegativeButton("ปิด", null)
        .create()
    // Station buttons are added after create() but before show(), into the container already set
    // as the dialog's view. Each station saves in its own dialog, while the switch saves only with
    // this dialog's บันทึก.
    KitchenStation.entries.forEach { station ->
        container.addView(Button(this).apply {
            text = station.thaiName
            isAllCaps = false
            setOnClickListener { showKitchenStationDialog(helper, station) }
        })
    }
    dialog.show()
}

/** One station's switch, address, port and mode; a blank address or port falls back to the main printer's. */
internal fun MainActivity.showKitchenStationDialog(helper: EscPosNetworkPrinterHelper, station: KitchenStation) {
    // The station's port is read straight from the helper's preferences; 0 means none of its own.
    val savedPort = helper.prefs.getInt("pref_station_${station.id}_port", 0)
    val cbEnabled = CheckBox(this).apply { text = "เปิดใช้สถานีนี้"; isChecked = helper.isStationEnabled(station) }
    val etIp = EditText(this).apply {
        hint = "IP (ว่าง = ใช้ IP หลัก ${helper.ipAddress})"
        // getString may return null, so a missing address becomes an empty field, and the hint
        // then shows the main IP.
        setText(helper.prefs.getString("pref_station_${station.id}_ip", "") ?: "")
    }
    // A saved port of 0 shows as a blank field, so the hint names the main printer's port it falls
    // back to.
    val etPort = numberField("พอร์ต (ว่าง = ${helper.port})", if (savedPort > 0) savedPort.toString() else "")
    // These station modes are separate from the main printer's modes. A saved mode outside the
    // list preselects IP, the first entry.
    val modes = listOf("IP", "DEFAULT_IP", "SUNMI")
    val spMode = choice(modes, helper.getStationMode(station))
    val container = vertical(cbEnabled, etIp, etPort, spMode)
    val dialog = AlertDialog.Builder(this)
        .setTitle(station.thaiName)
        .setView(container)
        .setPositiveButton("บันทึก", null)
        .setNeutralButton("🧪 ทดสอบพิมพ์", null)
        .setNegativeButton("ปิด", null)
        .create()
    dialog.setOnShowListener {
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
            val ip = etIp.text.toString().trim()
            // A blank IP is allowed and means the main printer's address; any other text must pass
            // isIp.
            if (ip.isNotEmpty() && !ValidationEngine.isIp(ip)) {
                Toast.makeText(this, "❌ IP Address format invalid (Must be 127.0.0.1 format)", Toast.LENGTH_LONG).show()
                return@setOnClickListener
            }
            // A blank or unreadable port is saved as 0, which this dialog reads back as no port of
            // its own.
            val port = etPort.text.toString().trim().toIntOrNull() ?: 0
            helper.setStationConfig(station, cbEnabled.isChecked, ip, port, modes[spMode.selectedItemPosition])
            Toast.makeText(this, "บันทึก ${station.thaiName} แล้ว", Toast.LENGTH_SHORT).show()
            dialog.dismiss()
        }
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener {
            // A blank field tests the address the helper resolves for the station. Only the IP is
            // passed, not the typed port.
            val ip = etIp.text.toString().trim().ifEmpty { helper.getStationIp(station) }
            lifecycleScope.launch { testStation(ip, helper, station) }
        }
    }
    dialog.show()
}

/** The receipt, kitchen and menu font sizes in FontSizeConfigManager; the test buttons print with the chosen sizes. */
internal fun MainActivity.showFontSizeDialog() {
    val fonts = printerHelper.fontConfig
    val sizes = listOf(
        FontSizeConfigManager.SIZE_NORMAL, FontSizeConfigManager.SIZE_LARGE, FontSizeConfigManager.SIZE_EXTRA_LARGE,
        FontSizeConfigManager.SIZE_HUGE, FontSizeConfigManager.SIZE_COMPACT
    )
    // Each row holds a label, a getter and a setter for one font setting, so reading and writing
    // stay paired by row.
    val rows = listOf(
        Triple("ใบสั่งครัว: รายการ", { fonts.kitchenItemSize }) { v: String -> fonts.kitchenItemSize = v },
        Triple("ใบสั่งครัว: เลขโต๊ะ", { fonts.kitchenTableSize }) { v: String -> fonts.kitchenTableSize = v },
        Triple("ใบสั่งครัว: หมายเหตุ", { fonts.kitchenNoteSize }) { v: String -> fonts.kitchenNoteSize = v },
        Triple("ใบเสร็จ: หัวบิล", { fonts.receiptHeaderSize }) { v: String -> fonts.receiptHeaderSize = v },
        Triple("ใบเสร็จ: รายการ", { fonts.receiptItemSize }) { v: String -> fonts.receiptItemSize = v },
        Triple("ใบเสร็จ: ยอดรวม", { fonts.receiptTotalSize }) { v: String -> fonts.receiptTotalSize = v },
        Triple("ใบเสร็จ: ท้ายบิล", { fonts.receiptFooterSize }) { v: String -> fonts.receiptFooterSize = v },
        Triple("ปุ่มเมนูบนจอ", { fonts.uiMenuSize }) { v: String -> fonts.uiMenuSize = v },
    )
    // The spinners are built in row order, so spinners[i] belongs to rows[i] in both the layout
    // and apply().
    val spinners = rows.map { (_, get, _) -> choice(sizes, get()) }
    val container = vertical()
    rows.forEachIndexed { i, (label, _, _) ->
        container.addView(TextView(this).apply { text = label })
        container.addView(spinners[i])
    }
    // apply() writes every row's chosen size through its setter. It then redraws the menu list,
    // since one row sets the on-screen menu button size.
    fun apply() {
        rows.forEachIndexed { i, (_, _, set) -> set(sizes[spinners[i].selectedItemPosition]) }
        menuAdapter.notifyDataSetChanged()
    }
    container.addView(Button(this).apply {
        text = "🧾 ทดสอบพิมพ์ใบเสร็จ"
        isAllCaps = false
        // Each test button applies the chosen sizes before printing, so they are written even if
        // the dialog is later closed with ปิด instead of บันทึก.
        setOnClickListener { apply(); FontTestReceiptAction(this@showFontSizeDialog).run() }
    })
    container.addView(Button(this).apply {
        text = "🍳 ทดสอบพิมพ์ใบสั่งครัว"
        isAllCaps = false
        setOnClickListener { apply(); FontTestKitchenAction(this@showFontSizeDialog).run() }
    })
    AlertDialog.Builder(this)
        .setTitle("🔠 ขนาดตัวอักษร")
        .setView(ScrollView(this).apply { addView(container) })
        .setPositiveButton("บันทึก") { _, _ ->
            apply()
            Toast.makeText(this, "บันทึกขนาดตัวอักษรแล้ว", Toast.LENGTH_SHORT).show()
        }
        .setNegativeButton("ปิด", null)
        .show()
}

/** Numbered slips sent one after another to a network printer, shown in a progress dialog. */
internal fun MainActivity.showStressTestDialog() {
    // The IP and port default to the network printer's saved values but are used only for this
    // run; nothing is saved.
    val helper = EscPosNetworkPrinterHelper(this)
    val etCount = numberField("จำนวนบิล", "10")
    val etInterval = numberField("หน่วงเวลาระหว่างบิล (วินาที)", "3")
    val etIp = EditText(this).apply { hint = "IP เครื่องพิมพ์"; setText(helper.ipAddress) }
    val etPort = numberField("พอร์ต", helper.port.toString())
    AlertDialog.Builder(this)
        .setTitle("🔥 ทดสอบพิมพ์ต่อเนื่อง")
        .setView(vertical(etCount, etInterval, etIp, etPort))
        .setPositiveButton("เริ่มทดสอบ") { _, _ ->
            val tvStatus = TextView(this)
            val tvCountdown = TextView(this)
            val tvLog = TextView(this)
            // The progress dialog cannot be cancelled by back or by an outside tap, so หยุด is the
            // only way to close it and stop the run.
            val progress = AlertDialog.Builder(this)
                .setTitle("🔥 ทดสอบพิมพ์ต่อเนื่อง")
                .setView(vertical(tvStatus, tvCountdown, ScrollView(this).apply { addView(tvLog) }))
                .setCancelable(false)
                .setNegativeButton("หยุด", null)
                .create()
            progress.show()
            // A blank or unreadable count or interval becomes 0, and a bad port becomes the
            // helper's saved port; the job is kept for the dismiss listener below.
            val job = lifecycleScope.launch {
                runRemotePrinterStressTest(
                    etCount.text.toString().trim().toIntOrNull() ?: 0, tvStatus, tvCountdown,
                    etIp.text.toString(), etPort.text.toString().trim().toIntOrNull() ?: helper.port, helper,
                    etInterval.text.toString().trim().toIntOrNull() ?: 0, tvLog, progress
                )
            }
            // Closing the dialog ("หยุด") stops the remaining slips.
            progress.setOnDismissListener { job.cancel() }
        }
        .setNegativeButton("ยกเลิก", null)
        .show()
}

// ── QR kitchen auto-print: banner and staff recovery ────────────

/** The banner follows the status; a job newly needing a staff decision opens the recovery dialog once. */
private fun MainActivity.showQrPrintStatus(s: QrKitchenPrintManager.QrPrintUiStatus) {
    // A report posted through runOnUiThread can arrive while the activity is closing, so it is
    // dropped then.
    if (isFinishing || isDestroyed) return
    updateQrPrintStatusBannerUI(s)
    // Clearing the remembered job once no action is needed lets the same job reopen the dialog if
    // it blocks again. For example: job A blocks and the dialog opens; A is still reported, so
    // nothing opens; the status clears; A blocks again and the dialog opens.
    if (!s.requiresStaffRecoveryAction) {
        lastQrRecoveryJobId = null
    } else if (s.blockingJobId != lastQrRecoveryJobId) {
        showQrRecoveryDialog(s)
    }
}

/** The blocked job: confirm it printed, authorize a reprint, reconnect the printer, refresh or close. */
internal fun MainActivity.showQrRecoveryDialog(s: QrKitchenPrintManager.QrPrintUiStatus) {
    // A status with no blocking job opens nothing.
    val jobId = s.blockingJobId ?: return
    // Closing the previous dialog first leaves at most one recovery dialog on screen.
    lastShownQrRecoveryDialog?.dismiss()
    // Recording the job id here keeps showQrPrintStatus from reopening the dialog for the same job
    // on the next report.
    lastQrRecoveryJobId = jobId
    val etReason = EditText(this).apply { hint = "เหตุผล (บันทึกใน Audit Log)" }
    val tvFeedback = TextView(this)
    val btnMarkPrinted = Button(this).apply { text = "✅ ยืนยันว่าพิมพ์ออกแล้ว"; isAllCaps = false }
    val btnAuthorizeReprint = Button(this).apply { text = "🖨️ อนุมัติพิมพ์ซ้ำ"; isAllCaps = false }
    val btnReconnect = Button(this).apply { text = "🔌 เชื่อมต่อเครื่องพิมพ์ใหม่"; isAllCaps = false }
    val container = vertical(TextView(this).apply { text = s.messageThai }, etReason, btnMarkPrinted, btnAuthorizeReprint, btnReconnect, tvFeedback)
    val dialog = AlertDialog.Builder(this)
        .setTitle(s.titleThai)
        .setView(ScrollView(this).apply { addView(container) })
        .setCancelable(false)
        .setNeutralButton("🔄 รีเฟรช", null)
        .setNegativeButton("ปิด", null)
        .create()
    // Both decision buttons are disabled before the request, so one tap makes one decision; they
    // are passed along so the called function can set them again.
    btnMarkPrinted.setOnClickListener {
        btnMarkPrinted.isEnabled = false
        btnAuthorizeReprint.isEnabled = false
        lifecycleScope.launch { confirmJobAlreadyPrinted(this@showQrRecoveryDialog, jobId, etReason.text.toString(), tvFeedback, btnMarkPrinted, btnAuthorizeReprint) }
    }
    btnAuthorizeReprint.setOnClickListener {
        btnMarkPrinted.isEnabled = false
        btnAuthorizeReprint.isEnabled = false
        lifecycleScope.launch { authorizeManualReprint(this@showQrRecoveryDialog, jobId, etReason.text.toString(), tvFeedback, btnMarkPrinted, btnAuthorizeReprint) }
    }
    // reconnectHardware is called on the UI thread before the coroutine starts; reconnectPrinter
    // then reports into tvFeedback.
    btnReconnect.setOnClickListener {
        tvFeedback.text = "กำลังเชื่อมต่อเครื่องพิมพ์ใหม่..."
        printerHelper.reconnectHardware()
        lifecycleScope.launch { reconnectPrinter(this@showQrRecoveryDialog, tvFeedback) }
    }
    // Refresh and close are rewired after show so they skip the automatic dismiss; close goes
    // through dismissRecoveryDialog, and back cannot close the dialog because it is not
    // cancelable.
    dialog.setOnShowListener {
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener { lifecycleScope.launch { refreshRecoveryBanner(this@showQrRecoveryDialog) } }
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setOnClickListener { lifecycleScope.launch { dismissRecoveryDialog(this@showQrRecoveryDialog) } }
    }
    // Stored so the next recovery dialog and ON_DESTROY can dismiss it.
    lastShownQrRecoveryDialog = dialog
    dialog.show()
}
