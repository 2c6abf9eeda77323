/*
 * Runs the point-of-sale main screen: it keeps the state of the cart, the selected table, the
 * shift and the cashier, and it holds the services that the rest of the package's functions share.
 * onCreate assigns every service before the setup calls run, because those calls read lateinit
 * fields. The last steps of onCreate bind the printer, load the menu, start the cloud command
 * poller and sync the dining tables. Every cart change ends in updateCartUI. updateCartUI
 * recomputes the bill through calculateCartBill and sends it to the customer display. Choosing a
 * table loads that table's unpaid bill. activeUnpaidOrderId then decides whether a removal or a
 * clear is a local edit or a cancellation that the user must confirm.
 */
package com.aldetra.pos.ui

import android.os.Bundle
import android.text.InputType
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import com.aldetra.pos.AldetraApp
import com.aldetra.pos.BuildConfig
import com.aldetra.pos.R
import com.aldetra.pos.data.local.dashboard.DailyDashboardManager
import com.aldetra.pos.data.local.device.DeviceIdentityManager
import com.aldetra.pos.data.local.entity.OrderWithItems
import com.aldetra.pos.data.local.entity.PosShiftEntity
import com.aldetra.pos.data.local.security.AdminAuthManager
import com.aldetra.pos.data.local.shift.ShiftManager
import com.aldetra.pos.data.model.CartItem
import com.aldetra.pos.data.model.MenuItem
import com.aldetra.pos.data.model.Order
import com.aldetra.pos.data.repository.MenuRepository
import com.aldetra.pos.data.repository.OrderRepository
import com.aldetra.pos.data.sync.CloudSyncService
import com.aldetra.pos.data.sync.QrKitchenPrintManager
import com.aldetra.pos.data.sync.RebindFsmState
import com.aldetra.pos.data.sync.TerminalRebindManager
import com.aldetra.pos.databinding.ActivityMainBinding
import com.aldetra.pos.databinding.DialogOrderHistoryBinding
import com.aldetra.pos.notification.VoiceNotificationManager
import com.aldetra.pos.printer.EscPosNetworkPrinterHelper
import com.aldetra.pos.printer.MenuTranslationCatalog
import com.aldetra.pos.printer.SunmiPrinterHelper
import com.aldetra.pos.ui.adapter.CartAdapter
import com.aldetra.pos.ui.adapter.MenuAdapter
import com.aldetra.pos.ui.adapter.OrderHistoryAdapter
import com.aldetra.pos.util.MoneyUtil
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * The launcher screen. Most behaviour lives in the extension functions of this package; this class
 * holds the state and services they share and wires the main screen's controls.
 */
class MainActivity : AppCompatActivity() {

    // Instance members, not companion ones: the extension functions read them by bare name.
    val TAG = "MainActivity"
    /**
     * The spinner listener compares a label with OPTION_CUSTOM_TABLE by equality.
     * getSelectedTableClean finds takeaway by a substring, and this label contains both of the
     * substrings it checks.
     */
    val OPTION_TAKEAWAY = "🛍️ กลับบ้าน (Takeaway)"
    val OPTION_CUSTOM_TABLE = "➕ ระบุโต๊ะเอง..."

    // ── State ───────────────────────────────────────────────────────
    lateinit var binding: ActivityMainBinding
    /**
     * Holds cancelled lines as well as live ones. Totals leave out any line whose kitchenStatus is
     * "CANCELLED", but the list on screen still shows it.
     */
    val cartItems = mutableListOf<CartItem>()
    /**
     * When this is non-null, the cart mirrors a saved unpaid bill. A sent line can then be
     * cancelled only through a confirmation, and clearing the cart cancels the whole bill.
     */
    var activeUnpaidOrderId: String? = null
    var currentCashierName: String = "แคชเชียร์"
    val cachedCashierPins = mutableSetOf<String>()
    var currentOpenShift: PosShiftEntity? = null
    var activeCrmMember: CloudSyncService.CrmMemberInfo? = null
    var allMenuItemsCache: List<MenuItem> = emptyList()
    val tableSpinnerList = mutableListOf<String>()
    lateinit var tableSpinnerAdapter: ArrayAdapter<String>
    var isAdminSessionAuthenticated = false
    var isRebindUiInProgress = false
    var lastRebindUiStatusLabel = ""
    var startupRecoveryStatusMessage: String? = null
    var lastShownQrRecoveryDialog: AlertDialog? = null
    var lastQrRecoveryJobId: String? = null

    // Bill settings of the cart on screen; VAT and service charge start from the store's defaults
    var guestCount = 1
    var isVatEnabled = false
    var isServiceChargeEnabled = false
    var isFoodDiscountEnabled = false
    /**
     * Rates are in basis points, where 100 equals 1%. A service charge of 10% is stored as 1000.
     */
    var vatBps = MoneyUtil.DEFAULT_VAT_BPS
    var serviceChargeBps = 0
    var taxType = MoneyUtil.TaxType.EXCLUSIVE

    // ── Services ────────────────────────────────────────────────────
    lateinit var printerHelper: SunmiPrinterHelper
    lateinit var orderRepository: OrderRepository
    lateinit var menuRepository: MenuRepository
    lateinit var shiftManager: ShiftManager
    /**
     * Returns the same instance as shiftManager, so reading it before onCreate assigns
     * shiftManager throws, just as reading the lateinit field would.
     */
    val systemLocalShiftManager: ShiftManager get() = shiftManager
    lateinit var qrKitchenPrintManager: QrKitchenPrintManager
    lateinit var customerDisplayManager: CustomerDisplayManager
    lateinit var voiceNotificationManager: VoiceNotificationManager
    lateinit var dailyDashboardManager: DailyDashboardManager
    lateinit var adminAuthManager: AdminAuthManager

    lateinit var menuAdapter: MenuAdapter
    lateinit var cartAdapter: CartAdapter

