package com.aldetra.pos.printer

// Nested payload types that hold the line groups for kitchen tickets and customer receipts.
class ReceiptRenderer {

    /**
     * Customer receipt payload. allLines is stored as its own field rather than built from the
     * groups, so a copy() that changes one group leaves allLines unchanged. Data-class equality
     * compares every list, including allLines.
     */
    data class ReceiptPayload(
        val storeHeaderLines: List<String>,
        val isReprint: Boolean,
        val reprintHeaderLines: List<String>,
        val metadataLines: List<String>,
        val tableHeaderLine: String,
        val itemLines: List<String>,
        val totalLines: List<String>,
        val footerLines: List<String>,
        val allLines: List<String>,
    )

    /**
     * Payload for a kitchen ticket (bếp).
     *
     * [tableBannerLine] is the table banner line and is always present.
     *
     * [reprintBannerLines] / [isReprint] mirror the customer receipt, with
     * [reprintCount] counting the reprints.
     *
     * [customerNoteLines] carries the customer note lines.
     *
     * [metadataLines] carries the compact subtitle lines.
     */
    data class KitchenTicketPayload(
        val headerLines: List<String>,
        val isReprint: Boolean,
        val reprintCount: Int,
        val reprintBannerLines: List<String>,
        val tableBannerLine: String,
        val metadataLines: List<String>,
        val itemLines: List<String>,
        val customerNoteLines: List<String>,
        val footerLines: List<String>,
        val allLines: List<String>,
    )
}
