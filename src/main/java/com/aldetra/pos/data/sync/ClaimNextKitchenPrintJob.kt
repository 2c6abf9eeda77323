/*
 * Claims one pending kitchen print job from the server for this terminal and parses it into a
 * ClaimedKitchenPrintJob. The terminal context from service.resolveAndVerifyTerminalContext feeds
 * both the auth headers and the JSON body, which holds the store, branch, terminal, installation
 * and claim ids. A 204 maps to NoPendingJob and a 3xx to a SecurityException failure. A 200 is
 * parsed and then passed through ProductionSyncGuard and a four-way identity binding check before
 * it is returned as Claimed. Any other status fails with the response text, and IO errors are
 * rewrapped with a staging-endpoint message. parseOrderItemsArray is used for both the order's
 * items and the optional round items.
 */
package com.aldetra.pos.data.sync

import com.aldetra.pos.data.sync.CloudSyncContract.ClaimedKitchenPrintJob
import com.aldetra.pos.data.sync.CloudSyncContract.ClaimedQrOrderItemPayload
import com.aldetra.pos.data.sync.CloudSyncContract.ClaimedQrOrderPayload
import com.aldetra.pos.data.sync.CloudSyncContract.PrintJobClaimResult
import com.aldetra.pos.data.sync.ProductionSyncGuard.TenantIsolationException
import java.io.IOException
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import kotlin.io.use
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.json.JSONArray
import org.json.JSONObject

/**
 * Claim the next available PrintJob (KITCHEN_TICKET) from the server API.
 */
