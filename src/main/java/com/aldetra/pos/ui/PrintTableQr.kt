/*
 * Opens a table session on the server, then prints a QR slip from the returned table, QR and store
 * details, reporting each outcome with a toast. The progress dialog is dismissed as soon as the
 * server call returns or throws.
 */
package com.aldetra.pos.ui

import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import com.aldetra.pos.AldetraApp

internal suspend fun printTableQr(
    app: AldetraApp,
    cleanTable: String,
    progressDialog: AlertDialog,
    activity: MainActivity
) {
    try {
        val result = app.cloudSyncService.openTableSessionAndGetQr(cleanTable)
        progressDialog.dismiss()

        // A failure result ends here without printing, showing the exception's message or a fixed
        // fallback text.
        if (result.isFailure) {
            val errMsg = result.exceptionOrNull()?.message ?: "ไม่สามารถเปิดโต๊ะได้"
            Toast.makeText(activity, "เกิดข้อผิดพลาด: $errMsg", Toast.LENGTH_LONG).show()
            return
        }

        val info = result.getOrThrow()

        // สั่งพิมพ์สลิป QR
        val printerResult = activity.printerHelper.executePrintTableQrSlip(
            info.tableLabel,
            info.qrUrl,
            info.qrVersion,
            info.storeName,
            info.branchName
        )

        if (printerResult.isSuccess) {
            Toast.makeText(
                activity,
                "🖨️ พิมพ์สลิป QR โต๊ะ ${info.tableLabel} เรียบร้อยแล้ว!",
                Toast.LENGTH_LONG
            ).show()
        } else {
            // The session is already open when printing fails, so the toast reports a successful
            // opening alongside the print error.
            Toast.makeText(
                activity,
                "เปิดโต๊ะสำเร็จ แต่พิมพ์ไม่สำเร็จ: ${printerResult.message}",
                Toast.LENGTH_LONG
            ).show()
        }
    } catch (e: Exception) {
        progressDialog.dismiss()
        Toast.makeText(activity, "ข้อผิดพลาด: ${e.message}", Toast.LENGTH_SHORT).show()
    }
}
