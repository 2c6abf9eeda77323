/*
 * Runs a sequential print stress test: it sends totalBills test slips one by one to a network
 * printer and tallies successes and failures. Before and after each send it rewrites the status,
 * countdown and log TextViews, then pauses intervalSec seconds before the next bill. Because it
 * writes to views between suspensions, callers must launch it from a coroutine on the main thread.
 */
package com.aldetra.pos.ui

import android.widget.TextView

import androidx.appcompat.app.AlertDialog

import com.aldetra.pos.printer.EscPosNetworkPrinterHelper

import kotlinx.coroutines.delay

suspend fun runRemotePrinterStressTest(
    totalBills: Int,
    tvStatus: TextView,
    tvCountdown: TextView,
    targetIp: String,
    targetPort: Int,
    networkHelper: EscPosNetworkPrinterHelper,
    intervalSec: Int,
    tvLog: TextView,
    progressDialog: AlertDialog
) {
    var successCount = 0
    var failureCount = 0
    // Each entry is inserted at index 0, so the log reads newest first and the whole text is
    // reassigned to tvLog every round.
    val logCache = java.lang.StringBuilder()
    val sdf = java.text.SimpleDateFormat("HH:mm:ss", java.util.Locale.US)
    
    for (seq in 1..totalBills) {
        tvStatus.text = "กำลังส่งบิล #$seq / $totalBills (✅ $successCount | ❌ $failureCount)"
        tvCountdown.text = "กำลังเชื่อมต่อและส่งข้อมูลไปยัง $targetIp:$targetPort..."
        
        val result = networkHelper.printSequentialTestSlip(seq, totalBills, intervalSec, targetIp, targetPort)
        
        val timeStamp = sdf.format(java.util.Date())
        // A bill number below 10 becomes two digits, such as 7 to "07", while 100 stays "100".
        val seqStr = seq.toString().padStart(2, '0')
        if (result.isSuccess) {
            successCount++
            logCache.insert(0, "#$seqStr ($timeStamp): ✅ สำเร็จ\n")
        } else {
            failureCount++
            logCache.insert(0, "#$seqStr ($timeStamp): ❌ ล้มเหลว (${result.exceptionOrNull()?.message})\n")
        }
        tvLog.text = logCache.toString()
        
        tvStatus.text = "ส่งแล้ว $seq / $totalBills บิล (✅ สำเร็จ $successCount | ❌ ล้มเหลว $failureCount)"
        
        // นับถอยหลังรอตามจำนวนวินาทีที่กำหนด ก่อนจะพิมพ์ในรอบถัดไป (ยกเว้นรอบสุดท้าย)
        if (seq < totalBills) {
            // An intervalSec of 3 counts 3, 2, 1 with one second each, while zero or a negative
            // value gives an empty range and no wait.
            for (i in intervalSec downTo 1) {
                tvCountdown.text = "⏳ รอส่งบิล #${seq + 1} ในอีก $i วินาที..."
                delay(1000)
            }
        }
    }
    
    tvCountdown.text = "✅ ทดสอบครบทั้งหมด $totalBills บิลเรียบร้อย! (เช็กกระดาษ #01 - #${totalBills.toString().padStart(2, '0')})"
    progressDialog.getButton(AlertDialog.BUTTON_NEGATIVE)?.text = "ปิด"
}
