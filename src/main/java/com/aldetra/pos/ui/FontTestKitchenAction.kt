/*
 * Prints a kitchen ticket for the font-test dummy order from MainActivity after showing a short
 * toast.
 */
package com.aldetra.pos.ui

class FontTestKitchenAction(
    private val activity: MainActivity
) {
    fun run() {
        val dummyOrder = activity.createDummyOrderForFontTest()
        android.widget.Toast.makeText(
            activity,
            "กำลังสั่งพิมพ์ใบสั่งครัวทดสอบ...",
            android.widget.Toast.LENGTH_SHORT
        ).show()
        activity.printerHelper.executePrintKitchenTicket(
            dummyOrder,
            "FONT-TEST-${System.currentTimeMillis()}",
            "TEST-CLAIM",
            true
        )
    }
}
