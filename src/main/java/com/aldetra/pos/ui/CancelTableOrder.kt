package com.aldetra.pos.ui

import android.widget.Toast
import com.aldetra.pos.AldetraApp

suspend fun MainActivity.cancelTableOrder(orderIdToCancel: String, selectedTable: String) {
    try {
        // If application is not AldetraApp, the voids and server cancel are skipped, yet the
        // success toast still shows.
        val app = application as? AldetraApp
        val dao = app?.database?.orderDao()
        dao?.voidTableOrder(orderIdToCancel)
        // Both local voids run before the server call.
        dao?.voidAllUnpaidOrdersForTable(selectedTable, "โต๊ะ $selectedTable")
        // A failed server cancel does not block the local cancel
        try {
            app?.cloudSyncService?.cancelOrderOnServer(
                orderId   = orderIdToCancel,
                reason    = "Voided by staff at POS",
                voidedBy  = currentCashierName,
            )
        } catch (e: Exception) {
        }
        resetActiveTableOrder()
        // The customer display may not be set up yet
        val displayManager = try {
            customerDisplayManager
        } catch (e: UninitializedPropertyAccessException) {
            null
        }
        displayManager?.resetToIdle()
        Toast.makeText(this, "🗑️ ยกเลิกบิลโต๊ะ $selectedTable เรียบร้อย โต๊ะว่างแล้ว", Toast.LENGTH_LONG).show()
    } catch (e: Exception) {
        // Any exception from the voids or reset lands here, so the success toast is skipped.
        Toast.makeText(this, "เกิดข้อผิดพลาด: ${e.message}", Toast.LENGTH_SHORT).show()
    }
}
