// Backend stand-in (test source, never packed into the app): order endpoints — counter order
// sync (idempotent), open-table orders shared between terminals, one table's / all unpaid orders,
// settle, cancel, remove item, and the daily report computed from the orders it holds.
package com.aldetra.stubs.backend

import java.time.format.DateTimeFormatter
import org.json.JSONArray
import org.json.JSONObject

private fun orderItemJson(i: OrderItemRecord): JSONObject = JSONObject()
    .put("menu_item_id", i.menuItemId)
    .put("name", i.name)
    .put("category", i.category)
    .put("unit_price_satang", i.unitPriceSatang)
    .put("qty", i.quantity)
    .put("line_total_satang", i.lineTotalSatang)
    .put("item_note", i.note)

/** One unpaid order as GET /api/v1/orders/unpaid/ lists it (and /orders/table/{t}/ wraps it). */
private fun unpaidOrderJson(o: OrderRecord): JSONObject {
    val items = JSONArray()
    o.items.forEach { items.put(orderItemJson(it)) }
    return JSONObject()
        .put("order_id", o.orderId)
        .put("order_number", o.orderNumber)
        .put("table_number", o.tableNumber)
        .put("subtotal_satang", o.subtotalSatang)
        .put("service_charge_satang", o.serviceChargeSatang)
        .put("vat_satang", o.vatSatang)
        .put("total_satang", o.totalSatang)
        .put("guest_count", o.guestCount)
        .put("cashier_name", o.cashierName)
        .put("order_source", o.source)
        .put("items", items)
}

private fun BackendState.orderInScope(t: TerminalRecord, orderId: String): OrderRecord {
    val o = orders[orderId]
    if (o == null || o.storeCode != t.storeCode) throw ApiError.of(404, "Order '$orderId' not found")
    return o
}

/** POST /api/v1/sync/orders/ — a finished counter order; a repeated idempotency key answers ALREADY_SYNCED. */
internal fun BackendState.syncOrder(call: ApiCall): ApiReply {
    val t = terminalFor(call)
    val b = call.body
    val orderId = b.optString("orderId", "").trim()
    val key = call.header("X-Idempotency-Key")?.trim()?.takeIf { it.isNotEmpty() } ?: b.optString("idempotencyKey", "").trim()
    if (orderId.isEmpty() || key.isEmpty()) throw ApiError.of(400, "orderId and idempotencyKey are required")
    val bodyKey = b.optString("idempotencyKey", "").trim()
    if (bodyKey.isNotEmpty() && bodyKey != key) throw ApiError.of(400, "X-Idempotency-Key does not match idempotencyKey")
    val tenant = b.optString("tenantId", "").trim()
    if (tenant != t.storeCode) throw ApiError.of(403, "Order store '$tenant' is not this terminal's store '${t.storeCode}'")
    val branchId = b.optString("branchId", "").trim()
    if (branchId.isNotEmpty() && branchId != t.branchId) throw ApiError.of(403, "Order branch '$branchId' is not this terminal's branch '${t.branchId}'")
    val terminal = adoptTerminalId(t, b.optString("terminalId", "").trim())

    orderIdempotencyKeys[key]?.let { knownId ->
        val known = orders.getValue(knownId)
        return ApiReply(
            200,
            JSONObject().put("status", "ALREADY_SYNCED").put("order_id", known.orderId).put("order_number", known.orderNumber)
                .put("message", "Order already synced with this idempotency key")
        )
    }
    val itemsJson = b.optJSONArray("items") ?: throw ApiError.of(400, "items are required")
    val items = (0 until itemsJson.length()).map { n ->
        val ij = itemsJson.getJSONObject(n)
        val qty = ij.optInt("quantity", 0)
        if (qty <= 0) throw ApiError.of(400, "items[$n].quantity must be positive")
        OrderItemRecord(
            itemId = "$orderId-${n + 1}",
            menuItemId = ij.optString("menuItemId", ""),
            name = ij.optString("menuItemName", ""),
            category = ij.optString("category", ""),
            unitPriceSatang = ij.optLong("unitPriceSatang", 0),
            quantity = qty,
            lineTotalSatang = ij.optLong("lineTotalSatang", ij.optLong("unitPriceSatang", 0) * qty),
            isPrinted = true
        )
    }
    val paid = b.optString("paymentStatus", "PAID") == "PAID"
    val payment = b.optJSONObject("payment")
    val created = b.optLong("createdAtTimestamp", 0).takeIf { it > 0 } ?: now()
    val existing = orders[orderId]
    if (existing != null && existing.storeCode != t.storeCode) throw ApiError.of(409, "Order id '$orderId' belongs to another store")
    val order = OrderRecord(
        orderId = orderId,
        orderNumber = b.optString("orderNumber", existing?.orderNumber ?: ""),
        sequenceNumber = b.optLong("sequenceNumber", 0),
        storeCode = t.storeCode,
        branchId = t.branchId,
        terminalId = terminal.terminalId,
        tableNumber = cleanTable(b.optString("tableNumber", "")),
        source = existing?.source ?: "POS_COUNTER",
        status = if (existing?.status == "CANCELLED") "CANCELLED" else if (paid) "PAID" else (existing?.status ?: "OPEN"),
        paymentMethod = payment?.optString("method", "")?.takeIf { it.isNotEmpty() } ?: b.optString("paymentMethod", ""),
        subtotalSatang = b.optLong("subtotalSatang", 0),
        serviceChargeSatang = b.optLong("serviceChargeSatang", 0),
        vatSatang = b.optLong("vatSatang", 0),
        totalSatang = payment?.optLong("amountSatang", b.optLong("totalSatang", 0)) ?: b.optLong("totalSatang", 0),
        guestCount = existing?.guestCount ?: 1,
        cashierName = b.optString("cashierName", ""),
        taxType = b.optString("taxType", "EXCLUSIVE"),
        idempotencyKey = key,
        createdAtMs = existing?.createdAtMs ?: created,
        updatedAtMs = now(),
        paidAtMs = if (paid) existing?.paidAtMs ?: created else null,
        kitchenStatus = existing?.kitchenStatus ?: "",
        items = items
    )
    orders[orderId] = order
    orderIdempotencyKeys[key] = orderId
    return ApiReply(
        if (existing == null) 201 else 200,
        JSONObject().put("status", if (existing == null) "CREATED" else "UPDATED").put("order_id", order.orderId)
            .put("order_number", order.orderNumber).put("message", "Order synced")
    )
}

