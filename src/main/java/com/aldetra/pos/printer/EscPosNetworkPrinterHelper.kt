/*
 * Stores LAN thermal-printer settings in SharedPreferences, groups cart items into kitchen
 * stations by keyword, and builds ESC/POS byte buffers that it sends over raw TCP. Buffers come in
 * two forms: plain text written after a Thai code-page command and encoded with encodeThai, or
 * PrintElement lists measured into PreparedDrawOp objects, drawn on a bitmap, thresholded to
 * 1-bit, and emitted as raster bands by renderElementsToRasterCommands. Every public print method
 * switches to Dispatchers.IO, checks the IP with ValidationEngine.isIp, and replaces a port of
 * zero or less with DEFAULT_PORT. It then builds or delegates the bytes and wraps the outcome in a
 * Result instead of throwing. All sends go through sendRawBytesToPrinter, which retries under one
 * lock shared by every instance, so sends run one after another.
 */
package com.aldetra.pos.printer

import android.content.Context
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.DashPathEffect
import android.graphics.Paint
import android.graphics.Typeface
import android.text.Layout
import android.text.StaticLayout
import android.text.TextPaint
import android.util.Log
import com.aldetra.pos.data.model.CartItem
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.net.InetSocketAddress
import java.net.Socket
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * ESC/POS helper for LAN thermal printers.
 * Builds the print buffer by hand and renders Thai text as raster images.
 */
class EscPosNetworkPrinterHelper(internal val context: Context) {

    /**
     * Log tag used by every Log.w and Log.e call in this class.
     */
    internal val TAG = "NetworkPrinter"
    /**
     * Every property and station accessor below reads this store on each access, so a value
     * written through a setter is seen by the next getter without any cached copy.
     */
    val prefs: SharedPreferences = context.getSharedPreferences("aldetra_ip_printer_prefs", Context.MODE_PRIVATE)

    companion object {
        // Preference keys for the global printer settings; per-station keys are built at runtime
        // as pref_station_<id>_enabled, _ip, _port and _mode.
        const val PREF_IP_ADDRESS = "pref_ip_printer_address"
        const val PREF_PORT = "pref_ip_printer_port"
        const val PREF_ENABLED = "pref_ip_printer_enabled"
        const val PREF_PRINT_MODE = "pref_ip_print_mode"

        /** Standard raw TCP port of ESC/POS network printers. */
        const val DEFAULT_PORT = 9100

        /** User-facing mode values for the "เลือกกลยุทธ์การพิมพ์หลัก" dropdown. */
        const val MODE_DUAL = "DUAL"
        // printMode stores one of these strings, but its setter accepts any string without
        // checking it.
        const val MODE_SUNMI_ONLY = "SUNMI_ONLY"
        const val MODE_IP_ONLY = "IP_ONLY"

        /** Multi-Station Routing Keys */
        const val PREF_MULTI_STATION_ENABLED = "pref_multi_station_enabled"

        const val CONNECT_TIMEOUT_MS = 3500

        /** Raster geometry for 80 mm paper (576 dots wide). */
        const val PAPER_WIDTH_PX = 576
        // 10 px padding on each side plus 556 px of content adds up to the 576 px paper width, so
        // text drawn at x = 10 with width 556 ends at x = 566.
        const val PADDING_X_PX = 10
        const val CONTENT_WIDTH_PX = 556
        // Tall images are sent in bands of at most this many rows; a 300-row image becomes bands
        // of 128, 128 and 44 rows.
        const val RASTER_BAND_ROWS = 128

        // Reliability: the socket write is attempted up to 3 times, with a growing pause between attempts.
        private const val MAX_SEND_ATTEMPTS = 3
        // Reliability: timeout during connection negotiation is 5000ms.
        private const val SOCKET_CONNECT_TIMEOUT_MS = 5000

        /** Shared by all helper instances so only one send runs at a time. */
        private val networkPrinterLock = Any()

        // Fixed command sequences that the builders write verbatim. CMD_INIT opens each buffer
        // built by renderElementsToRasterCommands, testPrint and printSequentialTestSlip, and
        // CMD_FEED_AND_CUT closes them.
        val CMD_INIT = byteArrayOf(27, 64)
        val CMD_CANCEL_CHINESE = byteArrayOf(28, 46)
        val CMD_CODEPAGE_THAI = byteArrayOf(27, 116, 26)
        val CMD_ALIGN_LEFT = byteArrayOf(27, 97, 0)
        val CMD_ALIGN_CENTER = byteArrayOf(27, 97, 1)
        val CMD_ALIGN_RIGHT = byteArrayOf(27, 97, 2)
        val CMD_BOLD_ON = byteArrayOf(27, 69, 1)
        val CMD_BOLD_OFF = byteArrayOf(27, 69, 0)
        val CMD_FONT_NORMAL = byteArrayOf(29, 33, 0)
        val CMD_FONT_DOUBLE = byteArrayOf(29, 33, 17)
        val CMD_FONT_DOUBLE_HEIGHT = byteArrayOf(29, 33, 1)
        val CMD_FEED_AND_CUT = byteArrayOf(27, 100, 4, 29, 86, 66, 0)
    }

