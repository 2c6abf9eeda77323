/*
 * Submits an admin terminal rebind with a provisioning key and reason, then maps the manager's
 * result onto the pending notice, the live status and the reason field. The key field is cleared
 * before the rebind call. The status label and summary are refreshed from the identity manager
 * after it. The in-progress flag and the execute button are reset in a finally block, so they
 * recover even if the call throws.
 */
package com.aldetra.pos.ui

import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.core.view.isVisible

import com.aldetra.pos.data.local.device.DeviceIdentityManager
import com.aldetra.pos.data.sync.TerminalRebindManager

internal suspend fun MainActivity.handleAdminRebindSubmit(
    etProvisioningKey: EditText,
    rebindManager: TerminalRebindManager,
    enteredKey: String,
    effectiveReason: String,
    idMgr: DeviceIdentityManager,
    tvIdentitySummary: TextView,
    tvPendingNotice: TextView,
    tvLiveStatus: TextView,
    etReason: EditText,
    btnExecute: Button,
) {
    try {
        etProvisioningKey.setText("") // Clear the entered provisioning key from the field

        val result = rebindManager.rebindTerminal(
            enteredKey,
            reason = effectiveReason
        )
        // This refresh runs before branching, so the summary reflects whatever state the rebind
        // call wrote, including on failure.
        lastRebindUiStatusLabel = mapStateToShortLabel(idMgr.getRebindState(), idMgr.getRebindNeedsAck())
        tvIdentitySummary.text = formatRebindUiSummary(idMgr)

        when (result) {
            is TerminalRebindManager.RebindResult.Success -> {
                // A success without a completed ack means the token is saved but the operation
                // still awaits acknowledgement, so the notice stays visible with its operation ID.
                if (result.ackCompleted) {
                    tvPendingNotice.isVisible = false
                    tvLiveStatus.text = "สถานะ: Success (Rebind และยืนยัน ACK สำเร็จสมบูรณ์)"
                    startupRecoveryStatusMessage = null
                } else {
                    tvPendingNotice.isVisible = true
                    tvPendingNotice.text = "⏳ บันทึก Token สำเร็จ แต่รอส่งยืนยัน ACK (Operation ID: ${result.operationId})"
                    tvLiveStatus.text = "สถานะ: Pending ACK (บันทึก Token แล้ว รอส่งยืนยัน ACK)"
                }
            }
            is TerminalRebindManager.RebindResult.Expired -> {
                tvPendingNotice.isVisible = true
                // Shows "-" when no expired operation ID is stored.
                tvPendingNotice.text = "⌛ รายการเดิมหมดเวลา 15 นาที (กักกัน Operation ID: ${idMgr.expiredRebindOpId ?: "-"})"
                tvLiveStatus.text = "สถานะ: Expired (หมดเวลา 15 นาที — กรุณากดเริ่มใหม่หากต้องการสร้าง Operation ใหม่)"
                etReason.isEnabled = true // Allow clean retry to start fresh
            }
            is TerminalRebindManager.RebindResult.NetworkError -> {
                tvPendingNotice.isVisible = true
                tvPendingNotice.text = "🔄 การเชื่อมต่อขัดข้อง (เก็บ Pending Operation ID: ${result.pendingOpId} ไว้กู้คืน)"
                tvLiveStatus.text = "สถานะ: Pending Recovery (การเชื่อมต่อขัดข้อง กดลองใหม่เพื่อใช้ Operation ID เดิม)"
                etReason.isEnabled = false // Lock editing till recovery
            }
            else -> {
                // Any other result shows its message with the entered key, the returned token and
                // the stored terminal token redacted.
                tvLiveStatus.text = "สถานะ: Failed (${TerminalRebindManager.redactSecrets(result.message, enteredKey, result.token, idMgr.getTerminalToken())})"
            }
        }
    } finally {
        isRebindUiInProgress = false
        btnExecute.isEnabled = true
    }
}
