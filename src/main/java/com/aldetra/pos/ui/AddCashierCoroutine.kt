/*
 * Creates a cashier via the cloud sync service; on success caches the PIN, makes the cashier
 * active and reopens the management dialog, otherwise toasts the error.
 */
package com.aldetra.pos.ui

import android.widget.Toast
import com.aldetra.pos.AldetraApp

suspend fun MainActivity.addCashierCoroutine(name: String, nick: String, pin: String) {
    val app = application as? AldetraApp ?: return
    val cloudSyncService = app.cloudSyncService
    val result = cloudSyncService.createCashier(name, nick, pin)

    if (result.isSuccess) {
        cachedCashierPins.add(pin)
        val created = result.getOrNull()
        // Returned name Ann with nickname A gives "Ann (A)"; a blank nickname gives the name
        // alone, and a null result gives the entered name.
        val display = if (!created?.nickname.isNullOrBlank()) "${created?.name} (${created?.nickname})" else created?.name ?: name
        Toast.makeText(this, "✅ เพิ่มพนักงาน '$display' สำเร็จ!", Toast.LENGTH_LONG).show()
        // ตั้งพนักงานใหม่เป็นแคชเชียร์ปัจจุบัน
        setActiveCashier(display)
        showCashierManagementDialog() 
    } else {
        Toast.makeText(this, "บันทึกล้มเหลว: ${result.exceptionOrNull()?.message}", Toast.LENGTH_LONG).show()
    }
}