/** POST /api/v1/orders/open-table/sync/ — the table's current open bill, shared with the other terminals. */
internal fun BackendState.syncOpenTableOrder(call: ApiCall): ApiReply {
    val t = terminalFor(call)
    val b = call.body
    val table = cleanTable(b.optString("table_number", ""))
    if (table.isEmpty()) throw ApiError.of(400, "table_number is required")
    val askedId = b.optString("order_id", "").trim()
    val existing = if (askedId.isNotEmpty()) orders[askedId] else openOrderForTable(t.storeCode, t.branchId, table)
    if (existing != null) {
        if (existing.storeCode != t.storeCode) throw ApiError.of(409, "Order '${existing.orderId}' belongs to another store")
        if (existing.status == "PAID") throw ApiError.of(409, "Order '${existing.orderId}' is already paid")
        if (existing.status == "CANCELLED") throw ApiError.of(409, "Order '${existing.orderId}' was cancelled")
    }
    if (existing == null && askedId.isNotEmpty()) {
        openOrderForTable(t.storeCode, t.branchId, table)?.let {
            throw ApiError.of(409, "Table '$table' already has open order '${it.orderId}'")
        }
    }
    val itemsJson = b.optJSONArray("items") ?: JSONArray()
    val orderId = existing?.orderId ?: askedId.ifEmpty { java.util.UUID.randomUUID().toString() }
    val items = (0 until itemsJson.length()).map { n ->
        val ij = itemsJson.getJSONObject(n)
        val qty = ij.optInt("qty", 0)
        if (qty <= 0) throw ApiError.of(400, "items[$n].qty must be positive")
        val menuItemId = ij.optString("menu_item_id", "")
        val note = ij.optString("note", "")
        val before = existing?.items?.firstOrNull { it.menuItemId == menuItemId && it.note == note }
        OrderItemRecord(
            itemId = before?.itemId ?: "$orderId-${n + 1}",
            menuItemId = menuItemId,
            name = ij.optString("name", ""),
            category = before?.category ?: menu[menuKey(t.storeCode, menuItemId)]?.category.orEmpty(),
            unitPriceSatang = ij.optLong("unit_price_satang", 0),
            quantity = qty,
            lineTotalSatang = ij.optLong("line_total_satang", ij.optLong("unit_price_satang", 0) * qty),
            note = note,
            round = before?.round ?: 1,
            isPrinted = before?.isPrinted ?: false
        )
    }
    val number = existing?.let { it.orderNumber to it.sequenceNumber } ?: nextOrderNumber(t.storeCode, t.branchId)
    val order = OrderRecord(
        orderId = orderId,
        orderNumber = number.first,
        sequenceNumber = number.second,
        storeCode = t.storeCode,
        branchId = t.branchId,
        terminalId = existing?.terminalId ?: t.terminalId,
        tableNumber = table,
        source = existing?.source ?: "OPEN_TABLE",
        status = "OPEN",
        paymentMethod = "UNPAID_QR",
        subtotalSatang = b.optLong("subtotal_satang", items.sumOf { it.lineTotalSatang }),
        serviceChargeSatang = b.optLong("service_charge_satang", 0),
        vatSatang = b.optLong("vat_satang", 0),
        totalSatang = b.optLong("total_satang", 0),
        guestCount = b.optInt("guest_count", 1).coerceAtLeast(1),
        cashierName = b.optString("cashier_name", ""),
        createdAtMs = existing?.createdAtMs ?: now(),
        updatedAtMs = now(),
        kitchenStatus = existing?.kitchenStatus ?: "",
        items = items
    )
    orders[orderId] = order
    return ApiReply(if (existing == null) 201 else 200, JSONObject().put("order_id", orderId).put("order_number", order.orderNumber))
}

