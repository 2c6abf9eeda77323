package com.aldetra.pos.data.sync

import android.net.Uri
import com.aldetra.pos.data.local.device.DeviceIdentityManager
import com.aldetra.pos.data.local.entity.OrderWithItems
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

class CloudSyncService(
    private val baseUrl: String,
    private val deviceIdentityManager: DeviceIdentityManager?,
) {
    suspend fun resetTestDataOnServer(adminPin: String, terminalToken: String?): Result<String> =
        withContext(Dispatchers.IO) {
            try {
                val endpoint = "$baseUrl/api/v1/terminals/reset-test-data/"
                assertTestIsolation(endpoint)
                val connection = (URL(endpoint).openConnection() as HttpURLConnection).apply {
                    // Redirects are not followed, so a 3xx status lands in the failure branch and
                    // the body and token headers are never re-sent to another location.
                    instanceFollowRedirects = false
                    requestMethod = "POST"
                    doOutput = true
                    connectTimeout = 10_000
                    readTimeout = 15_000
                    setRequestProperty("User-Agent", "ALDETRA-POS/0.1.0 (SUNMI-T2; Android 7.1.1; API 25)")
                    setRequestProperty("Content-Type", "application/json")
                    setRequestProperty("Accept", "application/json")
                    // A null or blank token sends neither auth header, and the request goes out
                    // unauthenticated.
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

                // Reading the status blocks until the server answers or the 15 s read timeout
                // throws, which the outer catch returns as a failure.
                val status = connection.responseCode
                if (status in 200..299) {
                    val response = connection.inputStream.bufferedReader().use { it.readText() }
                    // A success body without a "message" field still succeeds, with a fixed
                    // default text.
                    val message = JSONObject(response).optString("message", "รีเซ็ตข้อมูลการขายทดสอบเรียบร้อยแล้ว")
                    Result.success(message)
                } else {
                    // If there is no error body, the message becomes e.g. "HTTP 500".
                    val error = connection.errorStream?.bufferedReader()?.use { it.readText() } ?: "HTTP $status"
                    val message = try {
                        // A body that is not JSON or lacks an "error" object throws here, and the
                        // raw body is used instead.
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
            // trimEnd avoids a double slash, and encoding keeps a table number like "A/1" as one
            // path segment ("A%2F1").
            val endpoint = "${baseUrl.trimEnd('/')}/api/v1/orders/table/${Uri.encode(tableNumber)}/"
            val connection = (URL(endpoint).openConnection() as HttpURLConnection).apply {
                instanceFollowRedirects = false
                requestMethod = "GET"
                connectTimeout = 10_000
                readTimeout = 15_000
                setRequestProperty("User-Agent", "ALDETRA-POS/0.1.0 (SUNMI-T2; Android 7.1.1; API 25)")
                setRequestProperty("Accept", "application/json")
                if (!terminalToken.isNullOrBlank()) {
                    setRequestProperty("X-Terminal-Token", terminalToken)
                    setRequestProperty("Authorization", "Terminal $terminalToken")
                }
            }

            val status = connection.responseCode
            // 404 means the table has no unpaid order, so it is a successful empty result, not an
            // error.
            if (status == 404) {
                return@withContext Result.success(null)
            }

            if (status !in 200..299) {
                val errorBody = connection.errorStream?.bufferedReader()?.use { it.readText() }
                    ?: "HTTP $status from cloud order API"
                return@withContext Result.failure(Exception(errorBody))
            }

            val responseBody = connection.inputStream.bufferedReader().use { it.readText() }
            Result.success(parseOrderFromCloud(responseBody))
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

}
