/*
 * Rebuilds the print status from the journals, then on the UI thread updates the banner before
 * closing the last recovery dialog, if one exists.
 */
package com.aldetra.pos.ui

suspend fun dismissRecoveryDialog(activity: MainActivity) {
    val status = activity.qrKitchenPrintManager.refreshUiStatusFromJournals()
    activity.runOnUiThread {
        activity.updateQrPrintStatusBannerUI(status)
        activity.lastShownQrRecoveryDialog?.dismiss()
    }
}