/** GET /api/v1/orders/unpaid/ — open orders of the terminal's branch. */
internal fun BackendState.listUnpaidOrders(call: ApiCall): ApiReply {
    val t = terminalFor(call)
    val list = JSONArray()
    orders.values.filter { it.status == "OPEN" && it.storeCode == t.storeCode && it.branchId == t.branchId }
        .forEach { list.put(unpaidOrderJson(it)) }
    return ApiReply(200, JSONObject().put("orders", list))
}

/** GET /api/v1/orders/table/{table}/ — {"order": …} or 404 when the table has no unpaid order. */
internal fun BackendState.tableOrder(call: ApiCall, table: String): ApiReply {
    val t = terminalFor(call)
    val o = openOrderForTable(t.storeCode, t.branchId, table) ?: throw ApiError.of(404, "No unpaid order for table '$table'")
    return ApiReply(200, JSONObject().put("order", unpaidOrderJson(o)))
}

/** POST /api/v1/orders/{id}/settle/ */
internal fun BackendState.settleOrder(call: ApiCall, orderId: String): ApiReply {
    val t = terminalFor(call)
    val b = call.body
    val key = b.optString("idempotency_key", "").trim()
    settlements.firstOrNull { key.isNotEmpty() && it.idempotencyKey == key && it.orderId == orderId }?.let {
        return ApiReply(200, JSONObject().put("status", "ALREADY_SETTLED").put("order_id", it.orderId))
    }
    val o = orderInScope(t, orderId)
    if (o.status == "PAID") throw ApiError.of(409, "Order $orderId already paid")
    if (o.status == "CANCELLED") throw ApiError.of(409, "Order $orderId was cancelled")
    val method = b.optString("method", "")
    if (method !in setOf("CASH", "PROMPTPAY_QR", "CARD", "OTHER")) throw ApiError.of(400, "Unknown payment method '$method'")
    if (!b.has("amount_satang") || b.optLong("amount_satang", -1) < 0) throw ApiError.of(400, "amount_satang is required")
    val amount = b.optLong("amount_satang")
    fun opt(name: String): Long? = if (b.has(name) && !b.isNull(name)) b.optLong(name) else null
    val subtotal = opt("subtotal_satang")
    val service = opt("service_charge_satang")
    val vat = opt("vat_satang")
    val table = b.optString("table_number", "").trim().ifEmpty { null }
    val now = now()
    orders[orderId] = o.copy(
        status = "PAID",
        paymentMethod = method,
        subtotalSatang = subtotal ?: o.subtotalSatang,
        serviceChargeSatang = service ?: o.serviceChargeSatang,
        vatSatang = vat ?: o.vatSatang,
        totalSatang = amount,
        paidAtMs = now,
        updatedAtMs = now
    )
    settlements.add(SettlementRecord(orderId, method, amount, subtotal, service, vat, table, key, t.terminalId, now))
    return ApiReply(200, JSONObject().put("status", "SETTLED").put("order_id", orderId).put("payment_method", method).put("amount_satang", amount))
}

