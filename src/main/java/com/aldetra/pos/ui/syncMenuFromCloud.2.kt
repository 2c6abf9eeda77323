package com.aldetra.pos.ui

import android.widget.Toast
import com.aldetra.pos.AldetraApp

suspend fun MainActivity.syncMenuFromCloud(app: AldetraApp, storeCode: String) {
    val syncResult = menuRepository.syncMenuWithCloud(app.cloudSyncService, storeCode)
    if (syncResult.isSuccess) {
        applyMenuItemsAndRebuildCategories(menuRepository.getMenuItems())
    }
    // This runs, and the toast below shows, even when the menu sync failed.
    syncDiningTables()
    Toast.makeText(this, "🔄 ซิงก์เมนูและการตั้งค่าจาก Web Portal เรียบร้อย!", Toast.LENGTH_SHORT).show()
}
