/*
 * Fetches the store's dining table labels from the cloud, caches them in shared preferences and
 * rebuilds the table spinner list. The user's current choice is kept when it is still present. An
 * empty or failed fetch, or any exception, leaves both the cache and the spinner untouched.
 */
package com.aldetra.pos.ui

import android.content.Context
import com.aldetra.pos.AldetraApp

suspend fun MainActivity.syncDiningTables(app: AldetraApp) {
    try {
        val tablesResult = app.cloudSyncService.fetchDiningTables(app.deviceIdentityManager.storeId)
        if (tablesResult.isSuccess) {
            val tables = tablesResult.getOrNull() ?: emptyList()
            // An empty list skips every update, so the spinner never ends up holding only the
            // takeaway and custom options.
            if (tables.isNotEmpty()) {
                // Save to local storage so user gets updated list
                getSharedPreferences("aldetra_table_prefs", Context.MODE_PRIVATE)
                    .edit()
                    .putStringSet("cached_tables", tables.toSet())
                    .apply()

                // Apply to Spinner dynamic data
                val currentSelected = binding.spinnerTable.selectedItem?.toString()
                
                tableSpinnerList.clear()
                tables.forEach { tableLabel ->
                    val fullLabel = if (tableLabel.startsWith("โต๊ะ")) tableLabel else "โต๊ะ $tableLabel"
                    tableSpinnerList.add(fullLabel)
                }
                tableSpinnerList.add(OPTION_TAKEAWAY)
                tableSpinnerList.add(OPTION_CUSTOM_TABLE)
                tableSpinnerAdapter.notifyDataSetChanged()
                
                // Restore prior selection if it still exists in list
                if (currentSelected != null && tableSpinnerList.contains(currentSelected)) {
                    val selectedIndex = tableSpinnerList.indexOf(currentSelected)
                    binding.spinnerTable.setSelection(selectedIndex)
                }
            }
        }
    } catch (e: Exception) {
        // Fallback gracefully: maintain current or cached local list
    }
}
