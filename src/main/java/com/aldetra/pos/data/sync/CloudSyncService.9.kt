package com.aldetra.pos.data.sync

import com.aldetra.pos.data.local.device.DeviceIdentityManager
import java.io.IOException
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * With a null deviceIdentityManager, binding still returns its result but nothing is saved on the
 * device.
 */
class CloudSyncService(
    private val baseUrl: String,
    private val deviceIdentityManager: DeviceIdentityManager?
) {
    companion object {
        /**
         * Timeouts are in milliseconds: 10 s to connect, 15 s to read.
         */
        private const val TIMEOUT_CONNECT = 10000

        private const val TIMEOUT_READ = 15000

        fun formatStagingEndpointUnavailableMessage(baseUrl: String, cause: Throwable): String {
            // An unparsable URL gives an empty host, so the generic message below is used.
            val host = runCatching { URL(baseUrl).host }.getOrNull().orEmpty()
            val stagingHint = host.contains("staging.")
            // A null or blank cause message is replaced with a fixed reason, so the text never
            // ends empty.
            val reason = cause.message?.trim().orEmpty().ifBlank { "ERR_CONNECTION_CLOSED" }
            return if (stagingHint) {
                buildString {
                    appendLine("โหมดสเตจจิ้งกำลังใช้ปลายทาง production (cloud.northwind.example) หรือ staging ไม่รับการเชื่อมต่อ")
                    appendLine("ต้องการ Cloudflare Tunnel → retail backend ที่ staging.cloud.northwind.example")
                    appendLine("ตั้ง BuildConfig.BASE_URL=https://staging.cloud.northwind.example")
                    appendLine("แล้ว rebuild APK สเตจจิ้ง แล้ว reinstall บนเครื่อง POS T2")
                    append("สาเหตุ: $reason")
                }
            } else {
                buildString {
                    appendLine("เซิร์ฟเวอร์ปลายทางไม่รับการเชื่อมต่อ: $baseUrl")
                    append("ตรวจ BuildConfig.BASE_URL และ rebuild APK หากเปลี่ยน URL | สาเหตุ: $reason")
                }
            }
        }
    }

    /**
     * ลงทะเบียน Terminal ด้วยการล็อกอิน แล้วบันทึกผลการผูกเครื่องลงเครื่อง POS
     */
    suspend fun selfBindTerminalWithLogin(
        username: String,
        password: String,
        installationId: String,
        storeCode: String?,
        branchId: String?
    ): Result<TerminalBindingInfo> = withContext(Dispatchers.IO) {
        val endpoint = "$baseUrl/api/v1/terminals/self-bind/"
        try {
            // Runs before any connection is opened, so if it throws, nothing is sent.
            assertTestIsolation(endpoint)
            val payload = JSONObject().apply {
                // Identifiers are trimmed; the password is sent exactly as given.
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
            // Redirects are off at the connection, so a 3xx shows up here and is rejected before
            // any body is read; the SecurityException is returned unchanged by the first catch.
            if (code in 300..399) throw SecurityException("Fail-Closed Redirect Guard: ปฏิเสธการ Redirect (HTTP $code) จาก $endpoint")

            val responseText = readResponse(conn)
            if (code !in 200..299) {
                val errMsg = extractApiErrorMessage(responseText, code)
                return@withContext Result.failure(Exception(errMsg))
            }

            // A 2xx body that is not JSON throws here and comes back as a failure from the last
            // catch.
            val resObj = JSONObject(responseText)
            // Missing fields become empty strings, except installationId, which falls back to the
            // value sent.
            val info = TerminalBindingInfo(
                terminalToken = resObj.optString("terminal_token", ""),
                installationId = resObj.optString("installation_id", installationId),
                storeCode = resObj.optString("store_code", ""),
                storeName = resObj.optString("store_name", ""),
                branchId = resObj.optString("branch_id", ""),
                branchName = resObj.optString("branch_name", ""),
                posConfig = resObj.optJSONObject("pos_config")
            )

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

    data class TerminalBindingInfo(
        val terminalToken: String,
        val installationId: String,
        val storeCode: String,
        val storeName: String,
        val branchId: String,
        val branchName: String,
        val posConfig: JSONObject?
    )
}
