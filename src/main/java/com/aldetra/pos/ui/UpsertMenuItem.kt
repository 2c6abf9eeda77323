/*
 * Saves a menu item to the cloud first, then writes it to the local database whether or not the
 * cloud call worked. The local menu is then re-read to refresh items and categories. A toast says
 * whether the item also reached the cloud.
 */
package com.aldetra.pos.ui

import android.widget.Toast
import com.aldetra.pos.AldetraApp
import com.aldetra.pos.data.local.entity.MenuEntity
import com.aldetra.pos.data.model.MenuItem
import java.util.UUID

suspend fun MainActivity.upsertMenuItem(
    app: AldetraApp,
    existing: MenuItem?,
    name: String,
    category: String,
    priceSatang: Long,
    desc: String,
    available: Boolean
) {
    val cloudResult = app.cloudSyncService.upsertMenuItemOnCloud(
        existing?.id,
        name,
        category,
        priceSatang,
        desc,
        available
    )

    // Fall back to a locally built item when the cloud save failed
    val item = cloudResult.getOrNull() ?: run {
        // Editing reuses the existing id, and a new item gets a random UUID string.
        val localId = existing?.id ?: UUID.randomUUID().toString()
        MenuItem(localId, name, category, priceSatang, desc)
    }

    // Availability comes from the argument rather than from item, on both the cloud and the local
    // path.
    app.database.menuDao().insert(
        MenuEntity(
            id = item.id,
            name = item.name,
            category = item.category,
            priceSatang = item.priceSatang,
            description = item.description,
            isAvailable = available
        )
    )

    // The full menu is re-read after the write so the screen shows the saved item.
    val updatedMenu = menuRepository.getMenuItems()
    applyMenuItemsAndRebuildCategories(updatedMenu)

    if (cloudResult.isSuccess) {
        Toast.makeText(
            this@upsertMenuItem,
            "✅ บันทึกเมนู '${item.name}' ขึ้น Cloud และ POS แล้ว",
            Toast.LENGTH_LONG
        ).show()
    } else {
        val e = cloudResult.exceptionOrNull()
        Toast.makeText(
            this@upsertMenuItem,
            "💾 บันทึกในเครื่อง POS แล้ว (ยังซิงก์ Cloud ไม่สำเร็จ: ${e?.message})",
            Toast.LENGTH_LONG
        ).show()
    }
}
