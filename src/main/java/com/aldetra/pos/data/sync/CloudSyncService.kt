package com.aldetra.pos.data.sync

import com.aldetra.pos.BuildConfig
import com.aldetra.pos.data.local.device.DeviceIdentityManager
import com.aldetra.pos.data.model.CartItem
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import java.util.NoSuchElementException
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * Sends order state to the cloud backend over HttpURLConnection on the IO dispatcher. Failures,
 * including rejected hosts and bad arguments, come back as Result.failure rather than being thrown
 * to the caller.
 */
class CloudSyncService {

    // The base URL comes from the build configuration.
    private val baseUrl: String = BuildConfig.BASE_URL

    /**
     * While this is null, requests are sent without an X-Installation-Id header.
     */
    private var deviceIdentityManager: DeviceIdentityManager? = null

    // Rejects requests to hosts outside the trusted set and blocks environment/host mismatches.
    private fun assertTestIsolation(urlStr: String) {
        val env = BuildConfig.ENVIRONMENT
        val host = try {
            // An unparseable URL or one without a host yields an empty host, which then fails the
            // allow-list below.
            java.net.URI(urlStr).host ?: ""
        } catch (e: Exception) {
            ""
        }
        // Padding with dots makes the suffix test match the domain itself or a subdomain only. For
        // example, "api.vendor.example" passes, but "notvendor.example" does not, because its
        // padded form ends in "tvendor.example.".
        val paddedHost = ".$host."
        if (!paddedHost.endsWith(".vendor.example.") && !paddedHost.endsWith(".vendor-cloud.example.") && host != "localhost" && host != "127.0.0.1" && host != "10.0.2.2") {
            android.util.Log.w("CloudSyncService", "[REDIRECT PROTECTOR] Rejecting request to untrusted/phishing host: $host")
            throw SecurityException("Honey Badger Free Security: Untrusted host '$host' rejected.")
        }

        // Only these environment names get the extra checks. Any other value passes once the
        // allow-list check has passed.
        if (env == "release" || env == "production" || env == "stage") {
            if (host == "localhost") {
                throw SecurityException("CRITICAL SECURITY VIOLATION: Cannot point $env environment to localhost!")
            }
        } else if (env == "test" || env == "uat" || env == "development") {
            if (host == "api.vendor.example") {
                throw SecurityException("CRITICAL SECURITY VIOLATION: Cannot point $env environment to production URLs!")
            }
        }
    }

    // Reads the response body, using the error stream for non-2xx codes.
    private fun readResponse(conn: HttpURLConnection): String {
        // Reading responseCode sends the request if it has not gone yet. A missing stream gives an
        // empty string.
        val stream = if (conn.responseCode in 200..299) conn.inputStream else conn.errorStream
        return stream?.bufferedReader()?.use { it.readText() } ?: ""
    }

