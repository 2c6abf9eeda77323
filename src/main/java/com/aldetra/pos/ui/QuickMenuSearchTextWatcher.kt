package com.aldetra.pos.ui

import android.text.Editable
import android.text.TextWatcher
import android.widget.ArrayAdapter
import com.aldetra.pos.data.model.MenuItem
import com.aldetra.pos.util.MoneyUtil

/**
 * TextWatcher สำหรับ filter เมนูอาหารใน dialog ค้นหาเมนูด่วนแบบ real-time
 *
 *   • ค้นหาจาก name, nameEn, nameZh, category (case-insensitive)
 *   • อัปเดต [filteredItems] (list ภายใน dialog) ทุกครั้งที่ตัวอักษรเปลี่ยน
 *   • ส่ง display strings ไปยัง [displayAdapter] เพื่อรีเฟรช ListView
 */
class QuickMenuSearchTextWatcher(
    /** Mutable list ที่ dialog ใช้แสดงผล — ฝั่งนี้จะ clear+addAll ทุกครั้ง */
    private val filteredItems: MutableList<MenuItem>,
    /** Activity host — ใช้ allMenuItemsCache สำหรับ filter source */
    private val activity: MainActivity,
    /** ArrayAdapter ของ ListView ใน dialog — จะ notifyDataSetChanged ทุกครั้ง */
    private val displayAdapter: ArrayAdapter<String>
) : TextWatcher {

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

    override fun afterTextChanged(s: Editable?) {
        // A null Editable becomes an empty query, which falls into the blank branch and shows the
        // whole cache. Trimming and lowercasing make the match case-insensitive and ignore edge
        // spaces.
        val query = s?.toString()?.trim()?.lowercase() ?: ""
        // Clear before refilling so the list holds only the matches for the current query, not the
        // previous one.
        filteredItems.clear()

        if (query.isBlank()) {
            // ── ไม่มี query → แสดงเมนูทั้งหมด ─────────────────────────
            filteredItems.addAll(activity.allMenuItemsCache)
        } else {
            // ── ค้นจาก name, nameEn, nameZh, category ────────────────
            filteredItems.addAll(
                activity.allMenuItemsCache.filter { item ->
                    item.name.lowercase().contains(query) ||
                    item.nameEn.lowercase().contains(query) ||
                    item.nameZh.lowercase().contains(query) ||
                    item.category.lowercase().contains(query)
                }
            )
        }

        // ── อัปเดต ListView ────────────────────────────────────────────
        displayAdapter.clear()
        // Rows are built from filteredItems in order, so adapter position i is filteredItems[i].
        displayAdapter.addAll(
            filteredItems.map { item ->
                "${item.name}  —  ${MoneyUtil.formatSatangWithCurrency(item.priceSatang)}"
            }
        )
        displayAdapter.notifyDataSetChanged()
    }
}
