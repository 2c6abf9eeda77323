/*
 * Kotlin extension functions on MainActivity that build the admin, store, menu, diagnostics and
 * dashboard dialogs in code and pass the real work to suspend helpers launched in lifecycleScope.
 * The functions share state kept on the activity: isAdminSessionAuthenticated,
 * isRebindUiInProgress, lastRebindUiStatusLabel, startupRecoveryStatusMessage, vatBps and
 * allMenuItemsCache. setupAdminAndStoreControls wires the buttons and runs startup rebind
 * recovery, and the rebind dialog later reads the message that recovery leaves behind. The admin
 * entries go through requireAdminSession. It drops into the bootstrap dialog when no PIN exists,
 * and applyStorePosConfig can also install a PIN from the portal's config.
 */
package com.aldetra.pos.ui

import android.content.Context
import android.text.InputType
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.lifecycleScope
import com.aldetra.pos.AldetraApp
import com.aldetra.pos.data.local.dashboard.DailyDashboardManager
import com.aldetra.pos.data.local.security.AdminAuthManager
import com.aldetra.pos.data.model.MenuItem
import com.aldetra.pos.data.sync.AppUpdateManager
import com.aldetra.pos.printer.EscPosNetworkPrinterHelper
import com.aldetra.pos.printer.MenuTranslationCatalog
import com.aldetra.pos.printer.ReceiptRenderer
import com.aldetra.pos.util.MoneyUtil
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Store binding (empty-menu panel), the admin PIN and its bootstrap, store configuration, menu
 * management and sync (footer), terminal token recovery (rebind), diagnostics, the daily dashboard
 * and the app update check.
 */
internal fun MainActivity.setupAdminAndStoreControls() {
    // The cast throws if the Application is not an AldetraApp, and every function below relies on
    // the same cast.
    val app = application as AldetraApp
    binding.btnEmptyBindStore.setOnClickListener { showEasyStoreBindDialog() }
    binding.btnEmptySyncCloud.setOnClickListener {
        // The button is disabled before the coroutine starts, so a second tap cannot start a
        // parallel claim. Nothing in this function enables it again.
        binding.btnEmptySyncCloud.isEnabled = false
        binding.btnEmptySyncCloud.text = "กำลังเชื่อมต่อ..."
        lifecycleScope.launch { claimAndSyncFromCloud(app, app.deviceIdentityManager) }
    }
    binding.btnFooterManageMenu.setOnClickListener { showManageMenuDialog() }
    binding.btnFooterSyncMenu.setOnClickListener {
        // The store id is read at tap time, outside the coroutine, so the branch below uses the
        // binding as it stood when the button was pressed.
        val storeId = app.deviceIdentityManager.storeId
        // A terminal not bound to a store claims its binding first.
        lifecycleScope.launch {
            if (storeId.isBlank()) claimAndSyncFromCloud(app, app.deviceIdentityManager) else syncMenuFromCloud(app, storeId)
        }
    }
    binding.btnDailyDashboard.setOnClickListener { showDailyDashboard() }

    // A rebind left unfinished by an earlier run is reported here and in the token recovery dialog.
    lifecycleScope.launch {
        val idMgr = app.deviceIdentityManager
        // Any exception from recovery becomes null. Startup then goes on, no warning toast is
        // shown, and the label is still built from the stored rebind state.
        val recovery = try {
            app.executeStartupRebindRecovery()
        } catch (e: Exception) {
            null
        }
        // This line runs after recovery, so the label reflects whatever state recovery left, not
        // the state before it.
        lastRebindUiStatusLabel = mapStateToShortLabel(idMgr.getRebindState(), idMgr.getRebindNeedsAck())
        // A message is kept only for results that need admin action, formatted as "short label:
        // sanitized message". Any other result leaves it null, and the rebind dialog then falls
        // back to its acknowledgement notice.
        startupRecoveryStatusMessage = recovery?.takeIf { it.requiresAdminAction }
            ?.let { "${mapStateToShortLabel(it.state, idMgr.getRebindNeedsAck())}: ${sanitizeErrorMessage(it.message)}" }
        if (startupRecoveryStatusMessage != null) {
            Toast.makeText(this@setupAdminAndStoreControls, "⚠️ การ Rebind เครื่องยังไม่เสร็จ กรุณาเปิดเมนู Admin เพื่อดำเนินการต่อ", Toast.LENGTH_LONG).show()
        }
    }
    // The automatic check runs on every setup without showUpToDateToast; only the More menu entry
    // passes true, so only a manual check reports that no update exists.
    AppUpdateManager.checkForUpdate(this, lifecycleScope)
}