    /**
     * Kitchen Areas Branch Routing Mapping (Thai Names)
     */
    enum class KitchenStation(val id: String, val thaiName: String, val defaultMode: String) {
        /**
         * defaultMode is what getStationMode returns when no per-station mode has been saved.
         */
        OVEN("OVEN", "ครัวเตาอบ (Oven)", "IP"),
        GRILL_FRY("GRILL_FRY", "ครัวทอด/ร้อน (Fry & Grill)", "IP"),
        COLD_SALAD("COLD_SALAD", "ครัวเย็น/สลัด (Cold & Salad)", "IP"),
        BAR("BAR", "บาร์น้ำ (Bar & Beverage)", "SUNMI");

        companion object {
            /**
             * Matching ignores case, and an unknown or empty id falls back to OVEN instead of
             * throwing.
             */
            fun fromId(id: String): KitchenStation {
                return entries.find { it.id.equals(id, ignoreCase = true) } ?: OVEN
            }

            /**
             * The groups are tested in a fixed order (BAR, then COLD_SALAD, then GRILL_FRY, else
             * OVEN), and the first group with any match wins. For example, category "Salad" with
             * item "Fried Chicken" gives "salad fried chicken", which has no bar keyword but
             * contains "salad", so it lands in COLD_SALAD before "fried" is ever checked.
             */
            fun resolveStation(categoryName: String, itemName: String): KitchenStation {
                // Lowercasing the joined text lets the lowercase English keywords match any
                // capitalisation; Thai keywords are unaffected.
                val query = (categoryName + " " + itemName).lowercase()
                return when {
                    query.anyMatch("น้ำ", "เครื่องดื่ม", "โค้ก", "coke", "เบียร์", "ไวน์", "โซดา", "โซจู", "วิสกี้", "กาแฟ", "ชา", "beer", "wine", "drink", "beverage", "bar", "cocktail", "water", "sprite") -> BAR
                    query.anyMatch("สลัด", "salad", "โคลด์คัท", "cold cut", "ชีสรวม", "ผักสด", "appetizer", "raw") -> COLD_SALAD
                    query.anyMatch("ทอด", "fry", "fried", "สเต็ก", "steak", "ซี่โครง", "ribs", "พาสต้า", "pasta", "สปาเก็ตตี้", "spaghetti", "ของทานเล่น", "snack", "grill", "ย่าง") -> GRILL_FRY
                    else -> OVEN
                }
            }

            /**
             * Plain substring test, so a keyword also matches inside a longer word. An empty
             * keyword list returns false.
             */
            private fun String.anyMatch(vararg keywords: String): Boolean {
                return keywords.any { this.contains(it) }
            }
        }
    }

    /**
     * Reads as an empty string when nothing is saved, and is trimmed on write, so the stored value
     * never carries surrounding spaces.
     */
    var ipAddress: String
        get() = prefs.getString(PREF_IP_ADDRESS, "") ?: ""
        set(value) = prefs.edit().putString(PREF_IP_ADDRESS, value.trim()).apply()

    /**
     * Falls back to 9100 when nothing has been saved.
     */
    var port: Int
        get() = prefs.getInt(PREF_PORT, DEFAULT_PORT)
        set(value) = prefs.edit().putInt(PREF_PORT, value).apply()

    var isEnabled: Boolean
        get() = prefs.getBoolean(PREF_ENABLED, false)
        set(value) = prefs.edit().putBoolean(PREF_ENABLED, value).apply()

    /**
     * Reads as MODE_DUAL both when the key is absent and when a null string is stored.
     */
    var printMode: String
        get() = prefs.getString(PREF_PRINT_MODE, MODE_DUAL) ?: MODE_DUAL
        set(value) = prefs.edit().putString(PREF_PRINT_MODE, value).apply()

    var isMultiStationEnabled: Boolean
        get() = prefs.getBoolean(PREF_MULTI_STATION_ENABLED, false)
        set(value) = prefs.edit().putBoolean(PREF_MULTI_STATION_ENABLED, value).apply()

    /** Checks if particular kitchen station routing is enabled */
    fun isStationEnabled(station: KitchenStation): Boolean {
        // A station that was never configured counts as enabled because the default is true.
        return prefs.getBoolean("pref_station_${station.id}_enabled", true)
    }
    fun setStationEnabled(station: KitchenStation, enabled: Boolean) {
        prefs.edit().putBoolean("pref_station_${station.id}_enabled", enabled).apply()
    }

