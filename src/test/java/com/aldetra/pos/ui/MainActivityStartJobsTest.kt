/*
 * Launches MainActivity with Robolectric against a backend server started for each test and a stub
 * Sunmi service, then drives the activity's own views. Those views are the menu grid, category
 * buttons, search dialog, cart rows, charge toggles, guest counter and table spinner. stop
 * destroys the activity, stops the server, clears the base-URL system property and resets the
 * database, so each test starts empty. Most tests log in to bind the store and sync its eight-item
 * menu before launching; waitUntil then idles the main looper on a wall-clock timeout until
 * asynchronous loads show. RecyclerViews are measured and laid out by hand so their view holders
 * exist and rows can be clicked.
 */
package com.aldetra.pos.ui

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ListView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.aldetra.pos.AldetraApp
import com.aldetra.pos.R
import com.aldetra.pos.data.sync.CloudSyncContract
import com.aldetra.pos.util.MoneyUtil
import com.aldetra.stubs.backend.BackendStandIn
import com.aldetra.stubs.backend.QrOrderLine
import com.aldetra.stubs.printer.StubSunmiPrintService
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog

/** Start, menu browsing and search, cart totals and table choice from MainActivity's own controls, with the backend and Sunmi stand-ins. */
@RunWith(RobolectricTestRunner::class)
class MainActivityStartJobsTest {
    /**
     * Cast to AldetraApp to reach its repositories, sync service, identity manager and database
     * lifecycle.
     */
    private val app = RuntimeEnvironment.getApplication() as AldetraApp
    /**
     * A new backend for every test, since JUnit creates one instance of the class per test method.
     */
    private val backend = BackendStandIn()
    private val idm get() = app.deviceIdentityManager
    private var controller: ActivityController<MainActivity>? = null

    @Before
    fun start() {
        backend.start()
        backend.pointClientHere()
        // Handed in before launch so the activity finds a printer service to bind at start.
        StubSunmiPrintService().handInFor(app)
    }

    @After
    fun stop() {
        // The activity is torn down before the backend stops, and the base-URL property is cleared
        // so the client is no longer aimed at this stopped server.
        controller?.pause()?.stop()?.destroy()
        backend.stop()
        System.clearProperty(CloudSyncContract.PROP_BASE_URL)
        app.databaseLifecycleManager.resetForTesting()
    }

    private fun bindStoreWithMenu() = runBlocking {
        // getOrThrow fails the test at once if either the login bind or the menu sync fails; the
        // sync uses store code TEST_KN01, the store the tests expect in the branch title.
        app.cloudSyncService.selfBindTerminalWithLogin("owner@testkitchen", "owner-pass-1", idm.installationId).getOrThrow()
        app.menuRepository.syncMenuWithCloud(app.cloudSyncService, "TEST_KN01").getOrThrow()
    }

    /**
     * setup runs the activity through create, start and resume and makes it visible, so it is
     * fully started when get returns.
     */
    private fun launch(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).also { controller = it }.setup().get()

