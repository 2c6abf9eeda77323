// Backend stand-in (test source, never packed into the app): a small working replacement for the
// POS cloud backend, an HTTP server on 127.0.0.1 (free port) serving every endpoint the app's
// client (data/sync) calls, from start data in backend-seed.json, holding everything in memory.
// Started by tests and by the app's start command (stubs/hosts/.../host/PosHost, AppStart):
//   val backend = BackendStandIn(); backend.start(); backend.pointClientHere(); ... backend.stop()
//
// Auth as the client sends it: a terminal token in X-Terminal-Token and/or
// "Authorization: Terminal <tok>" (401 when missing/unknown), X-Installation-Id when sent must be
// the token's device (403). Errors answer {"error":{"message"},"detail"}.
package com.aldetra.stubs.backend

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import org.json.JSONObject

/** One line of a customer's QR order queued by a test: a menu item of the store and how many. */
data class QrOrderLine(val menuItemId: String, val quantity: Int = 1, val note: String = "")

class BackendStandIn(
    private val seedFile: File = defaultSeedFile(),
    clock: () -> Long = System::currentTimeMillis
) {
    private val state = BackendState(JSONObject(seedFile.readText(Charsets.UTF_8)), clock)
    private var server: HttpServer? = null
    private var executor: ExecutorService? = null

    /** Port it listens on; 0 before start(). */
    val port: Int get() = server?.address?.port ?: 0

    /** "http://127.0.0.1:PORT" (no trailing slash, as the client's base URL wants it). */
    val baseUrl: String get() = "http://127.0.0.1:$port"

    /** Starts on a free loopback port (or the one given) and returns the base URL. */
    @Synchronized
    fun start(port: Int = 0): String {
        if (server == null) {
            val s = HttpServer.create(InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0)
            val pool = Executors.newCachedThreadPool { r -> Thread(r, "backend-stand-in").apply { isDaemon = true } }
            s.executor = pool
            s.createContext("/") { exchange -> serve(exchange) }
            // Started from a daemon thread so the server's dispatcher thread is a daemon too and a
            // test JVM that never calls stop() can still exit.
            var failure: Throwable? = null
            val starter = Thread { try { s.start() } catch (e: Throwable) { failure = e } }
            starter.isDaemon = true
            starter.start()
            starter.join()
            failure?.let { s.stop(0); pool.shutdownNow(); throw it }
            server = s
            executor = pool
        }
        return baseUrl
    }

    @Synchronized
    fun stop() {
        server?.stop(0)
        executor?.shutdownNow()
        server = null
        executor = null
    }

    /** Sets the JVM property the client reads its base URL from to this server (call after start()). */
    fun pointClientHere(): String {
        System.setProperty(CLIENT_BASE_URL_PROPERTY, baseUrl)
        return baseUrl
    }

    // ------------------------------------------------------------------ test hooks: queue things

    /** Binds a device as the store's web portal would; claim-binding then hands it out. Returns its token. */
    fun bindInstallation(installationId: String, storeCode: String = defaultStore(), branchId: String = defaultBranch(storeCode), terminalId: String = ""): String =
        synchronized(state.lock) {
            require(state.branch(storeCode, branchId) != null) { "unknown store/branch $storeCode/$branchId" }
            val t = TerminalRecord(installationId, storeCode, branchId, terminalId, state.newToken(), boundBy = "PORTAL")
            state.terminals[installationId] = t
            t.token
        }

    /** Queues a command for one terminal (by installation id); GET terminals/config/ hands it out once. */
    fun queuePendingCommand(installationId: String, command: String) = synchronized(state.lock) {
        state.pendingCommands.getOrPut(installationId) { ArrayDeque() }.addLast(command)
    }

    /** A customer's QR order on a table (new order or a new round on its open one) plus its kitchen ticket; returns the job id. */
    fun queueQrOrder(table: String, lines: List<QrOrderLine>, storeCode: String = defaultStore(), branchId: String = defaultBranch(storeCode), customerNote: String = ""): String =
        synchronized(state.lock) { state.queueQrOrder(storeCode, branchId, table, lines, customerNote) }

    /** A kitchen ticket for an order the backend already holds (its latest round); returns the job id. */
    fun queuePrintJob(orderId: String): String = synchronized(state.lock) { state.queuePrintJobFor(orderId) }

    fun setAppVersion(version: AppVersionRecord) = synchronized(state.lock) { state.appVersion = version }

    /** Replaces the clock (e.g. to let a rebind window or a print claim expire). */
    fun setClock(clock: () -> Long) = synchronized(state.lock) { state.now = clock }

    // ------------------------------------------------------------------ test hooks: read what it holds

    fun terminals(): List<TerminalRecord> = synchronized(state.lock) { state.terminals.values.toList() }
    fun pendingCommands(installationId: String): List<String> = synchronized(state.lock) { state.pendingCommands[installationId]?.toList().orEmpty() }
    fun cashiers(storeCode: String = defaultStore()): List<CashierRecord> = synchronized(state.lock) { state.cashiers.values.filter { it.storeCode == storeCode } }
    fun menu(storeCode: String = defaultStore()): List<MenuItemRecord> = synchronized(state.lock) { state.menu.values.filter { it.storeCode == storeCode } }
    fun tables(storeCode: String = defaultStore()): List<DiningTableRecord> = synchronized(state.lock) { state.tables.filter { it.storeCode == storeCode } }
    fun orders(): List<OrderRecord> = synchronized(state.lock) { state.orders.values.toList() }
    fun order(orderId: String): OrderRecord? = synchronized(state.lock) { state.orders[orderId] }
    fun settlements(): List<SettlementRecord> = synchronized(state.lock) { state.settlements.toList() }
    fun cancels(): List<CancelRecord> = synchronized(state.lock) { state.cancels.toList() }
    fun removedItems(): List<RemovedItemRecord> = synchronized(state.lock) { state.removedItems.toList() }
    fun printJobs(): List<PrintJobRecord> = synchronized(state.lock) { state.printJobs.values.toList() }
    fun printJob(jobId: String): PrintJobRecord? = synchronized(state.lock) { state.printJobs[jobId] }
    fun members(): List<CrmMemberRecord> = synchronized(state.lock) { state.members.values.toList() }
    fun coupons(): List<CouponRecord> = synchronized(state.lock) { state.coupons.values.toList() }
    fun crmPurchases(): List<CrmPurchaseRecord> = synchronized(state.lock) { state.crmPurchases.toList() }
    fun rebindOperations(): List<RebindOperationRecord> = synchronized(state.lock) { state.rebindOperations.values.toList() }
    fun stores(): List<StoreRecord> = synchronized(state.lock) { state.stores.values.toList() }
    fun branches(): List<BranchRecord> = synchronized(state.lock) { state.branches.toList() }
    fun users(): List<UserRecord> = synchronized(state.lock) { state.users.toList() }
    fun appVersion(): AppVersionRecord = synchronized(state.lock) { state.appVersion }
    /** Every call received, oldest first. */
    fun requests(): List<RequestRecord> = synchronized(state.lock) { state.requests.toList() }

    private fun defaultStore(): String = synchronized(state.lock) { state.stores.keys.first() }
    private fun defaultBranch(storeCode: String): String =
        synchronized(state.lock) { state.branches.first { it.storeCode == storeCode }.branchId }

    // ------------------------------------------------------------------ HTTP

    private fun serve(exchange: HttpExchange) {
        try {
            val rawPath = exchange.requestURI.rawPath ?: "/"
            val rawQuery = exchange.requestURI.rawQuery ?: ""
            val headers = HashMap<String, String>()
            for ((name, values) in exchange.requestHeaders) {
                if (values.isNotEmpty()) headers[name.lowercase()] = values.first()
            }
            val bodyText = exchange.requestBody.use { it.readBytes().toString(Charsets.UTF_8) }
            val call = ApiCall(exchange.requestMethod.uppercase(), rawPath, parseQuery(rawQuery), headers, bodyText)
            val reply = synchronized(state.lock) {
                val r = try {
                    route(call)
                } catch (e: ApiError) {
                    ApiReply(e.status, e.body)
                } catch (e: org.json.JSONException) {
                    ApiReply(400, ApiError.of(400, "Bad JSON: ${e.message}").body)
                }
                state.requests.add(RequestRecord(call.method, rawPath, rawQuery, headers, bodyText, r.status))
                r
            }
            exchange.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
            val body = reply.body
            if (reply.status == 204 || body == null) {
                exchange.sendResponseHeaders(reply.status, -1)
            } else {
                val bytes = body.toString().toByteArray(Charsets.UTF_8)
                exchange.sendResponseHeaders(reply.status, bytes.size.toLong())
                exchange.responseBody.use { it.write(bytes) }
            }
        } catch (e: Throwable) {
            val bytes = JSONObject().put("detail", "stand-in error: $e").toString().toByteArray(Charsets.UTF_8)
            runCatching {
                exchange.sendResponseHeaders(500, bytes.size.toLong())
                exchange.responseBody.use { it.write(bytes) }
            }
        } finally {
            exchange.close()
        }
    }

    private fun route(call: ApiCall): ApiReply {
        val p = call.path
        val s = call.segments
        fun only(method: String, handler: () -> ApiReply): ApiReply =
            if (call.method == method) handler() else ApiReply(405, ApiError.of(405, "Method ${call.method} not allowed on $p").body)
        if (!p.endsWith("/") || s.size < 3 || s[0] != "api" || s[1] != "v1") return notFound(p)
        val r = s.drop(2)
        return when {
            r == listOf("health") -> only("GET") { state.health() }
            r == listOf("terminals", "register") -> only("POST") { state.registerTerminal(call) }
            r == listOf("terminals", "self-bind") -> only("POST") { state.selfBind(call) }
            r == listOf("terminals", "claim-binding") -> only("POST") { state.claimBinding(call) }
            r == listOf("terminals", "config") -> only("GET") { state.terminalConfig(call) }
            r == listOf("terminals", "rebind") -> only("POST") { state.rebind(call) }
            r == listOf("terminals", "rebind", "acknowledge") -> only("POST") { state.acknowledgeRebind(call) }
            r == listOf("terminals", "cashiers") -> when (call.method) {
                "GET" -> state.listCashiers(call)
                else -> only("POST") { state.createCashier(call) }
            }
            r.size == 3 && r[0] == "terminals" && r[1] == "cashiers" -> only("DELETE") { state.deleteCashier(call, r[2]) }
            r == listOf("menu", "sync") -> only("GET") { state.downloadMenu(call) }
            r == listOf("sync", "menu", "manage") -> only("POST") { state.manageMenuItem(call) }
            r == listOf("sync", "tables") -> only("GET") { state.listTables(call) }
            r == listOf("tables", "create") -> only("POST") { state.createTable(call) }
            r == listOf("tables", "open-by-label") -> only("POST") { state.openTableByLabel(call) }
            r == listOf("sync", "orders") -> only("POST") { state.syncOrder(call) }
            r == listOf("orders", "open-table", "sync") -> only("POST") { state.syncOpenTableOrder(call) }
            r == listOf("orders", "unpaid") -> only("GET") { state.listUnpaidOrders(call) }
            r.size == 3 && r[0] == "orders" && r[1] == "table" -> only("GET") { state.tableOrder(call, r[2]) }
            r.size == 3 && r[0] == "orders" && r[2] == "settle" -> only("POST") { state.settleOrder(call, r[1]) }
            r.size == 3 && r[0] == "orders" && r[2] == "cancel" -> only("POST") { state.cancelOrder(call, r[1]) }
            r.size == 3 && r[0] == "orders" && r[2] == "remove-item" -> only("POST") { state.removeOrderItem(call, r[1]) }
            r == listOf("print-jobs", "claim") -> only("POST") { state.claimPrintJob(call) }
            r.size == 3 && r[0] == "print-jobs" && r[2] == "report" -> only("POST") { state.reportPrintJob(call, r[1]) }
            r.size == 3 && r[0] == "print-jobs" && r[2] == "manual-recovery" -> only("POST") { state.recoverPrintJob(call, r[1]) }
            r == listOf("crm", "pos", "lookup") -> only("GET") { state.lookupMember(call) }
            r == listOf("crm", "pos", "purchase") -> only("POST") { state.recordPurchase(call) }
            r == listOf("crm", "pos", "use-coupon") -> only("POST") { state.useCoupon(call) }
            r == listOf("reports", "pos-daily") -> only("GET") { state.dailyReport(call) }
            r == listOf("pos", "app-version") -> only("GET") { state.appVersionReply() }
            else -> notFound(p)
        }
    }

    private fun notFound(path: String) = ApiReply(404, ApiError.of(404, "Not found: $path").body)

    private fun parseQuery(raw: String): Map<String, String> {
        val out = LinkedHashMap<String, String>()
        if (raw.isEmpty()) return out
        for (pair in raw.split('&')) {
            if (pair.isEmpty()) continue
            val eq = pair.indexOf('=')
            val k = if (eq < 0) pair else pair.substring(0, eq)
            val v = if (eq < 0) "" else pair.substring(eq + 1)
            out[URLDecoder.decode(k, "UTF-8")] = URLDecoder.decode(v, "UTF-8")
        }
        return out
    }

    companion object {
        /** JVM system property the app's client takes its base URL from (agreed with the sync helper). */
        const val CLIENT_BASE_URL_PROPERTY = "aldetra.api.base_url"

        /** System property naming another seed file. */
        const val SEED_FILE_PROPERTY = "aldetra.backend.seed"

        private const val SEED_RELATIVE_PATH = "stubs/hosts/com/aldetra/stubs/backend/backend-seed.json"

        /** backend-seed.json, found from the working directory (the project root under Maven) or its parents. */
        fun defaultSeedFile(): File {
            System.getProperty(SEED_FILE_PROPERTY)?.let { return File(it) }
            var dir: File? = File(System.getProperty("user.dir")).absoluteFile
            while (dir != null) {
                val candidate = File(dir, SEED_RELATIVE_PATH)
                if (candidate.isFile) return candidate
                dir = dir.parentFile
            }
            throw IllegalStateException("$SEED_RELATIVE_PATH not found above ${System.getProperty("user.dir")}; set -D$SEED_FILE_PROPERTY")
        }
    }
}

/** One HTTP call: method, path (raw, e.g. "/api/v1/orders/x/settle/"), decoded segments, query, lower-cased headers, body. */
internal class ApiCall(
    val method: String,
    val path: String,
    val query: Map<String, String>,
    private val headers: Map<String, String>,
    private val bodyText: String
) {
    /** Path segments, each percent-decoded on its own (so "A%2F1" stays one segment "A/1"). */
    val segments: List<String> = path.split('/').filter { it.isNotEmpty() }
        .map { URLDecoder.decode(it.replace("+", "%2B"), "UTF-8") }

    val body: JSONObject by lazy {
        if (bodyText.isBlank()) JSONObject() else JSONObject(bodyText)
    }

    fun header(name: String): String? = headers[name.lowercase()]
}

internal class ApiReply(val status: Int, val body: JSONObject?)
