/*
 * Shows a long toast with the CRM points credited and the member's name; recordCrmPurchase calls
 * it on the main thread.
 */
package com.aldetra.pos.ui

import android.widget.Toast
import com.aldetra.pos.data.sync.CloudSyncService

internal fun MainActivity.showCrmPointsToast(
    pts: Int,
    crmMemberToCredit: CloudSyncService.CrmMemberInfo
) {
    Toast.makeText(
        this@showCrmPointsToast,
        "🎉 สะสมแต้ม CRM +$pts พอยท์ ให้คุณ ${crmMemberToCredit.name} เรียบร้อย!",
        Toast.LENGTH_LONG
    ).show()
}
