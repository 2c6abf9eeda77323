package com.aldetra.pos.ui

import com.aldetra.pos.AldetraApp

// ── Create a custom table name and register it on the Server ────────────

/**
 * ส่งคำขอสร้างโต๊ะอาหารชื่อพิเศษ ถ้าการเรียก Backend ล้มเหลว
 * ก็ละข้อผิดพลาดไว้และทำงานต่อ (Offline-safe)
 */
suspend fun MainActivity.createCustomTable(app: AldetraApp, tableName: String) {
    try {
        // Any Exception is swallowed silently, so the caller never learns whether the table was
        // created.
        app.cloudSyncService.createDiningTable(tableName)
    } catch (e: Exception) {
        // ── Offline-first: continue regardless of backend success ───────────
    }
}
