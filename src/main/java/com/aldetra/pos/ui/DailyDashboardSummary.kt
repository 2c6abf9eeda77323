/*
 * Returns the daily dashboard summary, preferring the cloud copy and falling back to
 * dailyDashboardManager. usedCloudDashboard is only ever set to true here, never reset, so the
 * caller decides its starting value.
 */
package com.aldetra.pos.ui

import com.aldetra.pos.AldetraApp
import com.aldetra.pos.data.local.dashboard.DailyDashboardManager
import kotlin.jvm.internal.Ref.BooleanRef

/**
 * @return สรุปแดชบอร์ดรายวัน — ลองดึงจาก Cloud ก่อน (ต้องมีโทเค็นเครื่อง) ถ้าไม่สำเร็จใช้ [dailyDashboardManager] เดิม
 */
suspend fun MainActivity.loadDailyDashboardSummary(
    kApp: AldetraApp?,
    usedCloudDashboard: BooleanRef
): DailyDashboardManager.DailyDashboardSummary {
    // The cloud fetch is skipped when kApp is null or the terminal token is null or blank.
    val cloudDash = if (
        kApp != null && !kApp.deviceIdentityManager.terminalToken.isNullOrBlank()
    ) {
        kApp.cloudSyncService.fetchCloudDailyDashboard()
    } else {
        null
    }
    val summary: DailyDashboardManager.DailyDashboardSummary
    // A failed cloud result falls through to the local calculation as well.
    if (cloudDash != null && cloudDash.isSuccess) {
        usedCloudDashboard.element = true
        summary = cloudDash.getOrNull()!!
    } else {
        // ── Fallback to standard local summary calculations ──
        summary = dailyDashboardManager.getDailyDashboard()
    }
    return summary
}