    /**
     * The cast fails unless the manifest's application class is AldetraApp.
     */
    private val app: AldetraApp get() = application as AldetraApp
    /**
     * The last real table position. A blank or cancelled custom-table dialog moves the spinner
     * back here, so the spinner never stays on the custom option.
     */
    private var lastTablePosition = 0

    /**
     * Sits in the companion so that a tender dialog can call it from a text watcher without
     * holding the activity.
     */
    companion object {
        /**
         * Shows the change for the tendered amount; the confirm button of the tender dialog is
         * enabled only when the amount covers the total.
         */
        fun updateCashChange(et: EditText, totalSatang: Long, tvChange: TextView, dlg: Ref.ObjectRef<AlertDialog?>) {
            // Input that does not parse as a number, including empty input, gives null. A null
            // shows "-" and disables confirm.
            val tenderedSatang = et.text.toString().trim().toDoubleOrNull()?.let { MoneyUtil.bahtToSatang(it) }
            // Example: a total of 15050 satang with 20000 satang tendered is enough and shows 4950
            // as change. With 10000 tendered it shows 5050 still owed, and confirm stays off.
            val enough = tenderedSatang != null && tenderedSatang >= totalSatang
            tvChange.text = when {
                tenderedSatang == null -> "เงินทอน: -"
                enough -> "เงินทอน: ${MoneyUtil.formatSatangWithCurrency(tenderedSatang - totalSatang)}"
                else -> "ยังขาดอีก ${MoneyUtil.formatSatangWithCurrency(totalSatang - tenderedSatang)}"
            }
            // The dialog is passed by reference because it may be created after the watcher. Until
            // element is set, only the text updates.
            dlg.element?.getButton(AlertDialog.BUTTON_POSITIVE)?.isEnabled = enough
        }
    }

    // ── Start ───────────────────────────────────────────────────────

    override fun onCreate(savedInstanceState: Bundle?) {
        // Order matters here: every lateinit service below is assigned before the setup calls.
        // setupCart ends in updateCartUI, which already uses customerDisplayManager and the bill
        // flags.
        super.onCreate(savedInstanceState)
        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)

        printerHelper = SunmiPrinterHelper(this)
        orderRepository = app.orderRepository
        menuRepository = app.menuRepository
        // ShiftManager is built over both the shift DAO and the order DAO, because its summaries
        // are derived from the orders.
        shiftManager = ShiftManager(app.database.shiftDao(), app.database.orderDao())
        dailyDashboardManager = DailyDashboardManager(app.database.orderDao())
        adminAuthManager = AdminAuthManager(this)
        // The QR kitchen print manager shares the same printerHelper as the rest of the screen.
        qrKitchenPrintManager = QrKitchenPrintManager(
            orderDao = app.database.orderDao(),
            cloudSyncService = app.cloudSyncService,
            printerHelper = printerHelper,
            deviceIdentityManager = app.deviceIdentityManager,
            // QR kitchen jobs are claimed only while this terminal is bound (holds its token).
            canPollProvider = { !app.deviceIdentityManager.terminalToken.isNullOrBlank() }
        )
        customerDisplayManager = CustomerDisplayManager(this)
        voiceNotificationManager = VoiceNotificationManager(this)

        // Must run before setupCart, because the first updateCartUI draws the rows and toggle
        // buttons from these flags.
        applyBillDefaults()
        setupHeader()
        setupMenu()
        setupCart()
        // setupTables attaches a selection listener. Its first callback can already load a table's
        // order into the cart, so the cart adapter has to exist by then.
        setupTables()
        setupTableOrderControls()
        setupCheckout()
        setupOrderHistory()
        setupShiftAndCashierControls()
        setupAdminAndStoreControls()
        setupCustomerDisplayAndVoice()
        setupPrinterJobs()
        binding.btnMoreMenu.setOnClickListener { showMoreMenu() }