/** The More menu's lines of these jobs. */
internal fun MainActivity.adminMoreMenuEntries(): List<Pair<String, () -> Unit>> = listOf(
    "🏪 ตั้งค่าร้าน / สาขา / เครื่อง (Admin)" to { requireAdminSession { showStoreConfigurationDialog() } },
    "🔐 กู้คืน Token / Rebind เครื่อง (Admin)" to { requireAdminSession { showAdminTokenRecoveryDialog() } },
    "🩺 ตรวจสอบระบบ (Diagnostics)" to { showDiagnosticDialog() },
    "⬆️ ตรวจสอบอัปเดตแอป" to { AppUpdateManager.checkForUpdate(this, lifecycleScope, showUpToDateToast = true) },
)

// ── Store settings from the Web Portal (pos_config) ─────────────────

private const val POS_CONFIG_PREFS = "aldetra_pos_config"
/**
 * Holds the hex fingerprint of the portal PIN applied last, never the PIN itself, so later configs
 * can be compared against it.
 */
private const val KEY_CLOUD_PIN_FINGERPRINT = "applied_cloud_admin_pin_fingerprint"

/**
 * Applies the store's pos_config: the admin PIN and the VAT and service charge defaults of new
 * bills. The portal's PIN is taken when this terminal has none or when it differs from the one last
 * taken, so a PIN chosen on this terminal stays until the portal's changes; the PIN last taken is
 * remembered only as a salted PBKDF2 fingerprint. A toast tells of a change, or of every apply when
 * [forceToastNotify].
 */
internal fun MainActivity.applyStorePosConfig(posConfig: JSONObject?, forceToastNotify: Boolean) {
    // A null config returns before anything else, so even forceToastNotify produces no toast.
    if (posConfig == null) return
    var changed = false

    // A missing or blank admin_pin skips PIN handling altogether, so a portal without a PIN leaves
    // the terminal's current PIN as it is.
    val cloudPin = posConfig.optString("admin_pin", "").trim()
    if (cloudPin.isNotEmpty()) {
        val prefs = getSharedPreferences(POS_CONFIG_PREFS, Context.MODE_PRIVATE)
        // The salt is the installation id, so the same portal PIN hashes differently on each
        // installation. A new installation id makes the stored fingerprint mismatch, and the PIN
        // is applied again.
        val salt = (application as AldetraApp).deviceIdentityManager.installationId.toByteArray(Charsets.UTF_8)
        // Each hash byte becomes two lowercase hex digits, and negative bytes wrap to their
        // unsigned value; for example, bytes 0x0A and -1 become "0aff".
        val fingerprint = adminAuthManager.hashWithSalt(cloudPin, salt).joinToString("") { "%02x".format(it) }
        // The PIN is applied when the fingerprint differs from the stored one (or none is stored),
        // or when no local PIN exists. A repeated portal PIN with a local PIN already set is
        // skipped, so a PIN changed on this terminal survives.
        if (prefs.getString(KEY_CLOUD_PIN_FINGERPRINT, null) != fingerprint || !adminAuthManager.isPinConfigured()) {
            // The fingerprint is saved only when setting the PIN succeeds, so a failed apply is
            // tried again on the next config.
            if (adminAuthManager.setPinFromCloudOrStoreAuth(cloudPin)) {
                prefs.edit().putString(KEY_CLOUD_PIN_FINGERPRINT, fingerprint).apply()
                changed = true
            }
        }
    }

    // Each missing key falls back to the current catalog value, so an absent key compares equal
    // below and never counts as a change.
    val vatEnabled = posConfig.optBoolean("vat_enabled", MenuTranslationCatalog.defaultVatEnabled)
    val serviceChargeEnabled = posConfig.optBoolean("service_charge_enabled", MenuTranslationCatalog.defaultServiceChargeEnabled)
    val serviceChargePercent = posConfig.optInt("service_charge_percent", MenuTranslationCatalog.defaultServiceChargePercent)
    // Percent becomes basis points by multiplying by 100 and rounding: 7.0 gives 700 and 7.25
    // gives 725. Without the key, the current vatBps is kept.
    val newVatBps = if (posConfig.has("vat_rate_percent")) Math.round(posConfig.optDouble("vat_rate_percent") * 100).toInt() else vatBps
    // One differing field is enough to rewrite all four values and refresh the bill defaults and
    // the cart. When every field matches, nothing is touched.
    if (vatEnabled != MenuTranslationCatalog.defaultVatEnabled ||
        serviceChargeEnabled != MenuTranslationCatalog.defaultServiceChargeEnabled ||
        serviceChargePercent != MenuTranslationCatalog.defaultServiceChargePercent ||
        newVatBps != vatBps
    ) {
        // The catalog defaults and vatBps are assigned before applyBillDefaults and updateCartUI
        // run, so both see the new values.
        MenuTranslationCatalog.defaultVatEnabled = vatEnabled
        MenuTranslationCatalog.defaultServiceChargeEnabled = serviceChargeEnabled
        MenuTranslationCatalog.defaultServiceChargePercent = serviceChargePercent
        vatBps = newVatBps
        applyBillDefaults()
        updateCartUI()
        changed = true
    }

    // The toast fires once for the whole apply, whether the PIN, the charges or both changed.
    if (changed || forceToastNotify) {
        Toast.makeText(this, "⚙️ ใช้การตั้งค่าร้านจาก Web Portal แล้ว", Toast.LENGTH_SHORT).show()
    }
}

