package com.aldetra.pos.ui

import com.aldetra.pos.data.model.Order
import com.aldetra.pos.printer.SunmiPrinterHelper

/** Prints the order receipt in the chosen language. */
internal fun MainActivity.printResult(fullOrder: Order, chosenLang: String): SunmiPrinterHelper.PrintExecutionResult {
    val order = fullOrder
    // The result goes back to the caller, which handles print success or failure.
    return printerHelper.executePrintOrderReceipt(order, true, receiptLang = chosenLang)
}
