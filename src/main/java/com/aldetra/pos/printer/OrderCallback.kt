/*
 * Receives the Sunmi print service's callbacks for one order and reports its completion once, to
 * both the per-order callback and the helper's shared onOrderPrintCompleted listener. The caller
 * supplies the AtomicBoolean, and the first run result or exception claims it. Any later report is
 * logged and dropped. Returned strings are only logged and never count as completion.
 */
package com.aldetra.pos.printer

import android.util.Log
import com.aldetra.pos.data.model.Order
import woyou.aidlservice.jiuiv5.ICallback
import java.util.concurrent.atomic.AtomicBoolean

class OrderCallback(
    private val hasOrderCompleted: AtomicBoolean,
    private val helper: SunmiPrinterHelper,
    private val order: Order,
    private val onCompletion: ((orderId: String, isSuccess: Boolean, exception: String?) -> Unit)?
): ICallback.Stub() {

    override fun onRunResult(isSuccess: Boolean) {
        // compareAndSet checks and marks in one atomic step, so a run result and an exception
        // arriving on different threads cannot both report completion.
        if (!hasOrderCompleted.compareAndSet(false, true)) {
            Log.w(
                helper.TAG,
                "Duplicate SUNMI Spooler callback ignored: orderId=${order.orderId}, isSuccess=$isSuccess"
            )
            return
        }

        Log.i(
            helper.TAG,
            "SUNMI Spooler callback: orderId=${order.orderId}, isSuccess=$isSuccess"
        )
        onCompletion?.invoke(order.orderId, isSuccess, null)
        helper.onOrderPrintCompleted?.invoke(order.orderId, isSuccess, null)
    }

    override fun onReturnString(result: String?) {
        Log.d(
            helper.TAG,
            "SUNMI Spooler return string: orderId=${order.orderId}, result=$result"
        )
    }

    override fun onRaiseException(
        code: Int,
        msg: String?,
    ) {
        if (!hasOrderCompleted.compareAndSet(false, true)) {
            Log.w(
                helper.TAG,
                "Duplicate SUNMI Spooler exception callback ignored: orderId=${order.orderId}, " +
                        "code=$code, msg=$msg"
            )
            return
        }

        Log.e(
            helper.TAG,
            "SUNMI Spooler exception: orderId=${order.orderId}, code=$code, msg=$msg"
        )
        // An exception is always reported as a failure, with the code and message joined into the
        // error text: code 3 with a null msg gives "Code 3: null".
        onCompletion?.invoke(order.orderId, false, "Code $code: $msg")
        helper.onOrderPrintCompleted?.invoke(
            order.orderId,
            false,
            "Code $code: $msg"
        )
    }
}
