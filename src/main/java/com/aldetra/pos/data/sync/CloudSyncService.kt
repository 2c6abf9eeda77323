/*
 * Acts as the POS terminal's HTTP client for the cloud API: order settle and open-table sync,
 * health checks, table QR sessions, terminal registration, rebind and binding, menu, cashiers, CRM
 * and the daily dashboard, with other order, kitchen-print and table calls handed to helper
 * functions. Each request built here first passes assertTestIsolation, then opens an
 * HttpURLConnection with redirects off, fixed timeouts and JSON headers, writes any JSON body,
 * reads responseCode and returns the outcome as a Result. The constructor's baseUrl prefixes every
 * path built here. The optional deviceIdentityManager supplies default tokens, installation ids
 * and identity fields, and it stores tokens and bound store data after registration or binding.
 * The companion decides whether the loopback-only network guard applies and builds the message
 * used when the endpoint cannot be reached.
 */
package com.aldetra.pos.data.sync

import android.net.Uri
import com.aldetra.pos.BuildConfig
import com.aldetra.pos.data.local.dao.OrderDao
import com.aldetra.pos.data.local.dashboard.DailyDashboardManager
import com.aldetra.pos.data.local.device.DeviceIdentityManager
import com.aldetra.pos.data.local.entity.OrderEntity
import com.aldetra.pos.data.local.entity.OrderItemEntity
import com.aldetra.pos.data.local.entity.OrderWithItems
import com.aldetra.pos.data.model.CartItem
import com.aldetra.pos.data.model.MenuItem
import com.aldetra.pos.data.model.Order
import java.io.BufferedReader
import java.io.IOException
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.NoSuchElementException
import java.util.UUID
import kotlin.text.Charsets
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * Holds two pieces of state that the methods share. When deviceIdentityManager is null, requests
 * leave out the token and installation headers, parsed orders get empty identity fields, no token
 * or binding is stored after a successful call, and getRebindManager and
 * resolveAndVerifyTerminalContext throw instead of returning.
 */
