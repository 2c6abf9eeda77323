/*
 * Fetches the cashier list from the cloud, closes the caller's loading dialog, and shows a pick
 * list of those cashiers followed by one final entry for typing a name. Non-blank PIN codes from
 * the fetched list are added to cachedCashierPins. Two lists are built in the same order:
 * displayNames holds the bare names and adapterItems holds the shown rows plus the extra entry, so
 * a tapped index maps back to a name. Picking a name calls setActiveCashier, and picking the last
 * row opens showCustomCashierInputDialog.
 */
package com.aldetra.pos.ui

import android.widget.Toast

import androidx.appcompat.app.AlertDialog

import com.aldetra.pos.AldetraApp

// แสดงรายการพนักงานแคชเชียร์จาก Cloud ให้เลือกสลับ
suspend fun MainActivity.showSwitchCashierDialogBody(app: AldetraApp, loading: AlertDialog) {
    // เริ่มการวิ่งเช็คใน Cloud Database
    val result = app.cloudSyncService.fetchCashiers()
    // The loading dialog is closed after the fetch returns, whether or not it succeeded.
    loading.dismiss()

    // A failed fetch becomes an empty list, so the dialog then offers only the type-a-name entry.
    val list = result.getOrNull() ?: emptyList()
    cachedCashierPins.addAll(list.map { it.pinCode }.filter { it.isNotBlank() })
    
    val displayNames = mutableListOf<String>()
    val adapterItems = mutableListOf<String>()
    
    // รายชื่อพนักงานจาก Cloud แล้วตามด้วยตัวเลือกระบุชื่อเองเป็นรายการสุดท้ายเสมอ
    for (e in list) {
        val nm = if (e.nickname.isNotBlank()) "${e.name} (${e.nickname})" else e.name
        displayNames.add(nm)
        
        // The whole display name is compared, so "Somchai (Som)" matches only if
        // currentCashierName includes the nickname as well.
        val isCurrent = nm == currentCashierName
        val suffix = if (isCurrent) " (กำลังใช้งาน ✅)" else ""
        adapterItems.add("\uD83D\uDC64 $nm$suffix")
    }
    adapterItems.add("➕ ระบุชื่อพนักงานใหม่โดยตรง...")

    val builder = AlertDialog.Builder(this@showSwitchCashierDialogBody)
        .setTitle("\uD83D\uDC64 สลับพนักงานแคชเชียร์ (ปัจจุบัน: $currentCashierName)")
        .setItems(adapterItems.toTypedArray()) { _, which ->
            // กรณีเลือกรายการของพนักงานเดิม
            if (which < displayNames.size) {
                // Indexes below displayNames.size line up with the cashier rows because both lists
                // were filled in the same loop. With three cashiers, which = 3 is the type-a-name
                // row.
                val selectedName = displayNames[which]
                setActiveCashier(selectedName)

                Toast.makeText(this@showSwitchCashierDialogBody, "\uD83D\uDC64 สลับแคชเชียร์เป็น '$selectedName' เรียบร้อย", Toast.LENGTH_SHORT).show()
                return@setItems
            }

            // กรณีเลือก "ระบุชื่อพนักงานใหม่"
            showCustomCashierInputDialog()
        }
        .setNegativeButton("ปิด", null)

    builder.show()
}
