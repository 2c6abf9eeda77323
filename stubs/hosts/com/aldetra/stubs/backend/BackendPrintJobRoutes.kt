// Backend stand-in (test source, never packed into the app): kitchen print jobs — queued by
// tests (customer QR orders), claimed by a terminal (204 when none), reported (409 on a stale or
// foreign claim) and manually recovered by staff.
package com.aldetra.stubs.backend

import org.json.JSONArray
import org.json.JSONObject

internal const val CLAIM_TTL_MS = 60_000L

private fun printItemJson(i: OrderItemRecord): JSONObject = JSONObject()
    .put("menu_item_id", i.menuItemId)
    .put("menu_item_name", i.name)
    .put("category", i.category)
    .put("unit_price_satang", i.unitPriceSatang)
    .put("quantity", i.quantity)
    .put("line_total_satang", i.lineTotalSatang)
    .put("item_note", i.note)

private fun BackendState.jobJson(job: PrintJobRecord): JSONObject {
    val o = orders.getValue(job.orderId)
    val items = JSONArray()
    o.items.forEach { items.put(printItemJson(it)) }
    val roundItems = JSONArray()
    job.roundItems.forEach { roundItems.put(printItemJson(it)) }
    val order = JSONObject()
        .put("order_id", o.orderId)
        .put("idempotency_key", o.idempotencyKey.ifEmpty { o.orderId })
        .put("order_number", o.orderNumber)
        .put("sequence_number", o.sequenceNumber)
        .put("store_code", o.storeCode)
        .put("branch_id", o.branchId)
        .put("terminal_id", o.terminalId.ifEmpty { job.claimedByTerminal.orEmpty() })
        .put("table_number", o.tableNumber)
        .put("order_source", o.source)
        .put("order_status", o.kitchenStatus)
        .put("payment_status", if (o.status == "PAID") "PAID" else "UNPAID")
        .put("payment_method", o.paymentMethod)
        .put("tax_type", o.taxType)
        .put("customer_note", o.customerNote)
        .put("subtotal_satang", o.subtotalSatang)
        .put("vat_satang", o.vatSatang)
        .put("total_satang", o.totalSatang)
        .put("client_timestamp", o.createdAtMs)
        .put("items", items)
    return JSONObject()
        .put("job_id", job.jobId)
        .put("job_type", job.jobType)
        .put("status", job.status)
        .put("claim_id", job.claimId ?: JSONObject.NULL)
        .put("claimed_by_terminal", job.claimedByTerminal ?: JSONObject.NULL)
        .put("claimed_by_installation_id", job.claimedByInstallationId ?: JSONObject.NULL)
        .put("claim_expires_at", job.claimExpiresAtMs?.let { iso(it) } ?: JSONObject.NULL)
        .put("attempt_count", job.attemptCount)
        .put("reprint_count", job.reprintCount)
        .put("is_reprint", job.isReprint)
        .put("round", job.round)
        .put("round_items", roundItems)
        .put("order", order)
}

/** The terminal behind the call, checked against the store/branch/installation the body names. */
private fun BackendState.printTerminal(call: ApiCall): TerminalRecord {
    val t = terminalFor(call)
    val b = call.body
    if (b.optString("store_code", "") != t.storeCode || b.optString("branch_id", "") != t.branchId) {
        throw ApiError.of(403, "store_code/branch_id do not match this terminal")
    }
    if (b.optString("device_installation_id", "") != t.installationId) {
        throw ApiError.of(403, "device_installation_id does not match this terminal")
    }
    val terminalId = b.optString("terminal_id", "").trim()
    if (terminalId.isEmpty()) throw ApiError.of(400, "terminal_id is required")
    return adoptTerminalId(t, terminalId)
}

private fun BackendState.setKitchenStatus(orderId: String, status: String) {
    orders[orderId]?.let { orders[orderId] = it.copy(kitchenStatus = status, updatedAtMs = now()) }
}

