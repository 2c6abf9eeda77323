/*
 * Two ways to pull the menu from the cloud through menuRepository.syncMenuWithCloud. The first
 * reads the store id from an input field and refuses a blank one; on success it reloads the menu
 * and reports how many items came back. The second takes a store code directly. On success it
 * applies the repository's menu and rebuilds the categories, and it refreshes the dining tables
 * whatever the result.
 */
package com.aldetra.pos.ui

import android.widget.EditText
import android.widget.Toast
import com.aldetra.pos.AldetraApp

/**
 * ดึงข้อมูลเมนูจาก Cloud ตามชื่อร้านค้า แล้วโหลดเมนูในหน้าจอใหม่
 */
suspend fun MainActivity.syncMenuFromCloud(etStoreName: EditText, app: com.aldetra.pos.AldetraApp) {
    val storeId = etStoreName.text.toString().trim()
    if (storeId.isBlank()) {
        Toast.makeText(this@syncMenuFromCloud, "กรุณาระบุชื่อร้านค้าก่อนซิงก์เมนู", Toast.LENGTH_SHORT).show()
        return
    }

    val result = menuRepository.syncMenuWithCloud(app.cloudSyncService, storeId)
    if (result.isSuccess) {
        // The count falls back to 0 when the success value is null.
        val count = result.getOrNull()?.size ?: 0
        loadMenuData()
        Toast.makeText(this@syncMenuFromCloud, "ซิงก์เมนูสำเร็จ: พบ $count รายการจาก Cloud ($storeId)", Toast.LENGTH_LONG).show()
    } else {
        val err = result.exceptionOrNull()?.message ?: "ไม่ทราบสาเหตุ"
        Toast.makeText(this@syncMenuFromCloud, "ซิงก์เมนูล้มเหลว: $err", Toast.LENGTH_LONG).show()
    }
}

suspend fun MainActivity.syncMenuFromCloud(app: AldetraApp, storeCode: String) {
    val syncResult = menuRepository.syncMenuWithCloud(app.cloudSyncService, storeCode)
    if (syncResult.isSuccess) {
        applyMenuItemsAndRebuildCategories(menuRepository.getMenuItems())
    }
    // This runs even when the menu sync failed.
    syncDiningTables()
    if (syncResult.isSuccess) {
        Toast.makeText(this, "🔄 ซิงก์เมนูและการตั้งค่าจาก Web Portal เรียบร้อย!", Toast.LENGTH_SHORT).show()
    } else {
        val err = syncResult.exceptionOrNull()?.message ?: "ไม่ทราบสาเหตุ"
        Toast.makeText(this, "ซิงก์เมนูล้มเหลว: $err", Toast.LENGTH_LONG).show()
    }
}
