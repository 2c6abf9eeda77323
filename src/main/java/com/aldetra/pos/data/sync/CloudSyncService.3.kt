package com.aldetra.pos.data.sync

import com.aldetra.pos.data.local.device.DeviceIdentityManager
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Calls the terminal endpoints under baseUrl. When deviceIdentityManager is null, results are
 * still returned but no token or status is stored.
 */
class CloudSyncService(
    private val baseUrl: String,
    private val deviceIdentityManager: DeviceIdentityManager? = null
) {
    suspend fun registerTerminal(
        installationId: String,
        storeCode: String,
        branchId: String,
        terminalId: String,
        hardwareModel: String,
        androidVersion: String,
        provisioningKey: String?
    ): Result<String> = withContext(Dispatchers.IO) {
        try {
            val fullUrl = "$baseUrl/api/v1/terminals/register/"
            assertTestIsolation(fullUrl) // ป้องกันการยิง HTTP ไปเป้าหมายที่ห้าม

            val url = URL(fullUrl)
            val conn = (url.openConnection() as HttpURLConnection).apply {
                // Redirects must not be followed so that the 3xx check below can see them.
                instanceFollowRedirects = false 
                requestMethod = "POST"
                doOutput = true
                connectTimeout = 10000
                readTimeout = 15000
                setRequestProperty("User-Agent", "ALDETRA-POS/0.1.0 (SUNMI-T2; Android 7.1.1; API 25)")
                setRequestProperty("Content-Type", "application/json")
                setRequestProperty("Accept", "application/json")
                // A null or blank key sends no header at all.
                if (!provisioningKey.isNullOrBlank()) {
                    setRequestProperty("X-Admin-Provisioning-Key", provisioningKey)
                }
            }

            val json = JSONObject().apply {
                put("device_installation_id", installationId)
                put("store_code", storeCode)
                put("branch_id", branchId)
                put("terminal_id", terminalId)
                put("hardware_model", hardwareModel)
                put("android_version", androidVersion)
            }

            // The body is fully written and closed before responseCode is read, because reading it
            // is what completes the request.
            OutputStreamWriter(conn.outputStream, "UTF-8").use { writer ->
                writer.write(json.toString())
            }

            val status = conn.responseCode
            // Any 3xx fails closed instead of being followed, so the provisioning key header never
            // goes to the redirect target.
            if (status in 300..399) {
                return@withContext Result.failure(
                    SecurityException("Fail-Closed Redirect Guard: ปฏิเสธการ Redirect (HTTP $status) จาก $fullUrl")
                )
            }

            val responseText = readResponse(conn)

            if (status == 201 || status == 200) {
                val responseJson = JSONObject(responseText)
                // A missing terminal_token yields an empty string, which is still stored and
                // returned as success.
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
     * Binds an existing terminal to a new installation id. The admin key is always sent here,
     * unlike in registration.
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
                connectTimeout = 10000
                readTimeout = 15000
                setRequestProperty("User-Agent", "ALDETRA-POS/0.1.0 (SUNMI-T2; Android 7.1.1; API 25)")
                setRequestProperty("Content-Type", "application/json")
                setRequestProperty("Accept", "application/json")
                setRequestProperty("X-Admin-Provisioning-Key", adminProvisioningKey)
            }

            val json = JSONObject().apply {
                put("store_code", storeCode)
                put("branch_id", branchId)
                put("terminal_id", terminalId)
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
                // A blank token leaves the stored token and registration status unchanged, but the
                // call still succeeds.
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
}
