/*
 * Shows order and payment screens on a second, customer-facing display through a presentation that
 * is bound to that display, and keeps the display settings in a private preferences file. attach
 * picks the display, creates and shows the presentation when needed, fills in store info and
 * starts a banner load in the background; detach dismisses it. The cart, QR, card, success and
 * idle methods all forward to the current presentation. Each of them does nothing until attach has
 * created one.
 */
package com.aldetra.pos.ui

import android.content.Context
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.hardware.display.DisplayManager
import android.util.Log
import android.view.Display
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.aldetra.pos.data.model.CartItem
import com.aldetra.pos.qr.PromptPayUtil
import com.aldetra.pos.qr.QrBitmapUtil
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class CustomerDisplayManager(private val context: Context) {

    companion object {
        const val PREF_ENABLED = "pref_cust_display_enabled"
        const val PREF_PROMO_IMAGE_URL = "pref_cust_display_promo_url"
        const val PREF_WELCOME_MESSAGE = "pref_cust_display_welcome"
        const val PREF_PROMPTPAY_ID = "pref_cust_display_promptpay_id"

        const val DEFAULT_WELCOME = "พิซซ่าเตาฟืนแท้ อบสดใหม่ ยินดีต้อนรับครับ"
        const val DEFAULT_PROMPTPAY_ID = "0812345678"
    }

    internal val TAG = "CustomerDisplayManager"
    internal var presentation: CustomerDisplayPresentation? = null
    /**
     * Holds the most recent decoded banner, which may be null. It is written from the background
     * load and is left unchanged when that load throws.
     */
    internal var bannerBitmap: Bitmap? = null

    val prefs: SharedPreferences =
        context.getSharedPreferences("aldetra_customer_display_prefs", Context.MODE_PRIVATE)

    private var currentStoreName: String = "ALDETRA POS"

    /**
     * Reads true when the setting has never been saved. attach checks it on each call and detaches
     * when it is false.
     */
    var isEnabled: Boolean
        get() = prefs.getBoolean(PREF_ENABLED, true)
        set(value) = prefs.edit().putBoolean(PREF_ENABLED, value).apply()

    /**
     * The getters fall back to their defaults when no value is stored. The setters trim input
     * before saving it asynchronously with apply.
     */
    var promoImageUrl: String
        get() = prefs.getString(PREF_PROMO_IMAGE_URL, "") ?: ""
        set(value) = prefs.edit().putString(PREF_PROMO_IMAGE_URL, value.trim()).apply()

    var welcomeMessage: String
        get() = prefs.getString(PREF_WELCOME_MESSAGE, DEFAULT_WELCOME) ?: DEFAULT_WELCOME
        set(value) = prefs.edit().putString(PREF_WELCOME_MESSAGE, value.trim()).apply()

    var promptPayId: String
        get() = prefs.getString(PREF_PROMPTPAY_ID, DEFAULT_PROMPTPAY_ID) ?: DEFAULT_PROMPTPAY_ID
        set(value) = prefs.edit().putString(PREF_PROMPTPAY_ID, value.trim()).apply()

    /**
     * Checks if a customer-facing secondary display is connected.
     */
    fun hasSecondaryDisplay(): Boolean {
        val displayManager = context.getSystemService(Context.DISPLAY_SERVICE) as? DisplayManager
        // Reports true when the system lists a presentation-category display, or when more than
        // one display exists in total.
        return (displayManager?.getDisplays(DisplayManager.DISPLAY_CATEGORY_PRESENTATION)?.isNotEmpty() == true) ||
               (displayManager?.displays?.size ?: 0) > 1
    }

    /**
     * Returns the target secondary display, or null if not found.
     */
    fun getSecondaryDisplay(): Display? {
        val displayManager = context.getSystemService(Context.DISPLAY_SERVICE) as? DisplayManager
        val secondaryDisplays = displayManager?.getDisplays(DisplayManager.DISPLAY_CATEGORY_PRESENTATION)
        // Prefers the first presentation-category display. Otherwise it falls back to index 1 of
        // all displays, so one built-in screen plus one external screen resolves to the external
        // one.
        return if (secondaryDisplays?.isNotEmpty() == true) {
            secondaryDisplays[0]
        } else if ((displayManager?.displays?.size ?: 0) > 1) {
            displayManager?.displays?.get(1)
        } else {
            null
        }
    }

    /**
     * Attaches the presentation to the second screen if available.
     */
    fun attach(activity: AppCompatActivity, storeName: String = currentStoreName) {
        this.currentStoreName = storeName
        if (!isEnabled) {
            detach()
            return
        }

        val secondaryDisplay = getSecondaryDisplay()
        if (secondaryDisplay == null) {
            Log.d(TAG, "No secondary display detected on this device.")
            return
        }

        try {
            // A new presentation is built only when none exists or the chosen display has changed.
            // A repeat attach on the same display keeps the current banner and only refreshes
            // store info.
            if (presentation == null || presentation?.display != secondaryDisplay) {
                presentation?.dismiss()
                presentation = CustomerDisplayPresentation(activity, secondaryDisplay)
                presentation?.show()

                // Render banner image URL if available
                loadBannerImage(activity)
            }
            // Runs on every successful attach, so a changed welcome message or store name shows up
            // without rebuilding the presentation.
            presentation?.setStoreInfo(storeName, welcomeMessage)
        } catch (e: Exception) {
            Log.e(TAG, "Error showing customer display presentation", e)
        }
    }

    /**
     * Safely dismisses the secondary display presentation.
     */
    fun detach() {
        try {
            presentation?.dismiss()
            // Cleared only after dismiss returns normally. If dismiss throws, the old reference is
            // kept.
            presentation = null
        } catch (e: Exception) {
            Log.e(TAG, "Error dismissing presentation", e)
        }
    }

    fun loadBannerImage(activity: AppCompatActivity) {
        val urlStr = promoImageUrl
        // A blank URL clears the banner right away without starting a background job.
        if (urlStr.isBlank()) {
            presentation?.setBannerImage(null)
            return
        }
        // The load runs on the IO dispatcher within the activity's lifecycle scope, so it stops
        // when that activity is destroyed.
        activity.lifecycleScope.launch(Dispatchers.IO) {
            try {
                // Only an http or https prefix opens a network stream. Any other value, such as
                // "/sdcard/promo.png", is decoded as a local file path. A decode that returns null
                // without throwing also clears the banner.
                val bitmap = if (urlStr.startsWith("http://") || urlStr.startsWith("https://")) {
                    val connection = URL(urlStr).openStream()
                    connection.use { BitmapFactory.decodeStream(it) }
                } else {
                    // Try local file load if it's a local path
                    BitmapFactory.decodeFile(urlStr)
                }
                bannerBitmap = bitmap
                // Updates to the view must run on the main thread. The presentation is read at
                // that point, so a presentation replaced in the meantime receives the result.
                withContext(Dispatchers.Main) {
                    presentation?.setBannerImage(bitmap)
                }
            } catch (e: Exception) {
                Log.e(TAG, "Failed to load promo image: $urlStr", e)
                withContext(Dispatchers.Main) {
                    presentation?.setBannerImage(null)
                }
            }
        }
    }

    /**
     * Update cart contents and total on the secondary display.
     */
    fun updateCart(items: List<CartItem>, totalSatang: Long) {
        presentation?.showCart(items, totalSatang)
    }

    /**
     * Generate a PromptPay QR code bitmap and display it on the secondary screen.
     */
    fun showPaymentQr(amountBaht: Double, orderRef: String = "") {
        try {
            // Builds the payload from the stored PromptPay ID and the amount, then renders it as a
            // 500-pixel QR image. Any failure is logged and leaves the screen unchanged.
            val payload = PromptPayUtil.generatePayload(promptPayId, amountBaht)
            val qrBitmap = QrBitmapUtil.createQrBitmap(payload, 500)
            presentation?.showPaymentQr(qrBitmap, amountBaht, promptPayId)
        } catch (e: Exception) {
            Log.e(TAG, "Error generating payment QR", e)
        }
    }

    /**
     * Update second screen state to show credit card payment screen.
     */
    fun showCreditCardPayment(amountBaht: Double, instruction: String = "กรุณาแตะ/เสียบบัตรเครดิตที่เครื่อง EDC") {
        // The instruction text can be replaced. When it is omitted, the Thai default prompt is
        // shown.
        presentation?.showCreditCardPayment(amountBaht, instruction)
    }

    /**
     * Show success screen on the secondary display.
     */
    fun showPaymentSuccess(orderRef: String) {
        presentation?.showPaymentSuccess(orderRef)
    }

    /**
     * Reset the secondary display back to its idle screen.
     */
    fun resetToIdle() {
        // Like the other display calls, this does nothing when no presentation is attached.
        presentation?.showIdle()
    }
}
