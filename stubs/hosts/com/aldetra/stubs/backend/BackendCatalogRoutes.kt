// Backend stand-in (test source, never packed into the app): store catalogue endpoints —
// cashiers, menu (download + manage), dining tables and table QR sessions, CRM members/coupons,
// and the app-version record.
package com.aldetra.stubs.backend

import org.json.JSONArray
import org.json.JSONObject

private fun cashierJson(c: CashierRecord) =
    JSONObject().put("id", c.id).put("name", c.name).put("nickname", c.nickname).put("pin_code", c.pinCode)

/** GET /api/v1/terminals/cashiers/ */
internal fun BackendState.listCashiers(call: ApiCall): ApiReply {
    val t = terminalFor(call)
    val list = JSONArray()
    cashiers.values.filter { it.storeCode == t.storeCode }.forEach { list.put(cashierJson(it)) }
    return ApiReply(200, JSONObject().put("cashiers", list))
}

/** POST /api/v1/terminals/cashiers/ */
internal fun BackendState.createCashier(call: ApiCall): ApiReply {
    val t = terminalFor(call)
    val name = call.body.optString("name", "").trim()
    if (name.isEmpty()) throw ApiError.of(400, "name is required")
    val pin = call.body.optString("pin_code", "").trim()
    if (pin.isNotEmpty() && !pin.all { it.isDigit() }) throw ApiError.of(400, "pin_code must be digits")
    if (cashiers.values.any { it.storeCode == t.storeCode && it.name == name }) throw ApiError.of(409, "Cashier '$name' already exists")
    val c = CashierRecord(newId("C"), t.storeCode, name, call.body.optString("nickname", "").trim(), pin)
    cashiers[c.id] = c
    return ApiReply(201, JSONObject().put("cashier", cashierJson(c)))
}

/** DELETE /api/v1/terminals/cashiers/{id}/ */
internal fun BackendState.deleteCashier(call: ApiCall, id: String): ApiReply {
    val t = terminalFor(call)
    val c = cashiers[id]
    if (c == null || c.storeCode != t.storeCode) throw ApiError.of(404, "Cashier '$id' not found")
    cashiers.remove(id)
    return ApiReply(200, JSONObject().put("status", "deleted").put("id", id))
}

/** One menu item in the plain shape agreed with the client (fields of MenuItem, see /tmp/api-shapes.md). */
internal fun menuItemJson(m: MenuItemRecord): JSONObject = JSONObject()
    .put("id", m.id)
    .put("name", m.name)
    .put("category", m.category)
    .put("price_satang", m.priceSatang)
    .put("description", m.description)
    .put("name_en", m.nameEn)
    .put("name_zh", m.nameZh)
    .put("description_en", m.descriptionEn)
    .put("description_zh", m.descriptionZh)
    .put("category_en", m.categoryEn)
    .put("category_zh", m.categoryZh)
    .put("image_url", m.imageUrl)
    .put("available", m.available)

/** Menu download: the store's available items. */
internal fun BackendState.downloadMenu(call: ApiCall): ApiReply {
    val t = terminalFor(call)
    val storeCode = call.query["store_code"]?.trim().orEmpty().ifEmpty { t.storeCode }
    if (storeCode != t.storeCode) throw ApiError.of(403, "Terminal is not bound to store '$storeCode'")
    val items = JSONArray()
    menu.values.filter { it.storeCode == storeCode && it.available }.forEach { items.put(menuItemJson(it)) }
    return ApiReply(200, JSONObject().put("store_code", storeCode).put("items", items))
}

/** POST /api/v1/sync/menu/manage/ — create (no menu_item_id) or update an item. */
internal fun BackendState.manageMenuItem(call: ApiCall): ApiReply {
    val t = terminalFor(call)
    val b = call.body
    val name = b.optString("name", "").trim()
    if (name.isEmpty()) throw ApiError.of(400, "กรุณาระบุชื่อเมนู")
    if (!b.has("price_satang")) throw ApiError.of(400, "price_satang is required")
    val price = b.optLong("price_satang", -1)
    if (price < 0) throw ApiError.of(400, "price_satang must not be negative")
    val category = b.optString("category_name", "").trim().ifEmpty { "ทั่วไป" }
    val id = b.optString("menu_item_id", "").trim()
    val existing = if (id.isEmpty()) null else menu[menuKey(t.storeCode, id)] ?: throw ApiError.of(404, "Menu item '$id' not found")
    val item = existing?.copy(
        name = name, category = category, priceSatang = price,
        description = b.optString("description", existing.description), available = b.optBoolean("available", existing.available)
    ) ?: MenuItemRecord(
        id = newId("MENU"), storeCode = t.storeCode, name = name, category = category, priceSatang = price,
        description = b.optString("description", ""), available = b.optBoolean("available", true)
    )
    menu[menuKey(t.storeCode, item.id)] = item
    return ApiReply(200, JSONObject().put("item", menuItemJson(item)).put("status", if (existing == null) "created" else "updated"))
}

