package com.aldetra.pos.data.sync

import com.aldetra.pos.data.local.device.DeviceIdentityManager
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

class CloudSyncService(
    private val baseUrl: String = CloudSyncContract.BASE_URL,
    private val deviceIdentityManager: DeviceIdentityManager? = null
) {
    private fun assertTestIsolation(targetUrl: String) {
        assertStagingAndTestNetworkIsolation(targetUrl)
    }

    suspend fun checkHealth(): Result<Boolean> = withContext(Dispatchers.IO) {
        try {
            val endpoint = "$baseUrl/api/v1/health/"
            // Runs before any URL is opened, so a rejected target never gets a connection.
            assertTestIsolation(endpoint)
            val url = URL(endpoint)
            val connection = url.openConnection() as HttpURLConnection
            // Redirects stay off so a 3xx reaches the status check below and is refused rather
            // than followed to another host.
            connection.instanceFollowRedirects = false
            connection.requestMethod = "GET"
            connection.connectTimeout = CONNECT_TIMEOUT_MS
            connection.readTimeout = READ_TIMEOUT_MS
            connection.setRequestProperty("User-Agent", USER_AGENT)
            connection.setRequestProperty("Accept", "application/json")
            val code = connection.responseCode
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
            // Listed before IOException so redirect and isolation failures come back unchanged
            // instead of being reworded as an unavailable endpoint.
            Result.failure(e)
        } catch (e: IOException) {
            Result.failure(IOException(formatStagingEndpointUnavailableMessage(baseUrl, e), e))
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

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
            // Both token headers are sent together, and only when the token is non-blank.
            // Otherwise the request goes out without auth headers.
            if (!token.isNullOrBlank()) {
                connection.setRequestProperty("X-Terminal-Token", token)
                connection.setRequestProperty("Authorization", "Terminal $token")
            }
            val installId = deviceIdentityManager?.getInstallationId()
            if (!installId.isNullOrBlank()) {
                connection.setRequestProperty("X-Installation-Id", installId)
            }
            // Every header must be set before outputStream opens the connection, because
            // HttpURLConnection rejects request properties after connecting.
            connection.doOutput = true

            val payload = JSONObject().apply {
                put("label", tableLabelOrId)
                val branchId = deviceIdentityManager?.getBranchId()
                // branch_id is left out of the payload entirely when blank, not sent as an empty
                // string.
                if (!branchId.isNullOrBlank()) {
                    put("branch_id", branchId)
                }
            }

            connection.outputStream.use { os ->
                os.write(payload.toString().toByteArray(Charsets.UTF_8))
            }

            val code = connection.responseCode
            // The body is read before branching so a non-2xx failure can carry the server's text
            // in its message.
            val response = readResponse(connection)
            if (code in 200..299) {
                val json = JSONObject(response)
                // Missing fields fall back to defaults. The label defaults to the caller's input
                // and qrVersion to 1.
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
            // Every error here, including IOException, is returned unwrapped.
            Result.failure(e)
        }
    }

    companion object {
        /**
         * Both values are milliseconds, so 10 s to connect and 15 s to read.
         */
        private const val CONNECT_TIMEOUT_MS = 10000
        private const val READ_TIMEOUT_MS = 15000
        private const val USER_AGENT = "DEMO-POS/0.1.0 (SUNMI-T2; Android 7.1.1; API 25)"

        // Tests-only: จำลองรันไทม์อุปกรณ์นอก JUnit สำหรับ isolation guard assertion
        @Volatile
        internal var simulateNonJUnitDeviceRuntimeForTesting: Boolean = false
    }
}
