/*
 * Handles the printer service's answer to the line wrap step of a kitchen ticket. On success it
 * requests a paper cut and passes the ticket callback along, so the cut's own result completes the
 * job. On failure it forwards the result straight to that callback. A caller-supplied
 * AtomicBoolean lets only the first answer act, whether it arrives through onRunResult or
 * onRaiseException; later deliveries are logged and dropped.
 */
package com.aldetra.pos.printer

import android.os.RemoteException
import android.util.Log

import java.util.concurrent.atomic.AtomicBoolean

import woyou.aidlservice.jiuiv5.ICallback
import woyou.aidlservice.jiuiv5.IWoyouService

// Cuts the paper once line wrapping succeeds; otherwise reports the failure to the ticket callback
class KitchenLineWrapCallback(
    private val hasLineWrapHandled: AtomicBoolean,
    private val helper: SunmiPrinterHelper,
    private val jobId: String,
    private val service: IWoyouService,
    private val ticketCallback: KitchenTicketCallback
) : ICallback.Stub() {
    override fun onRunResult(isSuccess: Boolean) {
        // compareAndSet only flips the flag from false, so a repeated result, or a result followed
        // by an exception, cannot cut twice or report twice.
        if (!hasLineWrapHandled.compareAndSet(false, true)) {
            Log.w(helper.TAG, "Duplicate lineWrap callback ignored for kitchen ticket jobId=$jobId")
            return
        }
        if (isSuccess) {
            try {
                service.cutPaper(ticketCallback)
            } catch (e: RemoteException) {
                Log.e(helper.TAG, "RemoteException calling cutPaper from lineWrap callback", e)
                // A local RemoteException goes down the same path as a printer exception, with
                // code -1, so the job still gets a final result.
                ticketCallback.onRaiseException(-1, e.message)
            }
        } else {
            Log.e(helper.TAG, "lineWrap reported failure (isSuccess=false) for kitchen ticket jobId=$jobId; cutPaper aborted")
            ticketCallback.onRunResult(false)
        }
    }

    override fun onReturnString(result: String?) {
        // No-op for lineWrap callbacks
    }

    override fun onRaiseException(code: Int, msg: String?) {
        val claimed = hasLineWrapHandled.compareAndSet(false, true)
        if (!claimed) {
            Log.w(helper.TAG, "Duplicate lineWrap exception callback ignored for kitchen ticket jobId=$jobId")
            return
        }

        Log.e(helper.TAG, "lineWrap reported onRaiseException code=$code msg=$msg for kitchen ticket jobId=$jobId; cutPaper aborted")
        ticketCallback.onRaiseException(code, msg)
    }
}