// ── Admin PIN ───────────────────────────────────────────────────────

/**
 * Runs [onGranted] for an admin: once the PIN was verified in this session at once, otherwise
 * after the PIN (wrong ones count towards the lockout). Without a PIN yet, the bootstrap dialog
 * sets one first.
 */
fun MainActivity.requireAdminSession(onGranted: () -> Unit) {
    // Once a PIN is verified, later calls run onGranted straight away without any dialog.
    if (isAdminSessionAuthenticated) {
        onGranted()
        return
    }
    // With no PIN configured, onGranted is not run at all. The admin has to start the action again
    // after the bootstrap dialog has set a PIN.
    if (!adminAuthManager.isPinConfigured()) {
        showAdminBootstrapDialog()
        return
    }
    // The number-password input type gives a numeric keyboard and masks the digits.
    val etPin = EditText(this).apply {
        hint = "Admin PIN"
        inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_VARIATION_PASSWORD
    }
    AlertDialog.Builder(this)
        .setTitle("🔒 ใส่รหัส Admin PIN")
        .setView(etPin)
        .setPositiveButton("ยืนยัน") { _, _ ->
            val pin = etPin.text.toString()
            // verifyPin runs on the IO dispatcher; the when block resumes on lifecycleScope's main
            // dispatcher, so onGranted and the toasts run on the UI thread.
            lifecycleScope.launch {
                val message = when (val result = withContext(Dispatchers.IO) { adminAuthManager.verifyPin(pin) }) {
                    AdminAuthManager.PinVerificationResult.Success -> {
                        isAdminSessionAuthenticated = true
                        onGranted()
                        null
                    }
                    is AdminAuthManager.PinVerificationResult.Failed -> "❌ รหัส PIN ไม่ถูกต้อง (เหลืออีก ${result.remainingAttempts} ครั้ง)"
                    is AdminAuthManager.PinVerificationResult.LockedOut -> "⛔ ใส่รหัสผิดเกินกำหนด ระบบล็อกไว้ ${result.remainingSeconds} วินาที"
                    // This covers a PIN removed between the check above and verification; the
                    // admin is sent to the bootstrap dialog instead of seeing an error.
                    AdminAuthManager.PinVerificationResult.NotConfigured -> {
                        showAdminBootstrapDialog()
                        null
                    }
                    is AdminAuthManager.PinVerificationResult.Error -> "ตรวจสอบ PIN ไม่สำเร็จ: ${result.message}"
                }
                // A null message means success or a bootstrap redirect, and neither needs a toast.
                if (message != null) Toast.makeText(this@requireAdminSession, message, Toast.LENGTH_LONG).show()
            }
        }
        .setNegativeButton("ยกเลิก", null)
        .show()
}

