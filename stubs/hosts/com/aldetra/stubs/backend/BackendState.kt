// Backend stand-in (test source, never packed into the app): everything the stand-in holds,
// loaded from backend-seed.json and then changed only by the calls it serves and by test hooks.
// All access goes through `lock`.
package com.aldetra.stubs.backend

import java.security.SecureRandom
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import org.json.JSONArray
import org.json.JSONObject

/**
 * Builds the in-memory state from the seed JSON in init: each store with its branches, table
 * labels, cashiers, menu items, CRM members and coupons, then the users and the app version.
 * Missing optional fields fall back to defaults, while missing required keys make getString or
 * getLong throw. Route handlers and test hooks read and change these collections while holding
 * lock. newId draws on one counter shared by every prefix, so seeded tables take the first ids.
 * nextOrderNumber counts per store, not per branch. terminalFor maps the caller's token to its
 * terminal and throws ApiError, which the server turns into the reply.
 */
internal class BackendState(seed: JSONObject, var now: () -> Long) {
    val lock = Any()
    val zone: ZoneId = ZoneId.of(seed.optString("timezone", "Asia/Bangkok"))
    val qrBaseUrl: String = seed.optString("qr_base_url", "https://order.example/t/")

    val stores = LinkedHashMap<String, StoreRecord>()
    val branches = ArrayList<BranchRecord>()
    val users = ArrayList<UserRecord>()
    /** by installation id */
    val terminals = LinkedHashMap<String, TerminalRecord>()
    /** by installation id; one queue per terminal */
    val pendingCommands = HashMap<String, ArrayDeque<String>>()
    /** by cashier id */
    val cashiers = LinkedHashMap<String, CashierRecord>()
    /** by store code + "/" + item id */
    val menu = LinkedHashMap<String, MenuItemRecord>()
    val tables = ArrayList<DiningTableRecord>()
    /** by order id */
    val orders = LinkedHashMap<String, OrderRecord>()
    /** order-sync idempotency key -> order id */
    val orderIdempotencyKeys = HashMap<String, String>()
    val settlements = ArrayList<SettlementRecord>()
    val cancels = ArrayList<CancelRecord>()
    val removedItems = ArrayList<RemovedItemRecord>()
    /** by job id */
    val printJobs = LinkedHashMap<String, PrintJobRecord>()
    /** by member id */
    val members = LinkedHashMap<String, CrmMemberRecord>()
    /** by coupon code (upper case) */
    val coupons = LinkedHashMap<String, CouponRecord>()
    val crmPurchases = ArrayList<CrmPurchaseRecord>()
    /** by operation id (the X-Idempotency-Key) */
    val rebindOperations = LinkedHashMap<String, RebindOperationRecord>()
    var appVersion: AppVersionRecord
    val requests = ArrayList<RequestRecord>()

    private val random = SecureRandom()
    private var counter = 0L
    /** per store code */
    private val orderSequence = HashMap<String, Long>()

