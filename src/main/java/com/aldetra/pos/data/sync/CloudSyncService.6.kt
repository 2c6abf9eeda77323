package com.aldetra.pos.data.sync

import com.aldetra.pos.data.local.device.DeviceIdentityManager
import kotlin.Result
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import kotlin.text.Charsets
import org.json.JSONObject

/**
 * Lightweight HTTP client for syncing POS data to the cloud API.
 *
 * Uses HttpURLConnection directly. Request errors are returned as failed
 * Results instead of being thrown to the caller.
 */
class CloudSyncService(
    private val baseUrl: String,
    private val deviceIdentityManager: DeviceIdentityManager? = null
) {
    companion object {
        private const val CONNECT_TIMEOUT_MS = 10_000
        private const val READ_TIMEOUT_MS = 15_000

        private const val USER_AGENT =
            "ALDETRA-POS/0.1.0 (SUNMI-T2; Android 7.1.1; API 25)"
    }

    // =========================================================================
    // CREATE
    // =========================================================================

    suspend fun createCashier(
        name: String,
        nickname: String,
        pinCode: String,
        terminalToken: String?,
    ): Result<CashierDto> = withContext(Dispatchers.IO) {
        try {
            val url = "$baseUrl/api/v1/terminals/cashiers/"
            assertTestIsolation(url)
            val connection = URL(url).openConnection() as HttpURLConnection
            connection.apply {
                // Redirects are not followed, so a 3xx response lands in the error branch and is
                // returned as a failure.
                instanceFollowRedirects = false
                requestMethod = "POST"
                doOutput = true
                connectTimeout = CONNECT_TIMEOUT_MS
                readTimeout = READ_TIMEOUT_MS
                setRequestProperty("User-Agent", USER_AGENT)
                setRequestProperty("Content-Type", "application/json")
                setRequestProperty("Accept", "application/json")
                // A null or blank token sends the request with neither auth header; otherwise the
                // same token goes in both headers.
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

            // Reading the response code sends the request and blocks within the timeouts, so the
            // body must already be written and its writer closed.
            val code = connection.responseCode
            if (code in 200..299) {
                val body = connection.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() }
                // A missing "cashier", "id" or "name" throws JSONException, which the catch turns
                // into a failed Result. "nickname" and "pin_code" are optional and fall back to
                // defaults.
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
                // errorStream can be null when the server sends no body, so the message falls back
                // to "HTTP <code>".
                val errText = connection.errorStream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() } ?: "HTTP $code"
                Result.failure(Exception("Create cashier failed ($code): $errText"))
            }
        } catch (e: Exception) {
            // Timeouts, I/O errors, malformed URLs and JSON errors all end here instead of
            // reaching the caller.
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
            // Any 2xx counts as deleted and the body is not read. Success only ever carries true.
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

}
