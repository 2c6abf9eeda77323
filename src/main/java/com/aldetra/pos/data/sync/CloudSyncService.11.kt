package com.aldetra.pos.data.sync

import com.aldetra.pos.data.local.device.DeviceIdentityManager
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Each call opens its own connection and runs its blocking network work on Dispatchers.IO, so
 * callers may use it from the main thread.
 */
class CloudSyncService(
    private val baseUrl: String,
    private val deviceIdentityManager: DeviceIdentityManager? = null
) {

    suspend fun createDiningTable(
        tableName: String,
        terminalToken: String? = deviceIdentityManager?.getTerminalToken()
    ): Result<Boolean> = withContext(Dispatchers.IO) {
        sendCreateDiningTable(tableName, terminalToken)
    }

    suspend fun lookupCrmMember(
        query: String,
        terminalToken: String? = deviceIdentityManager?.getTerminalToken()
    ): Result<CrmMemberInfo> = withContext(Dispatchers.IO) {
        sendLookupCrmMember(query, terminalToken)
    }

    suspend fun recordCrmPurchase(
        memberQuery: String,
        amount: Double,
        orderNumber: String = "",
        cashierName: String = "",
        terminalToken: String? = deviceIdentityManager?.getTerminalToken()
    ): Result<Int> = withContext(Dispatchers.IO) {
        try {
            val urlStr = "$baseUrl/api/v1/crm/pos/purchase/"
            assertTestIsolation(urlStr)
            val url = URL(urlStr)
            val conn = url.openConnection() as HttpURLConnection
            // A 3xx reply is not followed, so it ends in the failure branch and the token headers
            // are never re-sent to the redirect target.
            conn.instanceFollowRedirects = false
            conn.requestMethod = "POST"
            conn.doOutput = true
            // Connect waits up to 10 s; each read waits up to 15 s.
            conn.connectTimeout = 10000
            conn.readTimeout = 15000
            conn.setRequestProperty("User-Agent", "ACME-POS/0.1.0 (SUNMI-T2; Android 7.1.1; API 25)")
            conn.setRequestProperty("Content-Type", "application/json")
            conn.setRequestProperty("Accept", "application/json")
            // A null or blank token sends the request with no auth headers at all.
            if (!terminalToken.isNullOrBlank()) {
                conn.setRequestProperty("X-Terminal-Token", terminalToken)
                conn.setRequestProperty("Authorization", "Terminal $terminalToken")
            }

            val payload = JSONObject().apply {
                put("member_query", memberQuery)
                put("amount", amount)
                put("order_number", orderNumber)
                put("staff_name", cashierName)
            }
            OutputStreamWriter(conn.outputStream, "UTF-8").use { it.write(payload.toString()) }

            // The request body must be fully written and closed before the status is read.
            val code = conn.responseCode
            val body = readResponse(conn)
            if (code in 200..299) {
                val root = JSONObject(body)
                // A 2xx reply without pointsAdded counts as 0 points; a body that is not JSON
                // throws and becomes a failure.
                Result.success(root.optInt("pointsAdded", 0))
            } else {
                Result.failure(Exception(extractApiErrorMessage(body, code)))
            }
        } catch (e: Exception) {
            // Any exception, including a timeout or bad URL, is returned as a failure rather than
            // thrown.
            Result.failure(e)
        }
    }

    suspend fun useCrmCoupon(
        couponCode: String,
        terminalToken: String? = deviceIdentityManager?.getTerminalToken()
    ): Result<Boolean> = withContext(Dispatchers.IO) {
        try {
            val urlStr = "$baseUrl/api/v1/crm/pos/use-coupon/"
            assertTestIsolation(urlStr)
            val url = URL(urlStr)
            val conn = url.openConnection() as HttpURLConnection
            conn.instanceFollowRedirects = false
            conn.requestMethod = "POST"
            conn.doOutput = true
            conn.connectTimeout = 10000
            conn.readTimeout = 15000
            conn.setRequestProperty("User-Agent", "ACME-POS/0.1.0 (SUNMI-T2; Android 7.1.1; API 25)")
            conn.setRequestProperty("Content-Type", "application/json")
            conn.setRequestProperty("Accept", "application/json")
            if (!terminalToken.isNullOrBlank()) {
                conn.setRequestProperty("X-Terminal-Token", terminalToken)
                conn.setRequestProperty("Authorization", "Terminal $terminalToken")
            }

            val payload = JSONObject().apply {
                put("coupon_code", couponCode)
            }
            OutputStreamWriter(conn.outputStream, "UTF-8").use { it.write(payload.toString()) }

            val code = conn.responseCode
            val body = readResponse(conn)
            if (code in 200..299) {
                // The body of a 2xx reply is read but not parsed.
                Result.success(true)
            } else {
                Result.failure(Exception(extractApiErrorMessage(body, code)))
            }
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

}
