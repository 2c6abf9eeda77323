/*
 * Delivers the final outcome of a Sunmi kitchen ticket job to an optional completion lambda as
 * (jobId, success, error message). The caller supplies the AtomicBoolean, and the first of
 * onRunResult or onRaiseException claims it. Later callbacks for the same job are only logged.
 */
package com.aldetra.pos.printer

import android.util.Log

import java.util.concurrent.atomic.AtomicBoolean

import woyou.aidlservice.jiuiv5.ICallback

class KitchenTicketCallback(
    private val hasTicketCompleted: AtomicBoolean,
    private val helper: SunmiPrinterHelper,
    private val jobId: String,
    private val onCompletion: ((String, Boolean, String?) -> Unit)?
) : ICallback.Stub() {
    override fun onRunResult(isSuccess: Boolean) {
        val claimed = hasTicketCompleted.compareAndSet(false, true)
        if (!claimed) {
            Log.w(helper.TAG, "Duplicate SUNMI Spooler callback ignored: jobId=$jobId, isSuccess=$isSuccess")
            return
        }

        Log.i(helper.TAG, "SUNMI Spooler kitchen callback: jobId=$jobId, isSuccess=$isSuccess")
        // A normal result never carries an error message, even when isSuccess is false.
        onCompletion?.invoke(jobId, isSuccess, null)
    }

    override fun onReturnString(result: String?) {
        Log.d(helper.TAG, "SUNMI Spooler return string: jobId=$jobId, result=$result")
    }

    override fun onRaiseException(code: Int, msg: String?) {
        val claimed = hasTicketCompleted.compareAndSet(false, true)
        if (!claimed) {
            Log.w(helper.TAG, "Duplicate SUNMI Spooler exception callback ignored: jobId=$jobId, code=$code, msg=$msg")
            return
        }

        Log.e(helper.TAG, "SUNMI Spooler kitchen exception: jobId=$jobId, code=$code, msg=$msg")
        // An exception always reports success as false; for example, code 3 with a null msg yields
        // "Code 3: null".
        onCompletion?.invoke(jobId, false, "Code $code: $msg")
    }
}
