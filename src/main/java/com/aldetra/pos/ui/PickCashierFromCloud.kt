/*
 * Fetches cashier names from the cloud and lets the user pick one from a dialog. The choice fills
 * the given text field and becomes the active cashier.
 */
package com.aldetra.pos.ui

import android.widget.EditText
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import com.aldetra.pos.AldetraApp

suspend fun MainActivity.pickCashierFromCloud(etCashier: EditText) {
    val app = application as? AldetraApp
    // A non-AldetraApp application, a missing service or a failed fetch each become null here, so
    // they all take the empty-list path.
    val cloudNames = app?.cloudSyncService?.fetchCashiers()?.getOrNull()

    if (cloudNames.isNullOrEmpty()) {
        Toast.makeText(this, "ไม่พบรายชื่อในระบบ สามารถพิมพ์ชื่อได้โดยตรงครับ", Toast.LENGTH_SHORT).show()
        return
    }
    val displayItems = cloudNames.map {
        if (it.nickname.isNotBlank()) "${it.name} (${it.nickname})" else it.name
    }

    AlertDialog.Builder(this)
        .setTitle("เลือกพนักงานผู้เปิดรอบ")
        .setItems(displayItems.toTypedArray()) { _, index ->
            val selected = cloudNames[index]
            // Builds the same label as the list, e.g. name "X" with nickname "Y" gives "X (Y)"; a
            // blank nickname gives just "X".
            val final = if (selected.nickname.isNotBlank()) "${selected.name} (${selected.nickname})" else selected.name
            etCashier.setText(final)
            setActiveCashier(final)
        }
        .show()
}
