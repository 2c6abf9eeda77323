/*
 * Drives MainActivity under Robolectric through PosHost, which supplies the app, a backend, a
 * Sunmi printer and a network printer, and checks the admin and store jobs end to end. start
 * builds a fresh PosHost for each test. stop destroys the activity, closes the host, resets the
 * database lifecycle and restores the process-wide store defaults. launch dismisses the update
 * offer that appears at start. bound first binds the terminal and syncs the menu, so the activity
 * opens with eight items. The view helpers walk each dialog's view tree to fill EditTexts and
 * press buttons, and waitUntil pumps the main looper while background work finishes.
 */
package com.aldetra.pos.ui

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.aldetra.pos.data.local.security.AdminAuthManager
import com.aldetra.pos.data.model.CartItem
import com.aldetra.pos.data.sync.RebindFsmState
import com.aldetra.pos.printer.MenuTranslationCatalog
import com.aldetra.stubs.backend.AppVersionRecord
import com.aldetra.stubs.host.PosHost
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/**
 * Store binding, admin PIN, store configuration, menu management, rebind, diagnostics, daily
 * dashboard and update check from MainActivity's controls,
 * with the backend, Sunmi and network printer stand-ins.
 */
@RunWith(RobolectricTestRunner::class)
class AdminStoreJobsTest {
    /**
     * A new host is created in start for every test, and app and idMgr are read through it, so
     * both are only usable after start has run.
     */
    private lateinit var host: PosHost
    /**
     * launch and the update test set this so that stop can end the activity's lifecycle; it stays
     * null when a test never launches.
     */
    private var controller: ActivityController<MainActivity>? = null
    private val app get() = host.app
    private val idMgr get() = app.deviceIdentityManager
    /**
     * These values are read when the class is constructed, before any test body runs, so stop can
     * restore the three catalog defaults that a binding or a store configuration may change. The
     * list is typed as Any, which is why stop casts each entry back.
     */
    private val catalogDefaults = listOf(
        MenuTranslationCatalog.defaultVatEnabled, MenuTranslationCatalog.defaultServiceChargeEnabled, MenuTranslationCatalog.defaultServiceChargePercent
    )

    @Before
    fun start() {
        host = PosHost()
    }

    @After
    fun stop() {
        // The activity is paused, stopped and destroyed before the host is closed and the database
        // lifecycle is reset.
        controller?.pause()?.stop()?.destroy()
        host.close()
        app.databaseLifecycleManager.resetForTesting()
        // The store defaults are process-wide; later tests start from the app's own.
        MenuTranslationCatalog.defaultVatEnabled = catalogDefaults[0] as Boolean
        MenuTranslationCatalog.defaultServiceChargeEnabled = catalogDefaults[1] as Boolean
        MenuTranslationCatalog.defaultServiceChargePercent = catalogDefaults[2] as Int
    }

    /** Starts MainActivity and closes the update offer the stand-in's newer version brings at start. */
    private fun launch(): MainActivity {
        // Keeps the controller for stop, then waits up to 15 s for the update offer. The check at
        // start is asynchronous. Dismissing the offer keeps it from being the latest dialog, which
        // the dialog helpers below would otherwise pick up.
        val a = host.launch().also { controller = it }.get()
        waitUntil("update check") { ShadowAlertDialog.getLatestAlertDialog()?.isShowing == true }
        ShadowAlertDialog.getLatestAlertDialog().dismiss()
        host.settle()
        return a
    }

    /**
     * Binds the terminal and pulls the store's menu into the local repository before the activity
     * exists, and optionally sets an admin PIN. It returns only once the activity's cache holds
     * the eight synced items. getOrThrow makes a failed sync fail the test at once instead of
     * timing out later.
     */
    private fun bound(pin: String? = null): MainActivity {
        host.bindTerminal()
        runBlocking { app.menuRepository.syncMenuWithCloud(app.cloudSyncService, idMgr.storeId).getOrThrow() }
        if (pin != null) AdminAuthManager(app).setPinForTesting(pin)
        return launch().also { a -> waitUntil("menu") { a.allMenuItemsCache.size == 8 } }
    }