    private fun waitUntil(what: String, cond: () -> Boolean) {
        // 10 s of wall-clock time; each 20 ms round idles the main looper before checking.
        val end = System.currentTimeMillis() + 10_000
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            if (cond()) return
            Thread.sleep(20)
        }
        throw AssertionError("timed out waiting for $what")
    }

    private fun RecyclerView.laidOut(): RecyclerView {
        // Exact 1080 × 4000 px specs give the list room to bind its rows; without measure and
        // layout, findViewHolderForAdapterPosition finds no holder and the !! in row throws.
        measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY))
        layout(0, 0, 1080, 4000)
        return this
    }

    private fun RecyclerView.row(position: Int): View = laidOut().findViewHolderForAdapterPosition(position)!!.itemView

    private fun MainActivity.tapMenuCard(name: String) {
        // The cache index is used as the adapter position, which holds only while the grid shows
        // the whole menu unfiltered in cache order; first throws on an unknown name.
        val position = allMenuItemsCache.indexOf(allMenuItemsCache.first { it.name == name })
        binding.rvMenuGrid.row(position).performClick()
    }

    private fun MainActivity.cartRowButton(name: String, id: Int): View? =
        binding.rvCartItems.row(cartItems.indexOfFirst { it.menuItem.name == name }).findViewById(id)

    private fun View.tree(): List<View> = listOf(this) + ((this as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { g.getChildAt(it).tree() } } ?: emptyList())

    private inline fun <reified T : View> View.all(): List<T> = tree().filterIsInstance<T>()

    private fun latestDialog() = ShadowDialog.getLatestDialog() as AlertDialog

    private fun MainActivity.categoryButton(text: String) = binding.layoutCategories.all<Button>().first { it.text == text }

    private fun MainActivity.selectTable(label: String) {
        // indexOf gives -1 for an unknown label; the looper is idled so the spinner's selection
        // listener runs before the caller checks.
        binding.spinnerTable.setSelection(tableSpinnerList.indexOf(label))
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun startWithoutMenuPurgesTheSampleSeedAndShowsTheEmptyPanelWithTheInstallationId() {
        // The sample menu is seeded before launch; with no store bound, start removes it and shows
        // the empty panel.
        runBlocking { app.menuRepository.seedSampleMenuIfEmpty() }
        val a = launch()
        waitUntil("printer bound") { a.binding.tvPrinterStatus.text == a.getString(R.string.printer_connected) }
        assertEquals(listOf("Aldetra", "👤 แคชเชียร์", "v1.4.0"),
            listOf(a.binding.tvBranchTitle.text, a.binding.btnHeaderUser.text, a.binding.tvAppVersion.text).map { it.toString() })
        waitUntil("empty panel") { a.binding.layoutEmptyMenu.visibility == View.VISIBLE }
        assertEquals(View.GONE, a.binding.rvMenuGrid.visibility)
        // The panel text only has to contain the installation id, not equal it.
        assertTrue(a.binding.tvEmptyInstallationId.text.contains(idm.installationId))
        assertTrue(runBlocking { app.menuRepository.getMenuItems() }.isEmpty())
    }

    @Test
    fun startShowsTheBoundStoreAndItsMenuAndCategoriesFilterTheGrid() {
        bindStoreWithMenu()
        val a = launch()
        val grid = a.binding.rvMenuGrid
        // All eight synced items show once the grid has loaded.
        waitUntil("menu") { grid.adapter!!.itemCount == 8 }
        assertEquals("TEST_KN01 • สาขา B01", a.binding.tvBranchTitle.text.toString())
        assertEquals(View.GONE, a.binding.layoutEmptyMenu.visibility)
        assertEquals(listOf("ทั้งหมด", "ของหวาน", "ต้ม", "ยำ", "อาหารจานเดียว", "เครื่องดื่ม"),
            a.binding.layoutCategories.all<Button>().map { it.text.toString() })

        a.categoryButton("เครื่องดื่ม").performClick()
        assertEquals(2, grid.adapter!!.itemCount)
        // A category with sub-categories fills the second row with an all-kinds button plus its
        // sub-categories.
        a.categoryButton("ต้ม").performClick()
        assertEquals(2, grid.adapter!!.itemCount)
        val subs = a.binding.layoutSubCategories.all<Button>()
        assertEquals(listOf("ทุกชนิด", "แกง"), subs.map { it.text.toString() })
        // btnCatAll brings back the full grid of 8.
        a.binding.btnCatAll.performClick()
        assertEquals(8, grid.adapter!!.itemCount)

        a.binding.btnFooterCategoryExplorer.performClick()
        // Entry 1 of the category explorer narrows the grid to a single item, and tapping that row
        // adds it to the cart.
        latestDialog().listView.performItemClick(null, 1, 0)
        assertEquals(1, grid.adapter!!.itemCount)
        grid.row(0).performClick()
        assertEquals(listOf("ข้าวเหนียวมะม่วง"), a.cartItems.map { it.menuItem.name })
    }

    @Test
    fun searchFindsByThaiAndEnglishNameAndAPickLandsInTheCart() {
        bindStoreWithMenu()
        val a = launch()
        waitUntil("menu") { a.allMenuItemsCache.size == 8 }
        a.binding.btnSearchMenu.performClick()
        val dialog = latestDialog()
        val query = dialog.window!!.decorView.all<EditText>().single()
        val list = dialog.window!!.decorView.all<ListView>().single()
        // With an empty query the list holds all 8 items.
        assertEquals(8, list.adapter.count)
        query.setText("กะเพรา")
        // Each entry joins the name and price in one string; the query matches part of the Thai
        // name.
        assertEquals(listOf("ข้าวกะเพราไก่ ไข่ดาว  —  ฿65.00"), (0 until list.adapter.count).map { list.adapter.getItem(it) })
        // An English phrase also finds a single item, so the search looks at an English name
        // besides the Thai one.
        query.setText("green curry")
        assertEquals(1, list.adapter.count)
        // Picking an entry adds quantity 1 and dismisses the dialog.
        list.performItemClick(null, 0, 0)
        assertEquals(listOf("แกงเขียวหวานไก่" to 1), a.cartItems.map { it.menuItem.name to it.quantity })
        assertTrue(!dialog.isShowing)
    }

    @Test
    fun cartLinesAndEachChargeToggleGiveTheBillTotalsAndGuestsStayAtLeastOne() {
        bindStoreWithMenu()
        val a = launch()
        waitUntil("menu") { a.allMenuItemsCache.size == 8 }
        val b = a.binding
        fun total() = b.tvTotal.text.toString()
        fun money(satang: Long) = "ยอดสุทธิ " + MoneyUtil.formatSatangWithCurrency(satang)

        a.tapMenuCard("ข้าวกะเพราไก่ ไข่ดาว")
        a.tapMenuCard("ข้าวกะเพราไก่ ไข่ดาว")
        a.tapMenuCard("ชาไทยเย็น")
        assertEquals(listOf(2, 1), a.cartItems.map { it.quantity })
        // 2 × 6500 + 4500 = 17500 satang, with no charges on.
        assertEquals(money(17500), total())
        assertEquals(View.GONE, b.tvEmptyCart.visibility)

        b.btnToggleVat.performClick()                       // 17500 + 7% = 18725
        assertEquals(money(18725), total())
        assertEquals(View.VISIBLE, b.layoutVatRow.visibility)
        b.btnToggleServiceCharge.performClick()             // SC 1750, VAT 7% of 19250 = 1348
        // The expected totals imply rounding to the nearest satang: 7% of 19250 is 1347.5, shown
        // as 1348.
        assertEquals(money(20598), total())
        b.btnToggleFoodDiscount.performClick()              // 10% off the food (13000) only: 16200 + 1620 + 1247
        // Here 7% of 17820 is 1247.4, kept as 1247; the tea stays full price, so the discount row
        // shows only 1300.
        assertEquals(money(19067), total())
        assertEquals("-" + MoneyUtil.formatSatangWithCurrency(1300), b.tvDiscount.text.toString())
        // Each toggle flips its charge, so a second press turns it off; once the discount is off,
        // its row hides.
        b.btnToggleVat.performClick()
        b.btnToggleServiceCharge.performClick()
        b.btnToggleFoodDiscount.performClick()
        assertEquals(View.GONE, b.layoutDiscountRow.visibility)

        a.cartRowButton("ชาไทยเย็น", R.id.btnPlusQty)!!.performClick()
        a.cartRowButton("ข้าวกะเพราไก่ ไข่ดาว", R.id.btnMinusQty)!!.performClick()
        // The tea is now 2 × 4500 and the rice 1 × 6500.
        assertEquals(money(6500 + 9000), total())
        a.cartRowButton("ชาไทยเย็น", R.id.btnRemoveItem)!!.performClick()
        assertEquals(listOf("ข้าวกะเพราไก่ ไข่ดาว"), a.cartItems.map { it.menuItem.name })
        // Minus on a quantity of 1 removes the line instead of leaving a quantity of 0.
        a.cartRowButton("ข้าวกะเพราไก่ ไข่ดาว", R.id.btnMinusQty)!!.performClick()
        assertTrue(a.cartItems.isEmpty())
        assertEquals(View.VISIBLE, b.tvEmptyCart.visibility)
        assertEquals(money(0), total())

        // Guests start at 1 and minus does not go below it; then 1 + 2 − 1 = 2.
        b.btnGuestMinus.performClick()
        assertEquals("1", b.tvGuestCount.text.toString())
        b.btnGuestPlus.performClick()
        b.btnGuestPlus.performClick()
        b.btnGuestMinus.performClick()
        assertEquals("2", b.tvGuestCount.text.toString())
    }

    @Test
    fun choosingATableLoadsItsUnpaidOrderFromTheBackendAndTakeawayClearsIt() {
        bindStoreWithMenu()
        // The QR order is queued before launch, so the table's unpaid order already exists when
        // the activity loads tables.
        backend.queueQrOrder("3", listOf(QrOrderLine("M001", 2), QrOrderLine("M006", 1)))
        val orderId = backend.orders().single().orderId
        val a = launch()
        waitUntil("tables") { a.tableSpinnerList.contains("โต๊ะ 3") }
        // Backend tables come first, and the takeaway and custom options come last.
        assertEquals(listOf("โต๊ะ 1", "โต๊ะ 2", "โต๊ะ 3", "โต๊ะ 4", "โต๊ะ 5", "โต๊ะ 6", "โต๊ะ VIP1", a.OPTION_TAKEAWAY, a.OPTION_CUSTOM_TABLE),
            a.tableSpinnerList)

        a.selectTable("โต๊ะ 3")
        waitUntil("table order") { a.activeUnpaidOrderId == orderId }
        // getSelectedTableClean gives the table without the spinner's prefix.
        assertEquals("3", a.getSelectedTableClean())
        assertEquals(listOf("ข้าวกะเพราไก่ ไข่ดาว" to 2, "ชาไทยเย็น" to 1), a.cartItems.map { it.menuItem.name to it.quantity })
        // The loaded lines give the same 17500 as in the cart test, with no charges on.
        assertEquals("ยอดสุทธิ " + MoneyUtil.formatSatangWithCurrency(17500), a.binding.tvTotal.text.toString())

        a.selectTable(a.OPTION_TAKEAWAY)
        // Takeaway drops the unpaid order id and empties the cart.
        waitUntil("reset") { a.activeUnpaidOrderId == null }
        assertTrue(a.cartItems.isEmpty())
    }

    @Test
    fun aCustomTableIsRegisteredOnTheBackendAndSelected() {
        bindStoreWithMenu()
        val a = launch()
        waitUntil("tables") { a.tableSpinnerList.contains("โต๊ะ 3") }
        // Table 3 is selected first so that cancelling the custom dialog has a previous choice to
        // return to.
        a.selectTable("โต๊ะ 3")

        a.selectTable(a.OPTION_CUSTOM_TABLE)
        // Cancelling puts back the previous table rather than leaving the custom option selected.
        latestDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("โต๊ะ 3", a.binding.spinnerTable.selectedItem)

        a.selectTable(a.OPTION_CUSTOM_TABLE)
        val dialog = latestDialog()
        dialog.window!!.decorView.all<EditText>().single().setText("ระเบียง 9")
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // The typed name is registered on the backend and shown with the table prefix, and the new
        // table has no unpaid order.
        waitUntil("custom table") { a.binding.spinnerTable.selectedItem == "โต๊ะ ระเบียง 9" }
        assertTrue(backend.tables("TEST_KN01").any { it.label == "ระเบียง 9" })
        assertNull(a.activeUnpaidOrderId)
    }
}