/** GET /api/v1/sync/tables/?store_code= — the tables of the terminal's branch. */
internal fun BackendState.listTables(call: ApiCall): ApiReply {
    val t = terminalFor(call)
    val storeCode = call.query["store_code"]?.trim().orEmpty().ifEmpty { t.storeCode }
    if (storeCode != t.storeCode) throw ApiError.of(403, "Terminal is not bound to store '$storeCode'")
    val list = JSONArray()
    tables.filter { it.storeCode == storeCode && it.branchId == t.branchId }
        .forEach { list.put(JSONObject().put("table_id", it.tableId).put("label", it.label)) }
    return ApiReply(200, JSONObject().put("tables", list))
}

/** POST /api/v1/tables/create/ */
internal fun BackendState.createTable(call: ApiCall): ApiReply {
    val t = terminalFor(call)
    val label = cleanTable(call.body.optString("label", ""))
    if (label.isEmpty()) throw ApiError.of(400, "label is required")
    if (tables.any { it.storeCode == t.storeCode && it.branchId == t.branchId && it.label.equals(label, ignoreCase = true) }) {
        throw ApiError.of(409, "Table '$label' already exists")
    }
    val table = DiningTableRecord(newId("TBL"), t.storeCode, t.branchId, label)
    tables.add(table)
    return ApiReply(201, JSONObject().put("table", JSONObject().put("table_id", table.tableId).put("label", table.label)))
}

/** POST /api/v1/tables/open-by-label/ — opens a new QR session for the table; earlier QR codes stop being current. */
internal fun BackendState.openTableByLabel(call: ApiCall): ApiReply {
    val t = terminalFor(call)
    val wanted = cleanTable(call.body.optString("label", ""))
    if (wanted.isEmpty()) throw ApiError.of(400, "label is required")
    val branchId = call.body.optString("branch_id", "").trim().ifEmpty { t.branchId }
    val br = branch(t.storeCode, branchId) ?: throw ApiError.of(403, "Branch '$branchId' is not in store '${t.storeCode}'")
    val index = tables.indexOfFirst {
        it.storeCode == t.storeCode && it.branchId == branchId && (it.label.equals(wanted, ignoreCase = true) || it.tableId == wanted)
    }
    if (index < 0) throw ApiError.of(404, "ไม่พบโต๊ะ '$wanted'")
    val old = tables[index]
    val version = old.qrVersion + 1
    val session = newToken().takeLast(16)
    val table = old.copy(qrVersion = version, qrUrl = "$qrBaseUrl${old.tableId}?s=$session&v=$version")
    tables[index] = table
    val storeName = stores[t.storeCode]?.storeName ?: t.storeCode
    return ApiReply(
        200,
        JSONObject()
            .put("table_id", table.tableId)
            .put("table_label", table.label)
            .put("store_name", storeName)
            .put("branch_name", br.branchName)
            .put("qr_url", table.qrUrl)
            .put("qr_version", version)
            .put("slip_text", "โต๊ะ ${table.label}\nสแกน QR เพื่อสั่งอาหาร\n$storeName ${br.branchName}")
    )
}

private fun BackendState.findMember(storeCode: String, query: String): CrmMemberRecord? {
    val q = query.trim()
    if (q.isEmpty()) return null
    val digits = q.filter { it.isDigit() }
    val inStore = members.values.filter { it.storeCode == storeCode }
    return inStore.firstOrNull { it.memberId.equals(q, ignoreCase = true) }
        ?: inStore.firstOrNull { digits.length >= 6 && it.phone.filter { c -> c.isDigit() } == digits }
        ?: inStore.firstOrNull { it.name.contains(q, ignoreCase = true) }
}