    /**
     * Polls cond every 20 ms and idles the main looper before each check, so posted UI work runs
     * between checks. On timeout, the AssertionError carries the latest toast and the text of the
     * latest dialog to show where the flow stopped. The safe cast yields null when the latest
     * dialog is not an AlertDialog.
     */
    private fun waitUntil(what: String, timeoutMs: Long = 15_000, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            if (cond()) return
            Thread.sleep(20)
        }
        throw AssertionError("timed out waiting for $what (latest toast: ${ShadowToast.getTextOfLatestToast()}; latest dialog: ${(ShadowDialog.getLatestDialog() as? AlertDialog)?.texts()})")
    }

    /**
     * Returns a pre-order, depth-first list of a view and all its descendants; a view that is not
     * a ViewGroup yields just itself.
     */
    private fun View.tree(): List<View> = listOf(this) + ((this as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { g.getChildAt(it).tree() } } ?: emptyList())
    /**
     * Searches the whole dialog window, including custom content views, and keeps layout order.
     * That order lets fill and index lookups such as views<EditText>()[2] address fields by
     * position.
     */
    private inline fun <reified T : View> AlertDialog.views(): List<T> = window!!.decorView.tree().filterIsInstance<T>()
    /**
     * Matches on a prefix, so a label can be just the leading emoji of a button. first throws if
     * no button matches.
     */
    private fun AlertDialog.button(label: String): Button = views<Button>().first { it.text.toString().startsWith(label) }
    private fun AlertDialog.texts(): String = views<TextView>().joinToString("\n") { it.text.toString() }
    /**
     * Sets EditTexts in layout order. zip stops at the shorter list, so extra values are dropped
     * and any fields after the last value keep their current text.
     */
    private fun AlertDialog.fill(vararg values: String) = views<EditText>().zip(values).forEach { (e, v) -> e.setText(v) }

    /**
     * Throws when no dialog has been shown yet, or when the latest dialog is not an AlertDialog.
     */
    private fun latestDialog() = ShadowDialog.getLatestDialog() as AlertDialog

    /**
     * Waits for a showing dialog that is not previous. Passing the dialog seen before a click
     * makes an already-open one not count; with null, any showing dialog counts.
     */
    private fun nextDialog(previous: android.app.Dialog?, what: String): AlertDialog {
        waitUntil(what) { ShadowDialog.getLatestDialog().let { it != null && it !== previous && it.isShowing } }
        return latestDialog()
    }

    /**
     * Passes only once a latest toast exists and satisfies cond; a missing toast counts as not
     * yet.
     */
    private fun toast(what: String, cond: (String) -> Boolean) = waitUntil(what) { ShadowToast.getTextOfLatestToast()?.let(cond) == true }
    /**
     * showedToast looks through every toast shown since the last reset, not just the latest, so it
     * still passes when another toast follows.
     */
    private fun toastShown(text: String) = waitUntil("toast '$text'") { ShadowToast.showedToast(text) }

    /** Picks the More menu's line that starts with [label]. */
    private fun MainActivity.more(label: String) {
        // Opens the More menu, then clicks the row at the index of the first moreMenuEntries label
        // with this prefix. This relies on the list showing those entries in the same order, and
        // indexOfFirst gives -1 when nothing matches.
        binding.btnMoreMenu.performClick()
        val menu = latestDialog()
        val index = moreMenuEntries().indexOfFirst { it.first.startsWith(label) }
        menu.listView.performItemClick(null, index, index.toLong())
        // Idles so the row's click handler runs before the caller starts waiting for the next
        // dialog.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** The admin PIN dialog an admin entry asks with. */
    private fun MainActivity.enterPin(label: String, pin: String) {
        // Captured before more() so that nextDialog waits for a dialog that appears after the menu
        // click.
        val before = ShadowDialog.getLatestDialog()
        more(label)
        val d = nextDialog(before, "PIN dialog")
        // Fails here if the admin entry opened something other than the PIN prompt, rather than
        // later on a missing field.
        assertEquals("🔒 ใส่รหัส Admin PIN", d.views<TextView>().first { it.text.startsWith("🔒") }.text.toString())
        d.fill(pin)
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
    }

    // ── Bind the store ───────────────────────────────────────────

    @Test
    fun bindStoreByLoginRefusesBadLoginThenBindsAndLoadsMenuAndTables() {
        // The terminal is not bound yet, so the empty-menu panel with its bind and sync buttons is
        // shown.
        val a = launch()
        assertEquals(View.VISIBLE, a.binding.layoutEmptyMenu.visibility)
        a.binding.btnEmptyBindStore.performClick()
        val d = nextDialog(null, "bind dialog")
        // Fields fill in order: login, password, then the store code. The first try leaves the
        // third field untouched.
        d.fill("owner@testkitchen", "wrong-pass")
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        toastShown("❌ ชื่อผู้ใช้หรือรหัสผ่านไม่ถูกต้อง")
        // A refused login keeps the dialog open with its button enabled, so the user can retry in
        // the same dialog.
        assertTrue(d.isShowing && d.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled)
        assertTrue(idMgr.terminalToken.isNullOrBlank())

        d.fill("owner@testkitchen", "owner-pass-1", "test-kitchen")
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // Waits for both the eight menu items and the VIP table, since the binding loads the menu
        // and the tables.
        waitUntil("bound") { a.allMenuItemsCache.size == 8 && a.tableSpinnerList.contains("โต๊ะ VIP1") }
        toastShown("✅ ผูกกับร้าน 'ครัวทดสอบ' (สาขาหลัก) และซิงก์เมนู 8 รายการเรียบร้อย!")
        assertFalse(d.isShowing)
        // single fails if the backend holds no terminal, or more than one, for this installation
        // id.
        val terminal = host.backend.terminals().single { it.installationId == idMgr.installationId }
        assertEquals(terminal.token, idMgr.terminalToken)
        assertEquals("TEST_KN01" to "B01", idMgr.storeId to idMgr.branchId)
        assertEquals("TEST_KN01 • สาขา B01", a.binding.tvBranchTitle.text.toString())
        assertEquals(View.GONE, a.binding.layoutEmptyMenu.visibility)
        // The branch's pos_config came with the binding: VAT on by default, and the portal's admin PIN.
        assertTrue(MenuTranslationCatalog.defaultVatEnabled && a.isVatEnabled)
        assertEquals(AdminAuthManager.PinVerificationResult.Success, AdminAuthManager(app).verifyPin("246810"))
    }

    @Test
    fun claimAndSyncAsksToBindUntilThePortalBindsThenLoadsTheStoreMenu() {
        val a = launch()
        var before = ShadowDialog.getLatestDialog()
        a.binding.btnEmptySyncCloud.performClick()
        // While the device is unbound, the sync button's dialog includes the installation id and
        // the sync button stays enabled.
        val notBound = nextDialog(before, "not bound")
        assertTrue(notBound.texts().contains(idMgr.installationId))
        assertTrue(a.binding.btnEmptySyncCloud.isEnabled)
        before = notBound
        // This dialog's positive button leads straight to the store bind dialog.
        notBound.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        assertTrue(nextDialog(before, "bind dialog").texts().contains("🔗 ผูกเครื่องกับร้านค้า"))

        // The portal side binds this installation and returns the token the device must hold after
        // the next sync.
        val token = host.backend.bindInstallation(idMgr.installationId)
        a.binding.btnEmptySyncCloud.performClick()
        waitUntil("claimed") { a.allMenuItemsCache.size == 8 }
        toastShown("✅ เชื่อมต่อร้าน 'ครัวทดสอบ' และซิงก์เมนู (8 รายการ) สำเร็จ!")
        assertEquals(token, idMgr.terminalToken)
        assertEquals(setOf("M001", "M002", "M003", "M004", "M005", "M006", "M007", "M008"), a.allMenuItemsCache.map { it.id }.toSet())
        assertTrue(a.binding.btnEmptySyncCloud.isEnabled)
    }

    // ── Admin PIN ────────────────────────────────────────────────

    @Test
    fun wrongPinIsRefusedAndRepeatedOnesLockOutEvenTheRightPin() {
        // Five wrong PINs: the first four report 4, 3, 2 and then 1 tries left, and the fifth
        // locks the entry.
        val a = bound(pin = "482916")
        for (left in 4 downTo 1) {
            a.enterPin("🏪", "000000")
            toastShown("❌ รหัส PIN ไม่ถูกต้อง (เหลืออีก $left ครั้ง)")
        }
        a.enterPin("🏪", "000000")
        toast("locked") { it.startsWith("⛔ ใส่รหัสผิดเกินกำหนด") }
        // Clears the toasts so the lockout toast waited for next comes from the correct PIN, not
        // the earlier wrong one.
        ShadowToast.reset()
        a.enterPin("🏪", "482916")
        toast("still locked") { it.startsWith("⛔ ใส่รหัสผิดเกินกำหนด") }
        assertFalse(a.isAdminSessionAuthenticated)
        // Checks every shown dialog, so no dialog still showing may contain the store
        // configuration text.
        assertFalse(ShadowDialog.getShownDialogs().any { (it as? AlertDialog)?.isShowing == true && it.texts().contains("ตั้งค่าร้าน สาขา") })
    }

    @Test
    fun pinSetFromStoreLoginOpensAdminActions() {
        // No PIN is set, so the store entry opens the bootstrap dialog, which takes the store
        // login and a new PIN.
        val a = bound()
        var before = ShadowDialog.getLatestDialog()
        a.more("🏪")
        val boot = nextDialog(before, "bootstrap")
        // 1234 is refused for its format. The same dialog is then refilled and submitted, which
        // shows that it stays usable after the refusal.
        boot.fill("owner@testkitchen", "owner-pass-1", "1234")
        boot.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        toast("weak PIN refused") { it.startsWith("Admin PIN ต้องเป็นตัวเลข") }
        boot.fill("owner@testkitchen", "owner-pass-1", "482916")
        before = boot
        boot.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // A valid login and PIN open the session at once and move on to the token recovery dialog.
        val recovery = nextDialog(before, "token recovery dialog")
        assertTrue(recovery.texts().contains("กู้คืน Token เครื่อง"))
        assertTrue(a.isAdminSessionAuthenticated)
        assertEquals(AdminAuthManager.PinVerificationResult.Success, AdminAuthManager(app).verifyPin("482916"))

        // The session is open: the store configuration opens without the PIN.
        before = recovery
        a.more("🏪")
        assertTrue(nextDialog(before, "store configuration").texts().contains("ตั้งค่าร้าน สาขา และเครื่อง"))
    }

    @Test
    fun pinFetchedFromPortalConfigOpensAdminSession() {
        // Again no PIN is set, so the 🔐 entry opens the same bootstrap dialog, whose fetch button
        // pulls the portal's PIN 246810 and config.
        val a = bound()
        val before = ShadowDialog.getLatestDialog()
        a.more("🔐")
        val boot = nextDialog(before, "bootstrap")
        boot.button("🔄 ดึง PIN จากเว็บ").performClick()
        toastShown("✅ ดึง Admin PIN และการตั้งค่าจาก Web Portal เรียบร้อย!")
        assertTrue(a.isAdminSessionAuthenticated)
        assertEquals(AdminAuthManager.PinVerificationResult.Success, AdminAuthManager(app).verifyPin("246810"))
    }

    // ── Store configuration ──────────────────────────────────────

    @Test
    fun storeConfigurationSwitchesStoreAndMenu() {
        val a = bound(pin = "482916")
        val before = ShadowDialog.getLatestDialog()
        a.enterPin("🏪", "482916")
        val d = nextDialog(before, "store configuration")
        // The portal moves this device to the other store and hands its token to the installer.
        val demoToken = host.backend.bindInstallation(idMgr.installationId, "DEMO02", "R01")
        // Fields in order: store, branch, terminal id and token, matching the list compared below.
        d.fill("DEMO02", "R01", "pos-02", demoToken)
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // The new store's menu holds only N001 and N002, so an exact set match shows the old eight
        // items were replaced, not merged.
        waitUntil("new store's menu") { a.allMenuItemsCache.map { it.id }.toSet() == setOf("N001", "N002") }
        toastShown("บันทึกการตั้งค่าเครื่องและสาขาสำเร็จ")
        assertEquals(listOf("DEMO02", "R01", "pos-02", demoToken), listOf(idMgr.storeId, idMgr.branchId, idMgr.terminalId, idMgr.terminalToken))
        assertEquals("DEMO02 • สาขา R01", a.binding.tvBranchTitle.text.toString())
    }

    // ── Menu management and sync ─────────────────────────────────

    @Test
    fun footerSyncLoadsMenuAndManageMenuRefusesEmptyThenAddsAndEditsOnBackendAndGrid() {
        // The terminal is bound but the menu is not synced before launch, so the cache starts
        // empty.
        host.bindTerminal()
        val a = launch()
        assertTrue(a.allMenuItemsCache.isEmpty())
        a.binding.btnFooterSyncMenu.performClick()
        waitUntil("synced") { a.allMenuItemsCache.size == 8 }

        a.binding.btnFooterManageMenu.performClick()
        // Row 0 of the manage list is the new-item entry, and existing items follow from row 1,
        // which is why m001 + 1 is clicked further down.
        latestDialog().listView.performItemClick(null, 0, 0)
        val edit = nextDialog(null, "new item dialog")
        // Empty fields: the name is refused first, then a missing price, and the dialog stays
        // open.
        edit.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        assertEquals("กรุณาระบุชื่อเมนู", ShadowToast.getTextOfLatestToast())
        edit.fill("ผัดไทยกุ้งสด", "อาหารจานเดียว", "")
        edit.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        assertEquals("กรุณาระบุราคาให้ถูกต้อง", ShadowToast.getTextOfLatestToast())
        assertTrue(edit.isShowing)
        // 85.50 baht is stored as 8550 satang, that is baht × 100.
        edit.fill("ผัดไทยกุ้งสด", "อาหารจานเดียว", "85.50")
        edit.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitUntil("new item in grid") { a.allMenuItemsCache.any { it.name == "ผัดไทยกุ้งสด" } }
        val added = host.backend.menu().single { it.name == "ผัดไทยกุ้งสด" }
        assertEquals(8550L, added.priceSatang)
        assertEquals(added.id, a.allMenuItemsCache.single { it.name == "ผัดไทยกุ้งสด" }.id)
        // The eight synced items plus the one added make nine cards.
        assertEquals(9, a.menuAdapter.itemCount)

        // Editing an item keeps its id on the backend and here.
        val m001 = a.allMenuItemsCache.indexOfFirst { it.id == "M001" }
        a.binding.btnFooterManageMenu.performClick()
        val list = latestDialog()
        list.listView.performItemClick(null, m001 + 1, (m001 + 1).toLong())
        val editOld = nextDialog(list, "edit dialog")
        // The price is the third EditText and shows M001's 6500 satang as 65.00; entering 70
        // should give 7000 satang.
        assertEquals("65.00", editOld.views<EditText>()[2].text.toString())
        editOld.views<EditText>()[2].setText("70")
        editOld.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // The same id holds the new price both locally and on the backend.
        waitUntil("edited") { a.allMenuItemsCache.single { it.id == "M001" }.priceSatang == 7000L }
        assertEquals(7000L, host.backend.menu().single { it.id == "M001" }.priceSatang)

        // With the backend out of reach, the footer sync reports the failure, not success.
        host.backend.stop()
        // Cleared so that only a toast from this sync can satisfy the wait.
        ShadowToast.reset()
        a.binding.btnFooterSyncMenu.performClick()
        waitUntil("failure toast") { ShadowToast.getTextOfLatestToast()?.startsWith("ซิงก์เมนูล้มเหลว") == true }
    }

    // ── Terminal rebind ──────────────────────────────────────────

    @Test
    fun rebindSubmitAndAcknowledgeMoveTheStateAndReplaceTheToken() {
        val a = bound(pin = "482916")
        val oldToken = idMgr.terminalToken
        var before = ShadowDialog.getLatestDialog()
        a.enterPin("🔐", "482916")
        var d = nextDialog(before, "rebind dialog")
        // A wrong provisioning key reports Failed in the dialog and keeps the old token.
        d.fill("prov-wrong-key", "เปลี่ยนเครื่องใหม่")
        d.button("🔁").performClick()
        waitUntil("refused") { d.texts().contains("สถานะ: Failed") }
        assertEquals(oldToken, idMgr.terminalToken)

        // The matching key rebinds and sends the ACK with a single press.
        d.fill("prov-TEST_KN01-7f3a9c", "เปลี่ยนเครื่องใหม่")
        d.button("🔁").performClick()
        waitUntil("rebound") { d.texts().contains("สถานะ: Success (Rebind และยืนยัน ACK สำเร็จสมบูรณ์)") }
        // single fails if more than one operation reached ACKNOWLEDGED.
        val op = host.backend.rebindOperations().single { it.state == "ACKNOWLEDGED" }
        assertEquals("เปลี่ยนเครื่องใหม่", op.reason)
        assertNotEquals(oldToken, idMgr.terminalToken)
        assertEquals(op.token, idMgr.terminalToken)
        assertEquals(RebindFsmState.COMPLETED, idMgr.getRebindState())
        assertTrue(d.texts().contains("Rebind: Completed"))
        // The key field is cleared after a successful rebind.
        assertEquals("", d.views<EditText>()[0].text.toString())
        d.dismiss()

        // The process stopped after the token was saved but before its ACK was recorded: the ACK is sent again.
        idMgr.setRebindStateDurable(RebindFsmState.COMMITTED_PENDING_ACK, op.operationId)
        idMgr.setRebindNeedsAck(true)
        before = d
        a.more("🔐")
        d = nextDialog(before, "rebind dialog again")
        // Reopening the dialog shows the pending operation id and an ACK button (📨), which must
        // hide once the ACK succeeds.
        assertTrue(d.texts().contains("รอส่งยืนยัน ACK (Operation ID: ${op.operationId})"))
        d.button("📨").performClick()
        waitUntil("acknowledged") { d.texts().contains("สถานะ: Success (ยืนยัน ACK สำเร็จสมบูรณ์)") }
        assertEquals(RebindFsmState.COMPLETED, idMgr.getRebindState())
        assertFalse(idMgr.getRebindNeedsAck())
        assertEquals(View.GONE, d.button("📨").visibility)
    }

    // ── Diagnostics ──────────────────────────────────────────────

    @Test
    fun diagnosticsShowCountsAndBackendHealthAndItsAbsence() {
        val a = bound()
        runBlocking {
            // Two orders are written straight to the local repository, so the diagnostics count of
            // 2 comes from this device.
            app.orderRepository.createOrder("3", listOf(CartItem(a.allMenuItemsCache[0], 2)))
            app.orderRepository.createOrder("กลับบ้าน", listOf(CartItem(a.allMenuItemsCache[1], 1)))
        }
        var before = ShadowDialog.getLatestDialog()
        a.more("🩺")
        var d = nextDialog(before, "diagnostics")
        // The dialog fills in its results asynchronously, so the backend status is waited for
        // before the counts are read.
        waitUntil("results") { d.texts().contains("Backend Status: 🟢") }
        assertTrue(d.texts().contains("Local Orders: 2 รายการ"))
        assertTrue(d.texts().contains("QR Print Jobs (Unresolved): 0 รายการ"))

        // Once the backend is stopped, the status turns red while the local order count stays at
        // 2.
        host.backend.stop()
        d.dismiss()
        before = d
        a.more("🩺")
        d = nextDialog(before, "diagnostics again")
        waitUntil("backend down") { d.texts().contains("Backend Status: 🔴 เชื่อมต่อไม่สำเร็จ") }
        assertTrue(d.texts().contains("Local Orders: 2 รายการ"))
    }

    // ── Daily dashboard ──────────────────────────────────────────

    @Test
    fun dailyDashboardShowsTheBackendsDayPrintsItAndFallsBackToLocal() {
        val a = bound()
        runBlocking {
            // Two M003 at zero VAT basis points total 36000 satang, which the dashboard must show
            // as ฿360.00.
            val order = app.orderRepository.createOrder(
                "3", listOf(CartItem(a.allMenuItemsCache.first { it.id == "M003" }, 2)), vatBps = 0,
                storeCode = idMgr.storeId, branchId = idMgr.branchId, terminalId = idMgr.terminalId
            )
            // Synced so the backend's day holds this order, since the first dashboard reads the
            // cloud data.
            app.cloudSyncService.syncOrder(order).getOrThrow()
        }
        assertEquals(36000L, host.backend.orders().single().totalSatang)

        var before = ShadowDialog.getLatestDialog()
        a.binding.btnDailyDashboard.performClick()
        var d = nextDialog(before, "dashboard")
        val cloud = d.texts()
        assertTrue(cloud, cloud.contains("☁️ ข้อมูลจาก Cloud"))
        assertTrue(cloud, cloud.contains("ยอดขายรวม: ฿360.00") && cloud.contains("จำนวนบิล: 1 บิล"))
        assertTrue(cloud, cloud.contains("1. ต้มยำกุ้งน้ำข้น x2"))

        // The positive button prints the dashboard on both printers, and a single toast reports
        // each result.
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        toast("printed") { it.contains("✅ SUNMI") && it.contains("✅ พิมพ์ที่เครื่องพิมพ์ LAN แล้ว") }
        assertTrue(host.sunmi.printedText().contains("360.00"))
        assertTrue(host.networkPrinter.awaitJobs(1).isNotEmpty())

        // With the backend down, the dashboard falls back to this device's data, which holds the
        // same order and total.
        host.backend.stop()
        before = d
        a.binding.btnDailyDashboard.performClick()
        d = nextDialog(before, "local dashboard")
        assertTrue(d.texts().contains("💾 ข้อมูลในเครื่องนี้"))
        assertTrue(d.texts().contains("ยอดขายรวม: ฿360.00"))
    }

    // ── App update check ─────────────────────────────────────────

    @Test
    fun updateOfferedAtStartWhenBackendIsNewerAndUpToDateFromMoreMenu() {
        // Does not use launch, because launch would dismiss the offer this test inspects.
        val a = host.launch().also { controller = it }.get()
        waitUntil("update offer") { ShadowAlertDialog.getLatestAlertDialog()?.isShowing == true }
        val offer = shadowOf(ShadowAlertDialog.getLatestAlertDialog())
        assertEquals("🆕 มีอัปเดตแอปเวอร์ชันใหม่ (v1.4.1)", offer.title.toString())
        assertTrue(offer.message.toString().contains("แก้ไขการพิมพ์ใบครัว"))
        ShadowAlertDialog.getLatestAlertDialog().dismiss()

        // The backend now reports 1.4.0, and the More menu check answers that the app is current
        // at that version.
        host.backend.setAppVersion(AppVersionRecord(60, "1.4.0", "https://updates.test-kitchen.example/pos/pos-1.4.0.apk", "", false))
        a.more("⬆️")
        toastShown("✅ แอปเป็นเวอร์ชันล่าสุดแล้ว (v1.4.0)")
    }
}
