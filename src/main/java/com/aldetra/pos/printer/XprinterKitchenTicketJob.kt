/*
 * Prints one kitchen ticket through the network helper's single-argument print call and reports
 * whether it worked as a Boolean. The payload is built from the order and the given items with no
 * station name. Failures are logged against the helper's ipAddress and port and shown to staff as
 * a long toast on the main thread.
 */
package com.aldetra.pos.printer

import android.os.Handler
import android.os.Looper
import android.util.Log
import android.widget.Toast

import com.aldetra.pos.data.model.CartItem
import com.aldetra.pos.data.model.Order
import kotlin.coroutines.cancellation.CancellationException

// Prints the kitchen ticket to the network printer's configured address
class XprinterKitchenTicketJob(
    private val order: Order,
    private val jobId: String,
    private val claimId: String,
    private val isReprint: Boolean,
    private val reprintCount: Int,
    private val round: Int,
    private val itemsToPrint: List<CartItem>,
    private val networkHelper: EscPosNetworkPrinterHelper,
    private val helper: SunmiPrinterHelper
) {
    suspend operator fun invoke(): Boolean {
        return try {
            val payload = ReceiptRenderer.buildKitchenTicketPayload(
                order, jobId, claimId, isReprint, reprintCount, round, itemsToPrint
            )
            val printResult = networkHelper.printKitchenTicket(payload)
            // A failed Result is not thrown; it is only logged and toasted here, then turned into
            // false below.
            printResult.exceptionOrNull()?.let {
                Log.e(helper.TAG, "Xprinter kitchen print failed (${networkHelper.ipAddress}:${networkHelper.port})", it)
                Handler(Looper.getMainLooper()).post {
                    Toast.makeText(helper.context, "⚠️ เครื่องพิมพ์ครัว (${networkHelper.ipAddress}) พิมพ์ไม่สำเร็จ: ${it.message}", Toast.LENGTH_LONG).show()
                }
            }
            // This is true only when the Result is a success.
            printResult.isSuccess
        } catch (t: Throwable) {
            // Cancellation is rethrown so coroutine cancellation still propagates. Any other
            // throwable, such as one from payload building, becomes false.
            if (t is CancellationException) throw t
            Log.e(helper.TAG, "Failed printing kitchen ticket to Xprinter", t)
            false
        }
    }
}
