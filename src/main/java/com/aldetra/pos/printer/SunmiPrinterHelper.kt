/*
 * Sends receipts, table QR slips, bill slips, kitchen tickets, shift and dashboard reports, and
 * cash drawer kicks to one of three places: a bound print service over AIDL, a virtual preview
 * callback, or, for kitchen tickets and drawer kicks, network printers configured through
 * EscPosNetworkPrinterHelper. Each public print path checks isVirtualPrinter first. When it is
 * set, the path renders plain text from a ReceiptRenderer payload and passes it to
 * onVirtualPrintPreview without touching hardware. Otherwise the path reads woyouService, which
 * serviceConnection sets on bind and clears on disconnect or unbindService. It then issues a
 * stateful run of printerInit, alignment, font-size and text calls, where each call relies on the
 * settings left by the ones before it. Every execute method except the test receipt holds
 * printLock while it builds and sends its commands, and each reports its outcome as a
 * PrintExecutionResult instead of throwing RemoteException.
 */
package com.aldetra.pos.printer

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.IBinder
import android.os.RemoteException
import android.util.Log
import com.aldetra.pos.data.model.CartItem
import com.aldetra.pos.data.model.Order
import com.aldetra.pos.util.MoneyUtil
import java.util.Date
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import woyou.aidlservice.jiuiv5.ICallback
import woyou.aidlservice.jiuiv5.IWoyouService

/**
 * Helper class for connecting to and printing with SUNMI POS integrated printer
 * using the SUNMI AIDL backend (IWoyouService).
 * Supports both actual SUNMI hardware and Virtual Simulator mode.
 */
class SunmiPrinterHelper(internal val context: Context) {
    internal val TAG = "SunmiPrinterHelper"
    /**
     * Each job queries this for its header, item, total, footer and kitchen font sizes, so these
     * sizes are not fixed in this class.
     */
    val fontConfig = FontSizeConfigManager(context)

    // SharedPreferences instantly accessible for config state
    private val prefs = context.getSharedPreferences("aldetra_printer_prefs", Context.MODE_PRIVATE)

    // Virtual Printer Mode persisted to SharedPreferences.
    var isVirtualPrinter: Boolean = prefs.getBoolean("pref_virtual_printer_enabled", false)
        set(value) {
            // The in-memory field is updated before the preference write, so isConnected and every
            // print method see the new mode at once, even though apply writes to disk
            // asynchronously.
            field = value
            prefs.edit().putBoolean("pref_virtual_printer_enabled", value).apply()
            Log.i(TAG, "Virtual printer state updated: $value (effective isConnected=$isConnected)")
            // Listeners receive the combined isConnected, not the virtual flag. Turning virtual
            // mode off therefore still reports true while hardware is bound or a network printer
            // is enabled with a non-blank address.
            onStatusChanged?.invoke(isConnected)
        }

    // Hardware connected status
    var isHardwareConnected: Boolean = false
        /**
         * Only serviceConnection, unbindService and setWoyouServiceForTesting change this, so it
         * reflects the binding lifecycle rather than paper or cover state.
         */
        private set

    /**
     * Reads are short-circuited. A new EscPosNetworkPrinterHelper is built and its settings are
     * checked only when neither the virtual flag nor the hardware flag is true. For example, with
     * both false and a network printer enabled with a non-blank address, this returns true even
     * though woyouService is null.
     */
    val isConnected: Boolean
        get() = isVirtualPrinter || isHardwareConnected || EscPosNetworkPrinterHelper(context).let { it.isEnabled && it.ipAddress.isNotBlank() }

    /**
     * Fired by the isVirtualPrinter setter, by both serviceConnection callbacks and by
     * unbindService, always with the combined isConnected value.
     */
    var onStatusChanged: ((Boolean) -> Unit)? = null

    // Receives (title, text) previews in virtual printer mode
    var onVirtualPrintPreview: ((title: String, text: String) -> Unit)? = null

    // Real-time hardware print status callback for order receipts
    var onOrderPrintCompleted: ((orderId: String, isSuccess: Boolean, errorMessage: String?) -> Unit)? = null

    /**
     * Replaces the service and hardware flag directly, without binding. By default it counts as
     * connected whenever a non-null service is passed. No status notification is sent, so
     * onStatusChanged listeners are not told about the change.
     */
    fun setWoyouServiceForTesting(service: IWoyouService?, connected: Boolean = service != null) {
        this.woyouService = service
        this.isHardwareConnected = connected
    }

    /**
     * unbindService clears state and notifies a disconnected status first. Because binding is
     * asynchronous, the connected status arrives later from onServiceConnected, if it arrives at
     * all.
     */
    fun reconnectHardware() {
        Log.i(TAG, "Reconnecting SUNMI Hardware Print Service...")
        unbindService()
        bindService()
    }

    /**
     * Each print method copies this into a local before use, so a disconnect that nulls the field
     * mid-job cannot cause a null dereference. Calls on a dead proxy surface as RemoteException
     * instead.
     */
    private var woyouService: IWoyouService? = null

    // Serializes print jobs across callers
    private val printLock = Any()

    private fun setBold(service: IWoyouService, enabled: Boolean, cb: ICallback? = null) {
        service.sendRAWData(byteArrayOf(), cb)
    }

    // Generic AIDL Callback class required by IWoyouService.java interface
    private val callback = object : ICallback.Stub() {
        // Results are only logged. Jobs that pass this shared callback get no outcome back, so
        // their PrintExecutionResult reflects only that the commands were accepted.
        override fun onRunResult(isSuccess: Boolean) {
            Log.d(TAG, "Printer run result: $isSuccess")
        }

        override fun onReturnString(result: String?) {
            Log.d(TAG, "Printer return string: $result")
        }

        override fun onRaiseException(code: Int, msg: String?) {
            Log.e(TAG, "Printer exception: code=$code, msg=$msg")
        }
    }

