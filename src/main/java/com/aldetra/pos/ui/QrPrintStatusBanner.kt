package com.aldetra.pos.ui

/** Refreshes the QR print status from the print journals and updates the banner. */
suspend fun MainActivity.refreshQrPrintStatusBanner() {
    // The banner shows the status just read from the journals, so the refresh finishes before the
    // update.
    val status = qrKitchenPrintManager.refreshUiStatusFromJournals()
    updateQrPrintStatusBannerUI(status)
}
