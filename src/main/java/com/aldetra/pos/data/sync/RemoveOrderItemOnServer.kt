/*
 * Asks the server to remove one named item from an order and returns the order's new total in
 * satang. It POSTs a JSON body with the item name and the authorizing person to the order's
 * remove-item endpoint. The terminal token and installation id are attached only when they are
 * non-blank. Errors of any kind are returned as Result.failure.
 */
package com.aldetra.pos.data.sync

import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

// Authorized Item Voiding — removes a line item and returns the new order total in satang
internal suspend fun removeOrderItemOnServerRequest(
    service: CloudSyncService,
    orderId: String,
    terminalToken: String?,
    itemName: String,
    authorizedBy: String
): Result<Long> = withContext(Dispatchers.IO) {
    try {
        // A blank orderId throws IllegalArgumentException, which the catch below returns as a
        // failure before any connection is opened.
        require(orderId.isNotBlank()) { "orderId must not be blank" }
        val endpoint = "${service.baseUrl}/api/v1/orders/$orderId/remove-item/"
        service.assertTestIsolation(endpoint)
        val url = URL(endpoint)
        val connection = url.openConnection() as HttpURLConnection
        connection.instanceFollowRedirects = false
        connection.requestMethod = "POST"
        connection.doOutput = true
        connection.connectTimeout = 10000
        connection.readTimeout = 15000
        connection.setRequestProperty("User-Agent", "ALDETRA-POS/0.1.0 (SUNMI-T2; Android 7.1.1; API 25)")
        connection.setRequestProperty("Content-Type", "application/json")
        connection.setRequestProperty("Accept", "application/json")
        if (!terminalToken.isNullOrBlank()) {
            connection.setRequestProperty("X-Terminal-Token", terminalToken)
            connection.setRequestProperty("Authorization", "Terminal $terminalToken")
        }
        val installationId = service.deviceIdentityManager?.getInstallationId()
        if (!installationId.isNullOrBlank()) {
            connection.setRequestProperty("X-Installation-Id", installationId)
        }

        val body = JSONObject().apply {
            put("item_name", itemName)
            put("authorized_by", authorizedBy)
        }
        // The use block closes the writer and with it the request stream, so the response code is
        // read only after the whole body has been sent.
        OutputStreamWriter(connection.outputStream, "UTF-8").use { writer ->
            writer.write(body.toString())
        }

        val responseCode = connection.responseCode
        val responseBody = service.readResponse(connection)

        if (responseCode in 200..299) {
            val json = JSONObject(responseBody)
            // Satang are hundredths of a baht, so 12550 means 125.50. A 2xx reply without this
            // field yields 0.
            val newTotal = json.optLong("new_total_satang", 0L)
            Result.success(newTotal)
        } else {
            // The failure message carries both the status code and the raw response body.
            Result.failure(Exception("Remove item failed (HTTP $responseCode): $responseBody"))
        }
    } catch (e: Exception) {
        Result.failure(e)
    }
}