/** POST /api/v1/orders/{id}/cancel/ */
internal fun BackendState.cancelOrder(call: ApiCall, orderId: String): ApiReply {
    val t = terminalFor(call)
    val b = call.body
    val o = orderInScope(t, orderId)
    if (o.status == "CANCELLED") {
        return ApiReply(200, JSONObject().put("status", "ALREADY_CANCELLED").put("order_id", orderId))
    }
    val now = now()
    orders[orderId] = o.copy(status = "CANCELLED", updatedAtMs = now)
    cancels.add(
        CancelRecord(
            orderId, b.optString("reason", ""), b.optString("cancelled_by", "").trim().ifEmpty { null },
            b.optString("idempotency_key", ""), t.terminalId, now
        )
    )
    // Kitchen tickets not yet printed for a cancelled order are dropped.
    printJobs.values.filter { it.orderId == orderId && it.status == "PENDING" }.forEach {
        printJobs[it.jobId] = it.copy(status = "FAILED", lastErrorCode = "ORDER_CANCELLED")
    }
    return ApiReply(200, JSONObject().put("status", "CANCELLED").put("order_id", orderId))
}

/** POST /api/v1/orders/{id}/remove-item/ — removes one line by name; totals shrink in proportion. */
internal fun BackendState.removeOrderItem(call: ApiCall, orderId: String): ApiReply {
    val t = terminalFor(call)
    val b = call.body
    val o = orderInScope(t, orderId)
    if (o.status == "CANCELLED") throw ApiError.of(409, "Order $orderId was cancelled")
    val itemName = b.optString("item_name", "").trim()
    if (itemName.isEmpty()) throw ApiError.of(400, "item_name is required")
    val authorizedBy = b.optString("authorized_by", "").trim()
    if (authorizedBy.isEmpty()) throw ApiError.of(400, "authorized_by is required")
    val index = o.items.indexOfFirst { it.name.trim() == itemName }
    if (index < 0) throw ApiError.of(404, "Item '$itemName' not in order $orderId")
    val removed = o.items[index]
    val rest = o.items.filterIndexed { i, _ -> i != index }
    val newSubtotal = rest.sumOf { it.lineTotalSatang }
    fun scale(v: Long): Long = if (o.subtotalSatang <= 0) 0L else Math.round(v.toDouble() * newSubtotal / o.subtotalSatang)
    val updated = o.copy(
        items = rest,
        subtotalSatang = newSubtotal,
        serviceChargeSatang = scale(o.serviceChargeSatang),
        vatSatang = scale(o.vatSatang),
        totalSatang = scale(o.totalSatang),
        updatedAtMs = now()
    )
    orders[orderId] = updated
    removedItems.add(
        RemovedItemRecord(orderId, removed.name, removed.quantity, removed.lineTotalSatang, authorizedBy, updated.totalSatang, t.terminalId, now())
    )
    return ApiReply(200, JSONObject().put("status", "ITEM_REMOVED").put("order_id", orderId).put("new_total_satang", updated.totalSatang))
}

private val THAI_MONTHS = arrayOf(
    "มกราคม", "กุมภาพันธ์", "มีนาคม", "เมษายน", "พฤษภาคม", "มิถุนายน",
    "กรกฎาคม", "สิงหาคม", "กันยายน", "ตุลาคม", "พฤศจิกายน", "ธันวาคม"
)

private fun paymentBucket(method: String): String = when (method.uppercase()) {
    "CASH" -> "cash"
    "PROMPTPAY", "PROMPTPAY_QR" -> "promptpay"
    "CARD", "CREDIT_CARD" -> "card"
    else -> "other"
}

