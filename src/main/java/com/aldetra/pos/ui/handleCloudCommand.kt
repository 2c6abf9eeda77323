/*
 * Acts on a command string from cloud sync, after applying any POS config carried in the sync
 * result. Fixed commands reset local data, print test tickets, or rerun menu sync. Prefixed
 * commands carry colon-separated fields for staff calls and bill requests; those select the table
 * in the main spinner and show a dialog whose buttons hand off to the activity's QR-printing or
 * checkout methods. Coroutine work runs in lifecycleScope, so it is tied to the activity's
 * lifecycle.
 */
package com.aldetra.pos.ui

import android.media.RingtoneManager
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.lifecycleScope
import com.aldetra.pos.AldetraApp
import com.aldetra.pos.data.sync.CloudSyncService
import com.aldetra.pos.util.MoneyUtil
import kotlinx.coroutines.launch

fun MainActivity.handleCloudCommand(data: CloudSyncService.CloudPosConfigSyncResult?, cmd: String, app: AldetraApp) {
    // Runs for every command, even when data is null, in which case null is passed on.
    applyCloudPosConfig(data?.posConfig)

    when (cmd) {
        "RESET_LOCAL_DATA", "RESET_TEST_DATA" -> {
            triggerRemoteDataReset()
        }
        "TEST_PRINT_SUNMI" -> {
            Toast.makeText(this, "🖨️ รับคำสั่งพิมพ์ใบเสร็จทดสอบจาก Web Portal...", Toast.LENGTH_SHORT).show()
            if (printerHelper.isConnected) {
                printerHelper.printTestReceipt()
            } else {
                Toast.makeText(this, "⚠️ เครื่องพิมพ์ SUNMI ยังไม่ได้เชื่อมต่อ (กรุณาเปิดโหมดจำลองหรือตรวจสอบเครื่องพิมพ์)", Toast.LENGTH_LONG).show()
            }
        }
        "TEST_PRINT_KITCHEN" -> {
            Toast.makeText(this, "🍳 รับคำสั่งพิมพ์ทดสอบครัว (LAN IP) จาก Web Portal...", Toast.LENGTH_SHORT).show()
            lifecycleScope.launch {
                printKitchenTestTicket(this@handleCloudCommand)
            }
        }
        "SYNC_NOW" -> {
            // Applies the same config a second time, now with forceToastNotify set.
            applyCloudPosConfig(data?.posConfig, forceToastNotify = true)
            val syncStoreId = app.deviceIdentityManager.getStoreId()
            // With no store id, the menu sync is skipped without any message.
            if (syncStoreId.isNotBlank()) {
                lifecycleScope.launch {
                    syncMenuFromCloud(app, syncStoreId)
                }
            }
        }
        else -> {
            // A command matching neither prefix does nothing beyond the config step above.
            if (cmd.startsWith("CALL_STAFF:")) {
                // Splits on every colon, so "CALL_STAFF:5:need:water" gives table "5" and message
                // "need", and the rest is dropped.
                val parts = cmd.split(":")
                val tableName = parts.getOrNull(1) ?: ""
                val customMessage = parts.getOrNull(2) ?: "เรียกพนักงาน / ขอเปิดโต๊ะใหม่"

                // แจ้งเตือนด้วยเสียงพูด หรือใช้เสียงแจ้งเตือนของระบบถ้ายังไม่มีตัวจัดการเสียง
                val voiceManager = try {
                    // If reading this property throws UninitializedPropertyAccessException, as an
                    // unassigned lateinit property does, the code falls back to the system
                    // notification sound.
                    voiceNotificationManager
                } catch (e: UninitializedPropertyAccessException) {
                    null
                }
                if (voiceManager != null) {
                    voiceManager.speakCallStaff(tableName, customMessage)
                } else {
                    try {
                        val notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
                        val r = RingtoneManager.getRingtone(applicationContext, notification)
                        // getRingtone may return null, hence the safe call.
                        r?.play()
                    } catch (e: Exception) {
                        // เสียงแจ้งเตือนเป็นทางเลือกเสริม จึงไม่ต้องจัดการข้อผิดพลาด
                    }
                }

                // ประสานเลือกชื่อโต๊ะใน Spinner หน้าจอหลักโดยตรง
                if (tableName.isNotBlank()) {
                    // Adds the spinner's prefix when it is absent. For example, "5" becomes "โต๊ะ
                    // 5", and an already prefixed name is kept.
                    val formattedTableName = if (tableName.startsWith("โต๊ะ")) tableName else "โต๊ะ $tableName"
                    // The match must be exact. A result of -1 leaves the current selection
                    // unchanged.
                    val targetPosition = tableSpinnerList.indexOf(formattedTableName)
                    if (targetPosition >= 0) {
                        binding.spinnerTable.setSelection(targetPosition)
                    }
                }

                AlertDialog.Builder(this)
                    .setTitle("🔔 โต๊ะ $tableName เรียกพนักงาน!")
                    .setMessage("ข้อความ: $customMessage\n\nลูกค้าที่โต๊ะ $tableName กำลังรอพนักงาน หรือต้องการให้เปิดโต๊ะ / พิมพ์สลิป QR ใหม่ครับ")
                    .setPositiveButton("🍽️ เปิดโต๊ะ / พิมพ์ QR") { _, _ ->
                        val rawTable = tableName.removePrefix("โต๊ะ").trim()
                        // Strips the prefix and spaces, so "โต๊ะ 5" becomes "5".
                        confirmAndPrintTableQr(rawTable)
                    }
                    .setNegativeButton("รับทราบ", null)
                    .show()
            } else if (cmd.startsWith("CHECK_BILL:")) {
                val parts = cmd.split(":")
                val tableName = parts.getOrNull(1) ?: ""
                val orderId = parts.getOrNull(2) ?: ""
                // A missing or non-numeric amount becomes 0 and is shown as a zero total.
                val totalSatang = parts.getOrNull(3)?.toLongOrNull() ?: 0L
                val method = parts.getOrNull(4) ?: "CASH"

                // Any method other than PROMPTPAY, including an empty one, is labelled as cash.
                // The label only informs.
                val methodLabel = if (method == "PROMPTPAY") "📲 สแกน QR (PromptPay)" else "💵 เงินสด (Cash)"
                val totalBaht = MoneyUtil.formatSatangWithCurrency(totalSatang)

                // ประสานเลือกชื่อโต๊ะใน Spinner หน้าจอหลักโดยตรง
                if (tableName.isNotBlank()) {
                    val formattedTableName = if (tableName.startsWith("โต๊ะ")) tableName else "โต๊ะ $tableName"
                    val targetPosition = tableSpinnerList.indexOf(formattedTableName)
                    if (targetPosition >= 0) {
                        binding.spinnerTable.setSelection(targetPosition)
                    }
                    // โหลดรายการของโต๊ะนี้ให้อัตโนมัติ
                    val rawTable = tableName.removePrefix("โต๊ะ").trim()
                    // The table's order is loaded before the dialog appears, so checkout acts on
                    // it.
                    checkAndLoadTableOrder(rawTable)
                }

                // Both payment buttons are offered whatever method the customer chose.
                AlertDialog.Builder(this)
                    .setTitle("🔔 ลูกค้าโต๊ะ $tableName เรียกเช็คบิล!")
                    .setMessage("เลขที่บิล: #$orderId\nยอดรวมที่ต้องชำระ: $totalBaht\nวิธีชำระที่ลูกค้าเลือก: $methodLabel\n\nโต๊ะ $tableName พร้อมชำระเงินแล้วครับ")
                    .setPositiveButton("💵 ชำระเงินสด") { _, _ ->
                        handleCheckout()
                    }
                    .setNeutralButton("📲 ชำระด้วย QR") { _, _ ->
                        handleCheckoutPromptPay()
                    }
                    .setNegativeButton("ปิด", null)
                    .show()
            }
        }
    }
}
