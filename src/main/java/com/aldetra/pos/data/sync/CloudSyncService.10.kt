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
 * Every call runs on Dispatchers.IO and reports its outcome as a Result, so callers get failures
 * as values rather than exceptions.
 */
class CloudSyncService(
    private val baseUrl: String,
    private val deviceIdentityManager: DeviceIdentityManager? = null
) {

    /**
     * Claim Terminal Binding:
     * ยิงคำขอส่งรหัสเครื่อง Installation ID ไปยังระบบ Cloud
     * หากอนุมัติสำเร็จ จะได้รับ terminal_token และ pos_config
     */
    suspend fun claimTerminalBinding(installationId: String): Result<TerminalBindingInfo> = withContext(
        Dispatchers.IO) {
        try {
            val urlString = "$baseUrl/api/v1/terminals/claim-binding/"
            // Runs before any connection is opened, so a rejected URL is never contacted.
            assertTestIsolation(urlString)

            val requestJson = JSONObject().apply {
                put("installation_id", installationId.trim())
            }

            val conn = (URL(urlString).openConnection() as HttpURLConnection).apply {
                // Redirects are never followed; a 3xx is turned into a failure below instead of
                // being sent on to another host.
                instanceFollowRedirects = false
                requestMethod = "POST"
                doOutput = true
                // Timeouts are in milliseconds: 10 s to connect and 15 s to read.
                connectTimeout = 10000
                readTimeout = 15000
                setRequestProperty("User-Agent", "ALDETRA-POS/0.1.0 (SUNMI-T2; Android 7.1.1; API 25)")
                setRequestProperty("Content-Type", "application/json; charset=UTF-8")
                setRequestProperty("Accept", "application/json")
                // With no stored token the claim goes out with only the installation ID. When one
                // exists it is sent in both token headers.
                val token = deviceIdentityManager?.getTerminalToken()
                if (!token.isNullOrBlank()) {
                    setRequestProperty("X-Terminal-Token", token)
                    setRequestProperty("Authorization", "Terminal $token")
                }
                // Trimmed here as in the body, so header and payload carry the same ID.
                setRequestProperty("X-Installation-Id", installationId.trim())
            }

            OutputStreamWriter(conn.outputStream, "UTF-8").use { writer ->
                writer.write(requestJson.toString())
                writer.flush()
            }

            val responsecode = conn.responseCode
            // The status is checked before the body is read, so a redirect body is never parsed.
            if (responsecode in 300..399) {
                return@withContext Result.failure(SecurityException("Fail-Closed Redirect Guard: ปฏิเสธการ Redirect (HTTP $responsecode) จาก $urlString"))
            }
            val response = readResponse(conn)
            if (responsecode !in 200..299) {
                // A non-2xx body is turned into the error message, not parsed as binding data.
                return@withContext Result.failure(Exception(extractApiErrorMessage(response, responsecode)))
            }

            // A body that is not valid JSON throws here and ends in the generic catch.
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
                // Both values are needed. The branch ID is stored as storeId, and the existing
                // terminal ID is kept.
                if (info.storeCode.isNotBlank() && info.branchId.isNotBlank()) {
                    it.updateConfiguration(
                        storeCode = info.storeCode,
                        storeId = info.branchId,
                        terminalId = it.getTerminalId(),
                        isActive = true
                    )
                }
                // Registration is marked done only when a token came back; an empty token leaves
                // the stored state unchanged.
                if (info.terminalToken.isNotBlank()) {
                    it.setTerminalTokenDurable(info.terminalToken)
                    it.setCloudRegistrationStatus(true)
                }
            }

            return@withContext Result.success(info)
        } catch (e: SecurityException) {
            // Kept apart from the IOException branch so a redirect rejection is never reworded as
            // an unreachable endpoint.
            return@withContext Result.failure(e)
        } catch (e: IOException) {
            val staged = formatStagingEndpointUnavailableMessage(baseUrl, e)
            // The original exception is kept as the cause.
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
        try {
            val urlString = "$baseUrl/api/v1/terminals/config/"
            assertTestIsolation(urlString)

            val conn = (URL(urlString).openConnection() as HttpURLConnection).apply {
                instanceFollowRedirects = false
                requestMethod = "GET"
                connectTimeout = 10000
                readTimeout = 15000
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
                // optString gives the text "null" for a JSON null, so that also counts as no
                // command.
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
}
