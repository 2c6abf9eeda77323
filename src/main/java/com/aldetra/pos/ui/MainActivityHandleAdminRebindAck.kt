/*
 * Acknowledges a pending terminal rebind operation, then refreshes the admin rebind views from the
 * identity manager's stored state.
 */
package com.aldetra.pos.ui

import android.widget.Button
import android.widget.TextView
import androidx.core.view.isVisible

import com.aldetra.pos.data.local.device.DeviceIdentityManager
import com.aldetra.pos.data.sync.TerminalRebindManager

internal suspend fun MainActivity.handleAdminRebindAck(
    rebindManager: TerminalRebindManager,
    opIdToAck: String,
    idMgr: DeviceIdentityManager,
    tvIdentitySummary: TextView,
    tvPendingNotice: TextView,
    tvLiveStatus: TextView,
    btnExecute: Button,
) {
    try {
        val ackResult = rebindManager.acknowledgeRebind(opIdToAck)
        // The label and summary are refreshed whether or not the ack succeeded, so the UI matches
        // what the manager stored.
        lastRebindUiStatusLabel = mapStateToShortLabel(idMgr.getRebindState(), idMgr.getRebindNeedsAck())
        tvIdentitySummary.text = formatRebindUiSummary(idMgr)

        if (ackResult.success) {
            tvPendingNotice.isVisible = false
            tvLiveStatus.text = "สถานะ: Success (ยืนยัน ACK สำเร็จสมบูรณ์)"
            startupRecoveryStatusMessage = null
        } else {
            // On failure the pending notice is left as it was, and the terminal token is redacted
            // from the shown message.
            tvLiveStatus.text = "สถานะ: Pending ACK (${TerminalRebindManager.redactSecrets(ackResult.message, idMgr.getTerminalToken())})"
        }
    } finally {
        // The finally block clears the in-progress flag and re-enables the button even if the ack
        // call throws, so the screen does not stay locked.
        isRebindUiInProgress = false
        btnExecute.isEnabled = true
    }
}