internal suspend fun claimKitchenJob(
    claimId: String,
    service: CloudSyncService,
    terminalToken: String?
): Result<PrintJobClaimResult> = withContext(Dispatchers.IO) {
    // Kept outside the try so finally can disconnect it. It stays null if validation or context
    // resolution fails first.
    var openedConnection: HttpURLConnection? = null
    try {
        // This check runs before context resolution and any network use. The resulting
        // IllegalArgumentException ends up in the generic catch.
        require(claimId.isNotBlank()) { "claimId must not be blank" }

        // Resolved before a connection is opened, so an exception here leaves nothing to
        // disconnect and comes back as a failure from the catch blocks.
        val context = service.resolveAndVerifyTerminalContext(terminalToken)
        val endpointUrl = "${service.baseUrl}/api/v1/print-jobs/claim/"
        service.assertTestIsolation(endpointUrl)

        val connection = (URL(endpointUrl).openConnection() as HttpURLConnection).apply {
            // With redirects off, a 3xx status is visible below and is rejected instead of
            // silently followed.
            instanceFollowRedirects = false
            requestMethod = "POST"
            doOutput = true
            connectTimeout = 10_000
            readTimeout = 15_000
            setRequestProperty("User-Agent", "ALDETRA-POS/0.1.0 (SUNMI-T2; Android 7.1.1; API 25)")
            setRequestProperty("Content-Type", "application/json")
            setRequestProperty("Accept", "application/json")
            setRequestProperty("X-Terminal-Token", context.terminalToken)
            setRequestProperty("Authorization", "Terminal ${context.terminalToken}")
            // These headers are always sent here, taken from the resolved context rather than the
            // raw token argument.
            setRequestProperty("X-Installation-Id", context.installationId)
        }
        openedConnection = connection

        val body = JSONObject().apply {
            put("store_code", context.storeCode)
            put("branch_id", context.branchId)
            put("terminal_id", context.terminalId)
            put("device_installation_id", context.installationId)
            put("claim_id", claimId)
        }

        OutputStreamWriter(connection.outputStream, "UTF-8").use { writer ->
            writer.write(body.toString())
        }

        // Reading responseCode sends the request. A timeout or connection error here is an
        // IOException and goes to the rewrapping catch.
        val statusCode = connection.responseCode
        
        // Strict Fail-Closed: หาก Redirect HTTP 3xx ให้หยุดทันที
        if (statusCode in 300..399) {
            // Returned directly without reading the body; no claimed job is parsed from a
            // redirect.
            return@withContext Result.failure(
                SecurityException("Fail-Closed Redirect Guard: ปฏิเสธการ Redirect (HTTP ${statusCode}) จาก ${endpointUrl}")
            )
        }

        // Checked before readResponse, since a 204 has no content to read.
        if (statusCode == 204) {
            return@withContext Result.success(PrintJobClaimResult.NoPendingJob)
        }

        // The same text is parsed on 200 and becomes the failure message for any other status.
        val responseText = service.readResponse(connection)

        if (statusCode == 200) {
            // The get* calls throw JSONException when a required key is missing, which aborts the
            // whole claim into the generic catch.
            val root = JSONObject(responseText)
            val jobJson = root.getJSONObject("job")
            val orderJson = jobJson.getJSONObject("order")

            val itemsArray = orderJson.getJSONArray("items")
            val itemsList = parseOrderItemsArray(itemsArray)

            // Parse round_items if present, otherwise fallback to empty list
            var roundItemsList = emptyList<ClaimedQrOrderItemPayload>()
            // optJSONArray gives null when the key is absent or not an array, so roundItems stays
            // empty.
            val roundItemsArray = jobJson.optJSONArray("round_items")
            if (roundItemsArray != null) {
                roundItemsList = parseOrderItemsArray(roundItemsArray)
            }

            // Falls back from "round" to "sequence" to 1. A job with only "sequence": 3 gives
            // round 3, and one with neither gives 1.
            val round = jobJson.optInt("round", jobJson.optInt("sequence", 1))

            // Required keys use get*, and optional ones default. terminalId falls back to this
            // terminal's context id, and clientTimestamp falls back to the parse time.
            val payload = ClaimedQrOrderPayload(
                orderId = orderJson.getString("order_id"),
                idempotencyKey = orderJson.getString("idempotency_key"),
                orderNumber = orderJson.getString("order_number"),
                sequenceNumber = orderJson.optLong("sequence_number", 0L),
                storeCode = orderJson.getString("store_code"),
                branchId = orderJson.getString("branch_id"),
                terminalId = orderJson.optString("terminal_id", context.terminalId),
                tableNumber = orderJson.getString("table_number"),
                orderSource = orderJson.optString("order_source", "QR_TABLE"),
                orderStatus = orderJson.optString("order_status", "KITCHEN_PRINTING"),
                paymentStatus = orderJson.optString("payment_status", "UNPAID"),
                paymentMethod = orderJson.optString("payment_method", "UNPAID_QR"),
                taxType = orderJson.optString("tax_type", "EXCLUSIVE"),
                customerNote = orderJson.optString("customer_note", ""),
                subtotalSatang = orderJson.getLong("subtotal_satang"),
                vatSatang = orderJson.getLong("vat_satang"),
                totalSatang = orderJson.getLong("total_satang"),
                clientTimestamp = orderJson.optLong("client_timestamp", System.currentTimeMillis()),
                items = itemsList
            )

            val job = ClaimedKitchenPrintJob(
                jobId = jobJson.getString("job_id"),
                jobType = jobJson.optString("job_type", "KITCHEN_TICKET"),
                status = jobJson.optString("status", "PRINTING"),
                claimId = jobJson.getString("claim_id"),
                claimedByTerminal = jobJson.getString("claimed_by_terminal"),
                claimedByInstallationId = jobJson.getString("claimed_by_installation_id"),
                claimExpiresAt = if (jobJson.isNull("claim_expires_at")) null else jobJson.optString("claim_expires_at"),
                attemptCount = jobJson.optInt("attempt_count", 1),
                reprintCount = jobJson.optInt("reprint_count", 0),
                isReprint = jobJson.optBoolean("is_reprint", false),
                order = payload,
                round = round,
                roundItems = roundItemsList
            )

            // --- APPLY PRODUCTION SYNC GUARD: Scope & Tenant Binding ---
            ProductionSyncGuard.assertCanSync(job.order.storeCode)
            
            // A job is returned only if its store, branch, claiming terminal and claiming
            // installation all equal this device's context. Any single mismatch throws instead.
            if (
                job.order.storeCode != context.storeCode ||
                job.order.branchId != context.branchId ||
                job.claimedByTerminal != context.terminalId ||
                job.claimedByInstallationId != context.installationId
            ) {
                throw TenantIsolationException(
                    "PrintJob Binding Mismatch: ปฏิเสธงานพิมพ์ที่มีข้อมูลระบุตัวตนไม่ตรงกับเครื่อง POS นี้"
                )
            }

            return@withContext Result.success(PrintJobClaimResult.Claimed(job))
        }

        // Any status other than 204, 3xx or 200, e.g. 401 or 500, fails here with the server's
        // response text.
        throw Exception("Claim print job failed (HTTP $statusCode): $responseText")
    } catch (e: SecurityException) {
        // A SecurityException passes through unchanged because it is caught before the generic
        // handler.
        return@withContext Result.failure(e)
    } catch (e: IOException) {
        // The original IOException is kept as the cause under a message built from the base URL.
        return@withContext Result.failure(IOException(CloudSyncService.formatStagingEndpointUnavailableMessage(service.baseUrl, e), e))
    } catch (error: Exception) {
        // Catches the rest, including JSON parsing errors and the blank-claimId check.
        Result.failure(error)
    } finally {
        openedConnection?.disconnect()
    }
}

/**
 * Converts each JSON item into a payload in array order. If any element lacks menu_item_id,
 * menu_item_name, unit_price_satang, quantity or line_total_satang, the call throws for the whole
 * array. category and item_note have defaults.
 */
private fun parseOrderItemsArray(array: JSONArray): ArrayList<ClaimedQrOrderItemPayload> {
    // Presized to the array length, since exactly one payload is added per element.
    val list = ArrayList<ClaimedQrOrderItemPayload>(array.length())
    for (i in 0 until array.length()) {
        val itemJson = array.getJSONObject(i)
        list.add(
            ClaimedQrOrderItemPayload(
                menuItemId = itemJson.getString("menu_item_id"),
                menuItemName = itemJson.getString("menu_item_name"),
                category = itemJson.optString("category", "ทั่วไป"),
                unitPriceSatang = itemJson.getLong("unit_price_satang"),
                quantity = itemJson.getInt("quantity"),
                lineTotalSatang = itemJson.getLong("line_total_satang"),
                itemNote = itemJson.optString("item_note", "")
            )
        )
    }
    return list
}
