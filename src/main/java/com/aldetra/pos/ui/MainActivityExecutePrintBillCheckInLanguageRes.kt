/*
 * Passes an order, PromptPay ID and bill language to the printer helper's bill-check slip call and
 * returns its result.
 */
package com.aldetra.pos.ui

import com.aldetra.pos.data.model.Order
import com.aldetra.pos.printer.SunmiPrinterHelper

internal suspend fun MainActivity.executePrintBillCheckInLanguageRes(
    order: Order,
    promptPayId: String,
    billLang: String,
): SunmiPrinterHelper.PrintExecutionResult {
    return printerHelper.executePrintBillCheckSlip(order, promptPayId, billLang)
}
