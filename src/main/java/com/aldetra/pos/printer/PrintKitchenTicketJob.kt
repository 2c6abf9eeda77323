/*
 * Builds a kitchen ticket as an ordered list of print elements, section by section: header,
 * reprint banner, table banner, metadata, items, customer notes and footer. Table, item and note
 * sizes come from FontSizeConfigManager, clamped to fixed ranges. Every other size is a constant.
 * The list is rendered once and sent in one call, and any exception is logged and returned as a
 * failed Result.
 */
package com.aldetra.pos.printer

import android.text.Layout
import android.util.Log
import com.aldetra.pos.printer.EscPosNetworkPrinterHelper.PrintElement

internal suspend fun EscPosNetworkPrinterHelper.printKitchenTicketJob(
    targetIp: String,
    payload: ReceiptRenderer.KitchenTicketPayload,
    targetPort: Int
): Result<Unit> {
    val cleanIp = targetIp.trim()
    if (cleanIp.isBlank()) return Result.failure(IllegalStateException("ไม่ได้ระบุ IP Address ของเครื่องพิมพ์"))

    return try {
        val fontConfigManager = FontSizeConfigManager(context)
        // Stored sizes are clamped to fixed ranges. For example, a table size of 40 prints at 38,
        // an item size of 20 at 24, and a note size of 30 at 26.
        val configuredTableFontSize = fontConfigManager.kitchenTableFontSizePt.coerceIn(28f, 38f)
        val configuredItemFontSize = fontConfigManager.kitchenItemFontSizePt.coerceIn(24f, 30f)
        val configuredNoteFontSize = fontConfigManager.kitchenNoteFontSizePt.coerceIn(21f, 26f)

        val elements = mutableListOf<PrintElement>()

        // The first header line prints as the title at 26f bold, centered, and the remaining lines
        // at 20f regular. An empty header list adds nothing.
        payload.headerLines.firstOrNull()?.let {
            elements += PrintElement.Text(it, 26f, true, Layout.Alignment.ALIGN_CENTER)
        }
        payload.headerLines.drop(1).forEach {
            elements += PrintElement.Text(it, 20f, false, Layout.Alignment.ALIGN_CENTER)
        }

        // Banner text is bold only when payload.isReprint is true, so on other tickets these lines
        // print regular.
        payload.reprintBannerLines.forEach { line ->
            when {
                isSeparatorLine(line, '=') -> {
                    elements += PrintElement.Separator(true)
                }

                isSeparatorLine(line, '-') -> {
                    elements += PrintElement.Separator(false)
                }

                else -> {
                    elements += PrintElement.Text(
                        line,
                        23f,
                        payload.isReprint,
                        Layout.Alignment.ALIGN_CENTER
                    )
                }
            }
        }

        // The table banner is always added, even when its text is empty, using the clamped table
        // size and an extra bottom gap of 7.
        elements += PrintElement.Text(
            text = payload.tableBannerLine,
            textSizePx = configuredTableFontSize,
            bold = true,
            extraBottomGapPx = 7
        )

        payload.metadataLines.forEach { line ->
            when {
                isSeparatorLine(line, '=') -> {
                    elements += PrintElement.Separator(true)
                }

                isSeparatorLine(line, '-') -> {
                    elements += PrintElement.Separator(false)
                }

                else -> {
                    elements += PrintElement.Text(line, 22.5f, false, extraBottomGapPx = 4)
                }
            }
        }

        payload.itemLines.forEach { line ->
            when {
                isSeparatorLine(line, '=') -> {
                    elements += PrintElement.Separator(true)
                }

                isSeparatorLine(line, '-') -> {
                    elements += PrintElement.Separator(false)
                }

                // A line containing both words is replaced by a fixed two-column header. The
                // payload's own wording and spacing for that line are dropped.
                line.contains("จำนวน") && line.contains("รายการสั่งครัว") -> {
                    elements += PrintElement.TwoColumn(
                        leftText = "จำนวน x รายการอาหาร",
                        rightText = "รายการสั่งครัว",
                        textSizePx = 22f,
                        bold = true
                    )
                }

                // Lines whose first non-space character is '*' take the note size with a smaller
                // gap. Any other non-separator line falls through to the item size.
                line.trimStart().startsWith("*") -> {
                    elements += PrintElement.Text(line, configuredNoteFontSize, true, extraBottomGapPx = 5)
                }

                else -> {
                    elements += PrintElement.Text(line, configuredItemFontSize, true, extraBottomGapPx = 6)
                }
            }
        }

        // Customer note lines need no '*' test: every non-separator line here uses the note size,
        // bold.
        payload.customerNoteLines.forEach { line ->
            when {
                isSeparatorLine(line, '=') -> {
                    elements += PrintElement.Separator(true)
                }

                isSeparatorLine(line, '-') -> {
                    elements += PrintElement.Separator(false)
                }

                else -> {
                    elements += PrintElement.Text(line, configuredNoteFontSize, true, extraBottomGapPx = 5)
                }
            }
        }

        // Footer lines skip the separator checks, so a line of '=' or '-' here prints as centered
        // text.
        payload.footerLines.forEach {
            elements += PrintElement.Text(
                text = it,
                textSizePx = 19.5f,
                bold = false,
                align = Layout.Alignment.ALIGN_CENTER,
                extraBottomGapPx = 3
            )
        }

        val finalBitmapData = renderElementsToRasterCommands(elements)
        sendRawBytesToPrinter(cleanIp, targetPort, finalBitmapData)

        Result.success(Unit)
    } catch (e: Exception) {
        Log.e(TAG, "Print kitchen ticket to $cleanIp:$targetPort failed", e)
        Result.failure(e)
    }
}