    /** Retrieves configured station IP or falls back to default global IP */
    fun getStationIp(station: KitchenStation): String {
        // A blank or whitespace-only per-station IP means "not set", and the global ipAddress is
        // used instead.
        val stationIp = prefs.getString("pref_station_${station.id}_ip", "")?.trim() ?: ""
        return if (stationIp.isNotBlank()) stationIp else ipAddress
    }
    fun getStationPort(station: KitchenStation): Int {
        // Zero is the absent-key default, so any port of zero or less falls back to the global
        // port.
        val stationPort = prefs.getInt("pref_station_${station.id}_port", 0)
        return if (stationPort > 0) stationPort else port
    }

    fun getStationMode(station: KitchenStation): String {
        // The mode string is returned as stored; it is not checked against known values.
        return prefs.getString("pref_station_${station.id}_mode", station.defaultMode) ?: station.defaultMode
    }

    /**
     * All four keys go through one editor and one apply(), so they are written together. A
     * targetPort of zero or less is stored as given and later makes getStationPort fall back to
     * the global port.
     */
    fun setStationConfig(station: KitchenStation, enabled: Boolean, ip: String, targetPort: Int, mode: String) {
        prefs.edit()
            .putBoolean("pref_station_${station.id}_enabled", enabled)
            .putString("pref_station_${station.id}_ip", ip.trim())
            .putInt("pref_station_${station.id}_port", targetPort)
            .putString("pref_station_${station.id}_mode", mode)
            .apply()
    }

    /**
     * Splits cart items into orderly maps keyed by KitchenStation.
     */
    fun splitItemsByStation(items: List<CartItem>): Map<KitchenStation, List<CartItem>> {
        // mutableMapOf keeps insertion order, so stations appear in the order their first item
        // occurs, and each list keeps cart order. Stations with no items are absent from the map,
        // and an empty cart gives an empty map.
        val splitted = mutableMapOf<KitchenStation, MutableList<CartItem>>()
        for (item in items) {
            // A null category becomes an empty string, so only the item name decides the station.
            val cat = item.menuItem.category ?: ""
            val station = KitchenStation.resolveStation(cat, item.menuItem.name)
            splitted.getOrPut(station) { mutableListOf() }.add(item)
        }
        return splitted
    }

    /**
     * Encodes text into Windows-874 / TIS-620 for matching standard thermal printer Thai fonts.
     * Falls back to UTF-8 if neither charset is available.
     */
    fun encodeThai(text: String): ByteArray {
        // charset() throws when the runtime does not know the name, and that exception is what
        // moves the lookup on to the next candidate.
        return try {
            text.toByteArray(charset("windows-874"))
        } catch (e: Exception) {
            try {
                text.toByteArray(charset("TIS-620"))
            } catch (e2: Exception) {
                text.toByteArray(Charsets.UTF_8)
            }
        }
    }

    // =====================================================================================
    // Thai-aware image rendering (full Thai script via StaticLayout)
    // =====================================================================================

    /** A single piece of content to be rendered onto the thermal receipt image. */
    sealed class PrintElement {
        /**
         * Text is wrapped to CONTENT_WIDTH_PX by StaticLayout, so long lines flow onto more lines
         * and make the element taller.
         */
        data class Text(
            val text: String,
            val textSizePx: Float = 23f,
            val bold: Boolean = false,
            val align: Layout.Alignment = Layout.Alignment.ALIGN_NORMAL,
            /** Extra empty vertical space placed AFTER this block. */
            val extraBottomGapPx: Int = 5
        ) : PrintElement()

        /**
         * verticalPaddingPx is applied both above and below the drawn rule.
         */
        data class Separator(
            val isDouble: Boolean = false,
            val verticalPaddingPx: Int = 8
        ) : PrintElement()

        /**
         * Drawn as a single unwrapped line: left text from the left padding, right text flush to
         * the right padding.
         */
        data class TwoColumn(
            val leftText: String,
            val rightText: String,
            val textSizePx: Float = 22f,
            val bold: Boolean = false,
            val extraBottomGapPx: Int = 5
        ) : PrintElement()
    }