    /**
     * Asks the server to settle an order. Returns success(true) only for a 2xx response. 401, 403,
     * 404 and 409 map to distinct exception types so callers can tell them apart.
     */
    suspend fun settleOrderOnServer(
        orderId: String,
        method: String,
        terminalToken: String?,
        amountSatang: Long,
        subtotalSatang: Long?,
        serviceChargeSatang: Long?,
        vatSatang: Long?,
        tableNumber: String?
    ): Result<Boolean> = withContext(Dispatchers.IO) {
        try {
            // A blank id throws inside the try, so it surfaces as
            // Result.failure(IllegalArgumentException).
            require(orderId.isNotBlank()) { "orderId must not be blank" }
            val urlStr = "${baseUrl}/api/v1/orders/$orderId/settle/"
            assertTestIsolation(urlStr)
            val url = URL(urlStr)
            val conn = url.openConnection() as HttpURLConnection
            // Disable automatic redirect following on POST.
            conn.instanceFollowRedirects = false
            conn.requestMethod = "POST"
            conn.doOutput = true
            conn.connectTimeout = 10000
            conn.readTimeout = 15000
            conn.setRequestProperty("User-Agent", "DEMOPOS/0.1.0 (SUNMI-T2; Android 7.1.1; API 25)")
            conn.setRequestProperty("Content-Type", "application/json")
            conn.setRequestProperty("Accept", "application/json")
            // A token is sent in both headers, or in neither if it is null or blank.
            if (!terminalToken.isNullOrBlank()) {
                conn.setRequestProperty("X-Terminal-Token", terminalToken)
                conn.setRequestProperty("Authorization", "Terminal $terminalToken")
            }
            
            // Direct X-Installation-Id linkage
            deviceIdentityManager?.installationId?.let { installationId ->
                if (installationId.isNotBlank()) {
                    conn.setRequestProperty("X-Installation-Id", installationId)
                }
            }

            // Unrecognised method names are sent as "OTHER" rather than rejected.
            val pm = when (method) {
                "CASH" -> "CASH"
                "PROMPTPAY_QR", "PROMPTPAY" -> "PROMPTPAY_QR"
                "CREDIT_CARD", "CARD" -> "CARD"
                else -> "OTHER"
            }
            val payload = JSONObject().apply {
                put("method", pm)
                put("amount_satang", amountSatang)
                // Null amounts are omitted from the JSON instead of being sent as null.
                if (subtotalSatang != null) put("subtotal_satang", subtotalSatang)
                if (serviceChargeSatang != null) put("service_charge_satang", serviceChargeSatang)
                if (vatSatang != null) put("vat_satang", vatSatang)
                if (!tableNumber.isNullOrBlank()) {
                    // The leading prefix is stripped and the rest trimmed, so only the bare table
                    // identifier is sent.
                    put("table_number", tableNumber.removePrefix("โต๊ะ").trim())
                }
                put("idempotency_key", UUID.randomUUID().toString())    // Fresh idempotency key for each settle request
            }

            OutputStreamWriter(conn.outputStream, "UTF-8").use {
                it.write(payload.toString())
            }

            // The body must be fully written and closed before the status is read.
            val code = conn.responseCode
            if (code in 200..299) {
                Result.success(true)
            } else if (code == 401) {
                Result.failure(SecurityException("Authentication failed (401): Terminal token invalid or unauthorized"))
            } else if (code == 403) {
                Result.failure(SecurityException("Forbidden (403): Terminal lacks permission to settle orders"))
            } else if (code == 404) {
                // Handle order-not-found explicitly
                Result.failure(NoSuchElementException("Order not found on server (404): $orderId"))
            } else if (code == 409) {
                // Handle 409 Conflict (order already settled by another terminal)
                val errorBody = conn.errorStream?.bufferedReader()?.use { it.readText() } ?: "Conflict"
                Result.failure(IllegalStateException("Order settlement conflict (409): Order already settled by another terminal ($errorBody)"))
            } else {
                val errorBody = conn.errorStream?.bufferedReader()?.use { it.readText() } ?: "HTTP $code"
                Result.failure(Exception("Settle order failed (HTTP $code): $errorBody"))
            }
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /**
     * Pushes an open table's current items and totals. Returns the order id the server reports,
     * falling back to the supplied id.
     */
    suspend fun syncOpenTableOrderToCloud(
        tableNumber: String,
        orderId: String?,
        items: List<CartItem>,
        terminalToken: String?,
        guestCount: Int,
        subtotalSatang: Long,
        serviceChargeSatang: Long,
        vatSatang: Long,
        totalSatang: Long,
        cashierName: String
    ): Result<String> = withContext(Dispatchers.IO) {
        try {
            val cleanTable = tableNumber.removePrefix("โต๊ะ").trim()
            // Blank or takeaway tables never reach the network. They return the given orderId, or
            // "" when it is null.
            if (cleanTable.isBlank() || cleanTable.contains("กลับบ้าน") || cleanTable.contains("Takeaway", ignoreCase = true)) {
                // Return existing order ID or empty for TAKEAWAY (no table-based cloud sync)
                return@withContext Result.success(orderId ?: "")
            }

            val urlStr = "${baseUrl}/api/v1/orders/open-table/sync/"
            assertTestIsolation(urlStr)
            val url = URL(urlStr)
            val conn = url.openConnection() as HttpURLConnection
            conn.instanceFollowRedirects = false
            conn.requestMethod = "POST"
            conn.doOutput = true
            conn.connectTimeout = 10000
            conn.readTimeout = 15000
            conn.setRequestProperty("User-Agent", "DEMOPOS/0.1.0 (SUNMI-T2; Android 7.1.1; API 25)")
            conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8")
            conn.setRequestProperty("Accept", "application/json")
            if (!terminalToken.isNullOrBlank()) {
                conn.setRequestProperty("X-Terminal-Token", terminalToken)
                conn.setRequestProperty("Authorization", "Terminal $terminalToken")
            }
            deviceIdentityManager?.installationId?.let { installationId ->
                if (installationId.isNotBlank()) {
                    conn.setRequestProperty("X-Installation-Id", installationId)
                }
            }

            val jsonItems = JSONArray()
            for (item in items) {
                // Cancelled lines are left out of the items array. The totals are sent as passed
                // in.
                if (item.kitchenStatus == "CANCELLED") continue
                jsonItems.put(JSONObject().apply {
                    put("menu_item_id", item.menuItem.id)
                    put("name", item.menuItem.name)
                    put("qty", item.quantity)
                    put("unit_price_satang", item.menuItem.priceSatang)
                    put("line_total_satang", item.lineTotalSatang)
                    put("note", item.itemNote)
                })
            }

            val payload = JSONObject().apply {
                put("table_number", cleanTable)
                if (!orderId.isNullOrBlank()) {
                    put("order_id", orderId)
                }
                // A guest count of zero or less is sent as 1.
                put("guest_count", guestCount.coerceAtLeast(1))
                put("subtotal_satang", subtotalSatang)
                put("service_charge_satang", serviceChargeSatang)
                put("vat_satang", vatSatang)
                put("total_satang", totalSatang)
                put("cashier_name", cashierName)
                put("items", jsonItems)
            }

            OutputStreamWriter(conn.outputStream, "UTF-8").use {
                it.write(payload.toString())
                it.flush()
            }

            val code = conn.responseCode
            val text = readResponse(conn)
            if (code in 200..299) {
                // A 2xx body that is not a JSON object throws here and becomes Result.failure.
                val json = JSONObject(text)
                Result.success(json.optString("order_id", orderId ?: ""))
            } else {
                Result.failure(Exception("Open table sync failed (HTTP $code): $text"))
            }
        } catch (e: Exception) {
            Result.failure(e)
        }
    }
}
