/*
 * Rebuilds the print status from the journals and applies it to the banner on the UI thread,
 * without closing any dialog.
 */
package com.aldetra.pos.ui

suspend fun refreshRecoveryBanner(activity: MainActivity) {
    val status = activity.qrKitchenPrintManager.refreshUiStatusFromJournals()
    activity.runOnUiThread {
        activity.updateQrPrintStatusBannerUI(status)
    }
}
