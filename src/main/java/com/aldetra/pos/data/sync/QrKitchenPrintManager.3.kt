package com.aldetra.pos.data.sync

import com.aldetra.pos.data.local.dao.OrderDao
import com.aldetra.pos.data.local.device.DeviceIdentityManager
import com.aldetra.pos.data.local.entity.PrintAttemptLogEntity
import com.aldetra.pos.data.local.entity.QrPrintJobJournalEntity
import com.aldetra.pos.printer.SunmiPrinterHelper
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class QrKitchenPrintManager(
    private val orderDao: OrderDao,
    private val printerHelper: SunmiPrinterHelper,
    private val deviceIdentityManager: DeviceIdentityManager,
    private val scope: CoroutineScope
) {

    suspend fun recoverInterruptedJournalsOnStartup(): List<QrPrintJobJournalEntity> = withContext(Dispatchers.IO) {
        try {
            // Stale journals are cleared only while the printer reports connected; errors here are
            // ignored and recovery continues.
            if (printerHelper.isConnected()) {
                orderDao.clearStalePreClaimAndDisconnectedJournals()
            }
        } catch (t: Throwable) { }

        // One timestamp is shared by every journal and log written in this run.
        val now = System.currentTimeMillis()

        val unresolved = orderDao.getUnresolvedPrintJobJournals()
        val recoveredResolvedJournals = mutableListOf<QrPrintJobJournalEntity>()
        
        val unresolvedPreClaim = unresolved.filter { it.localStage == "PRE_CLAIM" }
        // With more than one pending pre-claim, none is trusted to resume; every one is closed as
        // OUTCOME_UNKNOWN.
        if (unresolvedPreClaim.size > 1) {
            for (journal in unresolvedPreClaim) {
                orderDao.updatePrintJobJournalStage(
                    journalId = journal.jobId,
                    localStage = "OUTCOME_UNKNOWN",
                    localStatus = "UNKNOWN",
                    errorCode = "MULTIPLE_PRE_CLAIM_INTENTS",
                    errorMessage = "พบเจตนารับงานพิมพ์ค้างมากกว่า 1 รายการ (${unresolvedPreClaim.size}) — ระงับการทำงานเพื่อความปลอดภัย",
                    resolvedAt = now
                )
            }
        } else if (unresolvedPreClaim.size == 1) {
            val journal = unresolvedPreClaim.first()
            val activeStoreId = deviceIdentityManager.storeId
            val activeBranchId = deviceIdentityManager.branchId
            val activeTerminalId = deviceIdentityManager.terminalId
            val activeInstallationId = deviceIdentityManager.installationId

            // A single pre-claim is closed only when any identity field differs from this device;
            // if all match, it stays unresolved and is returned unchanged below.
            if (journal.storeCode != activeStoreId ||
                journal.branchId != activeBranchId ||
                journal.terminalId != activeTerminalId ||
                journal.deviceInstallationId != activeInstallationId) {
                orderDao.updatePrintJobJournalStage(
                    journalId = journal.jobId,
                    localStage = "OUTCOME_UNKNOWN",
                    localStatus = "UNKNOWN",
                    errorCode = "IDENTITY_MISMATCH",
                    errorMessage = "Pre-claim identity (${journal.terminalId}/${journal.deviceInstallationId}) mismatches active terminal ($activeTerminalId/$activeInstallationId)",
                    resolvedAt = now
                )
            }
        }

        // Reloaded so the pre-claim stage changes above are seen before the per-stage pass.
        val refreshedUnresolved = orderDao.getUnresolvedPrintJobJournals()
        for (journal in refreshedUnresolved) {
            // DISPATCH_INTENT and SPOOLER_SUBMITTED mean the print may already have reached the
            // printer, so the outcome is marked UNKNOWN and the order PRINT_UNCONFIRMED instead of
            // being reprinted automatically.
            when (journal.localStage) {
                "DISPATCH_INTENT", "SPOOLER_SUBMITTED" -> {
                    // Crash after the dispatch intent was recorded: mark the outcome UNKNOWN
                    // and suppress automatic reprint.
                    val errMsg = "พบงานพิมพ์ค้างหลังบันทึกเจตนาส่งพิมพ์ (${journal.localStage}) — จัดสถานะเป็น UNKNOWN และระงับการพิมพ์ซ้ำอัตโนมัติ"
                    orderDao.updatePrintJobJournalStage(
                        journalId = journal.jobId,
                        localStage = "OUTCOME_UNKNOWN",
                        localStatus = "UNKNOWN",
                        errorCode = "CRASH_AFTER_DISPATCH_INTENT",
                        errorMessage = errMsg,
                        resolvedAt = now
                    )
                    orderDao.updatePrintStatus(journal.orderId, "PRINT_UNCONFIRMED")
                    orderDao.insertPrintLog(
                        PrintAttemptLogEntity(
                            orderId = journal.orderId,
                            attemptedAt = now,
                            isReprint = journal.isReprint,
                            status = "PRINT_UNCONFIRMED",
                            error = "[CRASH_RECOVERY:UNKNOWN] jobId=${journal.jobId}, claimId=${journal.claimId}: $errMsg",
                            attemptNo = 1,
                            receiptJson = null
                        )
                    )
                    // Read back after the update so the returned row holds the new stage; a row
                    // that is gone is left out.
                    orderDao.getPrintJobJournalById(journal.jobId)?.let { 
                        recoveredResolvedJournals.add(it) 
                    }
                }
                "CLAIMED" -> {
                    // Claimed but no AIDL was sent
                    val errMsg = "แอปหยุดทำงานก่อนถึงขั้นตอนส่งคำสั่งพิมพ์ (0 AIDL calls) — คืนสถานะให้เซิร์ฟเวอร์แบบ Retryable"
                    // CLAIMED means no print call was sent, so the job is closed as
                    // FAILED_RETRYABLE and can be retried without a duplicate ticket.
                    orderDao.updatePrintJobJournalStage(
                        journalId = journal.jobId,
                        localStage = "PRE_DISPATCH_FAILED",
                        localStatus = "FAILED_RETRYABLE",
                        errorCode = "CRASH_BEFORE_DISPATCH_INTENT",
                        errorMessage = errMsg,
                        resolvedAt = now
                    )
                    orderDao.getPrintJobJournalById(journal.jobId)?.let { 
                        recoveredResolvedJournals.add(it) 
                    }
                }
                else -> {
                    // Other stages are returned as they are.
                    recoveredResolvedJournals.add(journal)
                }
            }
        }

        // Synchronize UI status on startup
        refreshUiStatusFromJournals()
        recoveredResolvedJournals
    }

}
