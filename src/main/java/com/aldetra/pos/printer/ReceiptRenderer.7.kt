package com.aldetra.pos.printer

import com.aldetra.pos.data.local.dashboard.DailyDashboardManager

/**
 * Holds the payload types for the check slip and Daily Dashboard receipts. Each payload carries
 * its sections separately and also as allLines. Nothing here builds or checks one from the other,
 * so whoever fills a payload must keep allLines in step with the section fields and figures.
 */
object ReceiptRenderer {

    /**
     * Everything the check slip receipt needs to render: its lines grouped by section,
     * plus an optional PromptPay payload.
     */
    data class BillCheckSlipPayload(
        val storeHeaderLines: List<String>,
        val billTitleLines: List<String>,
        val metadataLines: List<String>,
        val tableHeaderLine: String,
        val itemLines: List<String>,
        val totalLines: List<String>,
        val promptPayPayload: String?,
        val footerLines: List<String>,
        val allLines: List<String>
    )

    /**
     * Everything the Daily Dashboard receipt needs to render: the day's figures,
     * best sellers and the prepared lines.
     *
     * @property dateFormatted the day the figures belong to, already formatted by the caller.
     * @property printedAtFormatted when this specific print was made.
     */
    data class DailyDashboardReceiptPayload(
        val dateFormatted: String,
        val storeCode: String,
        val branchName: String,
        val terminalId: String,
        val printedAtFormatted: String,
        val totalSalesBaht: Double,
        val totalOrderCount: Int,
        val totalGuestCount: Int,
        val avgPerBillBaht: Double,
        val avgPerHeadBaht: Double,
        val avgGuestsPerTable: Double,
        val cashSalesBaht: Double,
        val cashOrderCount: Int,
        val promptPaySalesBaht: Double,
        val promptPayOrderCount: Int,
        val creditCardSalesBaht: Double,
        val creditCardOrderCount: Int,
        val bestSellers: List<DailyDashboardManager.BestSellerItem>,
        val allLines: List<String>
    )

}
