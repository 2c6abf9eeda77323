/*
 * Opens the cash drawer through printerHelper, then shows the outcome on the main thread, where
 * Toasts must run.
 */
package com.aldetra.pos.ui

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

//เปิดลิ้นชักเงินสด
internal suspend fun MainActivity.openCashDrawerTask() {
    val result = printerHelper.openCashDrawer()
    withContext(Dispatchers.Main) {
        showCashDrawerResultTask(result)
    }
}
