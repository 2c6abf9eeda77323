/*
 * Drives the customer-facing Presentation on a secondary display, switching among four panels:
 * idle, cart, payment prompt and success. onCreate inflates the layout and binds every view. After
 * that, each show method makes one panel visible and hides the other three. Every public method
 * first checks that its views are bound and does nothing if called before onCreate, so updates
 * made too early are lost rather than queued. QR and card payments share one panel and overwrite
 * each other's content.
 */
package com.aldetra.pos.ui

import android.app.Presentation
import android.content.Context
import android.graphics.Bitmap
import android.os.Bundle
import android.view.Display
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.aldetra.pos.R
import com.aldetra.pos.data.model.CartItem
import com.aldetra.pos.util.MoneyUtil

class CustomerDisplayPresentation(context: Context, display: Display) : Presentation(context, display) {

    private lateinit var ivCustomerBanner: ImageView
    private lateinit var tvStoreNameHeader: TextView
    private lateinit var tvWelcomeMessage: TextView

    private lateinit var layoutIdleMode: LinearLayout
    private lateinit var layoutCartMode: LinearLayout
    private lateinit var layoutPaymentQrMode: LinearLayout
    private lateinit var layoutSuccessMode: LinearLayout

    private lateinit var rvCustomerCart: RecyclerView
    private lateinit var tvCustomerItemCount: TextView
    private lateinit var tvCustomerTotalAmount: TextView

    private lateinit var ivPaymentQr: ImageView
    private lateinit var tvPaymentQrAmount: TextView
    private lateinit var tvPaymentQrPromptPayId: TextView

    private lateinit var tvSuccessOrderRef: TextView