/** POST /api/v1/print-jobs/claim/ */
internal fun BackendState.claimPrintJob(call: ApiCall): ApiReply {
    val t = printTerminal(call)
    val claimId = call.body.optString("claim_id", "").trim()
    if (claimId.isEmpty()) throw ApiError.of(400, "claim_id is required")
    // A claim re-sent after a lost answer gets the same job back.
    printJobs.values.firstOrNull { it.status == "CLAIMED" && it.claimId == claimId && it.claimedByInstallationId == t.installationId }
        ?.let { return ApiReply(200, JSONObject().put("job", jobJson(it))) }
    if (printJobs.values.any { it.claimId == claimId }) throw ApiError.of(409, "claim_id '$claimId' was already used")
    val now = now()
    val next = printJobs.values
        .filter { it.storeCode == t.storeCode && it.branchId == t.branchId }
        .filter { it.status == "PENDING" || (it.status == "CLAIMED" && (it.claimExpiresAtMs ?: 0) < now) }
        .minByOrNull { it.createdAtMs }
        ?: return ApiReply(204, null)
    val claimed = next.copy(
        status = "CLAIMED", claimId = claimId, claimedByTerminal = t.terminalId, claimedByInstallationId = t.installationId,
        claimExpiresAtMs = now + CLAIM_TTL_MS, attemptCount = next.attemptCount + 1
    )
    printJobs[claimed.jobId] = claimed
    setKitchenStatus(claimed.orderId, "KITCHEN_PRINTING")
    return ApiReply(200, JSONObject().put("job", jobJson(claimed)))
}

/** POST /api/v1/print-jobs/{jobId}/report/ */
internal fun BackendState.reportPrintJob(call: ApiCall, jobId: String): ApiReply {
    val t = printTerminal(call)
    val b = call.body
    val job = printJobs[jobId]
    if (job == null || job.storeCode != t.storeCode) throw ApiError.of(404, "Print job '$jobId' not found")
    val claimId = b.optString("claim_id", "")
    if (job.status != "CLAIMED" || job.claimId != claimId || job.claimedByInstallationId != t.installationId) {
        throw ApiError(
            409,
            JSONObject().put("current_status", job.status).put("error", "STALE_OR_MISMATCHED_CLAIM")
                .put("message", "Claim '$claimId' is not the live claim of job $jobId")
        )
    }
    val outcome = b.optString("outcome", "")
    val (jobStatus, orderStatus) = when (outcome) {
        "PRINTED" -> "PRINTED" to "KITCHEN_PRINTED"
        "FAILED_RETRYABLE" -> "PENDING" to "KITCHEN_PRINT_RETRY"
        "FAILED_FATAL" -> "FAILED" to "KITCHEN_PRINT_FAILED"
        "UNKNOWN" -> "NEEDS_RECOVERY" to "KITCHEN_PRINT_UNKNOWN"
        else -> throw ApiError.of(400, "Unknown outcome '$outcome'")
    }
    val released = jobStatus == "PENDING"
    printJobs[jobId] = job.copy(
        status = jobStatus,
        claimId = if (released) null else job.claimId,
        claimedByTerminal = if (released) null else job.claimedByTerminal,
        claimedByInstallationId = if (released) null else job.claimedByInstallationId,
        claimExpiresAtMs = if (released) null else job.claimExpiresAtMs,
        lastOutcome = outcome,
        lastErrorCode = b.optString("error_code", ""),
        lastMessage = b.optString("message", "")
    )
    if (outcome == "PRINTED") markRoundPrinted(job)
    setKitchenStatus(job.orderId, orderStatus)
    return ApiReply(
        200,
        JSONObject().put("status", "REPORT_RECORDED").put("job_id", jobId).put("job_status", jobStatus).put("order_status", orderStatus)
    )
}

private fun BackendState.markRoundPrinted(job: PrintJobRecord) {
    val o = orders[job.orderId] ?: return
    val ids = job.roundItems.map { it.itemId }.toSet()
    orders[o.orderId] = o.copy(items = o.items.map { if (it.itemId in ids) it.copy(isPrinted = true) else it })
}

