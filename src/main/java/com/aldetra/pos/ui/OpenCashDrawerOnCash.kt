/*
 * Opens the cash drawer through the printer helper and logs the result; a failure is logged, not
 * thrown.
 */
package com.aldetra.pos.ui

import android.util.Log

internal fun MainActivity.openCashDrawerOnCash() {
    try {
        val drawerResult = printerHelper.openCashDrawer()
        Log.i(TAG, "Automatic cash drawer open on CASH settlement: ${drawerResult.message}")
    } catch (e: Exception) {
        Log.e(TAG, "Automatic cash drawer kick on cash checkout failed", e)
    }
}
