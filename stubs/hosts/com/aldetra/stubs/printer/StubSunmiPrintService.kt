/*
 * Stand-in for the Sunmi built-in print service (a device): an IWoyouService.Stub that records what it
 * is told to print — text with the font size and alignment in force, QR payloads, raw bytes, line
 * feeds and cuts — and answers every callback with onRunResult(true), as the service does once a
 * command has run. A test (or the app's start under Robolectric) hands it in for the intent
 * SunmiPrinterHelper.bindService uses with [handInFor]; the bind is delivered on the main looper.
 */
package com.aldetra.stubs.printer

import android.app.Application
import android.content.ComponentName
import android.content.Intent
import org.robolectric.Shadows.shadowOf
import woyou.aidlservice.jiuiv5.ICallback
import woyou.aidlservice.jiuiv5.IWoyouService

class StubSunmiPrintService : IWoyouService.Stub() {

    /** One printText call, with the size and alignment set when it was printed. */
    data class PrintedText(val text: String, val fontSize: Float, val alignment: Int)

    data class PrintedQr(val data: String, val moduleSize: Int, val errorLevel: Int)

    private val lock = Any()
    private var fontSize = 24f
    private var alignment = 0

    val texts = mutableListOf<PrintedText>()
    val qrCodes = mutableListOf<PrintedQr>()
    val rawData = mutableListOf<ByteArray>()
    var lineFeeds = 0
        private set
    var inits = 0
        private set
    var cuts = 0
        private set

    /** Everything printed as text, in order, as it would come off the paper. */
    fun printedText(): String = synchronized(lock) { texts.joinToString("") { it.text } }

    /** Hands this service in for the app's Sunmi bind intent (blank package and action, as the app has it). */
    fun handInFor(app: Application): StubSunmiPrintService {
        val intent = Intent().apply {
            setPackage("")
            action = ""
        }
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
            intent, ComponentName(app.packageName, StubSunmiPrintService::class.java.name), this
        )
        return this
    }

    private fun ran(callback: ICallback?) {
        callback?.onRunResult(true)
    }

    override fun printerInit(callback: ICallback?) {
        synchronized(lock) { inits++; fontSize = 24f; alignment = 0 }
        ran(callback)
    }

    override fun setAlignment(alignment: Int, callback: ICallback?) {
        synchronized(lock) { this.alignment = alignment }
        ran(callback)
    }

    override fun setFontSize(fontSize: Float, callback: ICallback?) {
        synchronized(lock) { this.fontSize = fontSize }
        ran(callback)
    }

    override fun printText(text: String?, callback: ICallback?) {
        synchronized(lock) { texts.add(PrintedText(text ?: "", fontSize, alignment)) }
        ran(callback)
    }

    override fun printQRCode(data: String?, moduleSize: Int, errorLevel: Int, callback: ICallback?) {
        synchronized(lock) { qrCodes.add(PrintedQr(data ?: "", moduleSize, errorLevel)) }
        ran(callback)
    }

    override fun lineWrap(n: Int, callback: ICallback?) {
        synchronized(lock) { lineFeeds += n }
        ran(callback)
    }

    override fun cutPaper(callback: ICallback?) {
        synchronized(lock) { cuts++ }
        ran(callback)
    }

    override fun sendRAWData(data: ByteArray?, callback: ICallback?) {
        synchronized(lock) { rawData.add(data ?: ByteArray(0)) }
        ran(callback)
    }
}