/** POST /api/v1/print-jobs/{jobId}/manual-recovery/ — staff confirm it printed, or allow a reprint. */
internal fun BackendState.recoverPrintJob(call: ApiCall, jobId: String): ApiReply {
    val t = printTerminal(call)
    val b = call.body
    val job = printJobs[jobId]
    if (job == null || job.storeCode != t.storeCode) throw ApiError.of(404, "Print job '$jobId' not found")
    val action = b.optString("action", "")
    val reason = b.optString("reason", "").trim()
    if (reason.isEmpty()) throw ApiError.of(400, "reason is required")
    val now = now()
    if (job.status == "CLAIMED" && job.claimedByInstallationId != t.installationId && (job.claimExpiresAtMs ?: 0) >= now) {
        throw ApiError.of(409, "Job $jobId is being printed by terminal ${job.claimedByTerminal}")
    }
    val updated = when (action) {
        "MARK_PRINTED" -> job.copy(status = "PRINTED", claimExpiresAtMs = null)
        "AUTHORIZE_REPRINT" -> {
            if (job.status == "PENDING") throw ApiError.of(409, "Job $jobId is already waiting to print")
            job.copy(
                status = "PENDING", isReprint = true, reprintCount = job.reprintCount + 1,
                claimId = null, claimedByTerminal = null, claimedByInstallationId = null, claimExpiresAtMs = null
            )
        }
        else -> throw ApiError.of(400, "Unknown action '$action'")
    }.copy(recoveries = job.recoveries + "$action: $reason")
    printJobs[jobId] = updated
    if (action == "MARK_PRINTED") markRoundPrinted(job)
    val orderStatus = if (action == "MARK_PRINTED") "KITCHEN_PRINTED" else "KITCHEN_REPRINT_PENDING"
    setKitchenStatus(job.orderId, orderStatus)
    return ApiReply(
        200,
        JSONObject().put("status", "RECOVERY_APPLIED").put("action", action).put("job_id", jobId)
            .put("job_status", updated.status).put("order_status", orderStatus).put("reprint_count", updated.reprintCount)
    )
}

/** Test hook: a customer's QR order for a table (a new order, or a new round on its open one) and its kitchen ticket. */
internal fun BackendState.queueQrOrder(
    storeCode: String, branchId: String, table: String, lines: List<QrOrderLine>, customerNote: String
): String {
    require(lines.isNotEmpty()) { "a QR order needs at least one line" }
    require(branch(storeCode, branchId) != null) { "unknown store/branch $storeCode/$branchId" }
    val clean = cleanTable(table)
    val open = openOrderForTable(storeCode, branchId, clean)
    val round = (open?.items?.maxOfOrNull { it.round } ?: 0) + 1
    val orderId = open?.orderId ?: java.util.UUID.randomUUID().toString()
    val start = open?.items?.size ?: 0
    val roundItems = lines.mapIndexed { n, line ->
        val m = menu[menuKey(storeCode, line.menuItemId)] ?: throw IllegalArgumentException("unknown menu item ${line.menuItemId}")
        require(line.quantity > 0) { "quantity must be positive" }
        OrderItemRecord(
            "$orderId-${start + n + 1}", m.id, m.name, m.category, m.priceSatang, line.quantity, m.priceSatang * line.quantity, line.note, round
        )
    }
    val items = (open?.items ?: emptyList()) + roundItems
    val totals = priceItems(storeCode, branchId, items)
    val now = now()
    val number = open?.let { it.orderNumber to it.sequenceNumber } ?: nextOrderNumber(storeCode, branchId)
    orders[orderId] = OrderRecord(
        orderId = orderId, orderNumber = number.first, sequenceNumber = number.second, storeCode = storeCode, branchId = branchId,
        terminalId = open?.terminalId ?: "", tableNumber = clean, source = open?.source ?: "QR_TABLE", status = "OPEN",
        paymentMethod = "UNPAID_QR", subtotalSatang = totals[0], serviceChargeSatang = totals[1], vatSatang = totals[2], totalSatang = totals[3],
        guestCount = open?.guestCount ?: 1, cashierName = open?.cashierName ?: "", customerNote = customerNote.ifEmpty { open?.customerNote ?: "" },
        idempotencyKey = open?.idempotencyKey?.ifEmpty { null } ?: "qr-$orderId", createdAtMs = open?.createdAtMs ?: now, updatedAtMs = now,
        kitchenStatus = "KITCHEN_PENDING", items = items
    )
    return addPrintJob(orderId, round, roundItems)
}

/** Test hook: a kitchen ticket for an order's items of its latest round. */
internal fun BackendState.queuePrintJobFor(orderId: String): String {
    val o = orders[orderId] ?: throw IllegalArgumentException("unknown order $orderId")
    val round = o.items.maxOfOrNull { it.round } ?: 1
    setKitchenStatus(orderId, "KITCHEN_PENDING")
    return addPrintJob(orderId, round, o.items.filter { it.round == round })
}

private fun BackendState.addPrintJob(orderId: String, round: Int, roundItems: List<OrderItemRecord>): String {
    val o = orders.getValue(orderId)
    val job = PrintJobRecord(
        jobId = newId("PJ"), jobType = "KITCHEN_TICKET", orderId = orderId, storeCode = o.storeCode, branchId = o.branchId,
        status = "PENDING", round = round, roundItems = roundItems, createdAtMs = now()
    )
    printJobs[job.jobId] = job
    return job.jobId
}
