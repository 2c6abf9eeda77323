/*
 * Prints the receipt for a paid order, passing tendered cash, change in satang and language
 * straight to the printer helper.
 */
package com.aldetra.pos.ui

import com.aldetra.pos.data.model.Order
import com.aldetra.pos.printer.SunmiPrinterHelper

internal fun MainActivity.printOrderReceiptForPayment(
    order: Order,
    cashTenderedSatang: Long?,
    changeSatang: Long?,
    receiptLang: String
): SunmiPrinterHelper.PrintExecutionResult {
    return printerHelper.executePrintOrderReceipt(
        order = order,
        openCashDrawerAfter = false,
        cashTenderedSatang = cashTenderedSatang,
        changeSatang = changeSatang,
        receiptLang = receiptLang
    )
}
