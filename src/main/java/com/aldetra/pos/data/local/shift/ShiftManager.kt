/*
 * Runs the life cycle of a POS cash-drawer shift. openShift inserts a numbered OPEN shift that
 * holds the starting cash. calculateShiftSummary gathers paid orders from the DAO and totals them
 * by payment channel. closeShift stores those totals, the counted cash and the difference as a
 * CLOSED record. Every method runs its DAO calls on Dispatchers.IO, and the only state the methods
 * share is what shiftDao stores.
 */
package com.aldetra.pos.data.local.shift

import com.aldetra.pos.data.local.dao.OrderDao
import com.aldetra.pos.data.local.dao.PosShiftDao
import com.aldetra.pos.data.local.entity.OrderEntity
import com.aldetra.pos.data.local.entity.PosShiftEntity
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class ShiftManager(
    private val shiftDao: PosShiftDao,
    private val orderDao: OrderDao
) {
    /**
     * All amounts are satang. The two totals include the other channel as well as cash, PromptPay
     * and credit card, but expectedCashSatang adds only cash sales to the starting cash.
     */
    data class ShiftLiveSummary(
        val shift: PosShiftEntity,
        val cashSalesSatang: Long,
        val cashOrderCount: Int,
        val promptPaySalesSatang: Long,
        val promptPayOrderCount: Int,
        val creditCardSalesSatang: Long,
        val creditCardOrderCount: Int,
        val otherSalesSatang: Long,
        val otherOrderCount: Int,
        val totalSalesSatang: Long,
        val totalOrderCount: Int,
        val startingCashSatang: Long,
        val expectedCashSatang: Long
    )

    /**
     * Returns null when the DAO reports no open shift, which is the condition isShiftOpen and
     * closeShift test.
     */
    suspend fun getCurrentOpenShift(): PosShiftEntity? = withContext(Dispatchers.IO) {
        shiftDao.getCurrentOpenShift()
    }

    suspend fun isShiftOpen(): Boolean = withContext(Dispatchers.IO) {
        getCurrentOpenShift() != null
    }

    /**
     * เปิดกะ/Shift (Shift Opening) พร้อมบันทึกเงินตั้งต้นในลิ้นชัก (Drawer)
     */
    suspend fun openShift(
        cashierName: String,
        startingCashSatang: Long,
        storeCode: String = "KN01",
        branchId: String = "B01",
        terminalId: String = "T01"
    ): PosShiftEntity = withContext(Dispatchers.IO) {
        // A second openShift call returns the shift that is already open, and ignores the new
        // cashier name and starting cash.
        val existingOpenShift = shiftDao.getCurrentOpenShift()
        if (existingOpenShift != null) {
            return@withContext existingOpenShift
        }

        // Numbers count per store and branch, not per terminal or per day, and the first shift
        // gets 1 because a null maximum becomes 0.
        val maxNum = shiftDao.getMaxShiftNumber(storeCode, branchId) ?: 0L
        val nextNum = maxNum + 1L

        val openedTime = System.currentTimeMillis()
        // Locale.US keeps the digits ASCII, and the date comes from the device's default time
        // zone.
        val dateStr = SimpleDateFormat("yyyyMMdd", Locale.US).format(Date(openedTime))
        // With B01, T01 and nextNum 7 the id is SHIFT-B01-T01-yyyyMMdd-0007, and numbers above
        // 9999 widen instead of being cut.
        val shiftId = String.format(Locale.US, "SHIFT-%s-%s-%s-%04d", branchId, terminalId, dateStr, nextNum)

        // A blank or whitespace-only name falls back to the default Thai cashier label.
        val activeCashier = if (cashierName.isNotBlank()) cashierName else "แคชเชียร์"

        val newShift = PosShiftEntity(
            shiftId = shiftId,
            shiftNumber = nextNum,
            storeCode = storeCode,
            branchId = branchId,
            terminalId = terminalId,
            cashierName = activeCashier,
            openedAtTimestamp = openedTime,
            closedAtTimestamp = null,
            status = "OPEN",
            startingCashSatang = startingCashSatang,
            cashSalesSatang = 0L,
            promptPaySalesSatang = 0L,
            creditCardSalesSatang = 0L,
            totalSalesSatang = 0L,
            cashOrderCount = 0,
            promptPayOrderCount = 0,
            creditCardOrderCount = 0,
            totalOrderCount = 0,
            expectedCashSatang = startingCashSatang, // ณ วินาทีเริ่มต้น แคชที่ต้องมีในลิ้นชัก = เงินตั้งต้น
            actualCashCountedSatang = null,
            cashDifferenceSatang = null,
            notes = "",
            syncStatus = "PENDING_SYNC"
        )

        shiftDao.insertShift(newShift)
        return@withContext newShift
    }

    /**
     * คำนวณสรุปยอดขาย Real-time ของกะปัจจุบัน ณ ขณะนั้น
     * ใช้เฉพาะบิลที่ชำระแล้ว และแยกยอดเงินตามช่องทาง Cash/PromptPay/Credit Card/อื่นๆ
     */
    suspend fun calculateShiftSummary(targetShift: PosShiftEntity? = null): ShiftLiveSummary = withContext(Dispatchers.IO) {
        // An explicit targetShift lets a closed shift be summarised, and with no argument an open
        // shift must exist or the call throws.
        val shift = targetShift ?: getCurrentOpenShift() ?: throw IllegalStateException("ไม่มีรอบขายที่เปิดอยู่ในขณะนี้")

        // บิลที่ชำระแล้วซึ่งผูกกับ shiftId ของกะนี้ (ถ้ากะยังมีอยู่ในฐานข้อมูล)
        val storedShift = shiftDao.getShiftById(shift.shiftId)
        // Orders linked by shiftId count only when the shift row exists in the database, so an
        // unsaved shift relies on the time range alone.
        val shiftPaidOrders = if (storedShift == null) {
            emptyList()
        } else {
            orderDao.getPaidOrdersByShiftId(storedShift.shiftId) ?: emptyList()
        }

        // บิลที่ชำระแล้วในช่วงเวลาของกะ (ถึงเวลาปิดกะ หรือถึงปัจจุบันถ้ายังไม่ปิด)
        val endTime = shift.closedAtTimestamp ?: System.currentTimeMillis()
        // The time window also catches paid orders that carry no shift link, and while the shift
        // is still open the window grows with each call.
        val timeRangePaidOrders = orderDao.getPaidOrdersBetween(shift.openedAtTimestamp, endTime)

        // รวมสองชุดโดยไม่นับบิลซ้ำ (ยึดตาม orderId)
        val mergedOrders = LinkedHashMap<String, OrderEntity>()
        for (order in shiftPaidOrders) {
            mergedOrders[order.orderId] = order
        }
        for (order in timeRangePaidOrders) {
            if (!mergedOrders.containsKey(order.orderId)) {
                mergedOrders[order.orderId] = order
            }
        }

        var cashSales = 0L
        var promptPaySales = 0L
        var creditCardSales = 0L
        var otherSales = 0L
        
        var cashCount = 0
        var promptPayCount = 0
        var creditCardCount = 0
        var otherCount = 0

        mergedOrders.values.toList().forEach { order ->
            val rawMethod = order.paymentMethod.uppercase().trim()
            // Branch order decides overlaps. For example "CREDIT_TRANSFER" matches TRANSFER first
            // and counts as PromptPay, " card " becomes "CARD" and counts as credit card, and an
            // empty method counts as other.
            when {
                rawMethod == "CASH" -> {
                    cashSales += order.totalSatang
                    cashCount++
                }
                rawMethod == "PROMPTPAY" || rawMethod.contains("PROMPT") || rawMethod.contains("QR") || rawMethod.contains("TRANSFER") -> {
                    promptPaySales += order.totalSatang
                    promptPayCount++
                }
                rawMethod == "CREDIT_CARD" || rawMethod.contains("CREDIT") || rawMethod.contains("CARD") -> {
                    creditCardSales += order.totalSatang
                    creditCardCount++
                }
                else -> {
                    otherSales += order.totalSatang
                    otherCount++
                }
            }
        }

        val totalSales = cashSales + promptPaySales + creditCardSales + otherSales
        val totalOrders = cashCount + promptPayCount + creditCardCount + otherCount

        // เงินในลิ้นชักที่ควรตรวจสอบ = เงินทอนตั้งต้น + ยอดขายเงินสด
        val expectedCash = shift.startingCashSatang + cashSales

        return@withContext ShiftLiveSummary(
            shift = shift,
            cashSalesSatang = cashSales,
            cashOrderCount = cashCount,
            promptPaySalesSatang = promptPaySales,
            promptPayOrderCount = promptPayCount,
            creditCardSalesSatang = creditCardSales,
            creditCardOrderCount = creditCardCount,
            otherSalesSatang = otherSales,
            otherOrderCount = otherCount,
            totalSalesSatang = totalSales,
            totalOrderCount = totalOrders,
            startingCashSatang = shift.startingCashSatang,
            expectedCashSatang = expectedCash
        )
    }

    /**
     * ปิดรอบการขาย (Shift Closing)
     */
    suspend fun closeShift(
        actualCashCountedSatang: Long,
        notes: String? = null
    ): PosShiftEntity = withContext(Dispatchers.IO) {
        // Only the currently open shift can be closed, and closing it again fails because it is no
        // longer open.
        val shift = getCurrentOpenShift() ?: throw IllegalStateException("ไม่พบรอบขายที่เปิดอยู่เพื่อปิดรอบ")
        // Summarising before the copy sets closedAtTimestamp makes the time range end at the
        // present moment.
        val summary = calculateShiftSummary(shift)

        val closedTime = System.currentTimeMillis()
        // A positive value means the drawer holds more than expected; counting 135000 against an
        // expected 135050 gives -50.
        val difference = actualCashCountedSatang - summary.expectedCashSatang

        // The copy sets no fields for other sales, even though the totals it stores include them.
        val updatedShift = shift.copy(
            closedAtTimestamp = closedTime,
            status = "CLOSED",
            cashSalesSatang = summary.cashSalesSatang,
            promptPaySalesSatang = summary.promptPaySalesSatang,
            creditCardSalesSatang = summary.creditCardSalesSatang,
            totalSalesSatang = summary.totalSalesSatang,
            cashOrderCount = summary.cashOrderCount,
            promptPayOrderCount = summary.promptPayOrderCount,
            creditCardOrderCount = summary.creditCardOrderCount,
            totalOrderCount = summary.totalOrderCount,
            expectedCashSatang = summary.expectedCashSatang,
            actualCashCountedSatang = actualCashCountedSatang,
            cashDifferenceSatang = difference,
            notes = notes?.trim() ?: "",
            syncStatus = "PENDING_SYNC" // รอการซิงก์
        )

        // Writes the closed record back under the same shiftId, which makes getCurrentOpenShift
        // stop returning it.
        shiftDao.updateShift(updatedShift)
        return@withContext updatedShift
    }

    /**
     * Returns the list from the DAO unchanged, and the DAO's query decides the order of the rows.
     */
    suspend fun getAllShifts(): List<PosShiftEntity> = withContext(Dispatchers.IO) {
        shiftDao.getAllShifts()
    }

    suspend fun getClosedShifts(): List<PosShiftEntity> = withContext(Dispatchers.IO) {
        shiftDao.getClosedShifts()
    }
}
