/*
 * Deletes all locally stored offline order history, then all shifts.
 */
package com.aldetra.pos.ui

import com.aldetra.pos.AldetraApp

suspend fun clearRemoteData(app: AldetraApp) {
    app.database.orderDao().clearAllOfflineOrderHistory()
    app.database.shiftDao().clearAllShifts()
}