class CloudSyncService(
    internal val baseUrl: String = CloudSyncContract.BASE_URL,
    internal val deviceIdentityManager: DeviceIdentityManager? = null
) {
    internal fun assertTestIsolation(targetUrl: String) {
        // Each request method calls this with its full URL before it opens a connection, so a
        // blocked destination fails with a SecurityException before any socket is made; that
        // exception ends up in the method's Result.
        assertStagingAndTestNetworkIsolation(targetUrl)
    }


    // Reads the response body, using the error stream for non-2xx codes.
    internal fun readResponse(conn: HttpURLConnection): String {
        val stream = if (conn.responseCode in 200..299) conn.inputStream else conn.errorStream
        // A null stream, for example an error status that has no body, gives an empty string
        // rather than null. Because responseCode is read first, the request is already complete
        // and the choice of stream matches the final status.
        return stream?.bufferedReader()?.use { it.readText() } ?: ""
    }

    /**
     * Runs the settle POST for settleOrderOnServer. Every exception raised inside the block,
     * including the blank-id check and network errors, comes back as Result.failure, so callers
     * never see a throw from this method.
     */
    private suspend fun settleOrderOnServerRequest(
        orderId: String,
        terminalToken: String?,
        method: String,
        amountSatang: Long,
        subtotalSatang: Long?,
        serviceChargeSatang: Long?,
        vatSatang: Long?,
        tableNumber: String?
    ): Result<Boolean> = withContext(Dispatchers.IO) {
        try {
            // A blank id would give the path segment "orders//settle/"; require throws
            // IllegalArgumentException here instead, and the catch below turns it into a failed
            // Result before any connection exists.
            require(orderId.isNotBlank()) { "orderId must not be blank" }
            // orderId goes into the path as given, with no encoding, so it must already be a plain
            // path-safe id.
            val urlStr = "${baseUrl}/api/v1/orders/$orderId/settle/"
            assertTestIsolation(urlStr)
            val url = URL(urlStr)
            val conn = url.openConnection() as HttpURLConnection
            // Disable automatic redirect following on POST.
            conn.instanceFollowRedirects = false
            conn.requestMethod = "POST"
            conn.doOutput = true
            conn.connectTimeout = CONNECT_TIMEOUT_MS
            conn.readTimeout = READ_TIMEOUT_MS
            conn.setRequestProperty("User-Agent", "DEMOPOS/0.1.0 (SUNMI-T2; Android 7.1.1; API 25)")
            conn.setRequestProperty("Content-Type", "application/json")
            conn.setRequestProperty("Accept", "application/json")
            // The token goes out in two headers, X-Terminal-Token and an Authorization value with
            // the "Terminal " scheme. A null or blank token sends neither, so the request goes out
            // unauthenticated and depends on the server's 401 handling below.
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

            // Maps the local payment name to one of four server codes, and the match is
            // case-sensitive. For example "PROMPTPAY" becomes "PROMPTPAY_QR", "CREDIT_CARD"
            // becomes "CARD", and "cash" in lower case falls through to "OTHER".
            val pm = when (method) {
                "CASH" -> "CASH"
                "PROMPTPAY_QR", "PROMPTPAY" -> "PROMPTPAY_QR"
                "CREDIT_CARD", "CARD" -> "CARD"
                else -> "OTHER"
            }
            val payload = JSONObject().apply {
                put("method", pm)
                put("amount_satang", amountSatang)
                // The optional amounts are left out of the JSON when null rather than sent as JSON
                // null. All amounts are satang, hundredths of a baht, so 125.50 baht arrives as
                // 12550.
                if (subtotalSatang != null) put("subtotal_satang", subtotalSatang)
                if (serviceChargeSatang != null) put("service_charge_satang", serviceChargeSatang)
                if (vatSatang != null) put("vat_satang", vatSatang)
                if (!tableNumber.isNullOrBlank()) {
                    // Strips the Thai "table" prefix and surrounding spaces so only the table
                    // label is sent: "โต๊ะ 12" becomes "12". A blank or null table number leaves
                    // the key out.
                    put("table_number", tableNumber.removePrefix("โต๊ะ").trim())
                }
                put("idempotency_key", UUID.randomUUID().toString())    // Fresh idempotency key for each settle request
            }

            // Writing to outputStream sends the request body; use closes the writer and the
            // stream, which completes the body before responseCode is read below.
            OutputStreamWriter(conn.outputStream, "UTF-8").use {
                it.write(payload.toString())
            }

            // Maps status to an exception type that callers can test: 401 and 403 give
            // SecurityException, 404 gives NoSuchElementException, 409 gives
            // IllegalStateException, and any other non-2xx status gives a plain Exception carrying
            // the error body.
            val code = conn.responseCode
            if (code in 200..299) {
                Result.success(true)
            } else if (code == 401) {
                Result.failure(SecurityException("Authentication failed (401): Terminal token invalid or unauthorized"))
            } else if (code == 403) {
                Result.failure(SecurityException("Forbidden (403): Terminal lacks permission to settle orders"))
            } else if (code == 404) {
                // Handle order-not-found explicitly
                Result.failure(NoSuchElementException("Order not found on server (HTTP 404): $orderId"))
            } else if (code == 409) {
                // Handle 409 Conflict (order already settled by another terminal)
                val errorBody = conn.errorStream?.bufferedReader()?.use { it.readText() } ?: "Conflict"
                // When the server sends no error body, the message carries the word "Conflict" in
                // place of the body text.
                Result.failure(IllegalStateException("Order settlement conflict (HTTP 409): Order already settled by another terminal ($errorBody)"))
            } else {
                val errorBody = conn.errorStream?.bufferedReader()?.use { it.readText() } ?: "HTTP $code"
                Result.failure(Exception("Settle order failed (HTTP $code): $errorBody"))
            }
        } catch (e: Exception) {
            // Also catches the SecurityException thrown by the isolation guard, so a blocked host
            // shows up as a failed Result just like a network error.
            Result.failure(e)
        }
    }

    /**
     * Pushes the current items and totals of a dine-in table order and returns the order id the
     * server reports, falling back to the id passed in.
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
            // Takeaway and tableless orders skip the network entirely. After the prefix is
            // stripped, a blank label, one containing the Thai takeaway word, or one containing
            // "takeaway" in any case returns success with the given orderId, or an empty string
            // when it is null.
            if (cleanTable.isBlank() || cleanTable.contains("กลับบ้าน") || cleanTable.contains("Takeaway", ignoreCase = true)) {
                // Return existing order ID or empty for TAKEAWAY (no table-based cloud sync)
                return@withContext Result.success(orderId ?: "")
            }

            // Built after the takeaway check, so the isolation guard and the connection are only
            // reached for real table orders.
            val urlStr = "${baseUrl}/api/v1/orders/open-table/sync/"
            assertTestIsolation(urlStr)
            val url = URL(urlStr)
            val conn = url.openConnection() as HttpURLConnection
            conn.instanceFollowRedirects = false
            conn.requestMethod = "POST"
            conn.doOutput = true
            conn.connectTimeout = CONNECT_TIMEOUT_MS
            conn.readTimeout = READ_TIMEOUT_MS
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
                // Cancelled lines are dropped from the payload, so the server sees only live
                // items. The match is exact: a status of "cancelled" in lower case would still be
                // sent.
                if (item.kitchenStatus == "CANCELLED") continue
                jsonItems.put(JSONObject().apply {
                    put("menu_item_id", item.menuItem.id)
                    put("name", item.menuItem.name)
                    put("qty", item.quantity)
                    put("unit_price_satang", item.menuItem.priceSatang)
                    // The line total comes from the cart item's own lineTotalSatang and is not
                    // recomputed here from qty times unit price, so any discount or note pricing
                    // in that value carries through unchanged.
                    put("line_total_satang", item.lineTotalSatang)
                    put("note", item.itemNote)
                })
            }

            val payload = JSONObject().apply {
                put("table_number", cleanTable)
                // A null or blank orderId leaves order_id out of the payload, so the request
                // identifies the order only by its table label.
                if (!orderId.isNullOrBlank()) {
                    put("order_id", orderId)
                }
                // Clamps the guest count so at least 1 is sent: 0 or -2 both go out as 1, while 4
                // stays 4.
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
            // Reads the body from the stream that matches the status, so a failure message carries
            // the server's error text instead of throwing on inputStream.
            val text = readResponse(conn)
            if (code in 200..299) {
                val json = JSONObject(text)
                // A 2xx body that isn't JSON makes JSONObject throw, and the catch turns that into
                // a failure. A JSON body without order_id falls back to the passed orderId, or to
                // an empty string when it is null.
                Result.success(json.optString("order_id", orderId ?: ""))
            } else {
                Result.failure(Exception("Open table sync failed (HTTP $code): $text"))
            }
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /**
     * Probes the health endpoint with a GET. Only exactly 200 counts as healthy, so 204 or any
     * other 2xx is reported as a failure with its status.
     */
    suspend fun checkHealth(): Result<Boolean> = withContext(Dispatchers.IO) {
        try {
            val endpoint = "$baseUrl/api/v1/health/"
            assertTestIsolation(endpoint)
            val url = URL(endpoint)
            val connection = url.openConnection() as HttpURLConnection
            connection.instanceFollowRedirects = false
            connection.requestMethod = "GET"
            connection.connectTimeout = CONNECT_TIMEOUT_MS
            connection.readTimeout = READ_TIMEOUT_MS
            connection.setRequestProperty("User-Agent", USER_AGENT)
            connection.setRequestProperty("Accept", "application/json")
            val code = connection.responseCode
            // With redirect following off, a 3xx reaches this point as a status code, and it is
            // refused as a SecurityException rather than treated as an ordinary error.
            if (code in 300..399) {
                Result.failure(
                    SecurityException(
                        "Fail-Closed Redirect Guard: ปฏิเสธการ Redirect (HTTP $code) จาก $endpoint"
                    )
                )
            } else if (code == 200) {
                Result.success(true)
            } else {
                Result.failure(Exception("Healthcheck returned HTTP $code"))
            }
        } catch (e: SecurityException) {
            Result.failure(e)
        } catch (e: IOException) {
            // Connection errors are wrapped in a new IOException whose message names baseUrl and
            // the cause, while the original stays attached as the cause for logging.
            Result.failure(IOException(formatStagingEndpointUnavailableMessage(baseUrl, e), e))
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /**
     * Asks the server to open a table session by label and returns the data for a QR slip. The
     * token, installation id and branch come from deviceIdentityManager rather than from
     * parameters, so without one the request carries none of them.
     */
    suspend fun openTableSessionAndGetQr(tableLabelOrId: String): Result<TableQrSlipData> = withContext(Dispatchers.IO) {
        try {
            val endpoint = "$baseUrl/api/v1/tables/open-by-label/"
            assertTestIsolation(endpoint)
            val url = URL(endpoint)
            val connection = url.openConnection() as HttpURLConnection
            connection.instanceFollowRedirects = false
            connection.requestMethod = "POST"
            connection.connectTimeout = CONNECT_TIMEOUT_MS
            connection.readTimeout = READ_TIMEOUT_MS
            connection.setRequestProperty("User-Agent", USER_AGENT)
            connection.setRequestProperty("Content-Type", "application/json")
            connection.setRequestProperty("Accept", "application/json")
            val token = deviceIdentityManager?.getTerminalToken()
            if (!token.isNullOrBlank()) {
                connection.setRequestProperty("X-Terminal-Token", token)
                connection.setRequestProperty("Authorization", "Terminal $token")
            }
            val installId = deviceIdentityManager?.getInstallationId()
            if (!installId.isNullOrBlank()) {
                connection.setRequestProperty("X-Installation-Id", installId)
            }
            connection.doOutput = true

            val payload = JSONObject().apply {
                put("label", tableLabelOrId)
                // branch_id is sent only when the identity manager has a non-blank branch;
                // otherwise the payload holds just the label.
                val branchId = deviceIdentityManager?.getBranchId()
                if (!branchId.isNullOrBlank()) {
                    put("branch_id", branchId)
                }
            }

            // The payload is encoded as UTF-8 bytes directly, so Thai labels reach the server
            // intact, matching the charset of the writer-based methods.
            connection.outputStream.use { os ->
                os.write(payload.toString().toByteArray(Charsets.UTF_8))
            }

            val code = connection.responseCode
            val response = readResponse(connection)
            if (code in 200..299) {
                val json = JSONObject(response)
                // Missing response fields fall back to defaults: the table label to the label that
                // was sent, qr_version to 1, the store and branch names to fixed Thai placeholder
                // names, and the rest to empty strings, so the slip can be printed from a partial
                // reply.
                val data = TableQrSlipData(
                    tableId = json.optString("table_id", ""),
                    tableLabel = json.optString("table_label", tableLabelOrId),
                    storeName = json.optString("store_name", "ร้านตัวอย่าง"),
                    branchName = json.optString("branch_name", "สาขาหลัก"),
                    qrUrl = json.optString("qr_url", ""),
                    qrVersion = json.optInt("qr_version", 1),
                    slipText = json.optString("slip_text", "")
                )
                Result.success(data)
            } else {
                Result.failure(Exception("เปิดโต๊ะไม่สำเร็จ (HTTP $code): $response"))
            }
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /**
     * Registers this device with the cloud and returns the terminal token the server issues. The
     * hardware and version defaults are read from android.os.Build when the caller leaves them
     * out.
     */
    suspend fun registerTerminal(
        terminalInstallationId: String,
        storeId: String,
        branchId: String,
        terminalId: String,
        hardwareModel: String = android.os.Build.MODEL ?: "",
        androidVersion: String = android.os.Build.VERSION.RELEASE ?: "",
        provisioningKey: String? = null
    ): Result<String> = withContext(Dispatchers.IO) {
        try {
            val fullUrl = "$baseUrl/api/v1/terminals/register/"
            assertTestIsolation(fullUrl) // ป้องกันการยิง HTTP ไปเป้าหมายที่ห้าม

            val url = URL(fullUrl)
            val conn = (url.openConnection() as HttpURLConnection).apply {
                instanceFollowRedirects = false 
                requestMethod = "POST"
                doOutput = true
                connectTimeout = CONNECT_TIMEOUT_MS
                readTimeout = READ_TIMEOUT_MS
                setRequestProperty("User-Agent", "ALDETRA-POS/0.1.0 (SUNMI-T2; Android 7.1.1; API 25)")
                setRequestProperty("Content-Type", "application/json")
                setRequestProperty("Accept", "application/json")
                // The provisioning key header is added only when a non-blank key is given;
                // otherwise the request carries no admin credential.
                if (!provisioningKey.isNullOrBlank()) {
                    setRequestProperty("X-Admin-Provisioning-Key", provisioningKey)
                }
            }

            val json = JSONObject().apply {
                put("device_installation_id", terminalInstallationId)
                // The storeId argument is sent under the key store_code.
                put("store_code", storeId)
                put("branch_id", branchId)
                put("terminal_id", terminalId)
                put("hardware_model", hardwareModel)
                put("android_version", androidVersion)
            }

            OutputStreamWriter(conn.outputStream, "UTF-8").use { writer ->
                writer.write(json.toString())
            }

            val status = conn.responseCode
            // The redirect check runs before the body is read, so a 3xx response is never parsed
            // as JSON and fails as a SecurityException.
            if (status in 300..399) {
                return@withContext Result.failure(
                    SecurityException("Fail-Closed Redirect Guard: ปฏิเสธการ Redirect (HTTP $status) จาก $fullUrl")
                )
            }

            val responseText = readResponse(conn)

            // Only 200 and 201 count as success; any other status, including other 2xx codes,
            // returns a failure with the response text.
            if (status == 201 || status == 200) {
                val responseJson = JSONObject(responseText)
                // optString without a default gives an empty string when terminal_token is
                // missing. The token and the registered flag are stored through
                // deviceIdentityManager when one is present, and the same token is returned to the
                // caller.
                val token = responseJson.optString("terminal_token")
                deviceIdentityManager?.setTerminalToken(token)
                deviceIdentityManager?.setCloudRegistrationStatus(true)
                Result.success(token)
            } else {
                Result.failure(Exception("Registration failed (HTTP $status): $responseText"))
            }
        } catch (e: SecurityException) {
            Result.failure(e)
        } catch (e: java.io.IOException) {
            val readableError = formatStagingEndpointUnavailableMessage(baseUrl, e)
            Result.failure(java.io.IOException(readableError, e))
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /**
     * Moves an existing terminal binding to a new installation id using an admin provisioning key.
     * The key is required here and always sent, unlike the optional one in registerTerminal.
     */
    suspend fun rebindTerminal(
        installationId: String,
        storeCode: String,
        branchId: String,
        terminalId: String,
        adminProvisioningKey: String,
        reason: String = "Physical SUNMI T2 hardware recovery",
        rotateToken: Boolean = true
    ): Result<String> = withContext(Dispatchers.IO) {
        try {
            val fullUrl = "$baseUrl/api/v1/terminals/rebind/"
            assertTestIsolation(fullUrl) // ป้องกันการยิง HTTP ไปเป้าหมายที่ห้าม

            val url = URL(fullUrl)
            val conn = (url.openConnection() as HttpURLConnection).apply {
                instanceFollowRedirects = false
                requestMethod = "POST"
                doOutput = true
                connectTimeout = CONNECT_TIMEOUT_MS
                readTimeout = READ_TIMEOUT_MS
                setRequestProperty("User-Agent", "ALDETRA-POS/0.1.0 (SUNMI-T2; Android 7.1.1; API 25)")
                setRequestProperty("Content-Type", "application/json")
                setRequestProperty("Accept", "application/json")
                setRequestProperty("X-Admin-Provisioning-Key", adminProvisioningKey)
            }

            val json = JSONObject().apply {
                put("store_code", storeCode)
                put("branch_id", branchId)
                put("terminal_id", terminalId)
                // The local installation id is sent as new_device_installation_id, and
                // rotate_token asks the server whether to issue a fresh token, true by default.
                put("new_device_installation_id", installationId)
                put("reason", reason)
                put("rotate_token", rotateToken)
            }

            OutputStreamWriter(conn.outputStream, "UTF-8").use { writer ->
                writer.write(json.toString())
            }

            val status = conn.responseCode
            if (status in 300..399) {
                return@withContext Result.failure(
                    SecurityException("Fail-Closed Redirect Guard: ปฏิเสธการ Redirect (HTTP $status) จาก $fullUrl")
                )
            }

            val responseText = readResponse(conn)

            if (status == 200 || status == 201) {
                val responseJson = JSONObject(responseText)
                val token = responseJson.optString("terminal_token")
                // Only a non-blank token replaces the stored one and marks the terminal
                // registered, so a rebind reply without a token leaves the current local binding
                // as it is.
                if (token.isNotBlank()) {
                    deviceIdentityManager?.setTerminalToken(token)
                    deviceIdentityManager?.setCloudRegistrationStatus(true)
                }
                Result.success(token) // The returned token may be blank
            } else {
                Result.failure(Exception("Rebind failed (HTTP $status): $responseText"))
            }
        } catch (e: SecurityException) {
            Result.failure(e)
        } catch (e: java.io.IOException) {
            val readableError = formatStagingEndpointUnavailableMessage(baseUrl, e)
            Result.failure(java.io.IOException(readableError, e))
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /**
     * Fetches menu and table data, syncs orders, and handles kitchen print jobs.
     */
    suspend fun fetchMenuItems(storeCode: String): Result<List<MenuItem>> = withContext(Dispatchers.IO) {
        // loadMenuItems blocks on network I/O, so it runs here on the IO dispatcher; its Result is
        // returned unchanged.
        loadMenuItems(storeCode)
    }

    suspend fun fetchDiningTables(storeCode: String): Result<List<String>> = withContext(Dispatchers.IO) {
        // Returns the result of loadDiningTables unchanged, run on the IO dispatcher.
        loadDiningTables(storeCode)
    }

    /**
     * Downloads the store's menu from ENDPOINT_MENU as {"items": [...]}. Only 200 is read; an item
     * without id, name or price_satang fails the whole download.
     */
    private fun loadMenuItems(storeCode: String): Result<List<MenuItem>> {
        return try {
            // The store code is URL-encoded into the query string, so a value such as "A B" is
            // sent as "A+B" and cannot break the URL.
            val url = "$baseUrl${CloudSyncContract.ENDPOINT_MENU}?store_code=${URLEncoder.encode(storeCode, "UTF-8")}"
            assertTestIsolation(url)
            val conn = (URL(url).openConnection() as HttpURLConnection).apply {
                instanceFollowRedirects = false
                requestMethod = "GET"
                connectTimeout = CONNECT_TIMEOUT_MS
                readTimeout = READ_TIMEOUT_MS
                setRequestProperty("User-Agent", USER_AGENT)
                setRequestProperty("Accept", "application/json")
                val token = deviceIdentityManager?.getTerminalToken()
                if (!token.isNullOrBlank()) {
                    setRequestProperty("X-Terminal-Token", token)
                    setRequestProperty("Authorization", "Terminal $token")
                }
                val installId = deviceIdentityManager?.getInstallationId()
                if (!installId.isNullOrBlank()) {
                    setRequestProperty("X-Installation-Id", installId)
                }
            }
            val code = conn.responseCode
            val responseText = readResponse(conn)
            // Only exactly 200 is read as a menu; any other status, including 201 or a 3xx, fails
            // with the message extractApiErrorMessage derives from the body.
            if (code != 200) {
                return Result.failure(Exception(extractApiErrorMessage(responseText, code)))
            }
            // A body without an items array gives an empty list and still counts as success.
            val itemsArray = JSONObject(responseText).optJSONArray("items")
            val items = mutableListOf<MenuItem>()
            if (itemsArray != null) {
                for (i in 0 until itemsArray.length()) {
                    // getJSONObject, getString and getLong throw for a non-object element or a
                    // missing required key, and the catch below turns that into a failure of the
                    // whole list rather than skipping the item.
                    val obj = itemsArray.getJSONObject(i)
                    items.add(
                        MenuItem(
                            id = obj.getString("id"),
                            name = obj.getString("name"),
                            category = obj.optString("category", ""),
                            priceSatang = obj.getLong("price_satang"),
                            description = obj.optString("description", ""),
                            nameEn = obj.optString("name_en", ""),
                            nameZh = obj.optString("name_zh", ""),
                            descriptionEn = obj.optString("description_en", ""),
                            descriptionZh = obj.optString("description_zh", ""),
                            categoryEn = obj.optString("category_en", ""),
                            categoryZh = obj.optString("category_zh", ""),
                            imageUrl = obj.optString("image_url", "")
                        )
                    )
                }
            }
            Result.success(items)
        } catch (e: SecurityException) {
            Result.failure(e)
        } catch (e: IOException) {
            Result.failure(IOException(formatStagingEndpointUnavailableMessage(baseUrl, e), e))
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /**
     * The default token is read from deviceIdentityManager each time the function is called, so a
     * token stored after construction is used. The work is done by SyncOrderTask, which gets this
     * service and the token, and its result is returned as it is.
     */
    suspend fun syncOrder(order: Order, terminalToken: String? = deviceIdentityManager?.terminalToken): Result<SyncResponse> =
        withContext(Dispatchers.IO) { SyncOrderTask(order, this@CloudSyncService, terminalToken).run() }

    suspend fun syncPendingOrders(
        localOrderDao: OrderDao,
        apiKey: String? = deviceIdentityManager?.terminalToken
    ): SyncBatchResult = withContext(Dispatchers.IO) {
        // Hands the DAO, this service and the key to sendPendingOrders and returns its batch
        // counts on the IO dispatcher.
        sendPendingOrders(localOrderDao, this@CloudSyncService, apiKey)
    }


    /**
     * Throws IllegalStateException instead of returning a Result when no identity manager is set,
     * so callers must have one before asking for rebind support.
     */
    fun getRebindManager(): TerminalRebindManager {
        val manager = deviceIdentityManager ?: throw IllegalStateException(
            "DeviceIdentityManager is required for rebind operations"
        )
        return TerminalRebindManager(baseUrl, manager)
    }

    internal fun resolveAndVerifyTerminalContext(
        explicitToken: String?
    ): BoundTerminalContext {
        // Builds the identity used for print-job calls and throws TenantIsolationException rather
        // than returning a failure. An explicit token wins over the stored one even when blank: an
        // explicitToken of "  " is not null, so the stored token is never consulted, and the
        // trimmed "" throws below.
        val manager = deviceIdentityManager ?: throw ProductionSyncGuard.TenantIsolationException(
            "DeviceIdentityManager is required for print-job operations"
        )
        val storeId = manager.storeId.trim()
        val branchId = manager.branchId.trim()
        val terminalId = manager.terminalId.trim()
        val installationId = manager.installationId.trim()
        val token = (explicitToken ?: manager.terminalToken ?: "").trim()

        // The store id is checked by ProductionSyncGuard before the other fields, so a rejection
        // there comes before the binding and token checks.
        ProductionSyncGuard.assertCanSync(storeId)
        // All three binding fields are trimmed first, so a value made only of spaces counts as
        // missing.
        if (branchId.isBlank() || terminalId.isBlank() || installationId.isBlank()) {
            throw ProductionSyncGuard.TenantIsolationException(
                "Terminal Binding Incomplete: branchId/terminalId/installationId must not be blank"
            )
        }
        if (token.isBlank()) {
            throw ProductionSyncGuard.TenantIsolationException(
                "Token Mismatch: ไม่พบรหัสยืนยันตัวตนของเครื่องสำหรับดึงงานพิมพ์ครัว"
            )
        }

        return BoundTerminalContext(
            storeId,
            branchId,
            terminalId,
            installationId,
            token
        )
    }

    /**
     * Delegates to claimKitchenJob with this service, returning its claim result on the IO
     * dispatcher.
     */
    suspend fun claimNextKitchenPrintJob(
        claimId: String,
        terminalToken: String? = deviceIdentityManager?.terminalToken
    ): Result<CloudSyncContract.PrintJobClaimResult> = withContext(Dispatchers.IO) {
        claimKitchenJob(claimId, this@CloudSyncService, terminalToken)
    }

    suspend fun reportKitchenPrintJobOutcome(
        jobId: String,
        claimId: String,
        outcome: String,
        isReprint: Boolean,
        errorCode: String = "",
        message: String = "",
        terminalToken: String? = deviceIdentityManager?.terminalToken
    ): Result<CloudSyncContract.PrintJobReportResponse> = withContext(Dispatchers.IO) {
        // reportKitchenJob takes the service first and the token before isReprint, so the
        // arguments are not in this method's parameter order; keep that order if either signature
        // changes.
        reportKitchenJob(this@CloudSyncService, jobId, claimId, outcome, terminalToken, isReprint, errorCode, message)
    }

    suspend fun executeKitchenPrintJobManualRecovery(
        jobId: String,
        action: String,
        reason: String,
        terminalToken: String? = deviceIdentityManager?.terminalToken
    ): Result<CloudSyncContract.PrintJobManualRecoveryResponse> = withContext(Dispatchers.IO) {
        // Forwards the action and reason to recoverKitchenJob; the two wrappers below differ only
        // in the action constant they pass.
        recoverKitchenJob(jobId, action, reason, terminalToken)
    }

    // Staff confirmed the ticket came out: the server marks the job printed.
    suspend fun confirmKitchenPrintJobAlreadyPrinted(
        jobId: String,
        reason: String,
        terminalToken: String? = deviceIdentityManager?.terminalToken
    ): Result<CloudSyncContract.PrintJobManualRecoveryResponse> =
        executeKitchenPrintJobManualRecovery(jobId, QrKitchenPrintManager.RECOVERY_ACTION_MARK_PRINTED, reason, terminalToken)

    // Staff authorized a reprint: the server queues the job again as a reprint.
    suspend fun authorizeKitchenPrintJobManualReprint(
        jobId: String,
        reason: String,
        terminalToken: String? = deviceIdentityManager?.terminalToken
    ): Result<CloudSyncContract.PrintJobManualRecoveryResponse> =
        executeKitchenPrintJobManualRecovery(jobId, QrKitchenPrintManager.RECOVERY_ACTION_AUTHORIZE_REPRINT, reason, terminalToken)


    /**
     * Settles a pending order on the server.
     */
    suspend fun settleOrderOnServer(
        orderId: String,
        method: String,
        amountSatang: Long,
        terminalToken: String? = deviceIdentityManager?.terminalToken,
        subtotalSatang: Long? = null,
        serviceChargeSatang: Long? = null,
        vatSatang: Long? = null,
        tableNumber: String? = null
    ): Result<Boolean> = withContext(Dispatchers.IO) {
        // Public entry for settling; the private request takes the token second, so the arguments
        // are reordered here. Its Result, including the typed failures for 401, 403, 404 and 409,
        // comes back unchanged.
        settleOrderOnServerRequest(orderId, terminalToken, method, amountSatang, subtotalSatang, serviceChargeSatang, vatSatang, tableNumber)
    }

    /**
     * Cancels a synced order on the backend server.
     */
    suspend fun cancelOrderOnServer(
        orderId: String,
        reason: String = "Cancelled by staff at POS",
        voidedBy: String? = null,
        terminalToken: String? = deviceIdentityManager?.terminalToken
    ): Result<Boolean> = withContext(Dispatchers.IO) {
        // Passes this service, the token, reason and voidedBy to cancelOrderOnServerRequest and
        // returns its Result on the IO dispatcher.
        cancelOrderOnServerRequest(orderId, this@CloudSyncService, terminalToken, reason, voidedBy)
    }

    suspend fun removeOrderItemOnServer(
        orderId: String,
        menuName: String,
        cashierName: String = "Admin",
        terminalToken: String? = deviceIdentityManager?.terminalToken
    ): Result<Long> = withContext(Dispatchers.IO) {
        // Delegates removal by menu name to removeOrderItemOnServerRequest with this service, and
        // returns its Long result on the IO dispatcher.
        removeOrderItemOnServerRequest(this@CloudSyncService, orderId, terminalToken, menuName, cashierName)
    }

    /**
     * Lists the store's cashiers. Only the terminal token headers are sent here, with no
     * installation id.
     */
    suspend fun fetchCashiers(
        terminalToken: String? = deviceIdentityManager?.terminalToken
    ): Result<List<CashierDto>> = withContext(Dispatchers.IO) {
        try {
            val urlStr = "$baseUrl/api/v1/terminals/cashiers/"
            assertTestIsolation(urlStr)
            val url = URL(urlStr)
            val conn = (url.openConnection() as HttpURLConnection).apply {
                instanceFollowRedirects = false
                requestMethod = "GET"
                connectTimeout = CONNECT_TIMEOUT_MS
                readTimeout = READ_TIMEOUT_MS
                setRequestProperty("User-Agent", "TILLPOINT/0.1.0 (SUNMI-T2; Android 7.1.1; API 25)")
                setRequestProperty("Accept", "application/json")
                if (!terminalToken.isNullOrBlank()) {
                    setRequestProperty("X-Terminal-Token", terminalToken)
                    setRequestProperty("Authorization", "Terminal $terminalToken")
                }
            }
            val responseCode = conn.responseCode
            if (responseCode in 200..299) {
                // On 2xx the body is read straight from inputStream as UTF-8; a body that isn't
                // JSON throws and is returned as a failure.
                val response = conn.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() }
                val jsonObj = JSONObject(response)
                val cashiersArr = jsonObj.optJSONArray("cashiers")
                val result = mutableListOf<CashierDto>()
                if (cashiersArr != null) {
                    for (i in 0 until cashiersArr.length()) {
                        val obj = cashiersArr.getJSONObject(i)
                        // id and name are required: one cashier without them makes getString
                        // throw, and the whole fetch fails instead of returning a partial list.
                        val id = obj.getString("id")
                        val name = obj.getString("name")
                        val nickname = obj.optString("nickname", "")
                        val pinCode = obj.optString("pin_code", "") // No PIN when the response omits it
                        result.add(CashierDto(id, name, nickname, pinCode))
                    }
                }
                Result.success(result)
            } else {
                val err = conn.errorStream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() } ?: "HTTP $responseCode"
                Result.failure(Exception("Fetch cashiers failed ($responseCode): $err"))
            }
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /**
     * Lightweight HTTP client for syncing POS data to the cloud API.
     *
     * Uses HttpURLConnection directly. Request errors are returned as failed
     * Results instead of being thrown to the caller.
     */

    // =========================================================================
    // CREATE
    // =========================================================================

    suspend fun createCashier(
        name: String,
        nickname: String,
        pinCode: String,
        terminalToken: String? = deviceIdentityManager?.terminalToken,
    ): Result<CashierDto> = withContext(Dispatchers.IO) {
        // Creates a cashier and returns the record from the response's cashier object; a 2xx body
        // without that object throws and comes back as a failure.
        try {
            val url = "$baseUrl/api/v1/terminals/cashiers/"
            assertTestIsolation(url)
            val connection = URL(url).openConnection() as HttpURLConnection
            connection.apply {
                instanceFollowRedirects = false
                requestMethod = "POST"
                doOutput = true
                connectTimeout = CONNECT_TIMEOUT_MS
                readTimeout = READ_TIMEOUT_MS
                setRequestProperty("User-Agent", USER_AGENT)
                setRequestProperty("Content-Type", "application/json")
                setRequestProperty("Accept", "application/json")
                if (!terminalToken.isNullOrBlank()) {
                    setRequestProperty("X-Terminal-Token", terminalToken)
                    setRequestProperty("Authorization", "Terminal $terminalToken")
                }
            }

            val json = JSONObject().apply {
                put("name", name)
                put("nickname", nickname)
                put("pin_code", pinCode)
            }
            OutputStreamWriter(connection.outputStream, "UTF-8").use { it.write(json.toString()) }

            val code = connection.responseCode
            if (code in 200..299) {
                val body = connection.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() }
                val respObj = JSONObject(body).getJSONObject("cashier")
                Result.success(
                    CashierDto(
                        id = respObj.getString("id"),
                        name = respObj.getString("name"),
                        nickname = respObj.optString("nickname", ""),
                        pinCode = respObj.optString("pin_code", "1234")
                    )
                )
            } else {
                val errText = connection.errorStream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() } ?: "HTTP $code"
                Result.failure(Exception("Create cashier failed ($code): $errText"))
            }
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    // =========================================================================
    // DELETE
    // =========================================================================

    suspend fun deleteCashier(
        cashierId: String,
        terminalToken: String? = deviceIdentityManager?.terminalToken,
    ): Result<Boolean> = withContext(Dispatchers.IO) {
        try {
            // cashierId goes into the path without encoding, so it must be a plain id; success is
            // any 2xx and the body is not read.
            val url = "$baseUrl/api/v1/terminals/cashiers/$cashierId/"
            assertTestIsolation(url)
            val connection = URL(url).openConnection() as HttpURLConnection
            connection.apply {
                instanceFollowRedirects = false
                requestMethod = "DELETE"
                connectTimeout = CONNECT_TIMEOUT_MS
                readTimeout = READ_TIMEOUT_MS
                setRequestProperty("User-Agent", USER_AGENT)
                setRequestProperty("Accept", "application/json")
                if (!terminalToken.isNullOrBlank()) {
                    setRequestProperty("X-Terminal-Token", terminalToken)
                    setRequestProperty("Authorization", "Terminal $terminalToken")
                }
            }

            val code = connection.responseCode
            if (code in 200..299) {
                Result.success(true)
            } else {
                val errText = connection.errorStream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() } ?: "HTTP $code"
                Result.failure(Exception("Delete cashier failed ($code): $errText"))
            }
        } catch (e: Exception) {
            Result.failure(e)
        }
    }


    /**
     * Asks the server to reset test sales data. The payload always carries confirm=true alongside
     * the admin PIN, so the confirmation must happen before this call.
     */
    suspend fun resetTestDataOnServer(adminPin: String, terminalToken: String?): Result<String> =
        withContext(Dispatchers.IO) {
            try {
                val endpoint = "$baseUrl/api/v1/terminals/reset-test-data/"
                assertTestIsolation(endpoint)
                val connection = (URL(endpoint).openConnection() as HttpURLConnection).apply {
                    instanceFollowRedirects = false
                    requestMethod = "POST"
                    doOutput = true
                    connectTimeout = CONNECT_TIMEOUT_MS
                    readTimeout = READ_TIMEOUT_MS
                    setRequestProperty("User-Agent", "ALDETRA-POS/0.1.0 (SUNMI-T2; Android 7.1.1; API 25)")
                    setRequestProperty("Content-Type", "application/json")
                    setRequestProperty("Accept", "application/json")
                    if (!terminalToken.isNullOrBlank()) {
                        setRequestProperty("X-Terminal-Token", terminalToken)
                        setRequestProperty("Authorization", "Terminal $terminalToken")
                    }
                }

                val payload = JSONObject().apply {
                    put("admin_pin", adminPin)
                    put("confirm", true)
                }

                OutputStreamWriter(connection.outputStream, "UTF-8").use { writer ->
                    writer.write(payload.toString())
                }

                val status = connection.responseCode
                if (status in 200..299) {
                    // The default success message is used when the response JSON has no message
                    // field.
                    val response = connection.inputStream.bufferedReader().use { it.readText() }
                    val message = JSONObject(response).optString("message", "รีเซ็ตข้อมูลการขายทดสอบเรียบร้อยแล้ว")
                    Result.success(message)
                } else {
                    val error = connection.errorStream?.bufferedReader()?.use { it.readText() } ?: "HTTP $status"
                    // An error body with an error object but no message gives an empty string,
                    // since optString never returns null; a body that isn't JSON or lacks an error
                    // object makes getJSONObject throw, and the raw text becomes the message.
                    val message = try {
                        JSONObject(error).getJSONObject("error").optString("message") ?: error
                    } catch (_: Exception) {
                        error
                    }
                    Result.failure(Exception(message))
                }
            } catch (e: Exception) {
                Result.failure(e)
            }
        }

    suspend fun fetchUnpaidOrderFromCloud(
        tableNumber: String,
        terminalToken: String? = deviceIdentityManager?.getTerminalToken()
    ): Result<OrderWithItems?> = withContext(Dispatchers.IO) {
        try {
            // A trailing slash on baseUrl is trimmed, and the table number is percent-encoded with
            // Uri.encode, so "A 1" becomes "A%201" in the path.
            val endpoint = "${baseUrl.trimEnd('/')}/api/v1/orders/table/${Uri.encode(tableNumber)}/"
            assertTestIsolation(endpoint)
            val connection = (URL(endpoint).openConnection() as HttpURLConnection).apply {
                instanceFollowRedirects = false
                requestMethod = "GET"
                connectTimeout = CONNECT_TIMEOUT_MS
                readTimeout = READ_TIMEOUT_MS
                setRequestProperty("User-Agent", "ALDETRA-POS/0.1.0 (SUNMI-T2; Android 7.1.1; API 25)")
                setRequestProperty("Accept", "application/json")
                if (!terminalToken.isNullOrBlank()) {
                    setRequestProperty("X-Terminal-Token", terminalToken)
                    setRequestProperty("Authorization", "Terminal $terminalToken")
                }
            }

            val status = connection.responseCode
            // 404 means the table has no unpaid order and returns success with null, so callers
            // must tell "nothing open" apart from a real failure.
            if (status == 404) {
                return@withContext Result.success(null)
            }

            if (status !in 200..299) {
                val errorBody = connection.errorStream?.bufferedReader()?.use { it.readText() }
                    ?: "HTTP $status from cloud order API"
                return@withContext Result.failure(Exception(errorBody))
            }

            val responseBody = connection.inputStream.bufferedReader().use { it.readText() }
            // A 2xx body whose order is missing or JSON null also gives null, through
            // parseOrderFromCloud.
            Result.success(parseOrderFromCloud(responseBody))
        } catch (e: Exception) {
            Result.failure(e)
        }
    }



    /**
     * Fetches all unpaid orders from the cloud.
     */
    suspend fun fetchAllUnpaidOrdersFromCloud(terminalToken: String? = deviceIdentityManager?.terminalToken): Result<List<OrderWithItems>> = withContext(Dispatchers.IO) {
        // Fetches every unpaid order for this terminal and converts each into local entities
        // through parseCloudOrder.
        try {
            val urlStr = "$baseUrl/api/v1/orders/unpaid/"
            assertTestIsolation(urlStr)
            val url = URL(urlStr)
            val conn = url.openConnection() as HttpURLConnection
            conn.instanceFollowRedirects = false
            conn.requestMethod = "GET"
            conn.connectTimeout = CONNECT_TIMEOUT_MS
            conn.readTimeout = READ_TIMEOUT_MS
            conn.setRequestProperty("User-Agent", "ALDETRA-POS/0.1.0 (SUNMI-T2; Android 7.1.1; API 25)")
            conn.setRequestProperty("Accept", "application/json")
            if (!terminalToken.isNullOrBlank()) {
                conn.setRequestProperty("X-Terminal-Token", terminalToken)
                conn.setRequestProperty("Authorization", "Terminal $terminalToken")
            }
            deviceIdentityManager?.installationId?.let { if (it.isNotBlank()) conn.setRequestProperty("X-Installation-Id", it) }

            val responseCode = conn.responseCode
            if (responseCode in 200..299) {
                val responseText = readResponse(conn)
                val jsonObj = JSONObject(responseText)
                val ordersArray = jsonObj.optJSONArray("orders")
                val results = mutableListOf<OrderWithItems>()

                // A missing orders array gives an empty list. One element without order_id makes
                // parseCloudOrder throw, and the whole fetch fails.
                if (ordersArray != null) {
                    for (i in 0 until ordersArray.length()) {
                        results.add(parseCloudOrder(ordersArray.getJSONObject(i)))
                    }
                }
                Result.success(results)
            } else {
                // The error body is read as UTF-8 when there is one; otherwise the message carries
                // just the status.
                val errStr = conn.errorStream?.let { BufferedReader(InputStreamReader(it, Charsets.UTF_8)).use { r -> r.readText() } } ?: "HTTP $responseCode"
                Result.failure(Exception("Fetch all unpaid orders failed (HTTP $responseCode): $errStr"))
            }
        } catch (e: Exception) {
            Result.failure(e)
        }
    }


    // One order in the cloud's unpaid-order shape (fetchAllUnpaidOrdersFromCloud and the table
    // lookup), stored locally as an open QR order that is already synced and printed.
    private fun parseCloudOrder(objItem: JSONObject): OrderWithItems {
        // order_id is the only required key, and getString throws without it. Totals default so
        // that a missing subtotal equals the total: total 10700 with no subtotal gives subtotal
        // 10700 and VAT 0.
        val orderUuid = objItem.getString("order_id")
        val orderNo = objItem.optString("order_number", "")
        val totalS = objItem.optLong("total_satang", 0)
        val subtotalS = objItem.optLong("subtotal_satang", totalS)
        val vatS = objItem.optLong("vat_satang", 0)
        val guestC = objItem.optInt("guest_count", 1)
        val tableNo = objItem.optString("table_number", "")

        val itemList = mutableListOf<OrderItemEntity>()
        val itemsJson = objItem.optJSONArray("items")
        if (itemsJson != null) {
            for (j in 0 until itemsJson.length()) {
                val iObj = itemsJson.getJSONObject(j)
                // Item fields fall back when absent: name to "Item", category to "General", qty to
                // 1 and the prices to 0, so a sparse item still becomes a row.
                val menuItemId = iObj.optString("menu_item_id", "")
                val name = iObj.optString("name", "Item")
                val category = iObj.optString("category", "General")
                val unitPrice = iObj.optLong("unit_price_satang", 0)
                val qty = iObj.optInt("qty", 1)
                val lineTotal = iObj.optLong("line_total_satang", 0)
                val itemNote = iObj.optString("item_note", "")

                // Items from the cloud are stored as already printed, in round
                // 1, stamped with the local fetch time.
                itemList.add(
                    OrderItemEntity(
                        orderId = orderUuid,
                        menuItemId = menuItemId,
                        menuItemName = name,
                        category = category,
                        unitPriceSatang = unitPrice,
                        quantity = qty,
                        lineTotalSatang = lineTotal,
                        itemNote = itemNote,
                        isSentToKitchen = true,
                        kitchenStatus = "PRINTED",
                        round = 1,
                        sentAtTimestamp = System.currentTimeMillis()
                    )
                )
            }
        }

        // The server order_id is the local orderId. The order is marked
        // SYNCED and PRINT_CONFIRMED so it is not pushed or printed again as new.
        // Identity fields are empty strings when there is no identity manager.
        val orderEnt = OrderEntity(
            orderId = orderUuid,
            orderNumber = orderNo,
            0L,
            storeCode = deviceIdentityManager?.storeId ?: "",
            branchId = deviceIdentityManager?.branchId ?: "",
            terminalId = deviceIdentityManager?.terminalId ?: "",
            deviceInstallationId = deviceIdentityManager?.installationId ?: "",
            tableNumber = tableNo,
            subtotalSatang = subtotalS,
            vatSatang = vatS,
            totalSatang = totalS,
            timestamp = System.currentTimeMillis(),
            paymentMethod = "UNPAID_QR",
            syncStatus = "SYNCED",
            printStatus = "PRINT_CONFIRMED",
            orderSource = "QR_TABLE",
            paymentStatus = "UNPAID",
            tableStatus = "OPEN",
            guestCount = guestC
        )
        // The entity and its items share orderUuid as their order id, so they stay linked once
        // stored.
        return OrderWithItems(orderEnt, itemList)
    }

    // The table lookup answers {"order": {...}} with one order in the unpaid-order shape; a missing
    // or null order means the table has none.
    private fun parseOrderFromCloud(responseBody: String): OrderWithItems? =
        JSONObject(responseBody).optJSONObject("order")?.let { parseCloudOrder(it) }

    // Prefers error.message, then detail, from a JSON error body.
    internal fun extractApiErrorMessage(responseText: String, code: Int): String {
        // Tries error.message, then detail, ignoring blank values. For example
        // {"error":{"message":"X"}} gives "X", {"detail":"Y"} gives "Y", {} gives the generic Thai
        // server-error text with the code, and text that isn't JSON gives that text followed by
        // the raw body.
        return try {
            val json = JSONObject(responseText)
            val message = json.optJSONObject("error")?.optString("message")?.takeIf { it.isNotBlank() }
                ?: json.optString("detail").takeIf { it.isNotBlank() }
            message ?: "เกิดข้อผิดพลาดจากเซิร์ฟเวอร์ (HTTP $code)"
        } catch (e: Exception) {
            "เกิดข้อผิดพลาดจากเซิร์ฟเวอร์ (HTTP $code): $responseText"
        }
    }


    /**
     * ลงทะเบียน Terminal ด้วยการล็อกอิน แล้วบันทึกผลการผูกเครื่องลงเครื่อง POS
     */
    suspend fun selfBindTerminalWithLogin(
        username: String,
        password: String,
        installationId: String,
        storeCode: String? = null,
        branchId: String? = null
    ): Result<TerminalBindingInfo> = withContext(Dispatchers.IO) {
        // Logs the device in with account credentials and binds it. The endpoint is built before
        // the try block so the redirect message can name it. The username and ids are trimmed but
        // the password is sent exactly as typed.
        val endpoint = "$baseUrl/api/v1/terminals/self-bind/"
        try {
            assertTestIsolation(endpoint)
            val payload = JSONObject().apply {
                put("username", username.trim())
                put("password", password)
                put("installation_id", installationId.trim())
                if (!storeCode.isNullOrBlank()) put("store_code", storeCode.trim())
                if (!branchId.isNullOrBlank()) put("branch_id", branchId.trim())
            }
            val url = URL(endpoint)
            val conn = url.openConnection() as HttpURLConnection
            conn.instanceFollowRedirects = false
            conn.requestMethod = "POST"
            conn.doOutput = true
            // These constants hold the same 10 and 15 second values as CONNECT_TIMEOUT_MS and
            // READ_TIMEOUT_MS.
            conn.connectTimeout = TIMEOUT_CONNECT
            conn.readTimeout = TIMEOUT_READ
            conn.setRequestProperty("User-Agent", "NORTHWIND-POS/0.1.0 (SUNMI-T2; Android 7.1.1; API 25)")
            conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8")
            conn.setRequestProperty("Accept", "application/json")

            OutputStreamWriter(conn.outputStream, "UTF-8").use { writer ->
                writer.write(payload.toString())
                writer.flush()
            }

            val code = conn.responseCode
            // This throw is caught by the SecurityException branch below, so a redirect comes back
            // as a failed Result and is not reworded as a connection error.
            if (code in 300..399) throw SecurityException("Fail-Closed Redirect Guard: ปฏิเสธการ Redirect (HTTP $code) จาก $endpoint")

            val responseText = readResponse(conn)
            if (code !in 200..299) {
                val errMsg = extractApiErrorMessage(responseText, code)
                return@withContext Result.failure(Exception(errMsg))
            }

            val resObj = JSONObject(responseText)
            val info = TerminalBindingInfo(
                terminalToken = resObj.optString("terminal_token", ""),
                installationId = resObj.optString("installation_id", installationId),
                storeCode = resObj.optString("store_code", ""),
                storeName = resObj.optString("store_name", ""),
                branchId = resObj.optString("branch_id", ""),
                branchName = resObj.optString("branch_name", ""),
                posConfig = resObj.optJSONObject("pos_config")
            )

            // The store and branch are saved only when both are non-blank, and the device keeps
            // its current terminal id. The token is saved durably and the terminal marked
            // registered only when the reply holds a non-blank token, so a partial reply never
            // overwrites half of the binding.
            if (deviceIdentityManager != null) {
                // 🗄️ บันทึกคอนฟิกลงเครื่อง POS ทันที
                if (info.storeCode.isNotBlank() && info.branchId.isNotBlank()) {
                    deviceIdentityManager.updateConfiguration(
                        info.storeCode,
                        info.branchId,
                        deviceIdentityManager.getTerminalId(),
                        isCloudRegistered = true
                    )
                }
                if (info.terminalToken.isNotBlank()) {
                    deviceIdentityManager.setTerminalTokenDurable(info.terminalToken)
                    // Flip Cloud Binding Status to BOUND locally
                    deviceIdentityManager.setCloudRegistrationStatus(true)
                }
            }

            Result.success(info)
        } catch (e: SecurityException) {
            Result.failure(e)
        } catch (e: IOException) {
            Result.failure(
                IOException(
                    formatStagingEndpointUnavailableMessage(baseUrl, e),
                    e,
                ),
            )
        } catch (e: Exception) {
            Result.failure(e)
        }
    }


    /**
     * Claim Terminal Binding:
     * ยิงคำขอส่งรหัสเครื่อง Installation ID ไปยังระบบ Cloud
     * หากอนุมัติสำเร็จ จะได้รับ terminal_token และ pos_config
     */
    suspend fun claimTerminalBinding(installationId: String): Result<TerminalBindingInfo> = withContext(
        Dispatchers.IO) {
        // Claims a binding for an installation id that is already approved, sending any stored
        // token along with the id.
        try {
            val urlString = "$baseUrl/api/v1/terminals/claim-binding/"
            assertTestIsolation(urlString)

            val requestJson = JSONObject().apply {
                put("installation_id", installationId.trim())
            }

            val conn = (URL(urlString).openConnection() as HttpURLConnection).apply {
                instanceFollowRedirects = false
                requestMethod = "POST"
                doOutput = true
                connectTimeout = CONNECT_TIMEOUT_MS
                readTimeout = READ_TIMEOUT_MS
                setRequestProperty("User-Agent", "ALDETRA-POS/0.1.0 (SUNMI-T2; Android 7.1.1; API 25)")
                setRequestProperty("Content-Type", "application/json; charset=UTF-8")
                setRequestProperty("Accept", "application/json")
                val token = deviceIdentityManager?.getTerminalToken()
                if (!token.isNullOrBlank()) {
                    setRequestProperty("X-Terminal-Token", token)
                    setRequestProperty("Authorization", "Terminal $token")
                }
                // The trimmed installation id goes in both the header and the body, so both carry
                // the same value.
                setRequestProperty("X-Installation-Id", installationId.trim())
            }

            OutputStreamWriter(conn.outputStream, "UTF-8").use { writer ->
                writer.write(requestJson.toString())
                writer.flush()
            }

            val responsecode = conn.responseCode
            if (responsecode in 300..399) {
                return@withContext Result.failure(SecurityException("Fail-Closed Redirect Guard: ปฏิเสธการ Redirect (HTTP $responsecode) จาก $urlString"))
            }
            val response = readResponse(conn)
            if (responsecode !in 200..299) {
                return@withContext Result.failure(Exception(extractApiErrorMessage(response, responsecode)))
            }

            val root = JSONObject(response)
            val info = TerminalBindingInfo(
                terminalToken = root.optString("terminal_token", ""),
                installationId = root.optString("installation_id", installationId),
                storeCode = root.optString("store_code", ""),
                storeName = root.optString("store_name", ""),
                branchId = root.optString("branch_id", ""),
                branchName = root.optString("branch_name", ""),
                posConfig = root.optJSONObject("pos_config")
            )

            // บันทึกร้าน/สาขาที่ผูกไว้ และ terminal token ลงเครื่อง
            deviceIdentityManager?.let {
                // The stored configuration is updated only when the reply names both a store and a
                // branch, and the existing terminal id is kept.
                if (info.storeCode.isNotBlank() && info.branchId.isNotBlank()) {
                    it.updateConfiguration(
                        storeCode = info.storeCode,
                        storeId = info.branchId,
                        terminalId = it.getTerminalId(),
                        isActive = true
                    )
                }
                // A blank token in the reply leaves the stored token and registration status
                // unchanged, even when the store configuration was just updated.
                if (info.terminalToken.isNotBlank()) {
                    it.setTerminalTokenDurable(info.terminalToken)
                    it.setCloudRegistrationStatus(true)
                }
            }

            return@withContext Result.success(info)
        } catch (e: SecurityException) {
            return@withContext Result.failure(e)
        } catch (e: IOException) {
            val staged = formatStagingEndpointUnavailableMessage(baseUrl, e)
            return@withContext Result.failure(IOException(staged, e))
        } catch (e: Exception) {
            return@withContext Result.failure(e)
        }
    }

    /**
     * ดึง config ของเครื่องและคำสั่งที่ค้างอยู่ (pending_command) จากเซิร์ฟเวอร์
     * ปฏิเสธการ Redirect ทุกกรณี (Fail-Closed)
     */
    suspend fun fetchTerminalConfigAndCommand(): Result<CloudPosConfigSyncResult> = withContext(
        Dispatchers.IO) {
        // Polls the server for this terminal's POS configuration and any pending command. It sends
        // the stored token and installation id, and redirects are refused.
        try {
            val urlString = "$baseUrl/api/v1/terminals/config/"
            assertTestIsolation(urlString)

            val conn = (URL(urlString).openConnection() as HttpURLConnection).apply {
                instanceFollowRedirects = false
                requestMethod = "GET"
                connectTimeout = CONNECT_TIMEOUT_MS
                readTimeout = READ_TIMEOUT_MS
                setRequestProperty("User-Agent", "ALDETRA-POS/0.1.0 (SUNMI-T2; Android 7.1.1; API 25)")
                setRequestProperty("Accept", "application/json")
                val token = deviceIdentityManager?.getTerminalToken()
                if (!token.isNullOrBlank()) {
                    setRequestProperty("X-Terminal-Token", token)
                    setRequestProperty("Authorization", "Terminal $token")
                }
                val installId = deviceIdentityManager?.getInstallationId()
                if (!installId.isNullOrBlank()) {
                    setRequestProperty("X-Installation-Id", installId)
                }
            }

            val responsecode = conn.responseCode
            if (responsecode in 300..399) {
                return@withContext Result.failure(SecurityException("Fail-Closed Redirect Guard: ปฏิเสธการ Redirect (HTTP $responsecode) จาก $urlString"))
            }
            val response = readResponse(conn)

            if (responsecode in 200..299) {
                val root = JSONObject(response)
                val commandStr = root.optString("pending_command", "")
                // org.json's optString returns the text "null" for a JSON null, so both that text
                // and a blank value become a null pendingCommand, meaning there is no command to
                // run.
                val command = if (commandStr.isNotBlank() && commandStr != "null") commandStr else null
                val posConfig = root.optJSONObject("pos_config")
                val storeCode = root.optString("store_code", "")
                val branchId = root.optString("branch_id", "")
                
                return@withContext Result.success(
                    CloudPosConfigSyncResult(
                        posConfig = posConfig,
                        pendingCommand = command,
                        storeCode = storeCode,
                        branchId = branchId
                    )
                )
            } else {
                return@withContext Result.failure(Exception(extractApiErrorMessage(response, responsecode)))
            }
        } catch (e: SecurityException) {
            return@withContext Result.failure(e)
        } catch (e: IOException) {
            val staged = formatStagingEndpointUnavailableMessage(baseUrl, e)
            return@withContext Result.failure(IOException(staged, e))
        } catch (e: Exception) {
            return@withContext Result.failure(e)
        }
    }


    suspend fun createDiningTable(
        tableName: String,
        terminalToken: String? = deviceIdentityManager?.getTerminalToken()
    ): Result<Boolean> = withContext(Dispatchers.IO) {
        // Delegates to sendCreateDiningTable with the table name and token, returning its Result
        // on the IO dispatcher.
        sendCreateDiningTable(tableName, terminalToken)
    }

    suspend fun lookupCrmMember(
        query: String,
        terminalToken: String? = deviceIdentityManager?.getTerminalToken()
    ): Result<CrmMemberInfo> = withContext(Dispatchers.IO) {
        // Passes this service, the query and the token to sendLookupCrmMember and returns its
        // member info.
        sendLookupCrmMember(this@CloudSyncService, query, terminalToken)
    }

    suspend fun recordCrmPurchase(
        memberId: String,
        purchaseAmountThb: Double,
        orderId: String = "",
        cashierName: String = "",
        terminalToken: String? = deviceIdentityManager?.getTerminalToken()
    ): Result<Int> = withContext(Dispatchers.IO) {
        // Records a CRM purchase. The amount is sent in baht as a Double, not in satang, so 125.5
        // goes out as 125.5. memberId is sent as member_query and orderId as order_number.
        try {
            val urlStr = "$baseUrl/api/v1/crm/pos/purchase/"
            assertTestIsolation(urlStr)
            val url = URL(urlStr)
            val conn = url.openConnection() as HttpURLConnection
            conn.instanceFollowRedirects = false
            conn.requestMethod = "POST"
            conn.doOutput = true
            conn.connectTimeout = CONNECT_TIMEOUT_MS
            conn.readTimeout = READ_TIMEOUT_MS
            conn.setRequestProperty("User-Agent", "ACME-POS/0.1.0 (SUNMI-T2; Android 7.1.1; API 25)")
            conn.setRequestProperty("Content-Type", "application/json")
            conn.setRequestProperty("Accept", "application/json")
            if (!terminalToken.isNullOrBlank()) {
                conn.setRequestProperty("X-Terminal-Token", terminalToken)
                conn.setRequestProperty("Authorization", "Terminal $terminalToken")
            }

            val payload = JSONObject().apply {
                put("member_query", memberId)
                put("amount", purchaseAmountThb)
                put("order_number", orderId)
                put("staff_name", cashierName)
            }
            OutputStreamWriter(conn.outputStream, "UTF-8").use { it.write(payload.toString()) }

            val code = conn.responseCode
            val body = readResponse(conn)
            if (code in 200..299) {
                val root = JSONObject(body)
                // The points come from the camelCase key pointsAdded, and a reply without it gives
                // 0.
                Result.success(root.optInt("pointsAdded", 0))
            } else {
                Result.failure(Exception(extractApiErrorMessage(body, code)))
            }
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    suspend fun useCrmCoupon(
        couponCode: String,
        terminalToken: String? = deviceIdentityManager?.getTerminalToken()
    ): Result<Boolean> = withContext(Dispatchers.IO) {
        // Redeems a coupon by code. Any 2xx status counts as used, and the body of a successful
        // reply is read but ignored.
        try {
            val urlStr = "$baseUrl/api/v1/crm/pos/use-coupon/"
            assertTestIsolation(urlStr)
            val url = URL(urlStr)
            val conn = url.openConnection() as HttpURLConnection
            conn.instanceFollowRedirects = false
            conn.requestMethod = "POST"
            conn.doOutput = true
            conn.connectTimeout = CONNECT_TIMEOUT_MS
            conn.readTimeout = READ_TIMEOUT_MS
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
                Result.success(true)
            } else {
                Result.failure(Exception(extractApiErrorMessage(body, code)))
            }
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    // Talks to the cloud over HTTP.

    data class TableSyncResult(
        val action: String,
        val tableId: String,
        val tableLabel: String
    ) {
        companion object {
            /**
             * All three keys are required, and getString throws when any is missing, so the caller
             * must handle a JSONException.
             */
            fun fromJson(json: JSONObject): TableSyncResult = TableSyncResult(
                action = json.getString("action"),
                tableId = json.getString("table_id"),
                tableLabel = json.getString("table_label")
            )
        }
    }

    /**
     * deviceId defaults to a fixed literal when the caller doesn't pass one.
     */
    data class CounterAuthRequest(
        val staffName: String,
        val staffCode: String,
        val pin: String,
        val deviceId: String = "sunmi-t2"
    )

    data class CounterAuthResult(
        val authorized: Boolean,
        val staffId: String,
        val staffName: String,
        val role: String,
        val roleLabel: String,
        val terminalLabel: String,
        val shiftLabel: String,
        val expiresAt: String?,
        val warnings: List<String>
    ) {
        companion object {
            /**
             * Returns the trimmed primary value if it is non-blank, then the trimmed fallback,
             * otherwise an empty string: with {"a":"  ","b":" x "}, readString(json,"a","b") gives
             * "x".
             */
            private fun readString(json: JSONObject, primary: String, fallback: String? = null): String {
                val direct = json.optString(primary, "")
                if (direct.isNotBlank()) return direct.trim()
                if (fallback != null) {
                    val alt = json.optString(fallback, "")
                    if (alt.isNotBlank()) return alt.trim()
                }
                return ""
            }

            /**
             * Returns null when neither key is present, which lets the caller choose its own
             * default; a key that is present but not a boolean reads as false through optBoolean.
             */
            private fun readBoolean(json: JSONObject, primary: String, fallback: String? = null): Boolean? {
                if (json.has(primary)) return json.optBoolean(primary)
                if (fallback != null && json.has(fallback)) return json.optBoolean(fallback)
                return null
            }

            /**
             * A reply without an authorized key counts as authorized, through the true default.
             * Blank warnings are dropped, and a missing warnings array gives an empty list.
             */
            fun authorizedFromJson(json: JSONObject): CounterAuthResult = CounterAuthResult(
                authorized = readBoolean(json, "authorized", "authorized") ?: true,
                staffId = readString(json, "staff_id", "staff_id"),
                staffName = readString(json, "staff_name", "staff_name"),
                role = readString(json, "role", "role"),
                roleLabel = readString(json, "role_label", "role_label"),
                terminalLabel = readString(json, "terminal_label", "terminal_label"),
                shiftLabel = readString(json, "shift_label", "shift_label"),
                expiresAt = readString(json, "expires_at", "expires_at").ifBlank { null },
                warnings = json.optJSONArray("warnings")?.let { array ->
                    buildList {
                        for (index in 0 until array.length()) {
                            add(array.optString(index, ""))
                        }
                    }
                }.orEmpty().filter { it.isNotBlank() }
            )

            /**
             * authorized is always false here, whatever the JSON says; the remaining fields are
             * read the same way as in authorizedFromJson, without a fallback key.
             */
            fun deniedFromJson(json: JSONObject): CounterAuthResult = CounterAuthResult(
                authorized = false,
                staffId = readString(json, "staff_id"),
                staffName = readString(json, "staff_name"),
                role = readString(json, "role"),
                roleLabel = readString(json, "role_label"),
                terminalLabel = readString(json, "terminal_label"),
                shiftLabel = readString(json, "shift_label"),
                expiresAt = readString(json, "expires_at").ifBlank { null },
                warnings = json.optJSONArray("warnings")?.let { array ->
                    buildList {
                        for (index in 0 until array.length()) {
                            add(array.optString(index, ""))
                        }
                    }
                }.orEmpty().filter { it.isNotBlank() }
            )
        }
    }

    /**
     * Fetches today's sales dashboard and maps it into the local summary type. Every summary field
     * has a default, so a sparse reply still gives a summary of zeros and empty lists.
     */
    suspend fun fetchCloudDailyDashboard(terminalToken: String? = deviceIdentityManager?.terminalToken): Result<DailyDashboardManager.DailyDashboardSummary> = withContext(Dispatchers.IO) {
        try {
            val fullUrl = "$baseUrl/api/v1/reports/pos-daily/"
            assertTestIsolation(fullUrl)
            val url = URL(fullUrl)
            val conn = (url.openConnection() as HttpURLConnection).apply {
                instanceFollowRedirects = false
                requestMethod = "GET"
                connectTimeout = CONNECT_TIMEOUT_MS
                readTimeout = READ_TIMEOUT_MS
                setRequestProperty("User-Agent", "ALDETRA-POS/0.1.0 (SUNMI-T2; Android 7.1.1; API 25)")
                setRequestProperty("Accept", "application/json")
                if (!terminalToken.isNullOrBlank()) {
                    setRequestProperty("X-Terminal-Token", terminalToken)
                    setRequestProperty("Authorization", "Terminal $terminalToken")
                }
                val installId = deviceIdentityManager?.getInstallationId()
                if (!installId.isNullOrBlank()) {
                    setRequestProperty("X-Installation-Id", installId)
                }
            }

            val code = conn.responseCode
            val responseText = readResponse(conn)

            if (code in 200..299) {
                val json = JSONObject(responseText)

                val bestSellers = mutableListOf<DailyDashboardManager.BestSellerItem>()
                val bestArray = json.optJSONArray("best_sellers")
                if (bestArray != null) {
                    for (i in 0 until bestArray.length()) {
                        val item = bestArray.getJSONObject(i)
                        bestSellers.add(
                            DailyDashboardManager.BestSellerItem(
                                menuItemName = item.optString("menu_item_name", ""),
                                category = item.optString("category", "Menu"),
                                quantity = item.optInt("quantity", 0),
                                totalRevenueSatang = item.optLong("total_revenue_satang", 0L),
                                percentageOfTotal = item.optDouble("percentage_of_total", 0.0),
                                rank = item.optInt("rank", i + 1)
                            )
                        )
                    }
                }

                val dailyBills = mutableListOf<DailyDashboardManager.DailyBillItem>()
                val billsArray = json.optJSONArray("paid_bills")
                if (billsArray != null) {
                    for (i in 0 until billsArray.length()) {
                        val item = billsArray.getJSONObject(i)
                        dailyBills.add(
                            DailyDashboardManager.DailyBillItem(
                                billNo = item.optString("bill_no", ""),
                                tableLabel = item.optString("table_label", "Takeaway"),
                                timeFormatted = item.optString("time_formatted", ""),
                                paymentMethod = item.optString("payment_method", "เงินสด"),
                                totalSatang = item.optLong("total_satang", 0L)
                            )
                        )
                    }
                }

                val summary = DailyDashboardManager.DailyDashboardSummary(
                    dateTimestamp = System.currentTimeMillis(),
                    dateFormatted = json.optString("date_formatted", ""),
                    totalSalesSatang = json.optLong("total_sales_satang", 0L),
                    totalOrdersCount = json.optInt("total_orders_count", 0),
                    totalGuestsCount = json.optInt("total_guests_count", 0),
                    avgPerBillSatang = json.optLong("avg_per_bill_satang", 0L),
                    avgPerHeadSatang = json.optLong("avg_per_head_satang", 0L),
                    avgGuestsPerTable = json.optDouble("avg_guests_per_table", 0.0),
                    cashSalesSatang = json.optLong("cash_sales_satang", 0L),
                    cashOrderCount = json.optInt("cash_order_count", 0),
                    promptPaySalesSatang = json.optLong("promptpay_sales_satang", 0L),
                    promptPayOrderCount = json.optInt("promptpay_order_count", 0),
                    creditCardSalesSatang = json.optLong("card_sales_satang", 0L),
                    creditCardOrderCount = json.optInt("card_order_count", 0),
                    otherSalesSatang = json.optLong("other_sales_satang", 0L),
                    otherOrderCount = json.optInt("other_order_count", 0),
                    bestSellers = bestSellers,
                    netFoodSalesSatang = json.optLong("net_food_sales_satang", 0L),
                    totalServiceChargeSatang = json.optLong("total_service_charge_satang", 0L),
                    serviceChargeOrdersCount = json.optInt("service_charge_orders_count", 0),
                    totalVatSatang = json.optLong("total_vat_satang", 0L),
                    vatOrdersCount = json.optInt("vat_orders_count", 0),
                    paidBills = dailyBills
                )

                Result.success(summary)
            } else {
                Result.failure(Exception(extractApiErrorMessage(responseText, code)))
            }
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /**
     * Creates a menu item, or updates one when menuItemId is given, and returns the saved item.
     * The token and installation id come from deviceIdentityManager, not from parameters.
     */
    suspend fun upsertMenuItemOnCloud(
        menuItemId: String?,
        name: String,
        categoryName: String,
        priceSatang: Long,
        description: String = "",
        available: Boolean = true
    ): Result<MenuItem> = withContext(Dispatchers.IO) {
        try {
            val fullUrl = "$baseUrl/api/v1/sync/menu/manage/"
            assertTestIsolation(fullUrl)
            val payload = JSONObject().apply {
                if (!menuItemId.isNullOrBlank()) {
                    put("menu_item_id", menuItemId)
                }
                put("name", name.trim())
                // The category is trimmed, and an empty result is replaced with a fixed Thai
                // default category name.
                put("category_name", categoryName.trim().ifEmpty { "ทั่วไป" })
                put("price_satang", priceSatang)
                put("description", description.trim())
                put("available", available)
            }

            val url = URL(fullUrl)
            val conn = (url.openConnection() as HttpURLConnection).apply {
                instanceFollowRedirects = false
                requestMethod = "POST"
                doOutput = true
                connectTimeout = CONNECT_TIMEOUT_MS
                readTimeout = READ_TIMEOUT_MS
                setRequestProperty("User-Agent", "ALDETRA-POS/0.1.0 (SUNMI-T2; Android 7.1.1; API 25)")
                setRequestProperty("Content-Type", "application/json; charset=UTF-8")
                setRequestProperty("Accept", "application/json")
                val token = deviceIdentityManager?.getTerminalToken()
                if (!token.isNullOrBlank()) {
                    setRequestProperty("X-Terminal-Token", token)
                    setRequestProperty("Authorization", "Terminal $token")
                }
                val installId = deviceIdentityManager?.getInstallationId()
                if (!installId.isNullOrBlank()) {
                    setRequestProperty("X-Installation-Id", installId)
                }
            }

            OutputStreamWriter(conn.outputStream, Charsets.UTF_8).use {
                it.write(payload.toString())
                it.flush()
            }

            val code = conn.responseCode
            val responseText = readResponse(conn)

            // Only exactly 200 is accepted; the reply must hold an item object with id, name and
            // price_satang, or getJSONObject and getString throw and the call fails.
            if (code == 200) {
                val json = JSONObject(responseText)
                val itemJson = json.getJSONObject("item")
                val createdItem = MenuItem(
                    id = itemJson.getString("id"),
                    name = itemJson.getString("name"),
                    category = itemJson.optString("category", categoryName),
                    priceSatang = itemJson.getLong("price_satang"),
                    description = itemJson.optString("description", "")
                )
                Result.success(createdItem)
            } else {
                Result.failure(Exception(extractApiErrorMessage(responseText, code)))
            }
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    // Cloud sync service. Its nested data types cover the bound terminal context, cashier, POS
    // configuration sync result and CRM coupon; its companion guards test and staging network access.
    companion object {
        /**
         * Builds the message used when an endpoint cannot be reached. A cause with a null message
         * shows its simple class name instead, for example ConnectException. Callers pass baseUrl,
         * not the full path.
         */
        fun formatStagingEndpointUnavailableMessage(
            endpointUrl: String,
            error: Throwable
        ): String =
            "Fail-Closed: Local/Staging Endpoint ($endpointUrl) ยังไม่พร้อมใช้งานหรือไม่ได้เปิดการเชื่อมต่อ" +
                " Loopback — ระงับการส่งข้อมูลและไม่เชื่อมต่อไปยัง Production (${error.message ?: error.javaClass.simpleName})"

        fun assertStagingAndTestNetworkIsolation(targetUrl: String) {
            // Outside staging and test builds this returns at once, so release builds reach any
            // host.
            if (!isStagingOrTestIsolationEnforced()) return
            // A URL that cannot be parsed becomes null, which leaves the scheme and host empty, so
            // it is rejected below rather than let through.
            val parsed = try {
                URL(targetUrl)
            } catch (_: Exception) {
                null
            }
            val scheme = parsed?.protocol?.lowercase().orEmpty()
            val host = parsed?.host?.lowercase()?.trim().orEmpty()
            // Manual LAN builds allow one extra private address in addition to the two loopback
            // names.
            val allowedLoopbackHosts = if (BuildConfig.IS_MANUAL_LAN_BUILD)
                setOf("127.0.0.1", "localhost", "192.168.1.220")
            else
                setOf("127.0.0.1", "localhost")
            val isAllowed = scheme in setOf("http", "https") && host in allowedLoopbackHosts
            if (!isAllowed) {
                throw SecurityException(
                    "Production Sync Guard (Fail-Closed) - CRITICAL SECURITY VIOLATION: Staging APK / Automated test runner blocked live network connection to non-loopback destination " +
                        "($targetUrl). Allowed hosts: $allowedLoopbackHosts. Standard builds and tests must use MockWebServer or isolated local test services on loopback (127.0.0.1) only."
                )
            }
        }

        /**
         * Volatile, so a value set by a test on one thread is seen by request code running on the
         * IO dispatcher.
         */
        @androidx.annotation.VisibleForTesting
        @Volatile
        var simulateNonJUnitDeviceRuntimeForTesting: Boolean = false

        /**
         * Treats the process as a test run when the JUnit or Robolectric classes can be loaded;
         * the override flag forces false so device-runtime paths can be tested.
         */
        fun isTestEnvironment(): Boolean {
            // Force-toggle for negative-path device guard tests
            if (simulateNonJUnitDeviceRuntimeForTesting) return false

            return try {
                Class.forName("org.junit.Test")
                true
            } catch (_: Throwable) {
                // Fall back to Robolectric check if present
                try {
                    Class.forName("org.robolectric.Robolectric")
                    true
                } catch (_: Throwable) {
                    false
                }
            }
        }

        /**
         * Enforcement applies when the staging-isolated build flag is set, when the application id
         * ends with ".test", or when test classes are present; any one of the three is enough.
         */
        fun isStagingOrTestIsolationEnforced(): Boolean {
            val isLapfreeStaging = BuildConfig.IS_STAGING_ISOLATED_BUILD
            val isInstrumentedTest = BuildConfig.APPLICATION_ID.endsWith(".test") || isTestEnvironment()
            return isLapfreeStaging || isInstrumentedTest
        }

        /**
         * Timeouts are in milliseconds: 10 seconds to connect and 15 seconds to read.
         */
        private const val CONNECT_TIMEOUT_MS = 10_000
        private const val READ_TIMEOUT_MS = 15_000

        private const val USER_AGENT =
            "ALDETRA-POS/0.1.0 (SUNMI-T2; Android 7.1.1; API 25)"
        private const val TIMEOUT_CONNECT = 10000

        private const val TIMEOUT_READ = 15000
        private const val TAG = "CloudSyncService"
        private const val TEST_FREEZE_MODE = BuildConfig.TEST_FREEZE_MODE
    }

    /**
     * Built only by resolveAndVerifyTerminalContext: every field is trimmed, and the branch,
     * terminal, installation and token are non-blank; storeCode holds the checked store id.
     */
    internal data class BoundTerminalContext(
        val storeCode: String,
        val branchId: String,
        val terminalId: String,
        val installationId: String,
        val terminalToken: String,
    )

    /**
     * pinCode defaults to "1234", which createCashier also uses when a reply omits pin_code.
     */
    data class CashierDto(
        val id: String,
        val name: String,
        val nickname: String = "",
        val pinCode: String = "1234",
    )

    /**
     * pendingCommand is null when the server has no command, and posConfig is null when the reply
     * has no pos_config object.
     */
    data class CloudPosConfigSyncResult(
        val posConfig: JSONObject?,
        val pendingCommand: String?,
        val storeCode: String,
        val branchId: String,
    )

    /**
     * One coupon entry in CrmMemberInfo.coupons; discount is a Double.
     */
    data class CrmCouponInfo(
        val code: String,
        val name: String,
        val detail: String,
        val expiresAt: String,
        val discount: Double,
        val rewardType: String,
    )


    // Nested data holders for CRM member info, sync batch results, sync responses, table QR slip data
    // and terminal binding info.
    data class CrmMemberInfo(
        val memberId: String,
        val name: String,
        val phone: String,
        val points: Int,
        val totalSpent: Double,
        val visitCount: Int,
        val coupons: List<CrmCouponInfo>,
        val rules: List<String>
    )

    /**
     * The counts syncPendingOrders returns for one pass over the pending orders.
     */
    data class SyncBatchResult(
        val totalPending: Int,
        val successCount: Int,
        val failedCount: Int,
        val alreadySyncedCount: Int
    )

    /**
     * The server's answer to syncOrder for one order.
     */
    data class SyncResponse(
        val status: String,
        val orderId: String,
        val orderNumber: String,
        val message: String
    )

    /**
     * Filled by openTableSessionAndGetQr, whose defaults give qrVersion 1 and empty qrUrl and
     * slipText when the server leaves them out.
     */
    data class TableQrSlipData(
        val tableId: String,
        val tableLabel: String,
        val storeName: String,
        val branchName: String,
        val qrUrl: String,
        val qrVersion: Int,
        val slipText: String
    )

    /**
     * Built by selfBindTerminalWithLogin and claimTerminalBinding; installationId falls back to
     * the id that was sent, and posConfig is null when the reply has no pos_config object.
     */
    data class TerminalBindingInfo(
        val terminalToken: String,
        val installationId: String,
        val storeCode: String,
        val storeName: String,
        val branchId: String,
        val branchName: String,
        val posConfig: JSONObject? = null
    )
}