private fun BackendState.couponLive(c: CouponRecord): Boolean =
    c.usedAtMs == null && (c.expiresAt.isBlank() || !java.time.LocalDate.parse(c.expiresAt).isBefore(today()))

/** GET /api/v1/crm/pos/lookup/?q= */
internal fun BackendState.lookupMember(call: ApiCall): ApiReply {
    val t = terminalFor(call)
    val q = call.query["q"].orEmpty().trim()
    if (q.isEmpty()) throw ApiError.of(400, "กรุณาระบุเบอร์โทรหรือรหัสสมาชิก")
    val m = findMember(t.storeCode, q) ?: throw ApiError.of(404, "ไม่พบสมาชิก '$q'")
    val couponList = JSONArray()
    coupons.values.filter { it.memberId == m.memberId && couponLive(it) }.forEach {
        couponList.put(
            JSONObject().put("code", it.code).put("name", it.name).put("detail", it.detail)
                .put("expiresAt", it.expiresAt).put("discount", it.discount).put("rewardType", it.rewardType)
        )
    }
    val rules = JSONArray()
    stores[t.storeCode]?.crmRules?.forEach { rules.put(JSONObject().put("label", it)) }
    val member = JSONObject().put("memberId", m.memberId).put("name", m.name).put("phone", m.phone)
        .put("points", m.points).put("totalSpent", m.totalSpent).put("visitCount", m.visitCount)
    return ApiReply(200, JSONObject().put("member", member).put("coupons", couponList).put("rules", rules))
}

/** POST /api/v1/crm/pos/purchase/ — credits points once per order number. */
internal fun BackendState.recordPurchase(call: ApiCall): ApiReply {
    val t = terminalFor(call)
    val b = call.body
    val m = findMember(t.storeCode, b.optString("member_query", "")) ?: throw ApiError.of(404, "ไม่พบสมาชิก")
    val amount = b.optDouble("amount", 0.0)
    if (amount.isNaN() || amount <= 0.0) throw ApiError.of(400, "amount must be greater than 0")
    val orderNumber = b.optString("order_number", "").trim()
    val earlier = if (orderNumber.isEmpty()) null else crmPurchases.firstOrNull { it.memberId == m.memberId && it.orderNumber == orderNumber }
    if (earlier != null) {
        return ApiReply(200, JSONObject().put("pointsAdded", earlier.pointsAdded).put("points", m.points).put("memberId", m.memberId).put("duplicate", true))
    }
    val bahtPerPoint = stores[t.storeCode]?.bahtPerPoint ?: 25.0
    val points = if (bahtPerPoint > 0) Math.floor(amount / bahtPerPoint).toInt() else 0
    val updated = m.copy(points = m.points + points, totalSpent = m.totalSpent + amount, visitCount = m.visitCount + 1)
    members[m.memberId] = updated
    crmPurchases.add(CrmPurchaseRecord(m.memberId, amount, orderNumber, b.optString("staff_name", ""), points, now()))
    return ApiReply(200, JSONObject().put("pointsAdded", points).put("points", updated.points).put("memberId", m.memberId))
}

/** POST /api/v1/crm/pos/use-coupon/ — a coupon is used once. */
internal fun BackendState.useCoupon(call: ApiCall): ApiReply {
    val t = terminalFor(call)
    val code = call.body.optString("coupon_code", "").trim()
    if (code.isEmpty()) throw ApiError.of(400, "coupon_code is required")
    val c = coupons[code.uppercase()]
    if (c == null || c.storeCode != t.storeCode) throw ApiError.of(404, "ไม่พบคูปอง '$code'")
    if (c.usedAtMs != null) throw ApiError.of(409, "คูปองนี้ถูกใช้ไปแล้ว")
    if (!couponLive(c)) throw ApiError.of(409, "คูปองหมดอายุแล้ว")
    coupons[code.uppercase()] = c.copy(usedAtMs = now())
    return ApiReply(200, JSONObject().put("status", "USED").put("code", c.code))
}

/** GET /api/v1/pos/app-version/ */
internal fun BackendState.appVersionReply(): ApiReply {
    val v = appVersion
    return ApiReply(
        200,
        JSONObject().put("version_code", v.versionCode).put("version_name", v.versionName).put("apk_url", v.apkUrl)
            .put("release_notes", v.releaseNotes).put("mandatory", v.mandatory)
    )
}
