/*
 * Looks up a CRM member through cloudSyncService. A found member becomes activeCrmMember and its
 * details dialog opens, while a failed lookup shows the error in a long Toast.
 */
package com.aldetra.pos.ui

import android.widget.Toast
import com.aldetra.pos.AldetraApp

/**
 * ค้นหาสมาชิก CRM ผ่าน Cloud แล้วตั้งเป็นสมาชิกที่ใช้งานอยู่และเปิด [showMemberDetailsDialog]
 */
suspend fun MainActivity.lookupCrmMemberAndShow(
    app: AldetraApp,
    searchQuery: String
) {
    val result = app.cloudSyncService.lookupCrmMember(searchQuery)
    // A success that carries null does nothing: no member is set and no message appears.
    result.fold(
        onSuccess = { member ->
            if (member != null) {
                activeCrmMember = member
                showMemberDetailsDialog(member)
            }
        },
        onFailure = { error ->
            Toast.makeText(
                this,
                "❌ ไม่พบข้อมูลสมาชิก: ${error.message}",
                Toast.LENGTH_LONG
            ).show()
        }
    )
}
