/*
 * Builds the printable shift-report payload through ReceiptRenderer, passing shift, branch name
 * and isZReport straight through without reading activity state.
 */
package com.aldetra.pos.ui

import com.aldetra.pos.data.local.entity.PosShiftEntity
import com.aldetra.pos.printer.ReceiptRenderer

suspend fun MainActivity.buildShiftReportPayload(
    shift: PosShiftEntity,
    branchName: String,
    isZReport: Boolean
): ReceiptRenderer.ShiftReceiptPayload = ReceiptRenderer.renderShiftReport(shift, branchName, isZReport)
