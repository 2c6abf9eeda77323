package com.aldetra.pos.data.sync

import com.aldetra.pos.data.local.device.DeviceIdentityManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL
import kotlin.text.Charsets

class CloudSyncService(
    private val baseUrl: String,
    private val deviceIdentityManager: DeviceIdentityManager? = null
) {

    /**
     * Settles a pending order on the server.
     */
    suspend fun settleOrderOnServer(
        orderId: String,
        method: String,
        amountSatang: Long,
        terminalToken: String?,
        subtotalSatang: Long? = null,
        serviceChargeSatang: Long? = null,
        vatSatang: Long? = null,
        tableNumber: String? = null
    ): Result<Boolean> = withContext(Dispatchers.IO) {
        // The request helper takes the token second, before method and amount.
        settleOrderOnServerRequest(orderId, terminalToken, method, amountSatang, subtotalSatang, serviceChargeSatang, vatSatang, tableNumber)
    }

    /**
     * Cancels a synced order on the backend server.
     */
    suspend fun cancelOrderOnServer(
        orderId: String,
        reason: String = "Cancelled by staff at POS",
        cancelledBy: String? = null,
        terminalToken: String? = deviceIdentityManager?.terminalToken
    ): Result<Boolean> = withContext(Dispatchers.IO) {
        cancelOrderOnServerRequest(orderId, terminalToken, reason, cancelledBy)
    }

    suspend fun removeOrderItemOnServer(
        orderId: String,
        itemName: String,
        authorizedBy: String = "Admin",
        terminalToken: String? = deviceIdentityManager?.terminalToken
    ): Result<Long> = withContext(Dispatchers.IO) {
        removeOrderItemOnServerRequest(orderId, terminalToken, itemName, authorizedBy)
    }

    /**
     * The token defaults to the device's stored token, or null when no identity manager was given.
     */
    suspend fun fetchCashiers(
        terminalToken: String? = deviceIdentityManager?.terminalToken
    ): Result<List<CashierDto>> = withContext(Dispatchers.IO) {
        try {
            val urlStr = "$baseUrl/api/v1/terminals/cashiers/"
            assertTestIsolation(urlStr)
            val url = URL(urlStr)
            val conn = (url.openConnection() as HttpURLConnection).apply {
                // With redirects off, a 3xx response lands in the failure branch, and the token
                // headers are never re-sent to another host.
                instanceFollowRedirects = false
                requestMethod = "GET"
                connectTimeout = 10_000
                readTimeout = 15_000
                setRequestProperty("User-Agent", "TILLPOINT/0.1.0 (SUNMI-T2; Android 7.1.1; API 25)")
                setRequestProperty("Accept", "application/json")
                // A null or blank token sends the request with no auth headers at all.
                if (!terminalToken.isNullOrBlank()) {
                    setRequestProperty("X-Terminal-Token", terminalToken)
                    setRequestProperty("Authorization", "Terminal $terminalToken")
                }
            }
            // Reading the code sends the request; network errors throw here and become a failure
            // result.
            val responseCode = conn.responseCode
            if (responseCode in 200..299) {
                val response = conn.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() }
                val jsonObj = JSONObject(response)
                // A response without a "cashiers" array succeeds with an empty list.
                val cashiersArr = jsonObj.optJSONArray("cashiers")
                val result = mutableListOf<CashierDto>()
                if (cashiersArr != null) {
                    for (i in 0 until cashiersArr.length()) {
                        val obj = cashiersArr.getJSONObject(i)
                        // A cashier without "id" or "name" throws, failing the whole fetch rather
                        // than skipping that entry.
                        val id = obj.getString("id")
                        val name = obj.getString("name")
                        val nickname = obj.optString("nickname", "")
                        val pinCode = obj.optString("pin_code", "") // No PIN when the response omits it
                        result.add(CashierDto(id, name, nickname, pinCode))
                    }
                }
                Result.success(result)
            } else {
                // When the server sends no error body, the message falls back to the status, e.g.
                // "HTTP 404".
                val err = conn.errorStream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() } ?: "HTTP $responseCode"
                Result.failure(Exception("Fetch cashiers failed ($responseCode): $err"))
            }
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

}