/** First admin PIN of this terminal: by the store account's login and a new PIN, or the PIN set on the Web Portal. */
fun MainActivity.showAdminBootstrapDialog() {
    val app = application as AldetraApp
    val idMgr = app.deviceIdentityManager
    val etUser = EditText(this).apply { hint = "ชื่อผู้ใช้ร้านค้า" }
    val etPass = EditText(this).apply {
        hint = "รหัสผ่าน"
        inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
    }
    val etPin = EditText(this).apply {
        hint = "ตั้ง Admin PIN ใหม่ (4-8 หลัก)"
        inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_VARIATION_PASSWORD
    }
    val btnSyncPin = Button(this).apply {
        text = "🔄 ดึง PIN จากเว็บ"
        isAllCaps = false
    }
    val container = LinearLayout(this).apply {
        orientation = LinearLayout.VERTICAL
        setPadding(32, 16, 32, 0)
        addView(TextView(this@showAdminBootstrapDialog).apply {
            text = "เครื่องนี้ยังไม่ได้ตั้งรหัส Admin PIN\nยืนยันด้วยบัญชีร้านค้าเพื่อตั้ง PIN ใหม่ หรือดึง PIN ที่ตั้งไว้บน Web Portal"
        })
        addView(etUser)
        addView(etPass)
        addView(etPin)
        addView(btnSyncPin)
    }
    // The positive button is given a null listener here and wired in the show listener. The dialog
    // therefore stays open on invalid input, because the button exists only after show.
    val dialog = AlertDialog.Builder(this)
        .setTitle("🔐 ตั้งค่า Admin PIN ครั้งแรก")
        .setView(container)
        .setPositiveButton("✅ ยืนยันและตั้งรหัส PIN", null)
        .setNegativeButton("ยกเลิก", null)
        .create()
    dialog.setOnShowListener {
        val btnPositive = dialog.getButton(AlertDialog.BUTTON_POSITIVE)
        btnPositive.setOnClickListener {
            val pin = etPin.text.toString().trim()
            // The PIN must be 4 to 8 ASCII digits and must also pass isWeakPin: "12a4" and
            // "123456789" fail the regex, while "2580" passes the regex and then goes to
            // isWeakPin.
            if (!pin.matches(Regex("^[0-9]{4,8}$")) || adminAuthManager.isWeakPin(pin)) {
                Toast.makeText(this, "Admin PIN ต้องเป็นตัวเลข 4 ถึง 8 หลัก และไม่คาดเดาง่าย (ห้ามใช้เลขซ้ำหรือเลขเรียง)", Toast.LENGTH_LONG).show()
                return@setOnClickListener
            }
            // The button is disabled and relabelled before the coroutine starts, so a double tap
            // cannot send two binds. The dialog and the button are passed on, so what happens to
            // them next is up to adminBootstrapBindCoroutine.
            btnPositive.isEnabled = false
            btnPositive.text = "กำลังยืนยัน..."
            lifecycleScope.launch {
                // The user name is trimmed but the password is sent as typed, so spaces inside or
                // around it are kept.
                adminBootstrapBindCoroutine(app, etUser.text.toString().trim(), etPass.text.toString(), idMgr, pin, dialog, btnPositive)
            }
        }
        // The PIN sync path skips the PIN validation above, since it takes whatever PIN the portal
        // holds.
        btnSyncPin.setOnClickListener {
            btnSyncPin.isEnabled = false
            btnSyncPin.text = "กำลังดึง PIN..."
            lifecycleScope.launch { adminBootstrapSyncCoroutine(app, dialog, btnSyncPin) }
        }
    }
    dialog.show()
}

// ── Terminal token recovery (rebind) ────────────────────────────────

/**
 * The terminal's identity and rebind state; the admin provisioning key and a reason rebind this
 * device to its terminal slot with a new token, and a pending acknowledgement can be sent again.
 */