    init {
        val storesJson = seed.optJSONArray("stores") ?: JSONArray()
        for (i in 0 until storesJson.length()) {
            val s = storesJson.getJSONObject(i)
            val code = s.getString("store_code")
            val crm = s.optJSONObject("crm") ?: JSONObject()
            stores[code] = StoreRecord(
                storeCode = code,
                slug = s.optString("slug", ""),
                storeName = s.optString("store_name", code),
                provisioningKey = s.optString("admin_provisioning_key", ""),
                bahtPerPoint = crm.optDouble("baht_per_point", 25.0),
                crmRules = strings(crm.optJSONArray("rules"))
            )
            val branchesJson = s.optJSONArray("branches") ?: JSONArray()
            for (b in 0 until branchesJson.length()) {
                val br = branchesJson.getJSONObject(b)
                val branchId = br.getString("branch_id")
                branches.add(
                    BranchRecord(code, branchId, br.optString("branch_name", branchId), (br.optJSONObject("pos_config") ?: JSONObject()).toString())
                )
                for (label in strings(br.optJSONArray("tables"))) {
                    tables.add(DiningTableRecord(newId("TBL"), code, branchId, label))
                }
            }
            val cashiersJson = s.optJSONArray("cashiers") ?: JSONArray()
            for (c in 0 until cashiersJson.length()) {
                val cj = cashiersJson.getJSONObject(c)
                val id = cj.getString("id")
                cashiers[id] = CashierRecord(id, code, cj.getString("name"), cj.optString("nickname", ""), cj.optString("pin_code", ""))
            }
            val menuJson = s.optJSONArray("menu") ?: JSONArray()
            for (m in 0 until menuJson.length()) {
                val mj = menuJson.getJSONObject(m)
                val item = MenuItemRecord(
                    id = mj.getString("id"),
                    storeCode = code,
                    name = mj.getString("name"),
                    category = mj.optString("category", ""),
                    priceSatang = mj.getLong("price_satang"),
                    description = mj.optString("description", ""),
                    nameEn = mj.optString("name_en", ""),
                    nameZh = mj.optString("name_zh", ""),
                    descriptionEn = mj.optString("description_en", ""),
                    descriptionZh = mj.optString("description_zh", ""),
                    categoryEn = mj.optString("category_en", ""),
                    categoryZh = mj.optString("category_zh", ""),
                    imageUrl = mj.optString("image_url", ""),
                    available = mj.optBoolean("available", true)
                )
                menu[menuKey(code, item.id)] = item
            }
            val membersJson = crm.optJSONArray("members") ?: JSONArray()
            for (m in 0 until membersJson.length()) {
                val mj = membersJson.getJSONObject(m)
                val id = mj.getString("member_id")
                members[id] = CrmMemberRecord(
                    id, code, mj.optString("name", ""), mj.optString("phone", ""),
                    mj.optInt("points", 0), mj.optDouble("total_spent", 0.0), mj.optInt("visit_count", 0)
                )
            }
            val couponsJson = crm.optJSONArray("coupons") ?: JSONArray()
            for (c in 0 until couponsJson.length()) {
                val cj = couponsJson.getJSONObject(c)
                val couponCode = cj.getString("code")
                coupons[couponCode.uppercase()] = CouponRecord(
                    couponCode, code, cj.optString("member_id", ""), cj.optString("name", ""), cj.optString("detail", ""),
                    cj.optString("expires_at", ""), cj.optDouble("discount", 0.0), cj.optString("reward_type", "FREE_ITEM")
                )
            }
        }
        val usersJson = seed.optJSONArray("users") ?: JSONArray()
        for (i in 0 until usersJson.length()) {
            val u = usersJson.getJSONObject(i)
            users.add(
                UserRecord(u.getString("username"), u.getString("password"), u.getString("store_code"), u.optString("branch_id", ""), u.optString("role", "OWNER"))
            )
        }
        val v = seed.optJSONObject("app_version") ?: JSONObject()
        appVersion = AppVersionRecord(
            v.optInt("version_code", 0), v.optString("version_name", ""), v.optString("apk_url", ""),
            v.optString("release_notes", ""), v.optBoolean("mandatory", false)
        )
    }

    // ---------------------------------------------------------------- helpers

    fun newId(prefix: String): String {
        counter++
        return "$prefix-${counter.toString().padStart(5, '0')}"
    }

    fun newToken(): String {
        val bytes = ByteArray(24)
        random.nextBytes(bytes)
        return "tt_" + bytes.joinToString("") { "%02x".format(it) }
    }

    fun nextOrderNumber(storeCode: String, branchId: String): Pair<String, Long> {
        val seq = (orderSequence[storeCode] ?: 0L) + 1
        orderSequence[storeCode] = seq
        return "$branchId-${seq.toString().padStart(4, '0')}" to seq
    }

    fun menuKey(storeCode: String, id: String) = "$storeCode/$id"

    fun branch(storeCode: String, branchId: String): BranchRecord? =
        branches.firstOrNull { it.storeCode == storeCode && it.branchId == branchId }

    fun posConfig(storeCode: String, branchId: String): JSONObject =
        JSONObject(branch(storeCode, branchId)?.posConfigJson ?: "{}")

    fun today(): LocalDate = Instant.ofEpochMilli(now()).atZone(zone).toLocalDate()

