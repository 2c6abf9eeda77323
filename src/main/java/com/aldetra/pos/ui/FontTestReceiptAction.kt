/*
 * Prints a receipt for MainActivity's font-test dummy order after showing a short toast.
 */
package com.aldetra.pos.ui

class FontTestReceiptAction(
    private val activity: MainActivity
) {
    fun run() {
        val dummyOrder = activity.createDummyOrderForFontTest()
        android.widget.Toast.makeText(
            activity,
            "กำลังสั่งพิมพ์ใบเสร็จรับเงินทดสอบ...",
            android.widget.Toast.LENGTH_SHORT
        ).show()
        activity.printerHelper.printOrderReceipt(dummyOrder)
    }
}
