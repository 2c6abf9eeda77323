package com.aldetra.pos.data.sync

import com.aldetra.pos.data.local.dao.OrderDao
import com.aldetra.pos.data.local.entity.QrPrintJobJournalEntity
import com.aldetra.pos.printer.SunmiPrinterHelper
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Manages QR order kitchen print status derived from the print job journals.
 */
class QrKitchenPrintManager(
    private val orderDao: OrderDao,
    private val printerHelper: SunmiPrinterHelper,
    private val scope: CoroutineScope
) {
    enum class QrPrintBannerState {
        IDLE,
        POLLING_ACTIVE,
        SINGLE_JOB_ACTIVE,
        PRINTER_UNAVAILABLE,
        PAPER_OUT_OR_HARDWARE_ERROR,
        OUTCOME_UNKNOWN_NEEDS_STAFF_DECISION,
        REPORT_RETRY_PENDING,
        PRE_CLAIM_PENDING_CONFIRMATION
    }

    /**
     * Reads the unresolved journals, picks one banner state, publishes it and returns it. At most
     * one journal is surfaced per call, even when several are unresolved.
     */
    suspend fun refreshUiStatusFromJournals(): QrPrintUiStatus = withContext(Dispatchers.IO) {
        val staffJournals = orderDao.getUnresolvedPrintJobJournals()
        // find returns the first match, so when several journals are OUTCOME_UNKNOWN only the
        // first is shown.
        val outcomeUnknown = staffJournals.find { it.localStage == "OUTCOME_UNKNOWN" }
        val preClaim = staffJournals.find { it.localStage == "PRE_CLAIM" }
        
        // Order of checks sets priority: unknown outcome, pending claim, printer, pending report, idle polling.
        val status = if (outcomeUnknown != null) {
            // A null error code becomes "", so the checks below need no null handling and the
            // status reports "" rather than null.
            val errDetails = outcomeUnknown.lastErrorCode ?: ""
            // This is a case-insensitive substring match, so any code that contains PAPER_OUT
            // takes the hardware-error banner.
            val state = if (errDetails.contains("PAPER_OUT", ignoreCase = true)) {
                QrPrintBannerState.PAPER_OUT_OR_HARDWARE_ERROR
            } else {
                QrPrintBannerState.OUTCOME_UNKNOWN_NEEDS_STAFF_DECISION
            }
            
            val messageTH = if (state == QrPrintBannerState.PAPER_OUT_OR_HARDWARE_ERROR) {
                "ออเดอร์ ${outcomeUnknown.orderNumber} (โต๊ะ ${outcomeUnknown.tableNumber}) หยุดพิมพ์กลางคัน ระบบระงับการพิมพ์ซ้ำอัตโนมัติ กรุณาเติมกระดาษและตรวจสอบใบสั่งครัวก่อนเลือก 'ยืนยันว่าพิมพ์ออกแล้ว' หรือ 'อนุมัติพิมพ์ซ้ำ'"
            } else {
                // Unlike the PAPER_OUT check, this is an exact, case-sensitive match.
                if (errDetails == "AMBIGUOUS_204_AFTER_TIMEOUT") {
                    "พบเจตนารับงานพิมพ์ที่รอยืนยันผล (claimId=${outcomeUnknown.claimId}) ได้รับ HTTP 204 หลังเครือข่ายขัดข้อง กรุณาตรวจสอบสถานะกับเซิร์ฟเวอร์"
                } else {
                    "ออเดอร์ ${outcomeUnknown.orderNumber} (โต๊ะ ${outcomeUnknown.tableNumber}) ส่งคำสั่งพิมพ์แล้วแต่ไม่ได้รับสัญญาณยืนยัน ห้ามพิมพ์ซ้ำอัตโนมัติ กรุณาตรวจสอบที่เครื่องพิมพ์แล้วเลือก 'ยืนยันว่าพิมพ์ออกแล้ว' หรือ 'อนุมัติพิมพ์ซ้ำ'"
                }
            }
            
            QrPrintUiStatus(
                state = state,
                statusTextTH = if (state == QrPrintBannerState.PAPER_OUT_OR_HARDWARE_ERROR) {
                    "กระดาษหมดหรือเครื่องพิมพ์ขัดข้องระหว่างพิมพ์ใบสั่งครัว"
                } else {
                    "สถานะการพิมพ์ใบสั่งครัวไม่แน่นอน (UNKNOWN)"
                },
                messageTH = messageTH,
                staffActionRequired = true,
                currentJobId = outcomeUnknown.jobId,
                claimId = outcomeUnknown.claimId,
                orderId = outcomeUnknown.orderId,
                orderNumber = outcomeUnknown.orderNumber,
                tableNumber = outcomeUnknown.tableNumber,
                lastErrorCode = errDetails
            )
        } else if (preClaim != null) {
            // With no recorded error, the status still carries a code so the banner shows that the
            // claim is in flight.
            val errPreClaim = preClaim.lastErrorCode ?: "PRE_CLAIM_IN_FLIGHT"
            // Staff must act only when the pending report outcome is one of these two values. Any
            // other value, including null, leaves the banner informational.
            val isPendingReview = preClaim.pendingReportOutcome == "AMBIGUOUS_RESPONSE" || preClaim.pendingReportOutcome == "NEEDS_STAFF_REVIEW"
            QrPrintUiStatus(
                state = QrPrintBannerState.PRE_CLAIM_PENDING_CONFIRMATION,
                statusTextTH = "กำลังตรวจสอบสถานะการรับงานพิมพ์ (Pre-Claim Pending)",
                messageTH = "พบเจตนารับงานพิมพ์ที่รอยืนยันผล (claimId=${preClaim.claimId}) ระบบจะส่ง claimId เดิมเพื่อยืนยันสถานะ",
                staffActionRequired = isPendingReview,
                currentJobId = preClaim.jobId,
                claimId = preClaim.claimId,
                lastErrorCode = errPreClaim
            )
        } else if (!printerHelper.isConnected()) {
            // The printer is checked only after the unknown and pre-claim cases, so those banners
            // win even while it is disconnected. When no PRE_DISPATCH_FAILED journal exists, the
            // job fields are null.
            val unresolved = staffJournals.find { it.localStage == "PRE_DISPATCH_FAILED" }
            QrPrintUiStatus(
                state = QrPrintBannerState.PRINTER_UNAVAILABLE,
                statusTextTH = "เครื่องพิมพ์ใบสั่งครัวยังไม่พร้อมใช้งาน (Printer Unavailable)",
                messageTH = "ไม่สามารถเชื่อมต่อเครื่องพิมพ์ความร้อน SUNMI ได้ กรุณาตรวจสอบเครื่องพิมพ์ ระบบจะระงับการดึงงานพิมพ์ใบสั่งครัวใหม่ชั่วคราวจนกว่าเครื่องพิมพ์จะพร้อม",
                staffActionRequired = false,
                currentJobId = unresolved?.jobId,
                claimId = unresolved?.claimId,
                orderId = unresolved?.orderId,
                orderNumber = unresolved?.orderNumber,
                tableNumber = unresolved?.tableNumber,
                lastErrorCode = unresolved?.lastErrorCode ?: "PRINTER_DISCONNECTED"
            )
        } else if (staffJournals.any { it.localStage == "PRINTED_PENDING_REPORT" }) {
            // The any() check above guarantees a match, so first() cannot throw here.
            val activePrint = staffJournals.first { it.localStage == "PRINTED_PENDING_REPORT" }
            QrPrintUiStatus(
                state = QrPrintBannerState.REPORT_RETRY_PENDING,
                statusTextTH = "พิมพ์ใบสั่งครัวสำเร็จแล้ว — รอส่งผลยืนยันขึ้นเซิร์ฟเวอร์",
                messageTH = "ออเดอร์ ${activePrint.orderNumber} (โต๊ะ ${activePrint.tableNumber}) พิมพ์ออกแล้ว กำลังลองส่งรายงานสถานะ PRINTED ซ้ำโดยไม่พิมพ์กระดาษใหม่",
                staffActionRequired = false,
                currentJobId = activePrint.jobId,
                claimId = activePrint.claimId,
                orderId = activePrint.orderId,
                orderNumber = activePrint.orderNumber,
                tableNumber = activePrint.tableNumber
            )
        } else {
            // This is the fallback when nothing needs attention, and it carries no job or order
            // fields.
            QrPrintUiStatus(
                state = QrPrintBannerState.POLLING_ACTIVE,
                statusTextTH = "ระบบรับออเดอร์ QR และพิมพ์ใบสั่งครัวอัตโนมัติพร้อมใช้งาน",
                messageTH = "เชื่อมต่อคิวงานพิมพ์ใบสั่งครัวปกติ (ตรวจสอบทุก 3 วินาที)",
                staffActionRequired = false,
            )
        }
        
        updateUiStatus(status)
        status
    }

}