    private val serviceConnection = object : ServiceConnection {
        // Android delivers this on the main thread once binding completes. It can fire again after
        // an onServiceDisconnected when the bound service restarts.
        override fun onServiceConnected(name: ComponentName, service: IBinder) {
            // asInterface wraps the binder in a proxy, so every call below becomes a cross-process
            // call that can throw RemoteException.
            woyouService = IWoyouService.Stub.asInterface(service)
            isHardwareConnected = true
            Log.i(TAG, "SUNMI Printer Service Connected successfully!")

            // The init is guarded separately so that a failing printerInit still lets the
            // connected status reach listeners below.
            try {
                // Initialize printer to clean state
                woyouService?.printerInit(callback)
            } catch (e: Exception) {
                Log.e(TAG, "Failed to init printer", e)
            }
            onStatusChanged?.invoke(isConnected)
        }

        // This fires when the service process dies, not when unbindService is called. Nulling the
        // field makes later jobs return PRINT_FAILED until a reconnect.
        override fun onServiceDisconnected(name: ComponentName) {
            woyouService = null
            isHardwareConnected = false
            Log.w(TAG, "SUNMI Printer Service Disconnected")
            onStatusChanged?.invoke(isConnected)
        }
    }

    /**
     * Only the bind request is made here. The returned boolean says whether the system accepted
     * the request, and woyouService stays null until onServiceConnected runs. Any exception from
     * the system is logged and not rethrown.
     */
    fun bindService() {
        try {
            val intent = Intent().apply {
                setPackage("")
                action = ""
            }
            // BIND_AUTO_CREATE starts the service if it is not running, and keeps it alive for as
            // long as this connection stays bound.
            val bindResult = context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE)
            Log.d(TAG, "bindService request sent, result=$bindResult")
        } catch (e: Exception) {
            Log.e(TAG, "Error binding SUNMI print service", e)
        }
    }

    /**
     * context.unbindService throws IllegalArgumentException for a connection that is not
     * registered, so it is only called when a service proxy is held. The finally block resets
     * state and notifies listeners on every path.
     */
    fun unbindService() {
        try {
            if (woyouService != null) {
                context.unbindService(serviceConnection)
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error unbinding service", e)
        } finally {
            woyouService = null
            isHardwareConnected = false
            onStatusChanged?.invoke(isConnected)
        }
    }

    /**
     * Structured execution status for thermal print job dispatch.
     */
    data class PrintExecutionResult(
        val status: String, // "JOB_SUBMITTED", "PRINT_FAILED", or "PRINT_UNCONFIRMED"
        val isSuccess: Boolean,
        val message: String
    )

    /**
     * Prints a thermal test receipt verifying hardware/virtual connectivity.
     * @return true if print job successfully initialized
     */
    fun printTestReceipt(): Boolean {
        /**
         * Discards the status and message, keeping only isSuccess. Virtual mode therefore always
         * yields true, and hardware mode yields false only when disconnected or on
         * RemoteException.
         */
        return executePrintTestReceipt().isSuccess
    }

    /**
     * Executes a test receipt print return structured result.
     */
    fun executePrintTestReceipt(): PrintExecutionResult {
        return if (isVirtualPrinter) {
            // trimIndent strips the indentation that is common to the raw string's lines, so the
            // preview starts flush left.
            val text = """
                DEMO RESTAURANT
                สาขา 01 (Main Branch) - SUNMI T2 POS
                === ใบเสร็จทดสอบระบบ (VIRTUAL TEST RECEIPT) ===
                วันที่: ${ReceiptRenderer.bangkokDateFormatter().format(Date())}
                อุปกรณ์: Virtual Thermal Simulator Engine (80mm)
                ความกว้างกระดาษ: 80 mm (Auto-Cutter Simulated)
                ------------------------------------------------
                ทดสอบภาษาไทย: ข้าวกะเพราหมูกรอบ ไข่ดาว
                ทดสอบสระและวรรณยุกต์: ที่นี่ ปู่ ย่า กุ้ง แม่น้ำ
                ------------------------------------------------
                สแกนเพื่อตรวจสอบระบบ: https://api.pos-vendor.example
                ขอบคุณที่ใช้บริการ / THANK YOU

                [ ====== จำลองการตัดกระดาษอัตโนมัติ AUTO-CUT ====== ]
            """.trimIndent()
            Log.i(TAG, "Virtual Printer: Simulated test receipt executed successfully")
            onVirtualPrintPreview?.invoke("ใบเสร็จทดสอบระบบ (Virtual Simulator)", text)
            // Virtual mode cannot fail here, so this always reports JOB_SUBMITTED with success.
            PrintExecutionResult("JOB_SUBMITTED", true, "จำลองการพิมพ์ใบเสร็จทดสอบสำเร็จ (Virtual Simulator)")
        } else {
            val service = woyouService
            if (service == null) {
                PrintExecutionResult("PRINT_FAILED", false, "เครื่องพิมพ์ SUNMI ยังไม่ได้เชื่อมต่อ (Service Disconnected)")
            } else {
                try {
                    // printerInit resets the alignment and font size left by an earlier job, so
                    // that state does not carry into this receipt.
                    service.printerInit(callback)
                    // Alignment codes used throughout this class: 0 is left and 1 is center, as
                    // noted beside each call.
                    service.setAlignment(1, callback) // Center align
                    service.setFontSize(28.0f, callback)
                    service.printText("", callback)
                    service.setFontSize(20.0f, callback)
                    service.printText("สาขา 01 (Main Branch) - SUNMI T2 POS\n", callback)
                    service.printText("=== ใบเสร็จทดสอบระบบ (TEST RECEIPT) ===\n", callback)
                    service.setAlignment(0, callback) // Left align

                    service.setFontSize(18.0f, callback)
                    service.printText("วันที่: ${ReceiptRenderer.bangkokDateFormatter().format(Date())}\n", callback)
                    service.printText("อุปกรณ์: SUNMI T2 (Android 7.1.1 / API 25)\n", callback)
                    service.printText("ความกว้างกระดาษ: 80 mm (Auto-Cutter)\n", callback)
                    service.printText("", callback)

                    service.setFontSize(20.0f, callback)
                    service.printText("ทดสอบภาษาไทย: ข้าวกะเพราหมูกรอบ ไข่ดาว\n", callback)
                    service.printText("ทดสอบสระและวรรณยุกต์: ที่นี่ ปู่ ย่า กุ้ง แม่น้ำ\n", callback)
                    service.printText("", callback)

                    // Print a QR Code using AIDL API
                    service.setAlignment(1, callback)
                    service.printText("", callback)
                    service.printQRCode("", 6, 2, callback)
                    service.lineWrap(2, callback)

                    service.printText("ขอบคุณที่ใช้บริการ / THANK YOU\n", callback)
                    service.lineWrap(4, callback)

                    // Cut Paper
                    service.cutPaper(callback)
                    // JOB_SUBMITTED here means every AIDL call returned without RemoteException.
                    // The run results sent to the shared callback are not waited for.
                    PrintExecutionResult("JOB_SUBMITTED", true, "ส่งงานพิมพ์ทดสอบไปยัง SUNMI Spooler สำเร็จ (Job Submitted)")
                } catch (e: RemoteException) {
                    Log.e(TAG, "RemoteException during printTestReceipt", e)
                    PrintExecutionResult("PRINT_FAILED", false, "RemoteException: ${e.message}")
                }
            }
        }
    }

    /**
     * Prints a customer-facing table QR slip containing the dynamic active order session link.
     *
     * @param tableName The name of the table (e.g. "T1", "T3")
     * @param qrUrl The active dynamic session table URL
     * @param version Version serial of the table QR
     * @param storeName The store name to display at top of slip
     * @param branchName The branch name to display at top of slip
     * @return true if print job successfully initialized
     */
    fun printTableQrSlip(
        tableName: String,
        qrUrl: String,
        version: Int = 1,
        storeName: String = "",
        branchName: String = ""
    ): Boolean {
        // Passes all arguments through and keeps only isSuccess from the structured result.
        return executePrintTableQrSlip(tableName, qrUrl, version, storeName, branchName).isSuccess
    }

    /**
     * Prints a table QR ordering slip and returns a structured result status.
     */
    fun executePrintTableQrSlip(
        tableName: String,
        qrUrl: String,
        version: Int = 1,
        storeName: String = "",
        branchName: String = ""
    ): PrintExecutionResult = synchronized(printLock) {
        // The timestamp is formatted once, before the mode branch, so the preview and the printed
        // slip show the same minute in the same Bangkok-zone format.
        val timeStamp = ReceiptRenderer.bangkokDateFormatter("dd/MM/yyyy HH:mm").format(Date())
        
        if (isVirtualPrinter) {
            // trimIndent finds a common indent of zero here because the first line starts at
            // column zero. The leading spaces that center the scan prompt and the URL line in the
            // preview therefore survive.
            val text = ("$storeName$branchName$tableName (เปิดโต๊ะใหม่)\n" +
                "================================================\n" +
                "วัน/เวลา: $timeStamp\n" +
                "รหัสรอบ (Version): v$version\n" +
                "------------------------------------------------\n" +
                "         สแกน QR เพื่อสั่งอาหารจากโต๊ะ\n" +
                "             (Dynamic Session QR)\n" +
                "\n" +
                "    URL: $qrUrl").trimIndent()
            Log.i(TAG, "Virtual Printer: Simulated Table QR Slip for $tableName")
            onVirtualPrintPreview?.invoke("สลิป QR สั่งอาหาร - $tableName", text)
            PrintExecutionResult("JOB_SUBMITTED", true, "จำลองการพิมพ์สลิป QR โต๊ะ $tableName สำเร็จ")
        } else {
            val service = woyouService
            if (service == null) {
                PrintExecutionResult("PRINT_FAILED", false, "เครื่องพิมพ์ SUNMI ยังไม่ได้เชื่อมต่อ (Service Disconnected)")
            } else {
                try {
                    // The slip sets its own alignment and size for each block, starting from the
                    // state printerInit leaves.
                    service.printerInit(callback)
                    service.setAlignment(1, callback) // Center alignment

                    // Print Store and Branch name
                    setBold(service, true, callback)
                    service.setFontSize(34.0f, callback)
                    service.printText("$storeName\n", callback)
                    service.setFontSize(24.0f, callback)
                    service.printText("$branchName\n", callback)
                    service.printText("", callback)

                    // Print Large Table Name
                    service.setFontSize(40.0f, callback)
                    // At 40pt the table name is the largest text on the slip, followed by the 34pt
                    // store name.
                    service.printText("$tableName\n", callback)
                    service.setFontSize(24.0f, callback)
                    service.printText("(สแกนสั่งอาหาร / Active QR)\n", callback)
                    service.printText("", callback)

                    service.setAlignment(0, callback) // Left alignment
                    service.setFontSize(24.0f, callback)
                    service.printText("วัน/เวลา: $timeStamp\n", callback)
                    service.printText("รหัสรอบ: v$version (Dynamic QR)\n", callback)
                    service.printText("", callback)

                    service.setAlignment(1, callback) // Center alignment for QR layout
                    service.setFontSize(26.0f, callback)
                    service.printText("สแกน QR เพื่อสั่งอาหารจากโต๊ะ\n", callback)
                    service.setFontSize(22.0f, callback)
                    service.printText("Scan QR to Order / 请扫码点餐\n", callback)
                    service.printText("", callback)

                    // Print dynamic QR link
                    service.lineWrap(1, callback)
                    // A module size of 10 makes this QR larger than the bill slip's 8 and the test
                    // receipt's 6. The third argument is the error-correction level, which is 2 in
                    // all three.
                    service.printQRCode(qrUrl, 10, 2, callback)
                    service.lineWrap(2, callback)

                    setBold(service, false, callback)
                    service.setFontSize(22.0f, callback)
                    service.printText("* สลิปนี้ใช้สั่งอาหารได้ตลอดจนกว่าจะเช็คบิล\n", callback)
                    service.printText("* เมื่อเช็คบิลแล้ว QR นี้จะหมดอายุทันที\n", callback)

                    service.setFontSize(24.0f, callback)
                    service.printText("", callback)
                    service.lineWrap(4, callback)

                    service.cutPaper(callback)
                    // As with the test receipt, success means the commands were accepted, not that
                    // the slip left the printer.
                    PrintExecutionResult("JOB_SUBMITTED", true, "พิมพ์สลิป QR โต๊ะ $tableName สำเร็จ")
                } catch (e: RemoteException) {
                    Log.e(TAG, "RemoteException during printTableQrSlip", e)
                    PrintExecutionResult("PRINT_FAILED", false, "RemoteException: ${e.message}")
                }
            }
        }
    }

    /**
     * Prints a receipt for the given order.
     * @param order the order to print
     * @param isReprint whether the receipt is a reprint of the original order
     * @param lang Explicit language code override
     * @return true if print job successfully initialized
     */
    fun printOrderReceipt(order: Order, isReprint: Boolean = false, lang: String = ""): Boolean {
        // Cash tendered and change stay null, and openCashDrawerAfter keeps its default of true.
        // For a non-reprint, the drawer kick then depends only on the order's paymentMethod being
        // CASH.
        return executePrintOrderReceipt(order, isReprint, receiptLang = lang).isSuccess
    }

    /**
     * Prints a receipt for the given order and returns a structured result.
     */
    fun executePrintOrderReceipt(
        order: Order, 
        isReprint: Boolean = false, 
        cashTenderedSatang: Long? = null,
        changeSatang: Long? = null,
        receiptLang: String = "",
        openCashDrawerAfter: Boolean = true,
        onCompletion: ((orderId: String, isSuccess: Boolean, error: String?) -> Unit)? = null
    ): PrintExecutionResult = synchronized(printLock) {
        // The virtual branch builds the same payload as hardware mode but joins allLines with
        // newlines, plus a trailing empty line.
        if (isVirtualPrinter) {
            val payload = ReceiptRenderer.buildReceiptPayload(order, isReprint, cashTenderedSatang, changeSatang, lang = receiptLang)
            val lines = mutableListOf<String>()
            lines.addAll(payload.allLines)
            lines.add("")
            val text = lines.joinToString("\n")
            Log.i(TAG, "Virtual Printer: Simulated order receipt executed: ${order.orderId}")
            // Instantly invoke success completion callback for Virtual Printer mode
            onCompletion?.invoke(order.orderId, true, null)
            onOrderPrintCompleted?.invoke(order.orderId, true, null)
            onVirtualPrintPreview?.invoke("ใบเสร็จรับเงิน (จำลอง): ${order.orderNumber}", text)
            PrintExecutionResult("JOB_SUBMITTED", true, "จำลองการพิมพ์ใบเสร็จออเดอร์สำเร็จ (Virtual Simulator)")
        } else {
            val service = woyouService
            if (service == null) {
                PrintExecutionResult("PRINT_FAILED", false, "เครื่องพิมพ์ SUNMI ยังไม่ได้เชื่อมต่อ")
            } else {
                // A fresh flag per job, handed to OrderCallback, so completion state is never
                // shared between two receipts.
                val isCompleted = AtomicBoolean(false)

                // Invoked when execution reaches spooling complete via ICallback AIDL spooler queue
                val orderCallback = OrderCallback(isCompleted, this, order, onCompletion)
                try {
                    // The payload is built inside the try, but only RemoteException is caught. A
                    // failure while rendering the payload propagates to the caller.
                    val payload = ReceiptRenderer.buildReceiptPayload(order, isReprint, cashTenderedSatang, changeSatang, lang = receiptLang)

                    // Intermediate commands pass a null callback. Only the final lineWrap carries
                    // one, so outcomes are observed just at the end of the job.
                    service.printerInit(null)
                    service.setAlignment(1, null) // Center

                    // Store header (bold, configurable size)
                    setBold(service, true, null)
                    service.setFontSize(fontConfig.receiptHeaderFontSizePt, null)
                    // Precondition: storeHeaderLines must have at least one entry. An empty list
                    // throws IndexOutOfBoundsException, which the RemoteException handler does not
                    // catch.
                    service.printText("${payload.storeHeaderLines[0]}\n", null)

                    // Remaining header lines
                    service.setFontSize(24.0f, null)
                    // Starts at index 1 because the first line was already printed at the header
                    // size. With one header line the loop runs zero times.
                    for (i in 1 until payload.storeHeaderLines.size) {
                        service.printText("${payload.storeHeaderLines[i]}\n", null)
                    }
                    // Reprints insert the renderer's reprint header lines at 24pt in place of the
                    // blank spacer used for originals.
                    if (isReprint) {
                        service.setFontSize(24.0f, null)
                        for (line in payload.reprintHeaderLines) {
                            service.printText("$line\n", null)
                        }
                    } else {
                        setBold(service, false, null)
                        service.setFontSize(24.0f, null)
                        service.printText("", null)
                    }

                    // Align Left
                    service.setAlignment(0, null)
                    setBold(service, false, null)

                    // 2. Meta Details
                    service.setFontSize(24.0f, null)
                    // Metadata is printed left-aligned at a fixed 24pt rather than at a configured
                    // size.
                    for (line in payload.metadataLines) {
                        service.printText("$line\n", null)
                    }

                    service.setFontSize(fontConfig.receiptItemFontSizePt, null)
                    setBold(service, true, null)
                    service.printText("${payload.tableHeaderLine}\n", null)
                    for (line in payload.itemLines) {
                        // Lines starting with ---, === or three spaces count as separators or
                        // indented sub-lines. For example, a separator of dashes gives false, an
                        // indented note gives false, and an unindented item row gives true.
                        val isMain = !line.startsWith("---") && !line.startsWith("===") && !line.startsWith("   ")
                        setBold(service, isMain, null)
                        service.printText("$line\n", null)
                    }

                    // 4. Grand Total
                    service.setFontSize(fontConfig.receiptTotalFontSizePt, null)
                    for (line in payload.totalLines) {
                        // Separator rows get false and value rows get true, because the flag is
                        // inverted when passed. For example, a row of === gives false and a total
                        // amount row gives true.
                        val isTotalRow = line.startsWith("---") || line.startsWith("===")
                        setBold(service, !isTotalRow, null)
                        service.printText("$line\n", null)
                    }

                    // 5. Footer
                    service.setAlignment(1, null) // Center
                    setBold(service, false, null)
                    service.setFontSize(fontConfig.receiptFooterFontSizePt, null)
                    for (line in payload.footerLines) {
                        service.printText("$line\n", null)
                    }

                    // 5.5 Send cash drawer kick command if cash payment, but not on a reprint
                    if (openCashDrawerAfter && !isReprint && (order.paymentMethod == "CASH" || cashTenderedSatang != null)) {
                        // Drawer errors are caught here so a drawer failure does not abort the
                        // receipt. The wrap and cut below still run.
                        try {
                            service.sendRAWData(byteArrayOf(), null)
                            service.sendRAWData(byteArrayOf(), null)
                            service.sendRAWData(byteArrayOf(), null)
                            Log.i(TAG, "Cash drawer kick command sent in receipt stream for cash order ${order.orderId}")
                        } catch (e: Exception) {
                            Log.e(TAG, "Failed to send cash drawer kick in receipt stream", e)
                        }
                    }

                    // 6. Line wrap, then cut paper once the wrap has run
                    val lineWrapCompleted = AtomicBoolean(false)
                    // The cut and the final success report are delegated to
                    // OrderReceiptLineWrapCallback. This method therefore returns JOB_SUBMITTED
                    // before the printer finishes, and the real outcome reaches callers only
                    // through the callbacks it was given.
                    val lineWrapCallback = OrderReceiptLineWrapCallback(lineWrapCompleted, this, order, service, orderCallback)
                    service.lineWrap(4, lineWrapCallback)
                    PrintExecutionResult("JOB_SUBMITTED", true, "ส่งงานพิมพ์ไปยังเครื่องพิมพ์ SUNMI เรียบร้อย (Job Submitted)")
                } catch (e: RemoteException) {
                    Log.e(TAG, "RemoteException during printOrderReceipt", e)
                    PrintExecutionResult("PRINT_FAILED", false, "ข้อผิดพลาด AIDL: ${e.message}")
                }
            }
        }
    }

    /**
     * Prints a simple table bill check slip (ใบแจ้งเก็บเงิน) for customer verification before payment.
     * @param order the order containing table and payment totals
     * @param promptPayId optional promptpay id to display/render dynamic QR
     * @param lang Explicit language code override
     */
    fun executePrintBillCheckSlip(order: Order, promptPayId: String? = null, lang: String = ""): PrintExecutionResult = synchronized(printLock) {
        // The language is normalized once, so the payload, the preview title and the QR captions
        // all use the same code.
        val normalizedLang = MenuTranslationCatalog.normalizeLang(lang)
        if (isVirtualPrinter) {
            // The virtual slip has no QR image. Any PromptPay content appears only as whatever
            // text the renderer places in allLines.
            val payload = ReceiptRenderer.buildBillCheckSlipPayload(order, promptPayId, lang = normalizedLang)
            val lines = mutableListOf<String>()
            lines.addAll(payload.allLines)
            lines.add("")
            val text = lines.joinToString("\n")
            onVirtualPrintPreview?.invoke("ใบแจ้งเก็บเงิน ($normalizedLang): ${order.orderNumber}", text)
            PrintExecutionResult("JOB_SUBMITTED", true, "จำลองการพิมพ์ใบแจ้งเก็บเงิน ($normalizedLang) สำเร็จ (Virtual Simulator)")
        } else {
            val service = woyouService
            if (service == null) {
                PrintExecutionResult("PRINT_FAILED", false, "เครื่องพิมพ์ SUNMI ยังไม่ได้เชื่อมต่อ")
            } else {
                try {
                    val payload = ReceiptRenderer.buildBillCheckSlipPayload(order, promptPayId, lang = normalizedLang)

                    service.printerInit(null)
                    service.setAlignment(1, null) // Center

                    // 1. Header
                    setBold(service, true, null)
                    service.setFontSize(fontConfig.receiptHeaderFontSizePt, null)
                    // Unlike the order receipt, every store header line is printed at the
                    // configured header size, and an empty list is allowed.
                    for (line in payload.storeHeaderLines) {
                        service.printText("$line\n", null)
                    }
                    service.setFontSize(26.0f, null)
                    for (line in payload.billTitleLines) {
                        service.printText("$line\n", null)
                    }

                    // 2. Metadata and Items
                    service.setAlignment(0, null) // Align left
                    setBold(service, false, null)
                    service.setFontSize(fontConfig.receiptItemFontSizePt, null)
                    for (line in payload.metadataLines) {
                        service.printText("$line\n", null)
                    }
                    // The column header shares the item font size and stays non-bold, matching the
                    // item rows beneath it.
                    service.printText("${payload.tableHeaderLine}\n", null)
                    for (line in payload.itemLines) {
                        service.printText("$line\n", null)
                    }

                    // 3. Grand Total
                    setBold(service, true, null)
                    for (line in payload.totalLines) {
                        service.printText("$line\n", null)
                    }
                    setBold(service, false, null)

                    // 4. PromptPay QR when a payload is present
                    payload.promptPayPayload?.let { payloadStr ->
                        if (payloadStr.isNotBlank()) {
                            service.setAlignment(1, null) // Center
                            service.setFontSize(22.0f, null)
                            val qrTitle = when (normalizedLang) {
                                "" -> "Scan PromptPay QR to Pay"
                                "" -> ""
                                else -> "สแกน QR เพื่อชำระเงิน (PromptPay)"
                            }
                            // The amount is formatted from order.totalSatang, not from payload
                            // lines, and is printed beneath the QR as readable text.
                            val currencyUnit = MoneyUtil.formatSatang(order.totalSatang)
                            val amountText = when (normalizedLang) {
                                "" -> "Amount Due: $currencyUnit"
                                "" -> currencyUnit
                                else -> "ยอดชำระ: $currencyUnit"
                            }
                            service.printText("$qrTitle\n", null)

                            // Print QR Code using AIDL API
                            service.lineWrap(1, null)
                            // The QR uses a module size of 8, which is smaller than the table
                            // slip's 10 so it fits alongside the totals on the same slip.
                            service.printQRCode(payloadStr, 8, 2, null)
                            service.lineWrap(1, null)

                            // Print Fallback Amount text
                            service.printText("$amountText\n", null)
                            service.printText("", null)
                        }
                    }

                    // 5. Footer instructions
                    service.setAlignment(0, null) // Left
                    service.setFontSize(20.0f, null)
                    for (line in payload.footerLines) {
                        service.printText("$line\n", null)
                    }

                    // Null callbacks mean the cut's outcome is never observed. The result below
                    // only confirms that the commands were accepted.
                    service.lineWrap(4, null)
                    service.cutPaper(null)
                    PrintExecutionResult("JOB_SUBMITTED", true, "${order.orderNumber} สำเร็จ")
                } catch (e: RemoteException) {
                    Log.e(TAG, "RemoteException during printBillCheckSlip", e)
                    PrintExecutionResult("PRINT_FAILED", false, "ข้อผิดพลาด AIDL: ${e.message}")
                }
            }
        }
    }

    /**
     * Executes print of a kitchen ticket returning structured result status while spooling.
     */
    fun executePrintKitchenTicket(
        order: Order,
        jobId: String,
        kticketId: String,
        isReprint: Boolean = false,
        reprintCount: Int = 0,
        kitchenRound: Int = 1,
        kitchenItems: List<CartItem>? = null,
        onCompletion: ((jobId: String, success: Boolean, errorMessage: String?) -> Unit)? = null
    ): PrintExecutionResult = synchronized(printLock) {
        // Unlike the order receipt's virtual path, this path invokes only the per-call
        // onCompletion and leaves onOrderPrintCompleted untouched.
        if (isVirtualPrinter) {
            val payload = ReceiptRenderer.buildKitchenTicketPayload(order, jobId, kticketId, isReprint, reprintCount, kitchenRound, kitchenItems)
            val lines = mutableListOf<String>()
            lines.addAll(payload.allLines)
            lines.add("")
            val text = lines.joinToString("\n")
            Log.i(TAG, "Virtual Printer: Simulated kitchen ticket executed: jobId=$jobId, orderId=${order.orderId}")
            // Instantly invoke success completion callback for Virtual Printer mode
            onCompletion?.invoke(jobId, true, null)
            onVirtualPrintPreview?.invoke("ใบสั่งครัว (จำลอง): ${payload.tableBannerLine} (${order.orderNumber})", text)
            PrintExecutionResult("JOB_SUBMITTED", true, "จำลองการพิมพ์ใบสั่งครัวสำเร็จ (Virtual Simulator)")
        } else {
            // A new helper reads the current network settings on every ticket, so configuration
            // changes apply to the next ticket without recreating this class.
            val stationHelper = EscPosNetworkPrinterHelper(context)
            // These items are used only for the network paths. The SUNMI payload below receives
            // kitchenItems as passed, which may be null.
            val viewItems = kitchenItems ?: order.items
            
            // Re-check physical print conditions (isEnabled OR isMultiStationEnabled)
            val shouldPrintIp = stationHelper.isMultiStationEnabled || 
                               (stationHelper.isEnabled && stationHelper.ipAddress.isNotBlank() && stationHelper.printMode != "SUNMI_ONLY")

            // 1. Dispatch Network IP prints asynchronously to coroutines
            var ipPrint: Deferred<Boolean>? = null
            // Multi-station jobs are fire-and-forget: ipPrint stays null and the coroutine runs on
            // Dispatchers.IO outside printLock. onOrderPrintCompleted is invoked with true once
            // the station run returns.
            if (stationHelper.isMultiStationEnabled) {
                val groupedLines = stationHelper.splitItemsByStation(viewItems)
                CoroutineScope(Dispatchers.IO).launch {
                    KitchenMultiStationPrinter(groupedLines, stationHelper, order, jobId, kticketId, isReprint, reprintCount, kitchenRound, this@SunmiPrinterHelper)()
                    onOrderPrintCompleted?.invoke(order.orderId, true, null)
                }
            } else if (shouldPrintIp) {
                // Single-station IP configuration
                ipPrint = CoroutineScope(Dispatchers.IO).async {
                    val success = XprinterKitchenTicketJob(order, jobId, kticketId, isReprint, reprintCount, kitchenRound, viewItems, stationHelper, this@SunmiPrinterHelper)()
                    if (success) {
                        onOrderPrintCompleted?.invoke(order.orderId, true, null)
                    } else {
                        Log.w(TAG, "IP kitchen printer (${stationHelper.ipAddress}) did not respond")
                    }
                    success
                }
            }

            // IP printing alone is enough when IP_ONLY is set or no SUNMI hardware is bound; a single IP
            // printer's outcome is then awaited, so a failed print is not reported as sent
            if (shouldPrintIp && (stationHelper.printMode == "IP_ONLY" || !isHardwareConnected)) {
                // runBlocking holds the calling thread, and printLock, until the network job ends.
                // In multi-station mode ipPrint is null, so the comparison is false and success is
                // returned without waiting.
                if (ipPrint?.let { runBlocking { it.await() } } == false) {
                    return PrintExecutionResult("PRINT_FAILED", false, "เครื่องพิมพ์ IP ในครัว (${stationHelper.ipAddress}) พิมพ์ไม่สำเร็จ")
                }
                // onCompletion is invoked only on this success path. The failure return above
                // leaves it uncalled.
                onCompletion?.invoke(jobId, true, null)
                return PrintExecutionResult("JOB_SUBMITTED", true, "ส่งงานพิมพ์ไปยังเครื่องพิมพ์ IP ในครัว (${stationHelper.ipAddress}) สำเร็จ")
            }

            // 2. Print on the SUNMI integrated printer
            val service = woyouService
            // Execution reaches this point when network printing is off, or when it ran with
            // hardware bound and a mode other than IP_ONLY. In the latter case the ticket prints
            // on both the network printer and SUNMI.
            if (!isConnected || service == null) {
                return PrintExecutionResult("PRINT_FAILED", false, "เครื่องพิมพ์ SUNMI ยังไม่ได้เชื่อมต่อ")
            }

            val isCompleted = AtomicBoolean(false)

            // Invoked when execution reaches spooling complete via ICallback AIDL spooler queue
            val ticketCallback = KitchenTicketCallback(isCompleted, this, jobId, onCompletion)
            try {
                val payload = ReceiptRenderer.buildKitchenTicketPayload(order, jobId, kticketId, isReprint, reprintCount, kitchenRound, kitchenItems)

                service.printerInit(null)
                service.setAlignment(1, null) // Center

                // 1. Header
                setBold(service, true, null)
                // The first header line is printed at 28pt only if one exists. An empty header
                // list skips it without error, and the remaining lines follow at 22pt.
                payload.headerLines.firstOrNull()?.let {
                    service.setFontSize(28.0f, null)
                    service.printText("$it\n", null)
                }
                if (payload.headerLines.size > 1) {
                    setBold(service, false, null)
                    service.setFontSize(22.0f, null)
                    for (line in payload.headerLines.drop(1)) {
                        service.printText("$line\n", null)
                    }
                }
                // Bold is requested for the reprint banner only when isReprint is true. The banner
                // lines come from the payload either way.
                setBold(service, isReprint, null)
                service.setFontSize(24.0f, null)
                for (line in payload.reprintBannerLines) {
                    service.printText("$line\n", null)
                }

                // 2. Table banner and Customer Info
                service.setAlignment(0, null) // Align left
                setBold(service, true, null)
                // The table banner uses its own configured size, separate from the item and note
                // sizes.
                service.setFontSize(fontConfig.kitchenTableFontSizePt, null)
                service.printText("${payload.tableBannerLine}\n", null)

                setBold(service, false, null)
                service.setFontSize(24.0f, null)
                for (line in payload.metadataLines) {
                    service.printText("$line\n", null)
                }

                // 3. Items
                for (line in payload.itemLines) {
                    if (line.startsWith("---") || line.startsWith("===") || line.contains("")) {
                        setBold(service, false, null)
                        service.setFontSize(24.0f, null)
                    } else if (line.trimStart().startsWith("*")) {
                        setBold(service, true, null)
                        service.setFontSize(fontConfig.kitchenNoteFontSizePt, null)
                    } else {
                        setBold(service, true, null)
                        service.setFontSize(fontConfig.kitchenItemFontSizePt, null)
                    }
                    service.printText("$line\n", null)
                }

                // 3.5 Customer note
                if (payload.customerNoteLines.isNotEmpty()) {
                    for (line in payload.customerNoteLines) {
                        if (line.startsWith("---") || line.startsWith("===")) {
                            setBold(service, false, null)
                            service.setFontSize(24.0f, null)
                        } else {
                            setBold(service, true, null)
                            service.setFontSize(fontConfig.kitchenNoteFontSizePt, null)
                        }
                        service.printText("$line\n", null)
                    }
                }

                // 4. Footer
                service.setAlignment(1, null) // Center
                setBold(service, false, null)
                service.setFontSize(22.0f, null)
                for (line in payload.footerLines) {
                    service.printText("$line\n", null)
                }

                // 5. Line wrap, then cut paper once the wrap has run
                val lineWrapCompleted = AtomicBoolean(false)
                // Cutting and completion are delegated to KitchenLineWrapCallback, so
                // JOB_SUBMITTED is returned before the ticket is physically done.
                val lineWrapCallback = KitchenLineWrapCallback(lineWrapCompleted, this, jobId, service, ticketCallback)
                service.lineWrap(4, lineWrapCallback)
                return PrintExecutionResult("JOB_SUBMITTED", true, "ส่งใบสั่งครัวไปยังเครื่องพิมพ์ SUNMI เรียบร้อย (Job Submitted)")
            } catch (e: RemoteException) {
                Log.e(TAG, "RemoteException during executePrintKitchenTicket", e)
                return PrintExecutionResult("PRINT_UNCONFIRMED", false, "ข้อผิดพลาด AIDL ระหว่างพิมพ์ใบสั่งครัว: ${e.message}")
            }
        }
    }

    /**
     * Prints Shift Z-Report or X-Report summaries to Sunmi integrated slot.
     */
    fun executePrintShiftReport(payload: ReceiptRenderer.ShiftReceiptPayload): PrintExecutionResult = synchronized(printLock) {
        // The title is computed before the mode check, so the preview and the success message
        // share the same report number.
        val title = if (payload.isZReport) "ใบสรุปยอดปิดรอบสิ้นวัน (Z-REPORT) #${payload.shiftNumber}" else "ใบสรุปยอดระหว่างรอบ (X-REPORT) #${payload.shiftNumber}"
        if (isVirtualPrinter) {
            val lines = mutableListOf<String>()
            lines.addAll(payload.allLines)
            lines.add("")
            val text = lines.joinToString("\n")
            onVirtualPrintPreview?.invoke(title, text)
            return PrintExecutionResult("JOB_SUBMITTED", true, "จำลองการพิมพ์สรุปยอดรอบขายสำเร็จ (Virtual Simulator)")
        }
        
        val service = woyouService
        if (service == null) {
            return PrintExecutionResult("PRINT_FAILED", false, "เครื่องพิมพ์ SUNMI ยังไม่ได้เชื่อมต่อ")
        }
        
        // Unlike the receipt methods, this catches every Exception, so even non-remote errors
        // become PRINT_FAILED.
        return try {
            service.printerInit(null)
            service.setAlignment(0, null) // Left
            service.setFontSize(fontConfig.receiptItemFontSizePt, null)

            for (line in payload.allLines) {
                when {
                    line.contains("Z-REPORT") || line.contains("X-REPORT") || line.contains("") -> {
                        service.setAlignment(1, null) // Center
                        service.setFontSize(fontConfig.receiptHeaderFontSizePt, null)
                        service.printText("$line\n", null)
                        service.setFontSize(fontConfig.receiptItemFontSizePt, null)
                        service.setAlignment(0, null)
                    }
                    line.contains("") || line.contains("") || line.contains("") -> {
                        service.setFontSize(fontConfig.receiptTotalFontSizePt, null)
                        service.printText("$line\n", null)
                        service.setFontSize(fontConfig.receiptItemFontSizePt, null)
                    }
                    else -> {
                        service.printText("$line\n", null)
                    }
                }
            }
            service.lineWrap(4, null)
            // Only the cut carries the shared logging callback. Its result is logged, not
            // returned.
            service.cutPaper(callback)
            PrintExecutionResult("JOB_SUBMITTED", true, "ส่งคำสั่งพิมพ์ $title ไปยัง SUNMI สำเร็จ")
        } catch (e: Exception) {
            Log.e(TAG, "Print shift report error", e)
            PrintExecutionResult("PRINT_FAILED", false, "เกิดข้อผิดพลาดในการพิมพ์: ${e.message}")
        }
    }

    /**
     * Prints daily sales dashboard summary report to Sunmi integrated slot.
     */
    fun executePrintDailyDashboard(payload: ReceiptRenderer.DailyDashboardReceiptPayload): PrintExecutionResult = synchronized(printLock) {
        // The title embeds the payload's preformatted date and is used in both the preview and the
        // success message.
        val title = "รายงานสรุปยอดขายแดชบอร์ดรายวัน (${payload.dateFormatted})"
        if (isVirtualPrinter) {
            val lines = mutableListOf<String>()
            lines.addAll(payload.allLines)
            lines.add("")
            val text = lines.joinToString("\n")
            onVirtualPrintPreview?.invoke(title, text)
            return PrintExecutionResult("JOB_SUBMITTED", true, "จำลองการพิมพ์สรุปยอดแดชบอร์ดสำเร็จ (Virtual Simulator)")
        }
        
        val service = woyouService
        if (service == null) {
            return PrintExecutionResult("PRINT_FAILED", false, "เครื่องพิมพ์ SUNMI ยังไม่ได้เชื่อมต่อ")
        }
        
        // As with the shift report, any exception is converted into PRINT_FAILED with its message.
        return try {
            service.printerInit(null)
            service.setAlignment(0, null) // Left
            service.setFontSize(fontConfig.receiptItemFontSizePt, null)

            for (line in payload.allLines) {
                when {
                    line.contains("") || line.contains("") -> {
                        service.setAlignment(1, null) // Center
                        service.setFontSize(fontConfig.receiptHeaderFontSizePt, null)
                        service.printText("$line\n", null)
                        service.setFontSize(fontConfig.receiptItemFontSizePt, null)
                        service.setAlignment(0, null)
                    }
                    line.contains("") || line.contains("") || line.contains("") -> {
                        service.setFontSize(fontConfig.receiptTotalFontSizePt, null)
                        service.printText("$line\n", null)
                        service.setFontSize(fontConfig.receiptItemFontSizePt, null)
                    }
                    else -> {
                        service.printText("$line\n", null)
                    }
                }
            }
            service.lineWrap(4, null)
            // The cut uses the shared logging callback, so the returned result reflects submission
            // only.
            service.cutPaper(callback)
            PrintExecutionResult("JOB_SUBMITTED", true, "ส่งคำสั่งพิมพ์ $title ไปยัง SUNMI สำเร็จ")
        } catch (e: Exception) {
            Log.e(TAG, "Print daily dashboard error", e)
            PrintExecutionResult("PRINT_FAILED", false, "เกิดข้อผิดพลาดในการพิมพ์: ${e.message}")
        }
    }

    /**
     * Opens the cash drawer connected to the SUNMI printer,
     * as well as connected network IP cash drawers.
     * @return Structured PrintExecutionResult
     */
    fun openCashDrawer(): PrintExecutionResult = synchronized(printLock) {
        // Virtual mode only shows a preview banner. No SUNMI or network drawer command is sent.
        if (isVirtualPrinter) {
            Log.i(TAG, "Virtual printer: simulating cash drawer kick")
            onVirtualPrintPreview?.invoke("เปิดลิ้นชักเก็บเงิน (Cash Drawer)", "[ ====== คำสั่งเด้งเปิดลิ้นชักเก็บเงิน CASH DRAWER KICK ====== ]")
            return PrintExecutionResult("JOB_SUBMITTED", true, "จำลองการเปิดลิ้นชักเก็บเงินสำเร็จ (Virtual Simulator)")
        }

        val errorList = mutableListOf<String>()
        // Set when at least one drawer path was dispatched. It decides success on its own,
        // whatever errorList holds.
        var anySent = false

        // --- 1. Try SUNMI printer cash drawer ---
        val service = woyouService
        // SUNMI errors are collected instead of returned, so the network path below still runs
        // after a SUNMI failure.
        if (service != null) {
            try {
                // Send Sunmi AIDL command
                service.sendRAWData(byteArrayOf(), null)
                service.sendRAWData(byteArrayOf(), null)
                service.sendRAWData(byteArrayOf(), null)
                anySent = true
                Log.i(TAG, "Cash drawer kick command sent to SUNMI printer successfully")
            } catch (e: Exception) {
                Log.e(TAG, "Failed to send cash drawer kick to SUNMI", e)
                errorList.add("SUNMI: ${e.message}")
            }
        } else {
            Log.w(TAG, "SUNMI printer service not connected for drawer kick")
        }

        // --- 2. Send to configured Network IP Kitchen / Printer Station (fire-and-forget coroutine) ---
        val helper = EscPosNetworkPrinterHelper(context)
        // The network kick needs an enabled printer with a non-blank address. It runs on
        // Dispatchers.IO after this method has returned and released printLock.
        if (helper.isEnabled && helper.ipAddress.isNotBlank()) {
            CoroutineScope(Dispatchers.IO).launch {
                CashDrawerKick(helper, this@SunmiPrinterHelper).kick()
            }
            // Counted as sent once launched
            anySent = true
        }

        // Either path is enough for success. For example, if SUNMI throws but a network printer is
        // enabled, this returns JOB_SUBMITTED and the SUNMI error is dropped.
        if (anySent) {
            PrintExecutionResult("JOB_SUBMITTED", true, "")
        } else {
            // Failure is reported only when neither path dispatched anything. The SUNMI error, if
            // any, becomes the message, joined with commas.
            PrintExecutionResult("PRINT_FAILED", false, if (errorList.isNotEmpty()) errorList.joinToString(", ") else "")
        }
    }
}
