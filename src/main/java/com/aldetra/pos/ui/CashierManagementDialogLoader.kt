/*
 * Loads the cashier list from the cloud sync service and opens a management dialog for it. It runs
 * as a suspend function, so it must be called from a coroutine. The loading dialog closes first,
 * and a failed fetch stops with a toast. Otherwise non-blank PINs go into the activity's cache.
 * The list dialog's first row opens the add-cashier flow, and every other row opens a submenu to
 * make that cashier active or to delete them after confirmation.
 */
package com.aldetra.pos.ui

import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.lifecycleScope
import com.aldetra.pos.AldetraApp
import com.aldetra.pos.data.sync.CloudSyncService
import kotlinx.coroutines.launch

suspend fun CashierManagementDialogLoader(app: AldetraApp, loading: AlertDialog, activity: MainActivity) {
    val result = app.cloudSyncService.fetchCashiers()
    // The loading dialog is dismissed before the result is checked, so it closes whether the fetch
    // succeeded or failed.
    loading.dismiss()

    // A failed fetch shows an error message and the dialog is not opened.
    if (result.isFailure) {
        Toast.makeText(activity, "โหลดรายชื่อพนักงานไม่สำเร็จ: ${result.exceptionOrNull()?.message}", Toast.LENGTH_LONG).show()
        return
    }
    // A successful result holding null becomes an empty list, so the dialog then shows only the
    // add row.
    val cachedCashiers = result.getOrNull() ?: emptyList()

    // PINs are added to the existing collection without clearing it first, and blank PINs are
    // skipped.
    activity.cachedCashierPins.addAll(cachedCashiers.map { it.pinCode }.filter { it.isNotBlank() })

    // Row 0 is reserved for the add entry, so cashier i appears at row i + 1.
    val displayNames = mutableListOf("➕ [เพิ่มพนักงานแคชเชียร์ใหม่]")
    cachedCashiers.forEach { cashier ->
        val formal = if (cashier.nickname.isNotBlank()) "${cashier.name} (${cashier.nickname})" else cashier.name
        // The active marker needs an exact string match: name "A" with nickname "B" is compared as
        // "A (B)".
        displayNames.add("👤 $formal${if (formal == activity.currentCashierName) " (ใช้งานอยู่ ✅)" else ""}")
    }

    AlertDialog.Builder(activity)
        .setTitle("👥 จัดการรายชื่อพนักงานแคชเชียร์")
        .setItems(displayNames.toTypedArray()) { _, which ->
            if (which == 0) {
                activity.showAddCashierDialog()
                return@setItems
            }
            // This undoes the add-row offset, so row 1 maps to cachedCashiers[0].
            val cashier = cachedCashiers[which - 1]
            val formal = if (cashier.nickname.isNotBlank()) "${cashier.name} (${cashier.nickname})" else cashier.name

            AlertDialog.Builder(activity)
                .setTitle("พนักงาน: $formal")
                .setItems(arrayOf("👤 เลือกเป็นแคชเชียร์ปัจจุบัน", "🗑️ ลบ/ยกเลิกพนักงานนี้")) { _, idx ->
                    if (idx == 0) {
                        // The active cashier is set by formatted display name, not by id.
                        activity.setActiveCashier(formal)
                        Toast.makeText(activity, "👤 แคชเชียร์ปัจจุบัน: $formal", Toast.LENGTH_SHORT).show()
                    } else if (idx == 1) {
                        AlertDialog.Builder(activity)
                            .setTitle("ยืนยันลบพนักงาน")
                            .setMessage("ต้องการลบพนักงาน '$formal' ออกจากระบบใช่หรือไม่?")
                            .setPositiveButton("ลบ") { _, _ ->
                                activity.lifecycleScope.launch {
                                    val delRes = app.cloudSyncService.deleteCashier(cashier.id)
                                    if (delRes.isSuccess) {
                                        Toast.makeText(activity, "🗑️ ลบพนักงานสำเร็จ", Toast.LENGTH_SHORT).show()
                                        // The management dialog reopens only after a successful
                                        // delete; on failure a toast appears instead.
                                        activity.showCashierManagementDialog()
                                    } else {
                                        Toast.makeText(activity, "ลบไม่สำเร็จ: ${delRes.exceptionOrNull()?.message}", Toast.LENGTH_LONG).show()
                                    }
                                }
                            }
                            .setNegativeButton("ยกเลิก", null)
                            .show()
                    }
                }
                .setNegativeButton("ปิด", null)
                .show()
        }
        .setNegativeButton("ปิด", null)
        .show()
}