fun MainActivity.showTerminalRebindDialog() {
    val app = application as AldetraApp
    val idMgr = app.deviceIdentityManager
    val rebindManager = app.terminalRebindManager
    // The label is recomputed every time the dialog opens, so it reflects the stored state rather
    // than the value left from startup.
    lastRebindUiStatusLabel = mapStateToShortLabel(idMgr.getRebindState(), idMgr.getRebindNeedsAck())

    val tvIdentitySummary = TextView(this).apply { text = formatRebindUiSummary(idMgr) }
    val tvPendingNotice = TextView(this)
    // The operation id is read once, when the dialog opens, for the notice text; the
    // acknowledgement button reads it again on each tap.
    val pendingOpId = idMgr.getPendingRebindOpId()
    val startupMessage = startupRecoveryStatusMessage
    // The startup recovery message takes precedence over the pending-acknowledgement notice; with
    // neither, the notice view is hidden.
    when {
        startupMessage != null -> tvPendingNotice.text = "⚠️ สถานะจากการเปิดเครื่อง: $startupMessage"
        idMgr.getRebindNeedsAck() -> tvPendingNotice.text = "⏳ บันทึก Token แล้ว แต่รอส่งยืนยัน ACK (Operation ID: $pendingOpId)"
        else -> tvPendingNotice.visibility = View.GONE
    }
    val tvLiveStatus = TextView(this).apply { text = "สถานะ: $lastRebindUiStatusLabel" }
    val etProvisioningKey = EditText(this).apply {
        hint = "Admin Provisioning Key"
        inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
    }
    val etReason = EditText(this).apply {
        hint = "เหตุผล (เช่น เปลี่ยนเครื่องใหม่)"
        // A reason saved with a pending rebind is filled in, so a retry keeps the same reason
        // unless it is edited.
        setText(idMgr.getPendingRebindReason() ?: "")
    }
    val btnExecute = Button(this).apply {
        text = "🔁 Rebind เครื่องนี้ (ออก Token ใหม่)"
        isAllCaps = false
    }
    val btnAck = Button(this).apply {
        text = "📨 ส่งยืนยัน ACK อีกครั้ง"
        isAllCaps = false
    }
    // The acknowledgement button shows only while an acknowledgement is needed and a non-blank
    // operation id exists, and it is re-evaluated after each operation.
    fun refreshAckButton() {
        btnAck.visibility = if (idMgr.getRebindNeedsAck() && !idMgr.getPendingRebindOpId().isNullOrBlank()) View.VISIBLE else View.GONE
    }
    refreshAckButton()

    btnExecute.setOnClickListener {
        val enteredKey = etProvisioningKey.text.toString().trim()
        // The blank-key check comes before the in-progress guard, so an empty key still gets its
        // toast while another operation runs.
        if (enteredKey.isBlank()) {
            Toast.makeText(this, "กรุณากรอก Admin Provisioning Key", Toast.LENGTH_SHORT).show()
            return@setOnClickListener
        }
        // isRebindUiInProgress blocks overlapping submit and acknowledgement runs; nothing in this
        // function sets it back to false.
        if (isRebindUiInProgress) return@setOnClickListener
        isRebindUiInProgress = true
        btnExecute.isEnabled = false
        tvLiveStatus.text = "สถานะ: กำลังดำเนินการ Rebind..."
        // The reason is the typed text, or else the pending reason, or else the fixed maintenance
        // text.
        val effectiveReason = etReason.text.toString().trim()
            .ifBlank { idMgr.getPendingRebindReason() ?: "POS Terminal Maintenance Rebind" }
        lifecycleScope.launch {
            handleAdminRebindSubmit(
                etProvisioningKey, rebindManager, enteredKey, effectiveReason, idMgr,
                tvIdentitySummary, tvPendingNotice, tvLiveStatus, etReason, btnExecute
            )
            // The handler may change the acknowledgement state, so the button's visibility is
            // refreshed only after it returns.
            refreshAckButton()
        }
    }
    btnAck.setOnClickListener {
        val opId = idMgr.getPendingRebindOpId()
        // The operation id is read at tap time, so an id stored by a submit made in this same
        // dialog is used.
        if (opId.isNullOrBlank() || isRebindUiInProgress) return@setOnClickListener
        isRebindUiInProgress = true
        // The execute button is disabled during the acknowledgement too, so a rebind cannot begin
        // while the acknowledgement is being sent.
        btnExecute.isEnabled = false
        tvLiveStatus.text = "สถานะ: กำลังส่งยืนยัน ACK..."
        lifecycleScope.launch {
            handleAdminRebindAck(rebindManager, opId, idMgr, tvIdentitySummary, tvPendingNotice, tvLiveStatus, btnExecute)
            refreshAckButton()
        }
    }

    val container = LinearLayout(this).apply {
        orientation = LinearLayout.VERTICAL
        setPadding(32, 16, 32, 0)
        addView(tvIdentitySummary)
        addView(tvPendingNotice)
        addView(etProvisioningKey)
        addView(etReason)
        addView(btnExecute)
        addView(btnAck)
        addView(tvLiveStatus)
    }
    // There is only a close button. Closing the dialog does not cancel coroutines already launched
    // in lifecycleScope, so they keep running.
    AlertDialog.Builder(this)
        .setTitle("🔐 กู้คืน Token เครื่อง (Terminal Rebind)")
        .setView(container)
        .setNegativeButton("ปิด", null)
        .show()
}

