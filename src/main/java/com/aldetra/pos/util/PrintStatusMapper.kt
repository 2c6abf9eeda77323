/*
 * Turns raw print-status and cloud-sync-status strings into UiBadge values for display, each
 * carrying a Thai label, a color resource id and a normalized status code. Both mappers are
 * stateless and match exact, case-sensitive strings. They fold null and empty input into a default
 * state, and they pass any unrecognized value through in a fallback badge.
 */
package com.aldetra.pos.util

import com.aldetra.pos.R

/**
 * Mapper แปลงค่า String Print Status และ Sync Status
 * ให้เป็น Human-Readable Thai Label และสีประจำสถานะ
 */
object PrintStatusMapper {

    /**
     * statusCode holds the default code rather than the raw value when the input is null or empty,
     * so callers can compare it without null checks.
     */
    data class UiBadge(
        val text: String,
        val colorResId: Int,
        val statusCode: String
    )

    /**
     * แปลง Print Status
     */
    fun mapPrintStatus(status: String?, printCount: Int): UiBadge {
        /**
         * The suffix shows the count only above one: printCount 3 appends the count of 3, while 0
         * or 1 adds nothing. Only the printed, submitted and unconfirmed labels use it, not the
         * failed one.
         */
        val copyCountText = if (printCount > 1) " (พิมพ์ $printCount ครั้ง)" else ""
        /**
         * Matching is exact, so a lower-case "printed" falls to the else branch, which puts the
         * raw value into the label and keeps it as statusCode.
         */
        return when (status) {
            "PRINT_CONFIRMED", "PRINTED" -> UiBadge(
                text = "พิมพ์แล้ว$copyCountText",
                colorResId = R.color.status_connected,
                statusCode = status
            )
            "JOB_SUBMITTED" -> UiBadge(
                text = "ส่งงานพิมพ์แล้ว$copyCountText",
                colorResId = R.color.secondary,
                statusCode = status
            )
            "PRINT_FAILED" -> UiBadge(
                text = "พิมพ์ไม่สำเร็จ",
                colorResId = R.color.status_disconnected,
                statusCode = status
            )
            "PRINT_UNCONFIRMED" -> UiBadge(
                text = "พิมพ์แล้ว (ไม่ยืนยัน)$copyCountText",
                colorResId = R.color.status_warning,
                statusCode = status
            )
            "NOT_PRINTED", "", null -> UiBadge(
                text = "ยังไม่พิมพ์",
                colorResId = R.color.text_muted,
                statusCode = "NOT_PRINTED"
            )
            else -> UiBadge(
                text = "ไม่ทราบสถานะ ($status)",
                colorResId = R.color.text_muted,
                statusCode = status ?: "UNKNOWN"
            )
        }
    }

    /**
     * แปลง Cloud Sync Status
     */
    fun mapSyncStatus(status: String?): UiBadge {
        // A null or empty sync status is reported as PENDING_SYNC with that state's label and
        // color, so a record with no status reads as awaiting sync. Unknown values also get the
        // warning color.
        return when (status) {
            "SYNCED" -> UiBadge(
                text = "ซิงก์ Cloud แล้ว",
                colorResId = R.color.status_connected,
                statusCode = status
            )
            "PENDING_SYNC" -> UiBadge(
                text = "รอซิงก์ Cloud",
                colorResId = R.color.status_warning,
                statusCode = status
            )
            "SYNC_FAILED" -> UiBadge(
                text = "ซิงก์ล้มเหลว",
                colorResId = R.color.status_disconnected,
                statusCode = status
            )
            "SYNCING" -> UiBadge(
                text = "กำลังซิงก์...",
                colorResId = R.color.secondary,
                statusCode = status
            )
            "", null -> UiBadge(
                text = "รอซิงก์ Cloud",
                colorResId = R.color.status_warning,
                statusCode = "PENDING_SYNC"
            )
            else -> UiBadge(
                text = "ซิงก์: $status",
                colorResId = R.color.status_warning,
                statusCode = status ?: "UNKNOWN"
            )
        }
    }
}
