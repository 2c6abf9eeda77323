/*
 * Passes the counted satang and notes to the activity's shiftManager to close the shift.
 */
package com.aldetra.pos.ui

suspend fun closedShift(activity: MainActivity, countedSatang: Long, notes: String) = activity.shiftManager.closeShift(countedSatang, notes)