// ── Store configuration and menu ────────────────────────────────────

/** Store, branch and terminal of this device, with an optional new terminal token; or only its store's menu. */
fun MainActivity.showStoreConfigurationDialog() {
    val app = application as AldetraApp
    val idMgr = app.deviceIdentityManager
    val etStoreName = EditText(this).apply {
        hint = "รหัสร้าน (Store Code)"
        // The fields start from the stored identity, so saving without edits resubmits the current
        // store, branch and terminal.
        setText(idMgr.storeId)
    }
    val etBranch = EditText(this).apply {
        hint = "รหัสสาขา (Branch ID)"
        setText(idMgr.branchId)
    }
    val etTerminal = EditText(this).apply {
        hint = "รหัสเครื่อง (Terminal ID)"
        setText(idMgr.terminalId)
    }
    // A blank token field is passed on as an empty string; the hint says that keeps the existing
    // token.
    val etToken = EditText(this).apply {
        hint = "Terminal Token (เว้นว่างเพื่อใช้ค่าเดิม)"
        inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
    }
    val container = LinearLayout(this).apply {
        orientation = LinearLayout.VERTICAL
        setPadding(32, 16, 32, 0)
        addView(etStoreName)
        addView(etBranch)
        addView(etTerminal)
        addView(etToken)
    }
    AlertDialog.Builder(this)
        .setTitle("🏪 ตั้งค่าร้าน สาขา และเครื่อง")
        .setView(container)
        .setPositiveButton("💾 บันทึกและซิงก์เมนู") { _, _ ->
            lifecycleScope.launch {
                // All four values are trimmed before updateStoreConfiguration receives them.
                updateStoreConfiguration(
                    idMgr, etStoreName.text.toString().trim(), etBranch.text.toString().trim(),
                    etTerminal.text.toString().trim(), etToken.text.toString().trim(), app
                )
            }
        }
        .setNeutralButton("🔄 ซิงก์เมนูอย่างเดียว") { _, _ -> lifecycleScope.launch { syncMenuFromCloud(etStoreName, app) } }
        .setNegativeButton("ยกเลิก", null)
        .show()
}

/** The menu's items to edit, and a new one. */
fun MainActivity.showManageMenuDialog() {
    // The list is built from the cached menu at open time; items added or changed meanwhile appear
    // only when the dialog is opened again.
    val items = allMenuItemsCache
    val labels = listOf("➕ เพิ่มเมนูใหม่") + items.map { "${it.name} — ${MoneyUtil.formatSatangWithCurrency(it.priceSatang)}" }
    AlertDialog.Builder(this)
        .setTitle("🍽️ จัดการเมนู")
        .setItems(labels.toTypedArray()) { _, which -> showMenuItemEditDialog(if (which == 0) null else items[which - 1]) }
        .setNegativeButton("ปิด", null)
        .show()
}

