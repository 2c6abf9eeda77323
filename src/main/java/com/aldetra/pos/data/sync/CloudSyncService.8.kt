package com.aldetra.pos.data.sync

import com.aldetra.pos.data.local.device.DeviceIdentityManager
import com.aldetra.pos.data.local.entity.OrderEntity
import com.aldetra.pos.data.local.entity.OrderItemEntity
import com.aldetra.pos.data.local.entity.OrderWithItems
import com.aldetra.pos.data.model.CartItem
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject
import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL

class CloudSyncService(
    private val baseUrl: String,
    private val deviceIdentityManager: DeviceIdentityManager? = null
) {

    /**
     * Fetches all unpaid orders from the cloud.
     */
    suspend fun fetchAllUnpaidOrdersFromCloud(terminalToken: String?): Result<List<OrderWithItems>> = withContext(Dispatchers.IO) {
        try {
            val urlStr = "$baseUrl/api/v1/orders/unpaid/"
            assertTestIsolation(urlStr)
            val url = URL(urlStr)
            val conn = url.openConnection() as HttpURLConnection
            // Redirects are not followed, so a 3xx reply falls outside 200..299 and is returned as
            // a failure, and the token headers go only to this URL.
            conn.instanceFollowRedirects = false
            conn.requestMethod = "GET"
            conn.connectTimeout = 10000
            conn.readTimeout = 15000
            conn.setRequestProperty("User-Agent", "ALDETRA-POS/0.1.0 (SUNMI-T2; Android 7.1.1; API 25)")
            conn.setRequestProperty("Accept", "application/json")
            // The token is sent in two headers and only when it is non-blank; a null or blank
            // token sends the request with no credentials.
            if (!terminalToken.isNullOrBlank()) {
                conn.setRequestProperty("X-Terminal-Token", terminalToken)
                conn.setRequestProperty("Authorization", "Terminal $terminalToken")
            }
            deviceIdentityManager?.installationId?.let { if (it.isNotBlank()) conn.setRequestProperty("X-Installation-Id", it) }

            // Reading responseCode sends the request; a connect or read timeout here throws into
            // the catch below.
            val responseCode = conn.responseCode
            if (responseCode in 200..299) {
                val responseText = readResponse(conn)
                val jsonObj = JSONObject(responseText)
                // A body without an "orders" array gives an empty successful list rather than a
                // failure.
                val ordersArray = jsonObj.optJSONArray("orders")
                val results = mutableListOf<OrderWithItems>()

                if (ordersArray != null) {
                    for (i in 0 until ordersArray.length()) {
                        val objItem = ordersArray.getJSONObject(i)
                        // getString throws when "order_id" is missing, so one bad order fails the
                        // whole fetch instead of being skipped.
                        val orderUuid = objItem.getString("order_id")
                        val orderNo = objItem.optString("order_number", "")
                        val totalS = objItem.optLong("total_satang", 0)
                        // Subtotal falls back to the total when absent; amounts are satang and
                        // default to 0.
                        val subtotalS = objItem.optLong("subtotal_satang", totalS)
                        val vatS = objItem.optLong("vat_satang", 0)
                        val guestC = objItem.optInt("guest_count", 1)
                        val tableNo = objItem.optString("table_number", "")

                        val itemList = mutableListOf<OrderItemEntity>()
                        val itemsJson = objItem.optJSONArray("items")
                        if (itemsJson != null) {
                            for (j in 0 until itemsJson.length()) {
                                val iObj = itemsJson.getJSONObject(j)
                                val menuItemId = iObj.optString("menu_item_id", "")
                                val name = iObj.optString("name", "Item")
                                val category = iObj.optString("category", "General")
                                val unitPrice = iObj.optLong("unit_price_satang", 0)
                                val qty = iObj.optInt("qty", 1)
                                val lineTotal = iObj.optLong("line_total_satang", 0)
                                val itemNote = iObj.optString("item_note", "")

                                // Items from the cloud are stored as already printed, at version
                                // 1, stamped with the local fetch time.
                                itemList.add(
                                    OrderItemEntity(
                                        orderUuid = orderUuid,
                                        menuItemId = menuItemId,
                                        name = name,
                                        category = category,
                                        unitPriceSatang = unitPrice,
                                        qty = qty,
                                        lineTotalSatang = lineTotal,
                                        itemNote = itemNote,
                                        isPrinted = true,
                                        status = "PRINTED",
                                        version = 1,
                                        createdAtMs = System.currentTimeMillis()
                                    )
                                )
                            }
                        }

                        // The server order_id fills both uuid and orderId. The order is marked
                        // SYNCED and PRINT_CONFIRMED so it is not pushed or printed again as new.
                        // Identity fields are empty strings when there is no identity manager.
                        val orderEnt = OrderEntity(
                            uuid = orderUuid,
                            ticketNumber = orderNo,
                            0L,
                            storeId = deviceIdentityManager?.storeId ?: "",
                            branchId = deviceIdentityManager?.branchId ?: "",
                            deviceId = deviceIdentityManager?.terminalId ?: "",
                            sessionId = deviceIdentityManager?.installationId ?: "",
                            orderId = orderUuid,
                            tableId = tableNo,
                            subtotalSatang = subtotalS,
                            vatSatang = vatS,
                            totalSatang = totalS,
                            createdAtMs = System.currentTimeMillis(),
                            paymentMethod = "UNPAID_QR",
                            syncStatus = "SYNCED",
                            printStatus = "PRINT_CONFIRMED",
                            customerName = "QR_TABLE",
                            qrStatus = "UNPAID",
                            orderState = "OPEN",
                            guestCount = guestC
                        )
                        results.add(OrderWithItems(orderEnt, itemList))
                    }
                }
                Result.success(results)
            } else {
                // Uses the error body when there is one, otherwise just "HTTP <code>".
                val errStr = conn.errorStream?.let { BufferedReader(InputStreamReader(it, Charsets.UTF_8)).use { r -> r.readText() } } ?: "HTTP $responseCode"
                Result.failure(Exception("Fetch all unpaid orders failed (HTTP $responseCode): $errStr"))
            }
        } catch (e: Exception) {
            // Network, JSON and stream errors are all returned as Result.failure, never thrown to
            // the caller.
            Result.failure(e)
        }
    }

    /**
     * Pushes an open (unpaid) table order to the cloud.
     */
    suspend fun syncOpenTableOrderToCloud(
        tableNumber: String,
        orderId: String,
        guestCount: Int,
        subtotalSatang: Long,
        serviceChargeSatang: Long,
        vatSatang: Long,
        totalSatang: Long,
        cashierName: String,
        items: List<CartItem>,
        terminalToken: String? = deviceIdentityManager?.terminalToken
    ): Result<String> = withContext(Dispatchers.IO) {
        try {
            val urlStr = "$baseUrl/api/v1/orders"
            assertTestIsolation(urlStr)
            val url = URL(urlStr)
            val conn = url.openConnection() as HttpURLConnection
            conn.instanceFollowRedirects = false
            conn.requestMethod = "POST"
            conn.connectTimeout = 10000
            conn.readTimeout = 15000
            conn.doOutput = true
            conn.setRequestProperty("Content-Type", "application/json")
            conn.setRequestProperty("Accept", "application/json")
            conn.setRequestProperty("User-Agent", "ALDETRA-POS/0.1.0 (SUNMI-T2; Android 7.1.1; API 25)")

            // Same header rules as the fetch: both token forms, only when the token is non-blank.
            if (!terminalToken.isNullOrBlank()) {
                conn.setRequestProperty("X-Terminal-Token", terminalToken)
                conn.setRequestProperty("Authorization", "Terminal $terminalToken")
            }
            deviceIdentityManager?.installationId?.let { if (it.isNotBlank()) conn.setRequestProperty("X-Installation-Id", it) }

            val reqJson = JSONObject().apply {
                put("order_id", orderId)
                put("branch_id", deviceIdentityManager?.branchId ?: "")
                put("device_id", deviceIdentityManager?.terminalId ?: "")
                put("cashier_name", cashierName)
                put("table_number", tableNumber)
                put("guest_count", guestCount)
                put("service_charge_satang", serviceChargeSatang)
                put("subtotal_satang", subtotalSatang)
                put("vat_satang", vatSatang)
                put("total_satang", totalSatang)
                put("payment_method", "UNPAID_QR")
                put("order_state", "OPEN")
                put("is_paid", false)

                val itemsArray = JSONArray()
                items.forEach { ci ->
                    val itemJson = JSONObject().apply {
                        put("item_uuid", ci.id)
                        put("menu_item_id", ci.menuItemId ?: "")
                        put("name", ci.name)
                        put("category", ci.category)
                        put("unit_price_satang", ci.priceSatang)
                        put("qty", ci.qty)
                        // The line total is computed here, not taken from the cart, e.g. 4500
                        // satang × 2 = 9000.
                        put("line_total_satang", ci.priceSatang * ci.qty)
                        put("item_note", ci.itemNote ?: "")
                        put("is_printed", ci.isPrinted)
                    }
                    itemsArray.put(itemJson)
                }
                put("cart_items", itemsArray)
            }

            // The body must be written and the stream closed before responseCode is read. The
            // Kotlin bufferedWriter default encodes it as UTF-8.
            conn.outputStream.bufferedWriter().use { writer ->
                writer.write(reqJson.toString())
            }

            val responseCode = conn.responseCode
            if (responseCode in 200..299) {
                val resStr = readResponse(conn)
                val parsed = JSONObject(resStr)
                // Prefers the order_id the server returns and falls back to the local one if it is
                // absent.
                Result.success(parsed.optString("order_id", orderId))
            } else {
                val errStr = conn.errorStream?.let { BufferedReader(InputStreamReader(it, Charsets.UTF_8)).use { r -> r.readText() } } ?: "HTTP $responseCode"
                when (responseCode) {
                    // Conflict and auth failures are IllegalStateException, so callers can tell
                    // them from the generic Exception of other codes.
                    409 -> Result.failure(IllegalStateException("การเปิดบิลโต๊ะขัดแย้ง (Conflict 409): $errStr"))
                    401, 403 -> Result.failure(IllegalStateException("แอปพลิเคชันถูกบล็อค API เนื่องจาก Terminal Trust ล้มเหลว (HTTP $responseCode): $errStr"))
                    else -> Result.failure(Exception("เปิดบิลโต๊ะล้มเหลว (HTTP $responseCode): $errStr"))
                }
            }
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    // Prefers error.message, then detail, from a JSON error body.
    internal fun extractApiErrorMessage(responseText: String, code: Int): String {
        // A body that is not JSON lands in the catch and is appended raw after the code.
        return try {
            val json = JSONObject(responseText)
            // optString returns "" for a missing key, so the blank check moves on to "detail" and
            // then to the generic message.
            val message = json.optJSONObject("error")?.optString("message")?.takeIf { it.isNotBlank() }
                ?: json.optString("detail").takeIf { it.isNotBlank() }
            message ?: "เกิดข้อผิดพลาดจากเซิร์ฟเวอร์ (HTTP $code)"
        } catch (e: Exception) {
            "เกิดข้อผิดพลาดจากเซิร์ฟเวอร์ (HTTP $code): $responseText"
        }
    }

}
