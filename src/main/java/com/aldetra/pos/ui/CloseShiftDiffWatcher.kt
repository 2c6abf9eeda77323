/*
 * Updates a TextView with the gap between the cash typed into a field and the shift's expected
 * cash, both in satang. onTextChanged converts the typed baht to satang, subtracts
 * expectedCashSatang, and chooses the text and colour from the sign of the result. The other two
 * callbacks are empty.
 */
package com.aldetra.pos.ui

import android.graphics.Color
import android.text.Editable
import android.text.TextWatcher
import android.widget.TextView
import com.aldetra.pos.data.local.shift.ShiftManager
import com.aldetra.pos.util.MoneyUtil

class CloseShiftDiffWatcher(
    private val summary: ShiftManager.ShiftLiveSummary,
    private val tvDiff: TextView
) : TextWatcher {
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
        // Empty or non-numeric input counts as 0.0, so the whole expected amount shows as short.
        val typedVal = s?.toString()?.toDoubleOrNull() ?: 0.0
        val typedSatang = MoneyUtil.bahtToSatang(typedVal)
        val diff = typedSatang - summary.expectedCashSatang
        if (diff == 0L) {
            tvDiff.text = "ผลต่าง: ฿0.00 (ยอดตรงพอดี ✅)"
            tvDiff.setTextColor(Color.parseColor("#059669"))
        } else if (diff > 0L) {
            tvDiff.text = "ผลต่าง: +฿${MoneyUtil.formatSatang(diff)} (เงินเกิน 🟢)"
            tvDiff.setTextColor(Color.parseColor("#2563EB"))
        } else {
            tvDiff.text = "ผลต่าง: -฿${MoneyUtil.formatSatang(Math.abs(diff))} (เงินขาด 🔴)"
            tvDiff.setTextColor(Color.parseColor("#DC2626"))
        }
    }
    override fun afterTextChanged(s: Editable?) {}
}