/** Adds or edits one item on the backend and this terminal; a name and a price are required. */
fun MainActivity.showMenuItemEditDialog(existing: MenuItem?) {
    val app = application as AldetraApp
    val etName = EditText(this).apply {
        hint = "ชื่อเมนู"
        setText(existing?.name ?: "")
    }
    val etCategory = EditText(this).apply {
        hint = "หมวดหมู่"
        setText(existing?.category ?: "")
    }
    val etPrice = EditText(this).apply {
        hint = "ราคา (บาท)"
        inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL
        // The stored satang price is shown as baht text for editing and is converted back to
        // satang on save.
        setText(existing?.let { MoneyUtil.satangToBigDecimal(it.priceSatang).toPlainString() } ?: "")
    }
    val etDesc = EditText(this).apply {
        hint = "รายละเอียด"
        setText(existing?.description ?: "")
    }
    // The box starts checked for every item, and saving sends whatever state it shows.
    val cbAvailable = CheckBox(this).apply {
        text = "พร้อมขาย"
        isChecked = true
    }
    val container = LinearLayout(this).apply {
        orientation = LinearLayout.VERTICAL
        setPadding(32, 16, 32, 0)
        addView(etName)
        addView(etCategory)
        addView(etPrice)
        addView(etDesc)
        addView(cbAvailable)
    }
    // As in the bootstrap dialog, the positive button is wired after show, so failed validation
    // keeps the dialog open.
    val dialog = AlertDialog.Builder(this)
        .setTitle(if (existing == null) "➕ เพิ่มเมนูใหม่" else "✏️ แก้ไขเมนู")
        .setView(container)
        .setPositiveButton("💾 บันทึก", null)
        .setNegativeButton("ยกเลิก", null)
        .create()
    dialog.setOnShowListener {
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
            val name = etName.text.toString().trim()
            val priceBaht = etPrice.text.toString().trim().toDoubleOrNull()
            when {
                name.isBlank() -> Toast.makeText(this, "กรุณาระบุชื่อเมนู", Toast.LENGTH_SHORT).show()
                priceBaht == null || priceBaht < 0 -> Toast.makeText(this, "กรุณาระบุราคาให้ถูกต้อง", Toast.LENGTH_SHORT).show()
                else -> {
                    // The dialog is dismissed before the save starts, so any outcome of
                    // upsertMenuItem appears outside this dialog.
                    dialog.dismiss()
                    lifecycleScope.launch {
                        upsertMenuItem(
                            app, existing, name, etCategory.text.toString().trim(), MoneyUtil.bahtToSatang(priceBaht),
                            etDesc.text.toString().trim(), cbAvailable.isChecked
                        )
                    }
                }
            }
        }
    }
    dialog.show()
}

// ── Diagnostics ─────────────────────────────────────────────────────

/** Local orders, unresolved QR print jobs and the backend's health. */
fun MainActivity.showDiagnosticDialog() {
    // Each line starts as a placeholder that the loader overwrites once its check finishes.
    val tvOrderCount = TextView(this).apply { text = "Local Orders: กำลังตรวจสอบ..." }
    val tvPrintJobs = TextView(this).apply { text = "QR Print Jobs (Unresolved): กำลังตรวจสอบ..." }
    val tvBackendStatus = TextView(this).apply { text = "Backend Status: กำลังตรวจสอบ..." }
    val container = LinearLayout(this).apply {
        orientation = LinearLayout.VERTICAL
        setPadding(32, 16, 32, 0)
        addView(tvOrderCount)
        addView(tvPrintJobs)
        addView(tvBackendStatus)
    }
    AlertDialog.Builder(this)
        .setTitle("🩺 ตรวจสอบระบบ (Diagnostics)")
        .setView(container)
        .setNegativeButton("ปิด", null)
        .show()
    // The loader's queries run here, off the main thread; it shows the results on Main.
    lifecycleScope.launch(Dispatchers.IO) {
        // The loader is created after the dialog is shown, so it fills in views that are already
        // visible.
        DiagnosticDialogLoader(application as AldetraApp, tvOrderCount, tvPrintJobs, tvBackendStatus, this@showDiagnosticDialog).run()
    }
}

// ── Daily dashboard ─────────────────────────────────────────────────

