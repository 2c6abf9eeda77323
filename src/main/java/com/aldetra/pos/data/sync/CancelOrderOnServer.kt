/*
 * Sends one order's cancel request to the server and reports the outcome as a Result instead of
 * throwing. It runs on the IO dispatcher and lets the service check the endpoint before opening
 * the connection. The JSON body holds the reason, a fresh idempotency key and an optional
 * canceller. Any 2xx gives success(true). Every other status, and every exception raised inside
 * the try, becomes a failure, and the connection is disconnected in finally.
 */
package com.aldetra.pos.data.sync

import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import java.util.UUID
import kotlin.io.readText
import kotlin.io.use
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.json.JSONObject

/**
 * Calls POST `/api/v1/orders/{orderId}/cancel/` with terminal token headers.
 *
 * @return Result wrapping true on 2xx, or failure with HTTP code + error details
 */
internal suspend fun cancelOrderOnServerRequest(
    orderId: String,
    service: CloudSyncService,
    terminalToken: String?,
    reason: String,
    cancelledBy: String?,
): Result<Boolean> = withContext(Dispatchers.IO) {
    // Declared outside the try so finally can disconnect it. It stays null when the call fails
    // before the connection exists, for example on a blank orderId.
    var openedConnection: HttpURLConnection? = null
    try {
        // A blank id would build a path ending in "orders//cancel/". require throws
        // IllegalArgumentException, which the catch turns into a failure.
        require(orderId.isNotBlank()) { "orderId must not be blank" }

        val endpointUrl = "${service.baseUrl}/api/v1/orders/$orderId/cancel/"
        service.assertTestIsolation(endpointUrl)

        val connection = (URL(endpointUrl).openConnection() as HttpURLConnection).apply {
            // Redirects are not followed, so a 3xx reaches responseCode and, being outside
            // 200..299, ends as a failure.
            instanceFollowRedirects = false
            requestMethod = "POST"
            doOutput = true
            connectTimeout = 10_000
            readTimeout = 15_000
            setRequestProperty("User-Agent", "ALDETRA-POS/0.1.0 (SUNMI-T2; Android 7.1.1; API 25)")
            setRequestProperty("Content-Type", "application/json")
            setRequestProperty("Accept", "application/json")
            // Both token headers are sent only for a non-blank token; otherwise the request
            // carries no terminal auth.
            if (!terminalToken.isNullOrBlank()) {
                setRequestProperty("X-Terminal-Token", terminalToken)
                setRequestProperty("Authorization", "Terminal $terminalToken")
            }
            val installationId = service.deviceIdentityManager?.getInstallationId()
            if (!installationId.isNullOrBlank()) {
                setRequestProperty("X-Installation-Id", installationId)
            }
        }

        openedConnection = connection

        val body = JSONObject().apply {
            put("reason", reason)
            put("idempotency_key", UUID.randomUUID().toString())
            if (!cancelledBy.isNullOrBlank()) {
                put("cancelled_by", cancelledBy)
            }
        }

        // use closes the writer, which flushes the whole body before the response is requested.
        OutputStreamWriter(connection.outputStream, "UTF-8").use { writer ->
            writer.write(body.toString())
        }

        // Reading responseCode completes the request and blocks until a status arrives, within the
        // connect and read timeouts.
        val httpCode = connection.responseCode
        if (httpCode in 200..299) {
            // The success body is read and discarded; runCatching means a failed read still
            // returns success.
            runCatching { connection.inputStream.use { it.readBytes() } }
            return@withContext Result.success(true)
        }

        // With no error stream the message falls back to the code, e.g. a bodiless 409 gives
        // "Cancel order failed (HTTP 409): HTTP 409".
        val errorBody = connection.errorStream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }
            ?: "HTTP $httpCode"

        throw Exception("Cancel order failed (HTTP $httpCode): $errorBody")
    } catch (error: Exception) {
        Result.failure(error)
    } finally {
        openedConnection?.disconnect()
    }
}