        // The status callback is installed by setupHeader before this bind, so the first
        // connection change reaches the header.
        printerHelper.bindService()
        loadMenuData()
        startCloudCommandPoller(app)
        // Runs on lifecycleScope, so the sync is cancelled if the activity is destroyed first.
        lifecycleScope.launch { syncDiningTables() }
    }

    override fun onDestroy() {
        // Cleared before unbinding, so a late status callback cannot touch the views of a
        // destroyed activity.
        printerHelper.onStatusChanged = null
        printerHelper.unbindService()
        releaseCustomerDisplayAndVoice()
        super.onDestroy()
    }

    // ── Header ──────────────────────────────────────────────────────

    private fun setupHeader() {
        refreshHeaderStoreDisplay()
        binding.btnHeaderUser.text = "👤 $currentCashierName"
        binding.tvAppVersion.text = "v${BuildConfig.VERSION_NAME}"
        // The callback is wrapped in runOnUiThread, so the views change on the main thread
        // whatever thread reports the status.
        printerHelper.onStatusChanged = { connected -> runOnUiThread { showPrinterStatus(connected) } }
        showPrinterStatus(printerHelper.isConnected)
    }

    private fun showPrinterStatus(connected: Boolean) {
        binding.tvPrinterStatus.setText(if (connected) R.string.printer_connected else R.string.printer_disconnected)
        binding.viewPrinterDot.setBackgroundColor(
            ContextCompat.getColor(this, if (connected) R.color.status_connected else R.color.status_disconnected)
        )
    }

    /** Store and branch of this terminal in the header; the installation id on the empty-menu panel. */
    fun refreshHeaderStoreDisplay() {
        val idMgr = app.deviceIdentityManager
        val storeId = idMgr.storeId
        val branchId = idMgr.branchId
        binding.tvBranchTitle.text = when {
            storeId.isBlank() -> getString(R.string.restaurant_name)
            branchId.isBlank() -> storeId
            else -> "$storeId • ${getString(R.string.branch_title)} $branchId"
        }
        binding.tvEmptyInstallationId.text = "รหัสเครื่อง: ${idMgr.installationId}"
    }

    fun setActiveCashier(name: String) {
        currentCashierName = name
        binding.btnHeaderUser.text = "👤 $name"
    }

    // ── Menu ────────────────────────────────────────────────────────

    private fun setupMenu() {
        // Tapping a menu tile adds one of that item through addToCart.
        menuAdapter = MenuAdapter { item -> addToCart(item) }
        binding.rvMenuGrid.layoutManager = GridLayoutManager(this, 3)
        binding.rvMenuGrid.adapter = menuAdapter
        binding.btnCatAll.setOnClickListener { selectCategory(getString(R.string.category_all)) }
        binding.btnFooterCategoryExplorer.setOnClickListener { showCategoryExplorer() }
        binding.btnSearchMenu.setOnClickListener { showQuickMenuSearchDialog() }
    }

    /** Reloads the stored menu; demo items left from an earlier sample seed are purged first. */
    fun loadMenuData() {
        lifecycleScope.launch {
            menuRepository.purgeSampleMenuItems()
            applyMenuItemsAndRebuildCategories(menuRepository.getMenuItems())
        }
    }

    /**
     * Replaces the cache that the category and search functions read. The empty-menu panel shows
     * the installation id, which is why the header is refreshed here as well.
     */
    fun applyMenuItemsAndRebuildCategories(items: List<MenuItem>) {
        allMenuItemsCache = items
        menuAdapter.setItems(items)
        val empty = items.isEmpty()
        binding.layoutEmptyMenu.visibility = if (empty) View.VISIBLE else View.GONE
        binding.rvMenuGrid.visibility = if (empty) View.GONE else View.VISIBLE
        refreshHeaderStoreDisplay()

        // btnCatAll stays first; the other category buttons are rebuilt from the items.
        val layout = binding.layoutCategories
        // Walks backwards because removeViewAt shifts the later children down; a forward loop
        // would skip views. The check uses identity, so only the original btnCatAll survives.
        for (i in layout.childCount - 1 downTo 0) {
            if (layout.getChildAt(i) !== binding.btnCatAll) layout.removeViewAt(i)
        }
        // distinct keeps first appearance, so the buttons follow the order of the items. Blank
        // categories get no button.
        mainCategories().forEach { cat ->
            layout.addView(Button(this).apply {
                text = cat
                isAllCaps = false
                setOnClickListener { selectCategory(cat) }
            })
        }
        // An empty key matches only the items whose main category is blank. The sub-category row
        // therefore shows their sub-categories, or hides when they have none.
        showSubCategories("")
    }

    private fun mainCategories(): List<String> =
        allMenuItemsCache.map { it.mainCategory }.filter { it.isNotBlank() }.distinct()

    private fun selectCategory(mainCat: String) {
        // Choosing the "all" label also asks showSubCategories for that label. The row then hides
        // unless some item's main category equals that text.
        menuAdapter.filterCategory(mainCat)
        showSubCategories(mainCat)
    }

    private fun showSubCategories(mainCat: String) {
        val layout = binding.layoutSubCategories
        layout.removeAllViews()
        val subs = allMenuItemsCache
            .filter { it.mainCategory.equals(mainCat, ignoreCase = true) }
            .map { it.subCategory }.filter { it.isNotBlank() }.distinct()
        // The row hides when there are no sub-categories. Otherwise a fixed "ทุกชนิด" button comes
        // first, and it passes that text as the sub-category filter.
        binding.scrollSubCategories.visibility = if (subs.isEmpty()) View.GONE else View.VISIBLE
        if (subs.isEmpty()) return
        (listOf("ทุกชนิด") + subs).forEach { sub ->
            layout.addView(Button(this).apply {
                text = sub
                isAllCaps = false
                setOnClickListener { menuAdapter.filterCategory(mainCat, sub) }
            })
        }
    }

    private fun showCategoryExplorer() {
        val all = getString(R.string.category_all)
        val cats = listOf(all) + mainCategories()
        AlertDialog.Builder(this)
            .setTitle("📂 หมวดหมู่เมนู")
            .setItems(cats.toTypedArray()) { _, which -> selectCategory(cats[which]) }
            .setNegativeButton("ปิด", null)
            .show()
    }

    private fun showQuickMenuSearchDialog() {
        val etQuery = EditText(this).apply { hint = "🔍 ค้นหาชื่อเมนู / หมวดหมู่" }
        val listView = ListView(this)
        val filtered = mutableListOf<MenuItem>()
        val displayAdapter = ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, mutableListOf())
        listView.adapter = displayAdapter
        // The watcher fills both filtered and displayAdapter. A row click reads
        // filtered[position], so the two must stay in the same order and length.
        val watcher = QuickMenuSearchTextWatcher(filtered, this, displayAdapter)
        etQuery.addTextChangedListener(watcher)
        // Called once by hand with the current, empty text, so the list is filled before the user
        // types anything.
        watcher.afterTextChanged(etQuery.text)

        val container = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(32, 16, 32, 0)
            addView(etQuery)
            addView(listView)
        }
        val dialog = AlertDialog.Builder(this)
            .setTitle("ค้นหาเมนูด่วน")
            .setView(container)
            .setNegativeButton("ปิด", null)
            .create()
        listView.setOnItemClickListener { _, _, position, _ ->
            val item = filtered[position]
            addToCart(item)
            Toast.makeText(this, "➕ เพิ่ม '${item.name}' ลงตะกร้า", Toast.LENGTH_SHORT).show()
            // The dialog closes after each pick, so one search adds one unit.
            dialog.dismiss()
        }
        dialog.show()
    }

    // ── Cart and totals ─────────────────────────────────────────────

    /** VAT and service charge as the store's defaults hold them (MenuTranslationCatalog). */
    fun applyBillDefaults() {
        // Sets only VAT on/off, the service charge and the tax mode. vatBps and the food-discount
        // toggle keep their current values.
        isVatEnabled = MenuTranslationCatalog.defaultVatEnabled
        isServiceChargeEnabled = MenuTranslationCatalog.defaultServiceChargeEnabled
        // Converts whole percent to basis points: a default of 10 becomes 1000.
        serviceChargeBps = MenuTranslationCatalog.defaultServiceChargePercent * 100
        // Only the exact string "INCLUSIVE" selects inclusive tax. Any other value, including a
        // lowercase one, falls back to exclusive.
        taxType = if (MenuTranslationCatalog.defaultVatMode == "INCLUSIVE") MoneyUtil.TaxType.INCLUSIVE else MoneyUtil.TaxType.EXCLUSIVE
    }

    private fun setupCart() {
        cartAdapter = CartAdapter(
            onIncrease = { item -> addToCart(item.menuItem) },
            onDecrease = { item ->
                if (item.isSentToKitchen || item.quantity <= 1) removeCartItem(item) else {
                    item.quantity--
                    updateCartUI()
                }
            },
            onRemove = { item -> removeCartItem(item) }
        )
        binding.rvCartItems.layoutManager = LinearLayoutManager(this)
        binding.rvCartItems.adapter = cartAdapter

        binding.btnGuestMinus.setOnClickListener {
            // The guest count cannot drop below 1, but the display still refreshes on every tap.
            if (guestCount > 1) guestCount--
            updateCartUI()
        }
        binding.btnGuestPlus.setOnClickListener {
            guestCount++
            updateCartUI()
        }
        // Each toggle only flips a flag. updateCartUI then recomputes the bill and redraws the
        // rows and the alpha state.
        binding.btnToggleVat.setOnClickListener { isVatEnabled = !isVatEnabled; updateCartUI() }
        binding.btnToggleServiceCharge.setOnClickListener { isServiceChargeEnabled = !isServiceChargeEnabled; updateCartUI() }
        binding.btnToggleFoodDiscount.setOnClickListener { isFoodDiscountEnabled = !isFoodDiscountEnabled; updateCartUI() }
        binding.btnClearCart.setOnClickListener { clearCart() }
        updateCartUI()
    }

    /** A tap adds one to the line still waiting for the kitchen, or starts a new line. */
    fun addToCart(menuItem: MenuItem) {
        // A line takes further taps only while it is unsent, not cancelled and without a note.
        // Once it is sent, or if it carries a note, a tap starts a new line of quantity 1.
        val pending = cartItems.firstOrNull {
            it.menuItem.id == menuItem.id && !it.isSentToKitchen && it.kitchenStatus != "CANCELLED" && it.itemNote.isBlank()
        }
        if (pending != null) pending.quantity++ else cartItems.add(CartItem(menuItem))
        updateCartUI()
    }

    /** Lines not yet sent leave the cart at once; a sent line is cancelled after confirmation. */
    private fun removeCartItem(item: CartItem) {
        // All three conditions are needed for the cancellation dialog. A sent line without an
        // orderItemId, or one in a cart without a saved order, is dropped locally at once.
        if (item.isSentToKitchen && item.orderItemId != null && activeUnpaidOrderId != null) {
            AlertDialog.Builder(this)
                .setTitle("ยกเลิกรายการที่ส่งครัวแล้ว")
                .setMessage("ต้องการยกเลิก '${item.menuItem.name}' x${item.quantity} ใช่หรือไม่?")
                .setPositiveButton("ยืนยันยกเลิก") { _, _ -> lifecycleScope.launch { cancelCartItemTask(item) } }
                .setNegativeButton("ไม่", null)
                .show()
            return
        }
        cartItems.remove(item)
        updateCartUI()
    }

    private fun clearCart() {
        // The id is captured before the dialog opens, so a table switch while the dialog is up
        // does not redirect the cancellation to a different bill.
        val orderId = activeUnpaidOrderId
        if (orderId == null) {
            cartItems.clear()
            updateCartUI()
            return
        }
        val table = getSelectedTableClean()
        AlertDialog.Builder(this)
            .setTitle("ยกเลิกบิลโต๊ะ $table")
            .setMessage("บิลนี้บันทึกไว้แล้ว ต้องการยกเลิกทั้งบิลใช่หรือไม่?")
            .setPositiveButton("ยกเลิกบิล") { _, _ -> lifecycleScope.launch { cancelTableOrder(orderId, table) } }
            .setNegativeButton("ไม่", null)
            .show()
    }

    /** The bill of the cart on screen: items, food discount, then service charge and VAT. */
    fun calculateCartBill(items: List<CartItem> = cartItems): Pair<Long, MoneyUtil.BillTaxBreakdown> {
        // Example: lines of 30000 satang, of which 20000 is food. If
        // calculateFoodOnlyDiscountSatang returns 2000, the service charge and VAT are computed on
        // 28000. A discount larger than the lines is clamped so the base is 0.
        val active = items.filter { it.kitchenStatus != "CANCELLED" }
        val itemsSatang = active.sumOf { it.lineTotalSatang }
        val discountSatang = if (isFoodDiscountEnabled) {
            val foodSatang = active.filter { MoneyUtil.isFoodCategoryForDiscount(it.menuItem.category, it.menuItem.name) }
                .sumOf { it.lineTotalSatang }
            MoneyUtil.calculateFoodOnlyDiscountSatang(foodSatang)
        } else 0L
        // A rate of zero is passed when a toggle is off, so there is only one calculation path.
        // The discount is returned apart from the bill because the bill sees only the amount after
        // the discount.
        val bill = MoneyUtil.calculateBillWithServiceChargeAndVat(
            (itemsSatang - discountSatang).coerceAtLeast(0L),
            if (isServiceChargeEnabled) serviceChargeBps else 0,
            if (isVatEnabled) vatBps else 0,
            taxType
        )
        // Toggles, rates and tax mode always come from the screen's state, even when items is
        // another list.
        return discountSatang to bill
    }

    fun updateCartUI() {
        cartAdapter.submitList(cartItems)
        binding.tvEmptyCart.visibility = if (cartItems.isEmpty()) View.VISIBLE else View.GONE
        binding.tvGuestCount.text = guestCount.toString()

        val (discountSatang, bill) = calculateCartBill()
        // The subtotal row shows the lines before the discount, not bill.subtotalSatang. The
        // discount row then shows what was taken off.
        val itemsSatang = cartItems.filter { it.kitchenStatus != "CANCELLED" }.sumOf { it.lineTotalSatang }
        binding.tvSubtotal.text = "${getString(R.string.subtotal)} ${MoneyUtil.formatSatangWithCurrency(itemsSatang)}"
        binding.tvDiscount.text = "-${MoneyUtil.formatSatangWithCurrency(discountSatang)}"
        binding.tvServiceCharge.text = MoneyUtil.formatSatangWithCurrency(bill.serviceChargeSatang)
        binding.tvVat.text = MoneyUtil.formatSatangWithCurrency(bill.vatSatang)
        binding.tvTotal.text = "${getString(R.string.total)} ${MoneyUtil.formatSatangWithCurrency(bill.totalSatang)}"
        // Integer division: 1050 basis points reads "Service 10%".
        binding.tvServiceChargeLabel.text = "Service ${serviceChargeBps / 100}%"

        binding.layoutVatRow.visibility = if (isVatEnabled) View.VISIBLE else View.GONE
        binding.layoutServiceChargeRow.visibility = if (isServiceChargeEnabled) View.VISIBLE else View.GONE
        binding.layoutDiscountRow.visibility = if (isFoodDiscountEnabled) View.VISIBLE else View.GONE
        binding.btnToggleVat.alpha = if (isVatEnabled) 1f else 0.5f
        binding.btnToggleServiceCharge.alpha = if (isServiceChargeEnabled) 1f else 0.5f
        binding.btnToggleFoodDiscount.alpha = if (isFoodDiscountEnabled) 1f else 0.5f

        // toList hands the display a snapshot, so later in-place edits of cartItems do not change
        // what it holds.
        customerDisplayManager.updateCart(cartItems.toList(), bill.totalSatang)
    }

    // ── Tables ──────────────────────────────────────────────────────

    private fun setupTables() {
        // Only the table names cached in shared preferences are listed here. syncDiningTables runs
        // later from onCreate.
        val cached = getSharedPreferences("aldetra_table_prefs", MODE_PRIVATE)
            .getStringSet("cached_tables", emptySet()).orEmpty()
        tableSpinnerList.clear()
        // Numbered tables sort by number, and names without a number go last in text order.
        // Example: {"10", "2", "VIP"} becomes โต๊ะ 2, โต๊ะ 10, โต๊ะ VIP.
        cached.sortedWith(compareBy({ it.removePrefix("โต๊ะ").trim().toIntOrNull() ?: Int.MAX_VALUE }, { it }))
            .forEach { tableSpinnerList.add(if (it.startsWith("โต๊ะ")) it else "โต๊ะ $it") }
        // Takeaway and the custom option are always the last two entries. The custom-table dialog
        // relies on that when it inserts a new table.
        tableSpinnerList.add(OPTION_TAKEAWAY)
        tableSpinnerList.add(OPTION_CUSTOM_TABLE)
        tableSpinnerAdapter = ArrayAdapter(this, R.layout.item_spinner_d3, tableSpinnerList)
        binding.spinnerTable.adapter = tableSpinnerAdapter
        binding.spinnerTable.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                // getOrNull guards against a position that falls outside the list after it
                // changes.
                val label = tableSpinnerList.getOrNull(position) ?: return
                if (label == OPTION_CUSTOM_TABLE) {
                    showCustomTableDialog()
                    return
                }
                // The custom option is never recorded as lastTablePosition, so the dialog can
                // always fall back to a real table.
                lastTablePosition = position
                checkAndLoadTableOrder(label)
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {}
        }
    }

    /** Asks for a table name, registers it on the backend and selects it. */
    private fun showCustomTableDialog() {
        val etName = EditText(this).apply { hint = "ชื่อ/หมายเลขโต๊ะ" }
        AlertDialog.Builder(this)
            .setTitle("ระบุโต๊ะเอง")
            .setView(etName)
            .setPositiveButton("ตกลง") { _, _ ->
                val name = etName.text.toString().trim().removePrefix("โต๊ะ").trim()
                if (name.isBlank()) {
                    Toast.makeText(this, "กรุณาระบุชื่อโต๊ะ", Toast.LENGTH_SHORT).show()
                    binding.spinnerTable.setSelection(lastTablePosition)
                    return@setPositiveButton
                }
                lifecycleScope.launch {
                    // Runs first, so the backend is asked to create the table before the spinner
                    // shows it.
                    createCustomTable(app, name)
                    val label = "โต๊ะ $name"
                    if (!tableSpinnerList.contains(label)) {
                        // The new table is inserted just before takeaway, so the two fixed options
                        // stay last. coerceAtLeast(0) puts it first if takeaway is missing.
                        tableSpinnerList.add(tableSpinnerList.indexOf(OPTION_TAKEAWAY).coerceAtLeast(0), label)
                        tableSpinnerAdapter.notifyDataSetChanged()
                    }
                    // A name already in the list is only selected, not added twice. The selection
                    // fires the listener, which loads that table's order.
                    binding.spinnerTable.setSelection(tableSpinnerList.indexOf(label))
                }
            }
            .setNegativeButton("ยกเลิก") { _, _ -> binding.spinnerTable.setSelection(lastTablePosition) }
            .setOnCancelListener { binding.spinnerTable.setSelection(lastTablePosition) }
            .show()
    }

    suspend fun syncDiningTables() = syncDiningTables(app)

    /** The selected table without the "โต๊ะ" prefix; any takeaway label becomes "กลับบ้าน". */
    fun getSelectedTableClean(): String {
        // Example: "โต๊ะ 5" gives "5", the takeaway label gives "กลับบ้าน", and an empty spinner
        // gives "".
        val selected = binding.spinnerTable.selectedItem?.toString() ?: ""
        return if (selected.contains("กลับบ้าน") || selected.contains("Takeaway", true)) "กลับบ้าน"
        else selected.removePrefix("โต๊ะ").trim()
    }

    /**
     * Only the latest table load is kept, so a slower earlier load cannot overwrite the cart.
     */
    private var tableLoadJob: Job? = null

    /** A newer choice cancels the load still running for the table chosen before it. */
    fun checkAndLoadTableOrder(table: String) {
        // Cancellation is cooperative: the earlier loadTableOrder stops at its next suspension
        // point.
        tableLoadJob?.cancel()
        tableLoadJob = lifecycleScope.launch { loadTableOrder(this@MainActivity, table, true, app) }
    }

    fun applyLoadedUnpaidOrderToUi(o: OrderWithItems, tableNumber: String, showToast: Boolean) {
        activeUnpaidOrderId = o.order.orderId
        cartItems.clear()
        cartItems.addAll(Order.fromEntity(o).items)
        // A stored guest count of 0 is shown as 1.
        guestCount = o.order.guestCount.coerceAtLeast(1)
        updateCartUI()
        if (showToast) {
            Toast.makeText(this, "📋 โหลดบิลค้างชำระของ $tableNumber (${cartItems.size} รายการ)", Toast.LENGTH_SHORT).show()
        }
    }

    fun resetActiveTableOrder() {
        activeUnpaidOrderId = null
        cartItems.clear()
        guestCount = 1
        updateCartUI()
    }

    /** Pushes the open table's items and totals to the backend; a failure is only logged. */
    suspend fun syncCurrentOpenTableToCloudSafe(table: String, orderId: String, items: List<CartItem>) {
        try {
            // The bill is computed from the given items but with the screen's current toggles and
            // guestCount.
            val (_, bill) = calculateCartBill(items)
            app.cloudSyncService.syncOpenTableOrderToCloud(
                tableNumber = table,
                orderId = orderId,
                items = items,
                terminalToken = app.deviceIdentityManager.terminalToken,
                guestCount = guestCount,
                subtotalSatang = bill.subtotalSatang,
                serviceChargeSatang = bill.serviceChargeSatang,
                vatSatang = bill.vatSatang,
                totalSatang = bill.totalSatang,
                cashierName = currentCashierName
            )
        } catch (e: Exception) {
            // Any exception is only logged, so the caller's flow goes on after a failed sync.
            android.util.Log.e(TAG, "Open table sync failed: ${e.message}", e)
        }
    }

    // ── Members the later jobs' helpers call ────────────────────────

    /** Opens the table's QR session on the backend and prints its slip, after confirmation. */
    fun confirmAndPrintTableQr(rawTable: String) {
        // Stripping the prefix lets "โต๊ะ 3" and "3" open the same table.
        val cleanTable = rawTable.removePrefix("โต๊ะ").trim()
        AlertDialog.Builder(this)
            .setTitle("เปิดโต๊ะ $cleanTable")
            .setMessage("เปิดโต๊ะและพิมพ์สลิป QR สำหรับสั่งอาหารใช่หรือไม่?")
            .setPositiveButton("🖨️ พิมพ์ QR") { _, _ ->
                val progress = AlertDialog.Builder(this).setMessage("กำลังเปิดโต๊ะ $cleanTable...").setCancelable(false).show()
                lifecycleScope.launch { printTableQr(app, cleanTable, progress, this@MainActivity) }
            }
            .setNegativeButton("ยกเลิก", null)
            .show()
    }

    fun handleCheckout() = showCashCheckoutDialog()

    fun handleCheckoutPromptPay() = showPromptPayCheckoutDialog()

    /** The More menu's entries, built in code as there is no menu resource; each job adds its line here. */
    fun moreMenuEntries(): List<Pair<String, () -> Unit>> = listOf(
        "👤 สมาชิก CRM" to { showCrmLookupDialog() },
        "📜 ประวัติรอบขาย" to { showShiftHistoryDialog() },
        "👥 จัดการพนักงานแคชเชียร์" to { showCashierManagementDialog() },
        "🖨️ ตั้งค่าเครื่องพิมพ์" to { showPrinterSettingsMenu() },
        "🖥️ ตั้งค่าจอลูกค้า" to { showCustomerDisplaySettingsDialog() },
        "🔊 ตั้งค่าเสียงแจ้งเตือน" to { showVoiceSettingsDialog() },
    ) + adminMoreMenuEntries()

    fun showMoreMenu() {
        // Built once and used for both the labels and the clicks, so the indices line up.
        val entries = moreMenuEntries()
        AlertDialog.Builder(this)
            .setTitle("☰ เมนูเพิ่มเติม")
            .setItems(entries.map { it.first }.toTypedArray()) { _, which -> entries[which].second() }
            .setNegativeButton("ปิด", null)
            .show()
    }

    fun applyCloudPosConfig(posConfig: JSONObject?, forceToastNotify: Boolean = false) = applyStorePosConfig(posConfig, forceToastNotify)

    /** The admin's terminal token recovery: identity, rebind state and the rebind itself. */
    fun showAdminTokenRecoveryDialog() = showTerminalRebindDialog()

    fun showEasyStoreBindDialog() {
        val idMgr = app.deviceIdentityManager
        val etUser = EditText(this).apply { hint = "ชื่อผู้ใช้ร้านค้า" }
        val etPass = EditText(this).apply {
            hint = "รหัสผ่าน"
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
        }
        val etStore = EditText(this).apply { hint = "รหัสร้าน (ถ้ามี)" }
        val container = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(32, 16, 32, 0)
            addView(etUser)
            addView(etPass)
            addView(etStore)
        }
        // The positive button is given a null listener here and replaced once the dialog shows. A
        // button's own listener keeps the dialog open while the bind runs.
        val dialog = AlertDialog.Builder(this)
            .setTitle("🔗 ผูกเครื่องกับร้านค้า")
            .setView(container)
            .setPositiveButton("🔗 เชื่อมต่อและซิงก์เมนู", null)
            .setNegativeButton("ยกเลิก", null)
            .create()
        dialog.setOnShowListener {
            val btnPositive = dialog.getButton(AlertDialog.BUTTON_POSITIVE)
            btnPositive.setOnClickListener {
                // The button is disabled to block a second submit while the loader runs. It takes
                // the dialog and the button so it can update or close them.
                btnPositive.isEnabled = false
                btnPositive.text = "กำลังเชื่อมต่อ..."
                lifecycleScope.launch {
                    EasyStoreBindLoader(
                        app, etUser.text.toString().trim(), etPass.text.toString(), idMgr,
                        etStore.text.toString().trim(), this@MainActivity, dialog, btnPositive
                    ).run()
                }
            }
        }
        dialog.show()
    }

    fun showCashierManagementDialog() {
        // This dialog cannot be cancelled and is handed to the loader, which runs inside the
        // coroutine.
        val loading = AlertDialog.Builder(this).setMessage("กำลังโหลดรายชื่อพนักงาน...").setCancelable(false).show()
        lifecycleScope.launch { CashierManagementDialogLoader(app, loading, this@MainActivity) }
    }

    fun showAddCashierDialog() {
        val etName = EditText(this).apply { hint = "ชื่อพนักงาน" }
        val etNick = EditText(this).apply { hint = "ชื่อเล่น" }
        val etPin = EditText(this).apply {
            hint = "PIN"
            inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_VARIATION_PASSWORD
        }
        val container = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(32, 16, 32, 0)
            addView(etName)
            addView(etNick)
            addView(etPin)
        }
        AlertDialog.Builder(this)
            .setTitle("➕ เพิ่มพนักงานแคชเชียร์")
            .setView(container)
            .setPositiveButton("บันทึก") { _, _ ->
                val name = etName.text.toString().trim()
                // Only the name is required. The nickname and PIN are passed trimmed, and they may
                // be empty.
                if (name.isBlank()) {
                    Toast.makeText(this, "กรุณาระบุชื่อพนักงาน", Toast.LENGTH_SHORT).show()
                    return@setPositiveButton
                }
                lifecycleScope.launch { addCashierCoroutine(name, etNick.text.toString().trim(), etPin.text.toString().trim()) }
            }
            .setNegativeButton("ยกเลิก", null)
            .show()
    }

    fun showCustomCashierInputDialog() {
        val etName = EditText(this).apply { hint = "ชื่อพนักงาน" }
        AlertDialog.Builder(this)
            .setTitle("ระบุชื่อพนักงานแคชเชียร์")
            .setView(etName)
            .setPositiveButton("ตกลง") { _, _ ->
                val name = etName.text.toString().trim()
                if (name.isBlank()) {
                    Toast.makeText(this, "กรุณาระบุชื่อพนักงาน", Toast.LENGTH_SHORT).show()
                    return@setPositiveButton
                }
                // Sets the name on screen only. No backend call is made on this path.
                setActiveCashier(name)
            }
            .setNegativeButton("ยกเลิก", null)
            .show()
    }

    /** Fills the order history dialog with the paid bills, newest first, and its summary line. */
    fun loadHistoryOrders(b: DialogOrderHistoryBinding, a: OrderHistoryAdapter) {
        lifecycleScope.launch {
            // Only PAID orders are listed, newest first. The summary adds up totalSatang over
            // exactly that list.
            val orders = orderRepository.getAllOrders().filter { it.paymentStatus == "PAID" }.sortedByDescending { it.timestamp }
            a.submitList(orders)
            b.tvEmptyHistory.visibility = if (orders.isEmpty()) View.VISIBLE else View.GONE
            b.tvHistorySummary.text = "ทั้งหมด ${orders.size} บิล • รวม ${MoneyUtil.formatSatangWithCurrency(orders.sumOf { it.totalSatang })}"
        }
    }

    fun showCloseShiftDialog(shift: PosShiftEntity, summary: ShiftManager.ShiftLiveSummary) {
        val etCounted = EditText(this).apply {
            hint = "เงินสดที่นับได้ (บาท)"
            inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL
        }
        val tvDiff = TextView(this)
        val etNotes = EditText(this).apply { hint = "หมายเหตุ" }
        // The watcher compares the typed cash with the summary on each edit and writes the
        // difference into tvDiff.
        etCounted.addTextChangedListener(CloseShiftDiffWatcher(summary, tvDiff))
        val container = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(32, 16, 32, 0)
            addView(TextView(this@MainActivity).apply {
                text = "เงินสดที่ควรมี: ${MoneyUtil.formatSatangWithCurrency(summary.expectedCashSatang)}"
            })
            addView(etCounted)
            addView(tvDiff)
            addView(etNotes)
        }
        AlertDialog.Builder(this)
            .setTitle("🔒 ปิดรอบขาย #${shift.shiftNumber}")
            .setView(container)
            .setPositiveButton("ปิดรอบ") { _, _ ->
                val countedSatang = MoneyUtil.bahtToSatang(etCounted.text.toString().toDoubleOrNull() ?: 0.0)
                lifecycleScope.launch { closeShiftAndShowReport(countedSatang, etNotes.text.toString().trim()) }
            }
            .setNegativeButton("ยกเลิก", null)
            .show()
    }

    /** The shift report on the Sunmi printer, then on the network printer; an open shift's figures are its live summary. */
    fun printShiftReportBothPrinters(shift: PosShiftEntity, isZReport: Boolean) {
        lifecycleScope.launch {
            try {
                // A closed shift prints as stored. An open shift is copied with its live summary
                // figures, so the report is current and the stored row stays unchanged.
                val reported = if (shift.status != PosShiftEntity.STATUS_OPEN) shift else shiftManager.calculateShiftSummary(shift).let { s ->
                    shift.copy(
                        cashSalesSatang = s.cashSalesSatang, promptPaySalesSatang = s.promptPaySalesSatang,
                        creditCardSalesSatang = s.creditCardSalesSatang, totalSalesSatang = s.totalSalesSatang,
                        cashOrderCount = s.cashOrderCount, promptPayOrderCount = s.promptPayOrderCount,
                        creditCardOrderCount = s.creditCardOrderCount, totalOrderCount = s.totalOrderCount,
                        expectedCashSatang = s.expectedCashSatang
                    )
                }
                val payload = buildShiftReportPayload(reported, app.deviceIdentityManager.branchId, isZReport)
                // The Sunmi print runs on IO and finishes before the network printer is tried. If
                // it throws, the network print is skipped and the error shows as a toast.
                withContext(Dispatchers.IO) { executeShiftReportPrint(payload) }
                printShiftReportTask(EscPosNetworkPrinterHelper(this@MainActivity), payload)
            } catch (e: Exception) {
                Toast.makeText(this@MainActivity, "พิมพ์รายงานรอบขายไม่สำเร็จ: ${e.message}", Toast.LENGTH_LONG).show()
            }
        }
    }

    fun refreshShiftStatusUI() {
        val shift = currentOpenShift
        // Shows the open shift's number, or a bare label when no shift is open.
        binding.btnShiftManagement.text = if (shift != null) "กะ #${shift.shiftNumber}" else "กะ"
    }

    fun showMemberDetailsDialog(m: CloudSyncService.CrmMemberInfo) {
        val msg = "ชื่อ: ${m.name}\nโทร: ${m.phone}\nแต้มสะสม: ${m.points}\n" +
            "ยอดซื้อสะสม: ฿${MoneyUtil.formatBaht(m.totalSpent)} (${m.visitCount} ครั้ง)"
        val builder = AlertDialog.Builder(this)
            .setTitle("👤 สมาชิก CRM")
            .setMessage(msg)
            .setNegativeButton("ปิด", null)
        // The coupon button is added only when the member has coupons, and the picked coupon is
        // used through useMemberCoupon.
        if (m.coupons.isNotEmpty()) {
            builder.setPositiveButton("🎟️ ใช้คูปอง") { _, _ ->
                AlertDialog.Builder(this)
                    .setTitle("เลือกคูปอง")
                    .setItems(m.coupons.map { "${it.name} — ${it.detail}" }.toTypedArray()) { _, which ->
                        lifecycleScope.launch { useMemberCoupon(app, m.coupons[which]) }
                    }
                    .setNegativeButton("ปิด", null)
                    .show()
            }
        }
        builder.show()
    }

    /** The QR kitchen-print status in the header banner, shown while it is not idle. */
    fun updateQrPrintStatusBannerUI(s: QrKitchenPrintManager.QrPrintUiStatus) {
        // The banner stays visible while its state is not IDLE, and also while staff recovery is
        // required even in IDLE. It reuses the test-mode banner views.
        val idle = s.bannerState == QrKitchenPrintManager.QrPrintBannerState.IDLE && !s.requiresStaffRecoveryAction
        binding.layoutTestModeBanner.visibility = if (idle) View.GONE else View.VISIBLE
        binding.tvTestBannerText.text = "${s.titleThai}: ${s.messageThai}"
    }

    fun mapStateToShortLabel(state: RebindFsmState, needsAck: Boolean): String = when (state) {
        RebindFsmState.NOT_STARTED -> "Idle"
        RebindFsmState.COMPLETED -> "Completed"
        RebindFsmState.COMMITTED_PENDING_ACK -> "Pending ACK"
        // Example: any other state reads as its enum name, with " (Pending ACK)" added when
        // needsAck is true.
        RebindFsmState.EXPIRED -> "Expired"
        else -> if (needsAck) "${state.name} (Pending ACK)" else state.name
    }

    /**
     * Reads lastRebindUiStatusLabel, so it shows whatever label was last stored there.
     */
    fun formatRebindUiSummary(idMgr: DeviceIdentityManager): CharSequence =
        "Store: ${idMgr.storeId}\nBranch: ${idMgr.branchId}\nTerminal: ${idMgr.terminalId}\n" +
            "Installation: ${idMgr.installationId}\nRebind: $lastRebindUiStatusLabel"

    /** Keeps the terminal token out of messages shown on screen. */
    fun sanitizeErrorMessage(msg: String): String =
        TerminalRebindManager.redactSecrets(msg, app.deviceIdentityManager.terminalToken)

    fun createDummyOrderForFontTest(): Order {
        // A fixed two-line order. VAT comes from calculateVatSatang on the subtotal and is added
        // on top, whatever the screen's toggles are.
        val items = listOf(
            CartItem(MenuItem("FONT-1", "ข้าวกะเพราหมูกรอบ ไข่ดาว", "อาหารจานเดียว", 6500L), 2),
            CartItem(MenuItem("FONT-2", "ชาไทยเย็น", "เครื่องดื่ม", 4500L), 1)
        )
        val subtotal = items.sumOf { it.lineTotalSatang }
        val vat = MoneyUtil.calculateVatSatang(subtotal)
        return Order(
            orderNumber = "FONT-TEST",
            table = "โต๊ะ 1",
            items = items,
            subtotalSatang = subtotal,
            vatSatang = vat,
            totalSatang = subtotal + vat
        )
    }

    /** The backend asked for this terminal's local data to be cleared. */
    fun triggerRemoteDataReset() {
        lifecycleScope.launch {
            try {
                // The clearing runs on IO. The in-memory shift and cart are reset only after it
                // succeeds. If it throws, they stay as they were and an error toast shows.
                withContext(Dispatchers.IO) { clearRemoteData(app) }
                currentOpenShift = null
                refreshShiftStatusUI()
                resetActiveTableOrder()
                Toast.makeText(this@MainActivity, "🧹 ล้างข้อมูลในเครื่องตามคำสั่งจาก Web Portal แล้ว", Toast.LENGTH_LONG).show()
            } catch (e: Exception) {
                Toast.makeText(this@MainActivity, "ล้างข้อมูลไม่สำเร็จ: ${e.message}", Toast.LENGTH_LONG).show()
            }
        }
    }
}