/** Today's figures, from the backend for the whole branch or else from this terminal's orders; printable. */
fun MainActivity.showDailyDashboard() {
    val app = application as AldetraApp
    lifecycleScope.launch {
        // The BooleanRef acts as an output parameter. It starts false, which gives the offline
        // label unless loadDailyDashboardSummary sets it.
        val usedCloud = Ref.BooleanRef()
        val summary = loadDailyDashboardSummary(app, usedCloud)
        val msg = buildString {
            append(if (usedCloud.element) "☁️ ข้อมูลจาก Cloud (ทั้งสาขา)\n\n" else "💾 ข้อมูลในเครื่องนี้ (ออฟไลน์)\n\n")
            append("ยอดขายรวม: ${MoneyUtil.formatSatangWithCurrency(summary.totalSalesSatang)}\n")
            append("จำนวนบิล: ${summary.totalOrdersCount} บิล • ลูกค้า ${summary.totalGuestsCount} คน\n")
            append("เฉลี่ยต่อบิล: ${MoneyUtil.formatSatangWithCurrency(summary.avgPerBillSatang)}\n")
            append("เฉลี่ยต่อคน: ${MoneyUtil.formatSatangWithCurrency(summary.avgPerHeadSatang)}\n\n")
            append("💵 เงินสด: ${MoneyUtil.formatSatangWithCurrency(summary.cashSalesSatang)} (${summary.cashOrderCount})\n")
            append("📱 พร้อมเพย์: ${MoneyUtil.formatSatangWithCurrency(summary.promptPaySalesSatang)} (${summary.promptPayOrderCount})\n")
            append("💳 บัตรเครดิต: ${MoneyUtil.formatSatangWithCurrency(summary.creditCardSalesSatang)} (${summary.creditCardOrderCount})\n")
            if (summary.bestSellers.isNotEmpty()) {
                append("\n🏆 เมนูขายดี\n")
                // Only the first five best sellers are listed, using the rank that each entry
                // carries.
                summary.bestSellers.take(5).forEach { append("${it.rank}. ${it.menuItemName} x${it.quantity}\n") }
            }
        }
        // The dialog appears only after the summary has loaded, so nothing shows until loading
        // finishes.
        AlertDialog.Builder(this@showDailyDashboard)
            .setTitle("📊 แดชบอร์ดยอดขายวันนี้ (${summary.dateFormatted})")
            .setMessage(msg)
            .setPositiveButton("🖨️ พิมพ์รายงาน") { _, _ -> printDailyDashboard(summary) }
            .setNegativeButton("ปิด", null)
            .show()
    }
}

/** The dashboard report on the Sunmi printer and, when one is set up, on the network printer. */
fun MainActivity.printDailyDashboard(summary: DailyDashboardManager.DailyDashboardSummary) {
    // Store, branch and terminal ids are read from the identity manager when printing starts, not
    // when the dashboard was opened.
    val idMgr = (application as AldetraApp).deviceIdentityManager
    lifecycleScope.launch {
        val payload = buildDailyDashboardPayload(
            { storeCode, branchName, terminalId -> ReceiptRenderer.renderDailyDashboardReport(summary, storeCode, branchName, terminalId) },
            idMgr.storeId, idMgr.branchId, idMgr.terminalId
        )
        // The first printer runs on the IO dispatcher; the network printer below is called without
        // switching dispatchers.
        val sunmi = withContext(Dispatchers.IO) { executeDailyDashboardPrint(payload) }
        val lines = mutableListOf("${if (sunmi.isSuccess) "✅" else "❌"} SUNMI: ${sunmi.message}")
        val network = EscPosNetworkPrinterHelper(this@printDailyDashboard)
        // The network printer is tried only when it is enabled and has a non-blank IP address;
        // otherwise the toast has a single line.
        if (network.isEnabled && network.ipAddress.isNotBlank()) {
            val lan = network.printDailyDashboardForResult(payload)
            // A failed network print shows its exception message, and that message can itself be
            // null.
            lines += if (lan.isSuccess) "✅ พิมพ์ที่เครื่องพิมพ์ LAN แล้ว" else "❌ เครื่องพิมพ์ LAN: ${lan.exceptionOrNull()?.message}"
        }
        // One long toast reports every printer that was tried, one line each.
        Toast.makeText(this@printDailyDashboard, lines.joinToString("\n"), Toast.LENGTH_LONG).show()
    }
}
