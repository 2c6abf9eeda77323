/*
 * Marks a chosen member coupon as used through the cloud sync service and shows a toast telling
 * the user whether it worked.
 */
package com.aldetra.pos.ui

import android.widget.Toast
import com.aldetra.pos.AldetraApp
import com.aldetra.pos.data.sync.CloudSyncService

/**
 * Member coupon use helper — mark a chosen coupon consumed.
 */

suspend fun MainActivity.useMemberCoupon(app: AldetraApp, chosen: CloudSyncService.CrmCouponInfo) {
    // Only the coupon code is sent; the name is used only in the success toast.
    val result = app.cloudSyncService.useCrmCoupon(chosen.code)
    if (result.isSuccess) {
        Toast.makeText(this, "✅ ใช้คูปอง '${chosen.name}' เรียบร้อยแล้ว", Toast.LENGTH_SHORT).show()
    } else {
        Toast.makeText(this, "❌ ใช้คูปองไม่สำเร็จ: ${result.exceptionOrNull()?.message}", Toast.LENGTH_SHORT).show()
    }
}
