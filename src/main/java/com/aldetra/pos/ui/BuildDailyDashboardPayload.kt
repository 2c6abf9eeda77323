/*
 * Builds a daily dashboard receipt payload by passing store code, branch name and terminal ID to
 * the caller's builder function.
 */
package com.aldetra.pos.ui

import com.aldetra.pos.printer.ReceiptRenderer

fun buildDailyDashboardPayload(
    buildPayload: (String, String, String) -> ReceiptRenderer.DailyDashboardReceiptPayload,
    storeCode: String, branchName: String, terminalId: String,
): ReceiptRenderer.DailyDashboardReceiptPayload =
    buildPayload(storeCode, branchName, terminalId)