    fun dateOf(ms: Long): LocalDate = Instant.ofEpochMilli(ms).atZone(zone).toLocalDate()

    fun iso(ms: Long): String = Instant.ofEpochMilli(ms).toString()

    fun binding(t: TerminalRecord): JSONObject {
        val store = stores[t.storeCode]
        val br = branch(t.storeCode, t.branchId)
        return JSONObject()
            .put("terminal_token", t.token)
            .put("installation_id", t.installationId)
            .put("store_code", t.storeCode)
            .put("store_name", store?.storeName ?: t.storeCode)
            .put("branch_id", t.branchId)
            .put("branch_name", br?.branchName ?: t.branchId)
            .put("pos_config", posConfig(t.storeCode, t.branchId))
    }

    /** The terminal the call's token belongs to; 401/403 otherwise (see BackendStandIn's header notes). */
    fun terminalFor(call: ApiCall): TerminalRecord {
        val headerToken = call.header("X-Terminal-Token")?.trim()?.takeIf { it.isNotEmpty() }
        val authToken = call.header("Authorization")?.trim()
            ?.takeIf { it.startsWith("Terminal ") }?.removePrefix("Terminal ")?.trim()?.takeIf { it.isNotEmpty() }
        if (headerToken != null && authToken != null && headerToken != authToken) {
            throw ApiError.of(401, "X-Terminal-Token and Authorization name different tokens")
        }
        val token = headerToken ?: authToken ?: throw ApiError.of(401, "Terminal token required")
        val terminal = terminals.values.firstOrNull { it.token == token }
            ?: throw ApiError.of(401, "Terminal token invalid or revoked")
        val installationId = call.header("X-Installation-Id")?.trim()
        if (!installationId.isNullOrEmpty() && installationId != terminal.installationId) {
            throw ApiError.of(403, "X-Installation-Id does not belong to this terminal token")
        }
        return terminal
    }

    /** Records the terminal id a bound device names, the first time it names one; a different one is refused. */
    fun adoptTerminalId(t: TerminalRecord, terminalId: String): TerminalRecord {
        if (terminalId.isBlank() || terminalId == t.terminalId) return t
        if (t.terminalId.isNotBlank()) throw ApiError.of(403, "terminal_id '$terminalId' does not match this terminal (${t.terminalId})")
        val updated = t.copy(terminalId = terminalId)
        terminals[t.installationId] = updated
        return updated
    }

    fun cleanTable(label: String): String = label.removePrefix("โต๊ะ").trim()

    fun openOrderForTable(storeCode: String, branchId: String, table: String): OrderRecord? {
        val clean = cleanTable(table)
        return orders.values.lastOrNull {
            it.status == "OPEN" && it.storeCode == storeCode && it.branchId == branchId && cleanTable(it.tableNumber).equals(clean, ignoreCase = true)
        }
    }

    /** Totals for an order the backend prices itself (QR orders), from the branch's pos_config. */
    fun priceItems(storeCode: String, branchId: String, items: List<OrderItemRecord>): LongArray {
        val cfg = posConfig(storeCode, branchId)
        val subtotal = items.sumOf { it.lineTotalSatang }
        val service = if (cfg.optBoolean("service_charge_enabled", false))
            Math.round(subtotal * cfg.optDouble("service_charge_percent", 0.0) / 100.0) else 0L
        val vat = if (cfg.optBoolean("vat_enabled", false))
            Math.round((subtotal + service) * cfg.optDouble("vat_rate_percent", 7.0) / 100.0) else 0L
        return longArrayOf(subtotal, service, vat, subtotal + service + vat)
    }

    private fun strings(array: JSONArray?): List<String> {
        if (array == null) return emptyList()
        return (0 until array.length()).map { array.getString(it) }
    }
}

/** A failed call: the status and the JSON body sent back. */
internal class ApiError(val status: Int, val body: JSONObject) : Exception(body.toString()) {
    companion object {
        /** The error body the client reads: {"error":{"message"}} and {"detail"}. */
        fun of(status: Int, message: String): ApiError =
            ApiError(status, JSONObject().put("error", JSONObject().put("message", message)).put("detail", message))
    }
}