private fun paymentLabel(method: String): String = when (paymentBucket(method)) {
    "cash" -> "เงินสด"
    "promptpay" -> "พร้อมเพย์"
    "card" -> "บัตรเครดิต"
    else -> "อื่นๆ"
}

/** GET /api/v1/reports/pos-daily/ — today's paid orders of the terminal's branch. */
internal fun BackendState.dailyReport(call: ApiCall): ApiReply {
    val t = terminalFor(call)
    val day = today()
    val paid = orders.values
        .filter { it.status == "PAID" && it.storeCode == t.storeCode && it.branchId == t.branchId && it.paidAtMs != null && dateOf(it.paidAtMs) == day }
        .sortedBy { it.paidAtMs }
    val totalSales = paid.sumOf { it.totalSatang }
    val count = paid.size
    val guests = paid.sumOf { it.guestCount }
    val dineIn = paid.filter { it.tableNumber.isNotBlank() && !it.tableNumber.contains("กลับบ้าน") && !it.tableNumber.contains("takeaway", ignoreCase = true) }
    val json = JSONObject()
        .put("date_formatted", "${day.dayOfMonth} ${THAI_MONTHS[day.monthValue - 1]} ${day.year + 543}")
        .put("date", day.toString())
        .put("total_sales_satang", totalSales)
        .put("total_orders_count", count)
        .put("total_guests_count", guests)
        .put("avg_per_bill_satang", if (count > 0) totalSales / count else 0L)
        .put("avg_per_head_satang", if (guests > 0) totalSales / guests else 0L)
        .put("avg_guests_per_table", if (dineIn.isNotEmpty()) dineIn.sumOf { it.guestCount }.toDouble() / dineIn.size else 0.0)
    for (bucket in listOf("cash", "promptpay", "card", "other")) {
        val inBucket = paid.filter { paymentBucket(it.paymentMethod) == bucket }
        json.put("${bucket}_sales_satang", inBucket.sumOf { it.totalSatang })
        json.put("${bucket}_order_count", inBucket.size)
    }
    json.put("net_food_sales_satang", paid.sumOf { it.subtotalSatang })
        .put("total_service_charge_satang", paid.sumOf { it.serviceChargeSatang })
        .put("service_charge_orders_count", paid.count { it.serviceChargeSatang > 0 })
        .put("total_vat_satang", paid.sumOf { it.vatSatang })
        .put("vat_orders_count", paid.count { it.vatSatang > 0 })

    class Seller(val name: String, val category: String, var qty: Int = 0, var revenue: Long = 0)
    val sellers = LinkedHashMap<String, Seller>()
    paid.flatMap { it.items }.forEach {
        val s = sellers.getOrPut(it.name) { Seller(it.name, it.category) }
        s.qty += it.quantity
        s.revenue += it.lineTotalSatang
    }
    val itemRevenue = sellers.values.sumOf { it.revenue }
    val best = JSONArray()
    sellers.values.sortedWith(compareByDescending<Seller> { it.qty }.thenByDescending { it.revenue }).take(10)
        .forEachIndexed { i, s ->
            best.put(
                JSONObject().put("menu_item_name", s.name).put("category", s.category).put("quantity", s.qty)
                    .put("total_revenue_satang", s.revenue)
                    .put("percentage_of_total", if (itemRevenue > 0) Math.round(s.revenue * 10000.0 / itemRevenue) / 100.0 else 0.0)
                    .put("rank", i + 1)
            )
        }
    json.put("best_sellers", best)
    val time = DateTimeFormatter.ofPattern("HH:mm")
    val bills = JSONArray()
    paid.forEach {
        bills.put(
            JSONObject().put("bill_no", it.orderNumber)
                .put("table_label", it.tableNumber.ifBlank { "Takeaway" })
                .put("time_formatted", java.time.Instant.ofEpochMilli(it.paidAtMs!!).atZone(zone).format(time))
                .put("payment_method", paymentLabel(it.paymentMethod))
                .put("total_satang", it.totalSatang)
        )
    }
    json.put("paid_bills", bills)
    return ApiReply(200, json)
}
