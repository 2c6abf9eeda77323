/*
 * Encodes the text with the qrcodegen library and paints each dark module as a scale-by-scale
 * black square on a white bitmap.
 */
package com.aldetra.pos.qr

import android.graphics.Bitmap
import android.graphics.Color
import io.nayuki.qrcodegen.QrCode

/** Renders [text] as a black-on-white QR bitmap with a two-module quiet zone. */
object QrBitmapUtil {
    fun createQrBitmap(
        text: String,
        sizePx: Int = 500,
        ecc: QrCode.Ecc = QrCode.Ecc.MEDIUM,
    ): Bitmap {
        val qr = QrCode.encodeText(text, ecc)

        val qrSize = qr.size
        // Scale is whole pixels per module and at least 1, and the quiet zone is added on top of
        // it. For example, 29 modules at 500 px give scale 17 and a bitmap of (29+4)*17 = 561 px.
        val scale = (sizePx / qrSize).coerceAtLeast(1)
        val quiet = 2
        val bitmapSize = (qrSize + quiet * 2) * scale

        val bitmap = Bitmap.createBitmap(bitmapSize, bitmapSize, Bitmap.Config.ARGB_8888)
        bitmap.eraseColor(Color.WHITE)

        for (y in 0 until qrSize) {
            for (x in 0 until qrSize) {
                if (qr.getModule(x, y)) {
                    val startX = (x + quiet) * scale
                    val startY = (y + quiet) * scale
                    for (dy in 0 until scale) {
                        for (dx in 0 until scale) {
                            bitmap.setPixel(startX + dx, startY + dy, Color.BLACK)
                        }
                    }
                }
            }
        }
        return bitmap
    }
}
