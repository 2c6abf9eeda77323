package com.aldetra.pos.printer

/**
 * Stateless singleton; the payload type nests here. The payload holds both raw shift figures and
 * ready-made line lists, and nothing shown derives one from the other, so whoever builds it must
 * keep them consistent.
 */
object ReceiptRenderer {

    /**
     * The plain-data snapshot a shift receipt is rendered from (the X-Report or Z-Report).
     *
     * @param isZReport `true` for the Z-Report; `false` for an interim X-Report.
     */
    data class ShiftReceiptPayload(
        val isZReport: Boolean,
        val shiftNumber: Long,
        val storeCode: String,
        val branchName: String,
        val terminalId: String,
        val cashierName: String,
        val openedAtFormatted: String,
        val closedAtFormatted: String?,
        val startingCashBaht: Double,
        val cashSalesBaht: Double,
        val cashOrderCount: Int,
        val promptPaySalesBaht: Double,
        val promptPayOrderCount: Int,
        val creditCardSalesBaht: Double,
        val creditCardOrderCount: Int,
        val totalSalesBaht: Double,
        val totalOrderCount: Int,
        val expectedCashBaht: Double,
        val actualCashBaht: Double?,
        val differenceBaht: Double?,
        val notes: String,
        val headerLines: List<String>,
        val summaryLines: List<String>,
        val reconciliationLines: List<String>,
        val footerLines: List<String>,
        val allLines: List<String>,
    )

}
