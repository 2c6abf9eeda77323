/*
 * Writes one print-job journal row into local_print_job_journal, putting each entity field into
 * one of nineteen positional parameters in column order. With INSERT OR ABORT, a row that breaks a
 * constraint makes the insert fail instead of replacing the existing row.
 */
package com.aldetra.pos.data.local.dao

import androidx.room.EntityInsertionAdapter
import androidx.room.RoomDatabase
import androidx.sqlite.db.SupportSQLiteStatement
import com.aldetra.pos.data.local.entity.QrPrintJobJournalEntity

open class QrPrintJobJournalInsertAdapter(
  database: RoomDatabase,
) : EntityInsertionAdapter<QrPrintJobJournalEntity>(database) {
  protected override fun createQuery(): String = "INSERT OR ABORT INTO `local_print_job_journal` (`jobId`,`claimId`,`orderId`,`orderNumber`,`tableNumber`,`storeCode`,`branchId`,`terminalId`,`deviceInstallationId`,`isReprint`,`reprintCount`,`attemptCount`,`localStage`,`pendingReportOutcome`,`lastErrorCode`,`lastErrorMessage`,`manualReason`,`claimedAtTimestamp`,`updatedAtTimestamp`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

  /**
   * Indexes 1 to 19 match the column list in createQuery one for one, so adding or reordering a
   * column means changing both places together.
   */
  protected override fun bind(statement: SupportSQLiteStatement, entity: QrPrintJobJournalEntity) {
    statement.bindString(1, entity.jobId)
    statement.bindString(2, entity.claimId)
    statement.bindString(3, entity.orderId)
    statement.bindString(4, entity.orderNumber)
    statement.bindString(5, entity.tableNumber)
    statement.bindString(6, entity.storeCode)
    statement.bindString(7, entity.branchId)
    statement.bindString(8, entity.terminalId)
    statement.bindString(9, entity.deviceInstallationId)
    // The boolean is stored as an integer: 1 for true, 0 for false.
    val _tmp: Int = if (entity.isReprint) 1 else 0
    statement.bindLong(10, _tmp.toLong())
    statement.bindLong(11, entity.reprintCount.toLong())
    statement.bindLong(12, entity.attemptCount.toLong())
    statement.bindString(13, entity.localStage)
    // The four optional text fields bind SQL NULL when absent, because bindString takes only a
    // non-null value; the required text fields are bound directly.
    val _pendingReportOutcome: String? = entity.pendingReportOutcome
    if (_pendingReportOutcome == null) {
      statement.bindNull(14)
    } else {
      statement.bindString(14, _pendingReportOutcome)
    }
    val _lastErrorCode: String? = entity.lastErrorCode
    if (_lastErrorCode == null) {
      statement.bindNull(15)
    } else {
      statement.bindString(15, _lastErrorCode)
    }
    val _lastErrorMessage: String? = entity.lastErrorMessage
    if (_lastErrorMessage == null) {
      statement.bindNull(16)
    } else {
      statement.bindString(16, _lastErrorMessage)
    }
    val _manualReason: String? = entity.manualReason
    if (_manualReason == null) {
      statement.bindNull(17)
    } else {
      statement.bindString(17, _manualReason)
    }
    // Both timestamps are stored as raw long values with no conversion.
    statement.bindLong(18, entity.claimedAtTimestamp)
    statement.bindLong(19, entity.updatedAtTimestamp)
  }
}