    /**
     * Created with the presentation rather than in onCreate, so it already exists when onCreate
     * attaches it to the list. showCart is the only caller that feeds it new items.
     */
    private val cartAdapter = CustomerCartAdapter()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.presentation_customer_display)

        // The !! makes a layout missing any of these ids fail at creation with a
        // NullPointerException, instead of failing later inside a show method.
        ivCustomerBanner = findViewById(R.id.ivCustomerBanner)!!
        tvStoreNameHeader = findViewById(R.id.tvStoreNameHeader)!!
        tvWelcomeMessage = findViewById(R.id.tvWelcomeMessage)!!

        layoutIdleMode = findViewById(R.id.layoutIdleMode)!!
        layoutCartMode = findViewById(R.id.layoutCartMode)!!
        layoutPaymentQrMode = findViewById(R.id.layoutPaymentQrMode)!!
        layoutSuccessMode = findViewById(R.id.layoutSuccessMode)!!

        rvCustomerCart = findViewById(R.id.rvCustomerCart)!!
        tvCustomerItemCount = findViewById(R.id.tvCustomerItemCount)!!
        tvCustomerTotalAmount = findViewById(R.id.tvCustomerTotalAmount)!!

        ivPaymentQr = findViewById(R.id.ivPaymentQr)!!
        tvPaymentQrAmount = findViewById(R.id.tvPaymentQrAmount)!!
        tvPaymentQrPromptPayId = findViewById(R.id.tvPaymentQrPromptPayId)!!

        tvSuccessOrderRef = findViewById(R.id.tvSuccessOrderRef)!!

        rvCustomerCart.apply {
            // Uses the presentation's own context, which belongs to the secondary display, rather
            // than a context captured from elsewhere.
            layoutManager = LinearLayoutManager(this@CustomerDisplayPresentation.context)
            adapter = cartAdapter
        }
    }

    /**
     * ตั้งชื่อร้านค้าและข้อความต้อนรับ
     */
    fun setStoreInfo(storeName: String, welcomeMsg: String) {
        // Each field is checked separately. A blank welcome message leaves whatever text the
        // layout already shows.
        if (::tvStoreNameHeader.isInitialized) {
            tvStoreNameHeader.text = "🍕 $storeName"
        }
        if (::tvWelcomeMessage.isInitialized && welcomeMsg.isNotBlank()) {
            tvWelcomeMessage.text = welcomeMsg
        }
    }

    fun setBannerImage(bitmap: Bitmap?) {
        if (!::ivCustomerBanner.isInitialized) return
        if (bitmap != null) {
            ivCustomerBanner.setImageBitmap(bitmap)
        } else {
            // A null bitmap resets to the bundled drawable, so an earlier banner does not stay on
            // screen.
            ivCustomerBanner.setImageResource(R.drawable.bg_card)
        }
    }

    fun showIdle() {
        // Only one layout is checked. onCreate binds all four together, so this check stands for
        // the rest, and the same pattern is used in the other show methods.
        if (!::layoutIdleMode.isInitialized) return
        layoutIdleMode.visibility = View.VISIBLE
        layoutCartMode.visibility = View.GONE
        layoutPaymentQrMode.visibility = View.GONE
        layoutSuccessMode.visibility = View.GONE
    }

    fun showCart(items: List<CartItem>, totalSatang: Long) {
        if (!::layoutCartMode.isInitialized) return

        // An empty cart falls back to the idle panel. The adapter and labels keep their previous
        // contents, which is harmless because that panel is hidden.
        if (items.isEmpty()) {
            showIdle()
            return
        }

        cartAdapter.updateItems(items)
        tvCustomerItemCount.text = "${items.size} รายการ"
        // This method takes the total in satang and converts it to baht before formatting. The
        // payment methods take baht directly, so callers pass different units to each.
        tvCustomerTotalAmount.text = "฿${MoneyUtil.formatBaht(MoneyUtil.satangToBaht(totalSatang))}"

        layoutIdleMode.visibility = View.GONE
        layoutCartMode.visibility = View.VISIBLE
        layoutPaymentQrMode.visibility = View.GONE
        layoutSuccessMode.visibility = View.GONE
    }

    fun showPaymentQr(qrBitmap: Bitmap, amountBaht: Double, promptPayId: String) {
        if (!::layoutPaymentQrMode.isInitialized) return
        // The image must be re-shown here because showCreditCardPayment hides it on this same
        // panel.
        ivPaymentQr.visibility = View.VISIBLE
        ivPaymentQr.setImageBitmap(qrBitmap)
        tvPaymentQrAmount.text = "฿${MoneyUtil.formatBaht(amountBaht)}"
        tvPaymentQrPromptPayId.text = "พร้อมเพย์: $promptPayId"

        layoutIdleMode.visibility = View.GONE
        layoutCartMode.visibility = View.GONE
        layoutPaymentQrMode.visibility = View.VISIBLE
        layoutSuccessMode.visibility = View.GONE
    }

    fun showCreditCardPayment(amountBaht: Double, instruction: String = "กรุณาแตะ/เสียบบัตรเครดิตที่เครื่อง EDC") {
        if (!::layoutPaymentQrMode.isInitialized) return
        ivPaymentQr.visibility = View.GONE
        tvPaymentQrAmount.text = "฿${MoneyUtil.formatBaht(amountBaht)}"
        // Reuses the PromptPay label to hold the card instruction, replacing any PromptPay id left
        // from a QR prompt.
        tvPaymentQrPromptPayId.text = "💳 $instruction"

        layoutIdleMode.visibility = View.GONE
        layoutCartMode.visibility = View.GONE
        layoutPaymentQrMode.visibility = View.VISIBLE
        layoutSuccessMode.visibility = View.GONE
    }

    fun showPaymentSuccess(orderRef: String) {
        if (!::layoutSuccessMode.isInitialized) return
        tvSuccessOrderRef.text = "Order Ref: #$orderRef"

        layoutIdleMode.visibility = View.GONE
        layoutCartMode.visibility = View.GONE
        layoutPaymentQrMode.visibility = View.GONE
        layoutSuccessMode.visibility = View.VISIBLE
    }
}
