/*
 * Computes the shift summary on the IO dispatcher, then shows the close-shift dialog with it back
 * on the caller's context.
 */
package com.aldetra.pos.ui

import com.aldetra.pos.data.local.entity.PosShiftEntity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun handleShiftCloseSummary(activity: MainActivity, shift: PosShiftEntity) {
    val summary = withContext(Dispatchers.IO) {
        calculateShiftSummary(activity, shift)
    }
    activity.showCloseShiftDialog(shift, summary)
}
