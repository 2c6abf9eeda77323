/*
 * Turns a cash-drawer result into a Toast: a short confirmation on success, or a longer one that
 * appends the helper's message so the cause stays visible; callers must be on the main thread.
 */
package com.aldetra.pos.ui

import android.widget.Toast

import com.aldetra.pos.printer.SunmiPrinterHelper

internal fun MainActivity.showCashDrawerResultTask(result: SunmiPrinterHelper.PrintExecutionResult) {
    if (result.isSuccess) {
        Toast.makeText(this, "✅ เปิดลิ้นชักเก็บเงินเรียบร้อย", Toast.LENGTH_SHORT).show()
    } else {
        Toast.makeText(this, "⚠️ คำสั่งเปิดลิ้นชัก: ${result.message}", Toast.LENGTH_LONG).show()
    }
}
