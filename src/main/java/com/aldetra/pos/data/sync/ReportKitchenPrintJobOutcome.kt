/*
 * Reports the outcome of a claimed kitchen print job back to the server and turns the reply into a
 * PrintJobReportResponse. Credentials and the store, branch and terminal identifiers come from
 * service.resolveAndVerifyTerminalContext rather than from the token argument directly. They are
 * sent both as headers and in the JSON body. A 200 and a 409 both return success, so the caller
 * can tell a recorded report from a conflicting claim. A redirect, any other status or an
 * exception returns failure, and I/O errors are rewrapped.
 */
package com.aldetra.pos.data.sync

import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

// ==================== ACK การพิมพ์งานครัว — Fail-Closed Print Handoff ====================
internal suspend fun reportKitchenJob(
    service: CloudSyncService,
    jobId: String,
    claimId: String,
    outcome: String,
    terminalToken: String?,
    isReprint: Boolean = false,
    errorCode: String = "",
    message: String = ""
): Result<CloudSyncContract.PrintJobReportResponse> =
    // ตรวจสอบ Test Interconnect Boundaries
    withContext(Dispatchers.IO) {
        try {
            // These require checks throw IllegalArgumentException, which reaches the generic catch
            // at the end, so blank ids fail before any context lookup or network call.
            require(jobId.isNotBlank()) { "jobId must not be blank" }
            require(claimId.isNotBlank()) { "claimId must not be blank" }
            require(outcome.isNotBlank()) { "outcome must not be blank" }

            val ctx = service.resolveAndVerifyTerminalContext(terminalToken)
            val endpoint = "${service.baseUrl}${CloudSyncContract.endpointPrintJobReport(jobId)}"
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
            // Unlike the optional token in the lookup and remove-item requests, these three
            // headers are always set, taken from the resolved context.
            connection.setRequestProperty("X-Terminal-Token", ctx.terminalToken)
            connection.setRequestProperty("Authorization", "Terminal ${ctx.terminalToken}")
            connection.setRequestProperty("X-Installation-Id", ctx.installationId)

            val body = JSONObject().apply {
                put("store_code", ctx.storeCode)
                put("branch_id", ctx.branchId)
                put("terminal_id", ctx.terminalId)
                put("device_installation_id", ctx.installationId)
                put("claim_id", claimId)
                put("outcome", outcome)
                put("is_reprint", isReprint)
                put("error_code", errorCode)
                put("message", message)
            }
            OutputStreamWriter(connection.outputStream, "UTF-8").use { writer ->
                writer.write(body.toString())
            }

            val responseCode = connection.responseCode

            // Fail-Closed Redirect Guard: ปฏิเสธ Redirect ทุกกรณีเสมอ
            if (responseCode in 300..399) {
                throw SecurityException(
                    "Fail-Closed Redirect Guard: ปฏิเสธการ Redirect (HTTP $responseCode) จาก $endpoint"
                )
            }

            val responseBody = service.readResponse(connection)

            // Only exactly 200 counts as recorded; a 201 or any other 2xx code falls to the else
            // branch and fails.
            when (responseCode) {
                200 -> {
                    val json = JSONObject(responseBody)
                    Result.success(
                        CloudSyncContract.PrintJobReportResponse(
                            httpStatusCode = 200,
                            status = json.optString("status", "REPORT_RECORDED"),
                            jobId = json.optString("job_id", jobId),
                            jobStatus = json.optString("job_status", ""),
                            orderStatus = json.optString("order_status", "")
                        )
                    )
                }
                409 -> {
                    // A 409 body that is not valid JSON is replaced by an empty object. The error
                    // code then becomes STALE_OR_MISMATCHED_CLAIM and the message becomes the raw
                    // body.
                    val json = try {
                        JSONObject(responseBody)
                    } catch (_: Exception) {
                        JSONObject()
                    }
                    Result.success(
                        CloudSyncContract.PrintJobReportResponse(
                            httpStatusCode = 409,
                            status = "CONFLICT",
                            jobId = jobId,
                            jobStatus = json.optString("current_status", ""),
                            orderStatus = "",
                            errorCode = json.optString("error", "STALE_OR_MISMATCHED_CLAIM"),
                            message = json.optString("message", responseBody)
                        )
                    )
                }
                else -> {
                    Result.failure(
                        Exception("Report print job failed (HTTP $responseCode): $responseBody")
                    )
                }
            }
        } catch (e: SecurityException) {
            // Returned unchanged, so the redirect guard's message reaches the caller as written.
            Result.failure(e)
        } catch (e: java.io.IOException) {
            // Connection and read errors keep the original exception as the cause. The new message
            // is built from the base URL by formatStagingEndpointUnavailableMessage.
            Result.failure(
                java.io.IOException(
                    CloudSyncService.formatStagingEndpointUnavailableMessage(service.baseUrl, e),
                    e
                )
            )
        } catch (e: Exception) {
            // Everything else, including a JSONException from a malformed 200 body and the require
            // failures, is returned unchanged.
            Result.failure(e)
        }
    }
