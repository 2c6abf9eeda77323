package com.aldetra.pos.ui

/**
 * The counted cash is passed in satang, not baht.
 */
private suspend fun closedShift(activity: MainActivity, countedSatang: Long, notes: String) = activity.shiftManager.closeShift(countedSatang, notes)
