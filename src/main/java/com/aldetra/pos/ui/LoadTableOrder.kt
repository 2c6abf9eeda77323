/*
 * Loads a table's unpaid order for the POS screen in up to three stages. The local database copy
 * is applied to the UI at once. If the device has a terminal token and the table is not takeaway,
 * the cloud is asked for updates. Only when it reports a change is the local record read again and
 * reapplied. Database and network steps run on the IO dispatcher, while UI calls and toasts stay
 * in the caller's context.
 */
package com.aldetra.pos.ui

import android.util.Log
import android.widget.Toast
import com.aldetra.pos.AldetraApp
import com.aldetra.pos.data.local.entity.OrderWithItems
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun loadTableOrder(
    activity: MainActivity,
    tableNumber: String,
    showToast: Boolean,
    app: AldetraApp
) {
    try {
        // Any takeaway label becomes the single Thai takeaway name; otherwise a leading table
        // prefix is stripped, so "โต๊ะ 5" becomes "5".
        val cleanTable = if (tableNumber.contains("กลับบ้าน") || tableNumber.contains("Takeaway", true)) "กลับบ้าน" else tableNumber.removePrefix("โต๊ะ").trim()
        val activeTableLabel = if (cleanTable.startsWith("โต๊ะ")) cleanTable else "โต๊ะ $cleanTable"
        val localOrder: OrderWithItems? = withContext(Dispatchers.IO) {
            loadLocalImmediate(activity, cleanTable)
        }
        if (localOrder != null) {
            activity.applyLoadedUnpaidOrderToUi(localOrder, tableNumber, showToast)
        } else if (activity.activeUnpaidOrderId != null) {
            activity.resetActiveTableOrder()
        }

        val terminalToken = app.deviceIdentityManager.getTerminalToken()
        // Takeaway tables and terminals without a token skip the cloud step entirely.
        if (terminalToken.isNullOrBlank() || cleanTable == "กลับบ้าน") {
            if (localOrder == null && showToast) {
                Toast.makeText(activity, "ℹ️ โต๊ะ $tableNumber ยังไม่มีรายการอาหารค้างชำระ", Toast.LENGTH_SHORT).show()
            }
            return
        }

        val cloudUpdated = withContext(Dispatchers.IO) {
            loadCloudUpdated(activity, app, cleanTable, activeTableLabel)
        }
        if (!cloudUpdated) {
            if (localOrder == null && showToast) {
                Toast.makeText(activity, "ℹ️ โต๊ะ $tableNumber ยังไม่มีรายการอาหารค้างชำระ", Toast.LENGTH_SHORT).show()
            }
            return
        }

        val refreshedOrder: OrderWithItems? = withContext(Dispatchers.IO) {
            loadUpdatedWithItems(activity, cleanTable)
        }
        if (refreshedOrder != null) {
            activity.applyLoadedUnpaidOrderToUi(refreshedOrder, tableNumber, showToast)
        } else {
            if (activity.activeUnpaidOrderId != null) activity.resetActiveTableOrder()
            if (showToast) Toast.makeText(activity, "ℹ️ โต๊ะ $tableNumber ยังไม่มีรายการอาหารค้างชำระ", Toast.LENGTH_SHORT).show()
        }

    } catch (e: Exception) {
        // Cancellation is rethrown so the coroutine still stops; other errors are only logged.
        if (e is CancellationException) throw e
        Log.e("MainActivity", "Failed to load active table order: ${e.message}", e)
    }
}
