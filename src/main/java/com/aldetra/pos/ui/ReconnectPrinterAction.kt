/*
 * Waits, rebuilds the print status from the journals, and updates the banner on the UI thread.
 */
package com.aldetra.pos.ui

import android.widget.TextView

suspend fun reconnectPrinter(activity: MainActivity, tvFeedback: TextView) {
    // Pauses 1200 ms before the status is re-read.
    kotlinx.coroutines.delay(1200)
    val newStatus = activity.qrKitchenPrintManager.refreshUiStatusFromJournals()
    activity.runOnUiThread {
        activity.updateQrPrintStatusBannerUI(newStatus)
        // The connection flag is checked after the banner update, and the recovery dialog is
        // closed only when it is true.
        if (activity.printerHelper.isConnected) {
            tvFeedback.text = "✅ เชื่อมต่อเครื่องพิมพ์สำเร็จแล้ว!"
            activity.lastShownQrRecoveryDialog?.dismiss()
        } else {
            tvFeedback.text = "❌ ยังไม่พบการเชื่อมต่อเครื่องพิมพ์ กรุณาตรวจสอบกระดาษหรือสถานะเครื่อง"
        }
    }
}