    /**
     * Each element gets its own paint. Bold is chosen through the sans-serif typeface style, not
     * through fake bold.
     */
    private fun createTextPaint(textSizePx: Float, bold: Boolean): TextPaint {
        return TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.BLACK
            this.textSize = textSizePx
            typeface = Typeface.create(Typeface.SANS_SERIF, if (bold) Typeface.BOLD else Typeface.NORMAL)
        }
    }

    private fun buildStaticLayout(text: String, paint: TextPaint, widthPx: Int, align: Layout.Alignment): StaticLayout {
        // An empty string is replaced by a space so that an empty Text still reserves one line of
        // height.
        val safeText = if (text.isEmpty()) " " else text
        // A 1.08 spacing multiplier adds a little room between wrapped lines, and includePad false
        // drops the extra top and bottom font padding from layout.height.
        return StaticLayout.Builder
            .obtain(safeText, 0, safeText.length, paint, widthPx)
            .setAlignment(align)
            .setLineSpacing(0f, 1.08f)
            .setIncludePad(false)
            .build()
    }

    /** An element measured up front so it can be drawn at a given top offset. */
    private sealed class PreparedDrawOp {
        /**
         * Height is fixed when the object is built. The renderer sums these heights to size the
         * bitmap before drawing anything, so draw must stay inside topY to topY + heightPx.
         */
        abstract val heightPx: Int
        abstract fun draw(canvas: Canvas, topY: Int)

        /**
         * Height is the wrapped layout height plus the gap placed after the block.
         */
        class SingleLayout(private val layout: StaticLayout, private val extraGap: Int) : PreparedDrawOp() {
            override val heightPx: Int = layout.height + extraGap
            override fun draw(canvas: Canvas, topY: Int) {
                canvas.save()
                // Shifting the canvas puts the layout's origin at the left padding and the
                // element's top, because StaticLayout always draws from (0, 0).
                canvas.translate(PADDING_X_PX.toFloat(), topY.toFloat())
                // save() before and restore() after keep this translation from affecting the ops
                // drawn after this one.
                layout.draw(canvas)
                canvas.restore()
            }
        }

        class RuleLine(private val isDouble: Boolean, private val padPx: Int) : PreparedDrawOp() {
            /**
             * With the default padding of 8, a single rule takes 8*2 + 4 = 20 rows and a double
             * rule 8*2 + 8 = 24 rows.
             */
            override val heightPx: Int = (padPx * 2) + (if (isDouble) 8 else 4)
            private val solidPaint = Paint().apply {
                color = Color.BLACK
                strokeWidth = 2f
                style = Paint.Style.STROKE
            }
            private val dashPaint = Paint().apply {
                color = Color.BLACK
                strokeWidth = 2f
                style = Paint.Style.STROKE
                // 9 px dashes separated by 6 px gaps, used only for single rules.
                pathEffect = DashPathEffect(floatArrayOf(9f, 6f), 0f)
            }
            override fun draw(canvas: Canvas, topY: Int) {
                val y = topY + padPx + 2f
                if (isDouble) {
                    canvas.drawLine(PADDING_X_PX.toFloat(), y, (PAPER_WIDTH_PX.toFloat() - PADDING_X_PX), y, solidPaint)
                    canvas.drawLine(PADDING_X_PX.toFloat(), y + 5f, (PAPER_WIDTH_PX.toFloat() - PADDING_X_PX), y + 5f, solidPaint)
                } else {
                    canvas.drawLine(PADDING_X_PX.toFloat(), y, (PAPER_WIDTH_PX.toFloat() - PADDING_X_PX), y, dashPaint)
                }
            }
        }

        class TwoColRow(
            private val leftText: String,
            private val rightText: String,
            private val paint: TextPaint,
            private val extraGap: Int
        ) : PreparedDrawOp() {
            private val fm: Paint.FontMetrics = paint.fontMetrics
            /**
             * ascent is negative, so descent - ascent is the full glyph height; it is rounded up
             * and never less than 18 rows.
             */
            private val textHeight: Int = kotlin.math.ceil((fm.descent - fm.ascent).toDouble()).toInt().coerceAtLeast(18)
            override val heightPx: Int = textHeight + extraGap
            override fun draw(canvas: Canvas, topY: Int) {
                // Subtracting the negative ascent moves the baseline down, so the tops of the
                // glyphs start at topY.
                val baseline = topY - fm.ascent
                canvas.drawText(leftText, PADDING_X_PX.toFloat(), baseline, paint)
                val rightWidth = paint.measureText(rightText)
                // The right text ends at x = 566. For example, a right text 80 px wide starts at
                // 576 - 10 - 80 = 486. A right text wider than 556 px is clamped to start at x =
                // 10 and overlaps the left text.
                val rightX = (PAPER_WIDTH_PX.toFloat() - PADDING_X_PX - rightWidth).coerceAtLeast(PADDING_X_PX.toFloat())
                canvas.drawText(rightText, rightX, baseline, paint)
            }
        }
    }

    /**
     * Renders receipt elements to ESC/POS raster commands (GS v 0 bands) drawn on a canvas.
     */
    @Throws(IOException::class)
    fun renderElementsToRasterCommands(elements: List<PrintElement>): ByteArray {
        // First pass: measure every element so the bitmap height is known; second pass: draw at
        // cumulative offsets.
        val prepEnum = ArrayList<PreparedDrawOp>(elements.size)
        // Starts at the 14-row top margin, which matches the curY = 14 starting point used when
        // drawing.
        var totalH = 14 // top margin
        for (el in elements) {
            val p = when (el) {
                is PrintElement.Text -> {
                    val paint = createTextPaint(el.textSizePx, el.bold)
                    val layout = buildStaticLayout(el.text, paint, CONTENT_WIDTH_PX, el.align)
                    PreparedDrawOp.SingleLayout(layout, el.extraBottomGapPx)
                }
                is PrintElement.Separator -> PreparedDrawOp.RuleLine(el.isDouble, el.verticalPaddingPx)
                is PrintElement.TwoColumn -> {
                    val paint = createTextPaint(el.textSizePx, el.bold)
                    PreparedDrawOp.TwoColRow(el.leftText, el.rightText, paint, el.extraBottomGapPx)
                }
            }
            prepEnum.add(p)
            totalH += p.heightPx
        }
        // Example: a single Text whose layout is 30 rows with the default 5 px gap gives 14 + 35 +
        // 18 = 67 rows in total.
        totalH += 18 // bottom margin

        // The bitmap is recycled in the finally block once its pixels are copied, so later steps
        // read only the ARGB int array.
        val bitmap = Bitmap.createBitmap(PAPER_WIDTH_PX, totalH, Bitmap.Config.ARGB_8888)
        val pixels = IntArray(PAPER_WIDTH_PX * totalH)
        try {
            val canvas = Canvas(bitmap)
            canvas.drawColor(Color.WHITE)
            var curY = 14
            for (p in prepEnum) {
                p.draw(canvas, curY)
                curY += p.heightPx
            }
            bitmap.getPixels(pixels, 0, PAPER_WIDTH_PX, 0, 0, PAPER_WIDTH_PX, totalH)
        } finally {
            bitmap.recycle()
        }

        // Pre-sized for the pixel payload (72 bytes per row) plus 128 bytes of room for the
        // command bytes.
        val out = ByteArrayOutputStream(128 + totalH * (PAPER_WIDTH_PX / 8))
        out.write(CMD_INIT)
        // Written once, ahead of all bands, not once per band.
        out.write(CMD_CANCEL_CHINESE)

        // Each byte holds 8 horizontal dots, so one 576-dot row takes 576 / 8 = 72 bytes.
        val widthBytes = PAPER_WIDTH_PX / 8 // 72
        val threshold = 175 // luminance below this prints as a black dot

        var startRow = 0
        while (startRow < totalH) {
            // Only the final band can be shorter than RASTER_BAND_ROWS, and it takes whatever rows
            // are left.
            val rows = minOf(RASTER_BAND_ROWS, totalH - startRow)
            // Four fixed command bytes, then the byte width and the band's row count, each split
            // into a low byte and a high byte. For a 44-row last band this gives 72, 0, 44, 0.
            val header = byteArrayOf(
                0x1D, 0x76, 0x30, 0x00,
                (widthBytes and 0xFF).toByte(),
                ((widthBytes shr 8) and 0xFF).toByte(),
                (rows and 0xFF).toByte(),
                ((rows shr 8) and 0xFF).toByte()
            )
            out.write(header)

            // Row-major data: 72 bytes per row, rows top to bottom, filled in order through idx.
            val payload = ByteArray(widthBytes * rows)
            var idx = 0
            for (y in 0 until rows) {
                val pixOff = (startRow + y) * PAPER_WIDTH_PX
                for (xByte in 0 until widthBytes) {
                    var b = 0
                    val px0 = xByte * 8
                    for (bit in 0 until 8) {
                        val c = pixels[pixOff + px0 + bit]
                        // Pixels with alpha below 128 are never printed, whatever their colour.
                        val aEnc = (c ushr 24) and 0xFF
                        if (aEnc >= 128) {
                            val rC = (c ushr 16) and 0xFF
                            val gC = (c ushr 8) and 0xFF
                            val bC = c and 0xFF
                            // Weighted luminance in 0..255. Grey (180,180,180) gives 180, which is
                            // not below 175 and stays white. Pure red (255,0,0) gives 76 and
                            // prints black, as do the black glyphs drawn on the white fill.
                            val lum = (299 * rC + 587 * gC + 114 * bC) / 1000
                            if (lum < threshold) {
                                // The leftmost pixel of each group of 8 goes into the high bit:
                                // bit 0 sets 0x80 and bit 7 sets 0x01.
                                b = b or (0x80 ushr bit)
                            }
                        }
                    }
                    payload[idx++] = b.toByte()
                }
            }
            out.write(payload)
            startRow += rows
        }

        // Feed and cut come once, after the last band.
        out.write(CMD_FEED_AND_CUT)
        return out.toByteArray()
    }

    /** True when the trimmed line is at least 8 characters long and consists only of targetChar. */
    internal fun isSeparatorLine(line: String, targetChar: Char): Boolean {
        // Example: "  --------  " trims to 8 dashes and returns true for '-'. Seven dashes, or any
        // mixed character, return false.
        val trimmed = line.trim()
        if (trimmed.length < 8) return false
        return trimmed.all { it == targetChar }
    }

    /**
     * Sends raw bytes to the printer with up to 3 attempts, a 5000ms connect timeout,
     * an 8000ms read timeout and a TCP flush.
     */
    internal fun sendRawBytesToPrinter(cleanIp: String, targetPort: Int, data: ByteArray) {
        // Only one send at a time across all helper instances
        synchronized(networkPrinterLock) {
            // Keeps the most recent failure so it can be rethrown once every attempt has failed.
            var lastException: Exception? = null
            // The lock is held through all attempts and pauses, so a printer that cannot be
            // reached blocks other sends. In the worst case that is three 5000 ms connect timeouts
            // plus 800 + 1600 ms of pauses, about 17.4 s before writing time.
            for (attempt in 1..3) {
                try {
                    // Establish socket connection with a 5000ms timeout
                    val socket = Socket()
                    // use() closes the socket even when connect or write throws, before the catch
                    // below runs.
                    socket.use { sock ->
                        sock.connect(InetSocketAddress(cleanIp, targetPort), 5000)
                        sock.soTimeout = 8000 // 8.0 second read timeout
                        // Disables Nagle's algorithm, so small command writes are sent without
                        // waiting to be coalesced.
                        sock.tcpNoDelay = true

                        val out = sock.getOutputStream()
                        // Write bytes in 4 KB chunks
                        val chunkSize = 4096
                        var offset = 0
                        // Example: a 10,000-byte buffer is written as 4096, 4096 and 1808 bytes.
                        while (offset < data.size) {
                            val size = minOf(chunkSize, data.size - offset)
                            out.write(data, offset, size)
                            offset += size
                        }

                        out.flush()

                        // Half-close so the printer sees the end of the stream
                        try {
                            // Sends the end-of-stream signal while keeping the socket open; a
                            // failure here is ignored and does not count as a failed attempt.
                            sock.shutdownOutput()
                        } catch (ignored: Throwable) {
                        }

                        // Give the printer time to take in the data before the socket closes
                        try {
                            // A 380 ms pause on an open connection, taken before closing.
                            Thread.sleep(380)
                        } catch (ignored: InterruptedException) {
                        }

                        try {
                            // This explicit close runs first; the later close by use() acts on a
                            // socket that is already closed.
                            sock.close()
                        } catch (ignored: Throwable) {
                        }
                    }
                    // Returning here leaves both the loop and the synchronized block, so no
                    // further attempts are made after a successful write.
                    return // Success!
                } catch (e: Exception) {
                    // Any Exception counts, including connect timeouts, refused connections and
                    // write errors, and each one uses up an attempt.
                    lastException = e
                    Log.w(TAG, "LAN printer send attempt $attempt/3 to $cleanIp:$targetPort failed: ${e.message}")
                    if (attempt < 3) {
                        try {
                            // Pauses 800 ms after the first failure and 1600 ms after the second;
                            // there is no pause after the third.
                            Thread.sleep(attempt * 800L) // Linearly growing retry delay
                        } catch (ignored: InterruptedException) {
                        }
                    }
                }
            }
            // Reached only after all three attempts have failed, and rethrows the last error to
            // the caller.
            throw lastException ?: IllegalStateException("Failed to send data to $cleanIp:$targetPort")
        }
    }

    /** Dispatch a sample test thermal slip to target or saved printer */
    suspend fun testPrint(targetIp: String = ipAddress, targetPort: Int = port): Result<String> {
        // The blocking socket calls and Thread.sleep run on the IO dispatcher, not on the caller's
        // thread.
        return withContext(Dispatchers.IO) {
            return@withContext try {
                // An IP rejected by ValidationEngine.isIp throws here and is turned into
                // Result.failure by the catch below, so nothing is sent.
                if (!ValidationEngine.isIp(targetIp)) throw java.lang.IllegalArgumentException("IP Address format invalid (Must be 127.0.0.1 format)")
                // A port of zero or less is replaced by 9100.
                val p = if (targetPort <= 0) DEFAULT_PORT else targetPort

                val baos = ByteArrayOutputStream()
                baos.write(CMD_INIT)
                // The Thai code-page command is sent before any encodeThai text, so the printer
                // reads those bytes in the code page that encodeThai targets.
                baos.write(CMD_CODEPAGE_THAI)
                baos.write(CMD_ALIGN_CENTER)
                baos.write(CMD_FONT_DOUBLE_HEIGHT)
                baos.write(CMD_BOLD_ON)
                baos.write(encodeThai("ALDETRA THERMAL TEST"))
                baos.write("\n".toByteArray())
                baos.write(CMD_BOLD_OFF)
                baos.write(CMD_FONT_NORMAL)

                baos.write(CMD_ALIGN_LEFT)
                // The separator lines are ASCII, so the platform-default encoding from toByteArray
                // gives the same bytes as a Thai code page.
                baos.write("--------------------------------\n".toByteArray())
                baos.write(encodeThai("สถานะเชื่อมต่อ: สำเร็จ\n"))
                baos.write(encodeThai("ชนิดพิมพ์: เครื่องพิมพ์ความร้อน\n"))
                baos.write(encodeThai("IP ที่เลือก: $targetIp\n"))
                baos.write(encodeThai("Port ที่เลือก: $p\n"))
                baos.write("--------------------------------\n".toByteArray())
                baos.write(CMD_ALIGN_CENTER)
                baos.write(encodeThai("พร้อมโชว์หน้าจอ POS KS\n"))
                baos.write(encodeThai("ชำระเงินเรียบร้อย ขอบคุณครับ\n"))
                baos.write(CMD_FEED_AND_CUT)

                // The IP is validated in its untrimmed form but trimmed before connecting.
                sendRawBytesToPrinter(targetIp.trim(), p, baos.toByteArray())
                Result.success("ตั้งค่ายิง IP ${targetIp.trim()} (พอร์ต $p) และตัดกระดาษสำเร็จ!")
            } catch (e: Exception) {
                // The exception is logged and returned inside the Result, never rethrown.
                Log.e(TAG, "test print over tcpip failed: \uFFE2${e.message}")
                Result.failure(e)
            }
        }
    }

    /** Fire sequential test queue slip for debugging thermal stability/flush logic */
    suspend fun printSequentialTestSlip(
        seqNo: Int,
        totalCount: Int,
        intervalSeconds: Int,
        targetIp: String = ipAddress,
        targetPort: Int = port
    ): Result<String> {
        // Same check, build and send sequence as testPrint, but the slip also prints the sequence
        // number, total count and interval passed in.
        return withContext(Dispatchers.IO) {
            return@withContext try {
                if (!ValidationEngine.isIp(targetIp)) throw java.lang.IllegalArgumentException("IP Address format invalid (Must be 127.0.0.1 format)")
                val p = if (targetPort <= 0) DEFAULT_PORT else targetPort

                val baos = ByteArrayOutputStream()
                baos.write(CMD_INIT)
                baos.write(CMD_CODEPAGE_THAI)
                baos.write(CMD_ALIGN_CENTER)

                // The title and the sequence number use the double font and are reset to normal
                // right after, so the later lines print at normal size.
                baos.write(CMD_FONT_DOUBLE)
                baos.write(CMD_BOLD_ON)
                baos.write(encodeThai("═ SEQUENTIAL FLUSH TEST ═"))
                baos.write("\n".toByteArray())
                baos.write(CMD_BOLD_OFF)
                baos.write(CMD_FONT_NORMAL)

                baos.write("--------------------------------\n".toByteArray())

                baos.write(CMD_FONT_DOUBLE)
                baos.write(CMD_BOLD_ON)
                baos.write(encodeThai("ใบเสร็จที่: $seqNo"))
                baos.write("\n".toByteArray())
                baos.write(CMD_BOLD_OFF)
                baos.write(CMD_FONT_NORMAL)

                baos.write(encodeThai("จำนวนที่ยิงทั้งหมด: $totalCount บิล\n"))
                baos.write(encodeThai("หน่วงเวลาคั่น: $intervalSeconds วินาที\n"))
                baos.write("--------------------------------\n".toByteArray())

                baos.write(CMD_ALIGN_LEFT)
                baos.write(encodeThai("สถานะ: พิมพ์ต่อเนื่อง Queue ซิงค์สำเร็จ\n"))
                baos.write(encodeThai("Destination: $targetIp (พอร์ต $p)\n"))
                baos.write(encodeThai("ก็อก/อะแดปเตอร์ไร้ตัดกระดาษ: ปกติ\n"))
                baos.write("--------------------------------\n".toByteArray())

                // The timestamp comes from the device clock when the slip is built, not from when
                // it is printed.
                val timeSent = SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale("th", "TH")).format(Date())
                baos.write(encodeThai("Sent at: $timeSent\n"))
                // Three blank lines are fed before the cut.
                baos.write("\n\n\n".toByteArray())
                baos.write(CMD_FEED_AND_CUT)

                sendRawBytesToPrinter(targetIp.trim(), p, baos.toByteArray())
                // The success text includes seqNo, so the caller can tell which slip in a run went
                // through.
                Result.success("Queue observer/LAN socket write seq $seqNo won.")
            } catch (e: Exception) {
                Log.e(TAG, "seq test print failure on drop at seq $seqNo: \uFFE2${e.message}")
                Result.failure(e)
            }
        }
    }

    /**
     * Dispatches Kitchen ticket directly via ESC/POS socket raster instructions.
     */
    suspend fun printKitchenTicket(
        payload: ReceiptRenderer.KitchenTicketPayload,
        targetIp: String = ipAddress,
        targetPort: Int = port
    ): Result<Unit> {
        return withContext(Dispatchers.IO) {
            return@withContext try {
                // Only checks and normalises the target here; the ticket bytes are built and sent
                // by printKitchenTicketJob, whose Result is returned as-is.
                if (!ValidationEngine.isIp(targetIp)) throw java.lang.IllegalArgumentException("IP Address format invalid (Must be 127.0.0.1 format)")
                val cleanIp = targetIp.trim()
                val p = if (targetPort <= 0) DEFAULT_PORT else targetPort

                printKitchenTicketJob(cleanIp, payload, p)
            } catch (e: Exception) {
                Log.e(TAG, "kitchen ticket tcp print error: \uFFE2${e.message}")
                Result.failure(e)
            }
        }
    }

    /**
     * Dispatches Shift closing receipt strings over socket clients directly.
     */
    suspend fun printShiftReport(
        payload: ReceiptRenderer.ShiftReceiptPayload,
        targetIp: String = ipAddress,
        targetPort: Int = port
    ): Result<Unit> {
        return withContext(Dispatchers.IO) {
            return@withContext try {
                if (!ValidationEngine.isIp(targetIp)) throw java.lang.IllegalArgumentException("IP Address format invalid (Must be 127.0.0.1 format)")
                val cleanIp = targetIp.trim()
                val p = if (targetPort <= 0) DEFAULT_PORT else targetPort

                // The arguments are given as (ip, payload, port), which does not fit this method's
                // (payload, ip, port) parameters, so the call goes to a separate overload rather
                // than back into this method.
                printShiftReport(cleanIp, payload, p)
            } catch (e: Exception) {
                Log.e(TAG, "shift report tcp print error: \uFFE2${e.message}")
                Result.failure(e)
            }
        }
    }

    /**
     * Dispatches the daily dashboard summary as a raster receipt over the socket.
     */
    suspend fun printDailyDashboard(
        payload: ReceiptRenderer.DailyDashboardReceiptPayload,
        targetIp: String = ipAddress,
        targetPort: Int = port
    ): Result<Unit> {
        return withContext(Dispatchers.IO) {
            return@withContext try {
                if (!ValidationEngine.isIp(targetIp)) throw java.lang.IllegalArgumentException("IP Address format invalid (Must be 127.0.0.1 format)")
                val cleanIp = targetIp.trim()
                val p = if (targetPort <= 0) DEFAULT_PORT else targetPort

                // The dashboard bytes are built and sent by printDailyDashboardJob, and its Result
                // is returned unchanged.
                printDailyDashboardJob(cleanIp, payload, p)
            } catch (e: Exception) {
                Log.e(TAG, "daily dashboard tcp print error: ${e.message}")
                Result.failure(e)
            }
        }
    }

    /**
     * Sends ESC/POS cash drawer pulse pin bytes over standard network socket stream.
     */
    suspend fun openCashDrawer(targetIp: String = ipAddress, targetPort: Int = port): Result<Unit> {
        return withContext(Dispatchers.IO) {
            return@withContext try {
                if (!ValidationEngine.isIp(targetIp)) throw java.lang.IllegalArgumentException("IP Address format invalid (Must be 127.0.0.1 format)")
                val cleanIp = targetIp.trim()
                val p = if (targetPort <= 0) DEFAULT_PORT else targetPort

                // A fixed command sequence with no feed or cut, so no paper moves when the drawer
                // is pulsed.
                val bytes = byteArrayOf(0x1B, 0x40, 0x1B, 0x70, 0x00, 0x19, 0xFA.toByte())
                // Uses the same locked, retrying send as the print paths, so a drawer pulse waits
                // behind any print already in progress.
                sendRawBytesToPrinter(cleanIp, p, bytes)
                Result.success(Unit)
            } catch (e: Exception) {
                Log.e(TAG, "TCP cash drawer open control failure: \uFFE2${e.message}")
                Result.failure(e)
            }
        }
    }
}
