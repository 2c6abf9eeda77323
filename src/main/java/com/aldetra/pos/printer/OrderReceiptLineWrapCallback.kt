/*
 * Handles the printer service's answer to the line wrap step of an order receipt. Success triggers
 * cutPaper with the order callback, so the cut's result finishes the job. A false result or an
 * exception is passed to the order callback directly, and no cut is requested. The AtomicBoolean
 * shared with the caller lets only the first answer act, whichever method delivers it.
 */
package com.aldetra.pos.printer

import android.os.RemoteException
import android.util.Log

import com.aldetra.pos.data.model.Order

import java.util.concurrent.atomic.AtomicBoolean

import woyou.aidlservice.jiuiv5.ICallback
import woyou.aidlservice.jiuiv5.IWoyouService

// Cuts the paper once line wrapping of the order receipt succeeds; otherwise reports the failure to the order callback
class OrderReceiptLineWrapCallback(
    private val hasOrderLineWrapHandled: AtomicBoolean,
    private val helper: SunmiPrinterHelper,
    private val order: Order,
    private val service: IWoyouService,
    private val orderCallback: OrderCallback
) : ICallback.Stub() {
    override fun onRunResult(isSuccess: Boolean) {
        if (!hasOrderLineWrapHandled.compareAndSet(false, true)) {
            Log.w(helper.TAG, "Duplicate lineWrap callback ignored for order ${order.orderId}")
            return
        }
        if (isSuccess) {
            try {
                // The order callback receives cutPaper's result, so the caller hears success only
                // after the cut, not after the wrap.
                service.cutPaper(orderCallback)
            } catch (e: RemoteException) {
                Log.e(helper.TAG, "RemoteException calling cutPaper from lineWrap callback", e)
                // Code -1 routes a local binder failure through the same exception path the
                // printer uses.
                orderCallback.onRaiseException(-1, e.message)
            }
        } else {
            Log.e(helper.TAG, "lineWrap reported failure (isSuccess=false) for order ${order.orderId}; cutPaper aborted")
            // The flag is already set here, so a late exception for this same step is ignored
            // rather than reported a second time.
            orderCallback.onRunResult(false)
        }
    }

    override fun onReturnString(result: String?) {
        // No-op for lineWrap callbacks
    }

    override fun onRaiseException(code: Int, msg: String?) {
        val claimed = hasOrderLineWrapHandled.compareAndSet(false, true)
        if (!claimed) {
            Log.w(helper.TAG, "Duplicate lineWrap exception callback ignored for order ${order.orderId}")
            return
        }

        Log.e(helper.TAG, "lineWrap reported onRaiseException code=$code msg=$msg for order ${order.orderId}; cutPaper aborted")
        orderCallback.onRaiseException(code, msg)
    }
}
