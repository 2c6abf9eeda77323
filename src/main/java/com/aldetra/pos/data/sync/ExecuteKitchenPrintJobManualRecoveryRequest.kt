/*
 * Asks the cloud service to apply a manual recovery action to one kitchen print job and maps the
 * reply into a PrintJobManualRecoveryResponse. Arguments are checked first, then a terminal
 * context is resolved. Its token, installation id, store, branch and terminal ids fill both the
 * headers and the JSON body. A 3xx reply becomes a SecurityException, a 200 reply is parsed, and
 * any other status fails with the body text. IOExceptions are rewrapped with a message from
 * formatStagingEndpointUnavailableMessage.
 */
package com.aldetra.pos.data.sync

import java.io.IOException
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

internal fun CloudSyncService.recoverKitchenJob(
    jobId: String,
    action: String,
    reason: String,
    terminalToken: String?,
): Result<CloudSyncContract.PrintJobManualRecoveryResponse> {
    return try {
        // These checks throw inside the try, so a blank argument returns as a failed Result
        // through the final catch instead of reaching the caller.
        if (jobId.isBlank()) throw IllegalArgumentException("jobId must not be blank")
        if (action.isBlank()) throw IllegalArgumentException("action must not be blank")
        if (reason.isBlank()) throw IllegalArgumentException("reason must not be blank")

        // Headers here come from the resolved context without null checks; if resolving throws,
        // the catch clauses below turn it into a failure.
        val ctx = resolveAndVerifyTerminalContext(terminalToken)
        val path = CloudSyncContract.endpointPrintJobManualRecovery(jobId)
        val url = "$baseUrl$path"
        assertTestIsolation(url)

        val conn = URL(url).openConnection() as HttpURLConnection
        conn.instanceFollowRedirects = false
        conn.requestMethod = "POST"
        conn.doOutput = true
        conn.connectTimeout = 10000
        conn.readTimeout = 15000
        conn.setRequestProperty("User-Agent", "ALDETRA-POS/0.1.0 (SUNMI-T2; Android 7.1.1; API 25)")
        conn.setRequestProperty("Content-Type", "application/json")
        conn.setRequestProperty("Accept", "application/json")
        conn.setRequestProperty("X-Terminal-Token", ctx.terminalToken)
        conn.setRequestProperty("Authorization", "Terminal ${ctx.terminalToken}")
        conn.setRequestProperty("X-Installation-Id", ctx.installationId)

        val body = JSONObject().apply {
            put("store_code", ctx.storeCode)
            put("branch_id", ctx.branchId)
            put("terminal_id", ctx.terminalId)
            put("device_installation_id", ctx.installationId)
            put("action", action)
            put("reason", reason)
        }

        OutputStreamWriter(conn.outputStream, "UTF-8").use { writer ->
            writer.write(body.toString())
        }

        val status = conn.responseCode
        // Redirects are refused rather than followed
        if (status in 300..399) {
            return Result.failure(
                SecurityException("Fail-Closed Redirect Guard: ปฏิเสธการ Redirect (HTTP $status) จาก $url")
            )
        }

        // The body is read for every non-redirect status, so a failure message can quote the
        // server's text.
        val respText = readResponse(conn)
        // Only exactly 200 is parsed; a 201 or 204 falls through to the failure at the end.
        if (status == 200) {
            val obj = JSONObject(respText)
            // Missing fields fall back to defaults, so a reply of {} yields status
            // RECOVERY_APPLIED, the requested action and jobId, empty job and order status, and
            // reprintCount 0.
            return Result.success(
                CloudSyncContract.PrintJobManualRecoveryResponse(
                    status = obj.optString("status", "RECOVERY_APPLIED"),
                    action = obj.optString("action", action),
                    jobId = obj.optString("job_id", jobId),
                    jobStatus = obj.optString("job_status", ""),
                    orderStatus = obj.optString("order_status", ""),
                    reprintCount = obj.optInt("reprint_count", 0),
                )
            )
        }
        Result.failure(Exception("Manual recovery failed (HTTP $status): $respText"))
    } catch (sec: SecurityException) {
        Result.failure(sec)
    } catch (io: IOException) {
        // Connection and read errors are replaced by an IOException with a formatted message,
        // keeping the original as the cause.
        val msg = CloudSyncService.formatStagingEndpointUnavailableMessage(baseUrl, io)
        Result.failure(IOException(msg, io))
    } catch (exc: Exception) {
        Result.failure(exc)
    }
}
