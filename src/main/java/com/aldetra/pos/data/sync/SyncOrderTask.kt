/*
 * Uploads a single order to the cloud sync endpoint as a JSON POST and reports the outcome as a
 * Result. run() delegates to send() and turns anything thrown into a failure. send() first skips
 * QR-table orders, then runs the production and tenant-binding guards, then skips orders already
 * marked SYNCED, and only then builds and sends the request. CloudSyncService supplies the base
 * URL, the isolation check, the device identity and the response reader.
 */
package com.aldetra.pos.data.sync

import com.aldetra.pos.data.model.Order

import java.io.IOException
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL

import org.json.JSONArray
import org.json.JSONObject

/**
 * ห่อหุ้มสถานะ Context สำหรับการซิงก์ออร์เดอร์ 1 รายการ ส่ง X-Terminal-Token,
 * เช็ค ProductionSyncGuard และ Tenant/Branch Binding อย่างเป็นระบบ
 * (Client Sync Status Guard: คัดกรอง Order ที่มีสถานะ 'SYNCED' แล้วออกทันที)
 */
class SyncOrderTask(
    private val order: Order,
    private val service: CloudSyncService,
    private val terminalToken: String?
) {
    /**
     * Guard SecurityExceptions pass through unchanged, while IOExceptions are re-wrapped. Other
     * exceptions, such as a JSONException from parsing a non-JSON success body, are returned
     * as-is.
     */
    suspend fun run(): Result<CloudSyncService.SyncResponse> {
        return try {
            send()
        } catch (e: SecurityException) {
            Result.failure(e)
        } catch (e: IOException) {
            // The original IOException is kept as the cause, so the underlying network error is
            // still available.
            Result.failure(IOException(CloudSyncService.formatStagingEndpointUnavailableMessage(service.baseUrl, e), e))
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /**
     * The order of checks matters. QR orders return before any guard runs. The guards run before
     * the SYNCED check, so a blocked store or a mismatched binding still throws even for an order
     * that is already synced.
     */
    private suspend fun send(): Result<CloudSyncService.SyncResponse> {
        // Server-originated QR orders are never uploaded from the counter
        if (order.orderSource == "QR_TABLE") {
            // Returns the same ALREADY_SYNCED status as the local SYNCED case, so callers treat
            // both as a successful no-op.
            return Result.success(
                CloudSyncService.SyncResponse(
                    status = "ALREADY_SYNCED",
                    orderId = order.orderId,
                    orderNumber = order.orderNumber,
                    message = "QR order is server-originated; skipping counter upload (Client No-op)"
                )
            )
        }
        // Production Guard: throws if syncing is blocked for this store
        ProductionSyncGuard.assertCanSync(order.storeCode)

        // Tenant/Branch Binding Guard
        service.deviceIdentityManager?.let { identity ->
            ProductionSyncGuard.assertTenantBinding(
                orderStoreCode = order.storeCode,
                orderBranchId = order.branchId,
                orderTerminalId = order.terminalId,
                deviceStoreCode = identity.storeId,
                deviceBranchId = identity.branchId,
                deviceTerminalId = identity.terminalId,
                terminalToken = terminalToken
            )
        }

        // The tenant-binding guard above only runs when the service has a deviceIdentityManager,
        // whereas this local status check always runs.
        if (order.syncStatus == "SYNCED") {
            return Result.success(
                CloudSyncService.SyncResponse(
                    status = "ALREADY_SYNCED",
                    orderId = order.orderId,
                    orderNumber = order.orderNumber,
                    message = "ออเดอร์นี้มีสถานะซิงก์แล้วในเครื่อง (Client No-op)"
                )
            )
        }

        val url = "${service.baseUrl}/api/v1/sync/orders/"
        // The isolation check runs on the full URL before any connection is opened.
        service.assertTestIsolation(url)
        val connection = URL(url).openConnection() as HttpURLConnection
        // Every return and throw after this point passes through the finally block, which
        // disconnects the connection.
        try {

        // Fail-Closed: ไม่ตาม Redirect อัตโนมัติ
        connection.instanceFollowRedirects = false

        connection.requestMethod = "POST"
        connection.doOutput = true
        // Timeouts are in milliseconds: 10 s to connect and 15 s to read. A timeout raises an
        // IOException, which run() wraps.
        connection.connectTimeout = 10_000
        connection.readTimeout = 15_000
        connection.setRequestProperty("User-Agent", "ALDETRA-POS/0.1.0 (SUNMI-T2; Android 7.1.1; API 25)")
        connection.setRequestProperty("Content-Type", "application/json")
        connection.setRequestProperty("Accept", "application/json")
        // The idempotency key is sent both as a header and in the body, so a retried upload
        // carries the same key.
        connection.setRequestProperty("X-Idempotency-Key", order.idempotencyKey)
        // A null or blank token is left out entirely rather than sent as an empty header.
        if (!terminalToken.isNullOrBlank()) {
            connection.setRequestProperty("X-Terminal-Token", terminalToken)
        }

        // The line total is copied from each item, not recomputed. For example, a quantity of 2 at
        // 5000 satang is sent exactly as stored.
        val itemsArray = JSONArray()
        for (item in order.items) {
            itemsArray.put(JSONObject().apply {
                put("menuItemId", item.menuItem.id)
                put("menuItemName", item.menuItem.name)
                put("category", item.menuItem.category)
                put("unitPriceSatang", item.menuItem.priceSatang)
                put("quantity", item.quantity)
                put("lineTotalSatang", item.lineTotalSatang)
            })
        }

        val requestBody = JSONObject().apply {
            put("orderId", order.orderId)
            put("idempotencyKey", order.idempotencyKey)
            // The order's storeCode is sent under the tenantId field.
            put("tenantId", order.storeCode)
            put("branchId", order.branchId)
            put("terminalId", order.terminalId)
            put("deviceInstallationId", order.deviceInstallationId)
            put("orderNumber", order.orderNumber)
            put("sequenceNumber", order.sequenceNumber)
            put("tableNumber", order.table)
            put("taxType", order.taxType.name)
            put("subtotalSatang", order.subtotalSatang)
            put("serviceChargeSatang", order.serviceChargeSatang)
            put("vatSatang", order.vatSatang)
            put("totalSatang", order.totalSatang)
            put("paymentMethod", order.paymentMethod)
            put("paymentStatus", order.paymentStatus)
            put("cashierName", order.cashierName)
            // The payment object is only added for PAID orders, and its amount always equals the
            // order total.
            if (order.paymentStatus == "PAID") {
                put("payment", JSONObject().apply {
                    put("method", order.paymentMethod)
                    put("amountSatang", order.totalSatang)
                })
            }
            put("createdAtTimestamp", order.timestamp)
            put("items", itemsArray)
        }

        // use() closes the writer, which finishes the body before the response code is requested.
        OutputStreamWriter(connection.outputStream, "UTF-8").use { writer ->
            writer.write(requestBody.toString())
        }

        val responseCode = connection.responseCode

        // Fail-Closed: ปฏิเสธทุก Redirect (HTTP 3xx) ทันทีโดยไม่ตาม URL ปลายทาง
        if (responseCode in 300..399) {
            // A redirect is returned as a failed Result rather than thrown, so run()'s catch
            // blocks do not see it.
            return Result.failure(
                SecurityException("Fail-Closed Redirect Guard: ปฏิเสธการ Redirect (HTTP $responseCode) จาก $url")
            )
        }

        // The body is read before branching so that error responses can include it in their
        // message.
        val responseText = service.readResponse(connection)

        // Only 200 and 201 count as success; a 202 or 204 takes the failure branch. Missing
        // order_id and order_number fall back to the local values, while missing status and
        // message become empty strings.
        if (responseCode in 200..201) {
            val json = JSONObject(responseText)
            return Result.success(
                CloudSyncService.SyncResponse(
                    status = json.optString("status"),
                    orderId = json.optString("order_id", order.orderId),
                    orderNumber = json.optString("order_number", order.orderNumber),
                    message = json.optString("message")
                )
            )
        } else {
            val errorMessage = "Sync failed (HTTP $responseCode): $responseText"
            return Result.failure(Exception(errorMessage))
        }
        } finally {
            // The connection is released on every path once it has been opened.
            connection.disconnect()
        }
    }
}
