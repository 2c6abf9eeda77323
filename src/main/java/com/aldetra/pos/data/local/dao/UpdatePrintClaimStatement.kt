/*
 * Shared UPDATE that records one order's remote print job id, active print claim id and payment
 * status, with orderId bound last.
 */
package com.aldetra.pos.data.local.dao

import androidx.room.RoomDatabase
import androidx.room.SharedSQLiteStatement

class UpdatePrintClaimStatement(
  database: RoomDatabase,
) : SharedSQLiteStatement(database) {
  public override fun createQuery(): String = "UPDATE orders SET remotePrintJobId = ?, activePrintClaimId = ?, paymentStatus = ? WHERE orderId = ?"
}
