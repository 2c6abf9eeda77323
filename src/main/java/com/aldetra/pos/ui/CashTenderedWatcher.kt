/*
 * Recomputes the change due each time the tendered-amount field is edited, by passing the field,
 * the order total in satang, the change label and the dialog holder to
 * MainActivity.updateCashChange.
 */
package com.aldetra.pos.ui

import android.text.Editable
import android.text.TextWatcher
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import kotlin.jvm.internal.Ref

class CashTenderedWatcher(
    private val etTendered: EditText,
    private val totalSatang: Long,
    private val tvChange: TextView,
    private val alertDialog: Ref.ObjectRef<AlertDialog?>
) : TextWatcher {
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
    override fun afterTextChanged(s: Editable?) {
        // Runs after every edit, including text set by code, so filling the field also refreshes
        // the change.
        MainActivity.updateCashChange(etTendered, totalSatang, tvChange, alertDialog)
    }
}
