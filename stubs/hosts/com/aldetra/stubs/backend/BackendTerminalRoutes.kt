// Backend stand-in (test source, never packed into the app): terminal endpoints — health,
// register, self-bind by login, claim-binding, config + pending command, rebind and its ACK.
// The signed admin bootstrap token is checked by the app itself against its built-in key; this
// stand-in never issues or signs one.
package com.aldetra.stubs.backend

import java.util.UUID
import org.json.JSONObject

/**
 * Handlers for the terminal endpoints, each an extension on BackendState that checks the ApiCall
 * and either throws ApiError or returns a reply, changing terminals, pendingCommands and
 * rebindOperations in place. Registering a new device needs the store's provisioning key; without
 * it, only a device already bound to that store and branch gets its existing token back. Rebind is
 * keyed by X-Idempotency-Key, and a repeat within the window returns the same token. A second
 * rebind of the slot within the window needs force_override, and once five operations fall in the
 * last hour another gives 429.
 */
private const val REBIND_WINDOW_MS = 15 * 60 * 1000L
private const val REBIND_LIMIT_PER_HOUR = 5

internal fun BackendState.health(): ApiReply =
    ApiReply(200, JSONObject().put("status", "ok").put("time", iso(now())))

/** POST /api/v1/terminals/register/ */
internal fun BackendState.registerTerminal(call: ApiCall): ApiReply {
    val b = call.body
    val installationId = b.optString("device_installation_id", "").trim()
    val storeCode = b.optString("store_code", "").trim()
    val branchId = b.optString("branch_id", "").trim()
    val terminalId = b.optString("terminal_id", "").trim()
    if (installationId.isEmpty() || storeCode.isEmpty() || branchId.isEmpty()) {
        throw ApiError.of(400, "device_installation_id, store_code and branch_id are required")
    }
    val store = stores[storeCode] ?: throw ApiError.of(404, "Unknown store '$storeCode'")
    branch(storeCode, branchId) ?: throw ApiError.of(404, "Unknown branch '$branchId' in store '$storeCode'")
    val key = call.header("X-Admin-Provisioning-Key")?.trim().orEmpty()
    val known = terminals[installationId]
    if (key.isEmpty()) {
        // Without the admin key only a device the store already bound gets its token again.
        if (known != null && known.storeCode == storeCode && known.branchId == branchId) {
            val t = adoptTerminalId(known, terminalId)
            return ApiReply(200, JSONObject().put("terminal_token", t.token).put("terminal_id", t.terminalId).put("status", "already_registered"))
        }
        throw ApiError.of(401, "X-Admin-Provisioning-Key required to register a new terminal")
    }
    if (key != store.provisioningKey) throw ApiError.of(401, "Invalid X-Admin-Provisioning-Key")
    if (terminalId.isNotEmpty()) {
        val holder = terminals.values.firstOrNull {
            it.storeCode == storeCode && it.branchId == branchId && it.terminalId == terminalId && it.installationId != installationId
        }
        if (holder != null) throw ApiError.of(409, "Terminal '$terminalId' is bound to another device; use rebind")
    }
    val t = TerminalRecord(
        installationId, storeCode, branchId, terminalId, newToken(),
        b.optString("hardware_model", ""), b.optString("android_version", ""), "REGISTER"
    )
    terminals[installationId] = t
    return ApiReply(201, JSONObject().put("terminal_token", t.token).put("terminal_id", terminalId).put("status", "registered"))
}

/** POST /api/v1/terminals/self-bind/ — bind by the store account's login. */
internal fun BackendState.selfBind(call: ApiCall): ApiReply {
    val b = call.body
    val username = b.optString("username", "").trim()
    val password = b.optString("password", "")
    val installationId = b.optString("installation_id", "").trim()
    if (username.isEmpty() || password.isEmpty() || installationId.isEmpty()) {
        throw ApiError.of(400, "username, password and installation_id are required")
    }
    val user = users.firstOrNull { it.username.equals(username, ignoreCase = true) && it.password == password }
        ?: throw ApiError.of(401, "ชื่อผู้ใช้หรือรหัสผ่านไม่ถูกต้อง")
    val askedStore = b.optString("store_code", "").trim()
    if (askedStore.isNotEmpty()) {
        val store = stores.values.firstOrNull { it.storeCode.equals(askedStore, ignoreCase = true) || it.slug.equals(askedStore, ignoreCase = true) }
        if (store == null || store.storeCode != user.storeCode) throw ApiError.of(403, "บัญชีนี้ไม่มีสิทธิ์ในร้าน '$askedStore'")
    }
    val branchId = b.optString("branch_id", "").trim().ifEmpty { user.branchId }
        .ifEmpty { branches.first { it.storeCode == user.storeCode }.branchId }
    branch(user.storeCode, branchId) ?: throw ApiError.of(404, "ไม่พบสาขา '$branchId'")
    if (user.role != "OWNER" && branchId != user.branchId) throw ApiError.of(403, "บัญชีนี้ไม่มีสิทธิ์ในสาขา '$branchId'")
    val previous = terminals[installationId]
    // The same device moving store or branch keeps no terminal id from its old place.
    val keepTerminalId = previous?.takeIf { it.storeCode == user.storeCode && it.branchId == branchId }?.terminalId.orEmpty()
    val t = TerminalRecord(
        installationId, user.storeCode, branchId, keepTerminalId, newToken(),
        previous?.hardwareModel.orEmpty(), previous?.androidVersion.orEmpty(), "SELF_BIND"
    )
    terminals[installationId] = t
    return ApiReply(200, binding(t))
}

/** POST /api/v1/terminals/claim-binding/ — a device the store bound (login, register, portal) fetches its binding. */
internal fun BackendState.claimBinding(call: ApiCall): ApiReply {
    val installationId = call.body.optString("installation_id", "").trim()
    if (installationId.isEmpty()) throw ApiError.of(400, "installation_id is required")
    val headerId = call.header("X-Installation-Id")?.trim().orEmpty()
    if (headerId.isNotEmpty() && headerId != installationId) throw ApiError.of(400, "X-Installation-Id does not match installation_id")
    val t = terminals[installationId] ?: throw ApiError.of(404, "ไม่พบการผูกเครื่องนี้บน Web Portal (installation id $installationId)")
    val sentToken = call.header("X-Terminal-Token")?.trim().orEmpty()
    if (sentToken.isNotEmpty() && sentToken != t.token) throw ApiError.of(401, "Terminal token invalid or revoked")
    return ApiReply(200, binding(t))
}

/** GET /api/v1/terminals/config/ — hands out the terminal's next queued command once. */
internal fun BackendState.terminalConfig(call: ApiCall): ApiReply {
    val t = terminalFor(call)
    val command = pendingCommands[t.installationId]?.removeFirstOrNull()
    return ApiReply(
        200,
        JSONObject()
            .put("pending_command", command ?: JSONObject.NULL)
            .put("pos_config", posConfig(t.storeCode, t.branchId))
            .put("store_code", t.storeCode)
            .put("branch_id", t.branchId)
            .put("terminal_id", t.terminalId)
    )
}

/** POST /api/v1/terminals/rebind/ — admin-key rebind of a terminal slot onto a (new) device, idempotent per X-Idempotency-Key. */
internal fun BackendState.rebind(call: ApiCall): ApiReply {
    val b = call.body
    val storeCode = b.optString("store_code", "").trim()
    val branchId = b.optString("branch_id", "").trim()
    val terminalId = b.optString("terminal_id", "").trim()
    val newInstallationId = b.optString("new_device_installation_id", "").trim()
    val reason = b.optString("reason", "")
    val key = call.header("X-Admin-Provisioning-Key")?.trim().orEmpty()
    val store = stores[storeCode]
    if (key.isEmpty() || store == null || key != store.provisioningKey) {
        throw ApiError.of(401, "Invalid X-Admin-Provisioning-Key")
    }
    if (branch(storeCode, branchId) == null) throw ApiError.of(403, "Branch '$branchId' inactive or not in store '$storeCode'")
    if (terminalId.isEmpty() || newInstallationId.isEmpty()) {
        throw ApiError.of(400, "terminal_id and new_device_installation_id are required")
    }
    val operationId = call.header("X-Idempotency-Key")?.trim()?.takeIf { it.isNotEmpty() } ?: UUID.randomUUID().toString()
    val now = now()

    rebindOperations[operationId]?.let { op ->
        if (op.storeCode != storeCode || op.branchId != branchId || op.terminalId != terminalId || op.newInstallationId != newInstallationId) {
            throw ApiError(409, JSONObject().put("error", "TAMPERING").put("message", "Idempotency key reused with different rebind parameters"))
        }
        if (op.state == "SUPERSEDED") {
            throw ApiError(409, JSONObject().put("error", "REBIND_SUPERSEDED").put("message", "Operation superseded by a newer admin rebind"))
        }
        if (now - op.createdAtMs > REBIND_WINDOW_MS) {
            throw ApiError(410, JSONObject().put("error", "REBIND_EXPIRED").put("message", "15-minute recovery window elapsed"))
        }
        return ApiReply(
            200,
            JSONObject().put("terminal_token", op.token).put("status", "rebound_idempotent").put("operation_id", op.operationId)
                .put("expires_at", iso(op.createdAtMs + REBIND_WINDOW_MS))
        )
    }

    val sameSlot = rebindOperations.values.filter { it.storeCode == storeCode && it.branchId == branchId && it.terminalId == terminalId }
    val active = sameSlot.lastOrNull { it.state == "COMMITTED" && now - it.createdAtMs <= REBIND_WINDOW_MS }
    if (active != null) {
        if (!b.optBoolean("force_override", false)) {
            throw ApiError(
                423,
                JSONObject().put("error", JSONObject().put("message", "Active unresolved rebind operation"))
                    .put("active_operation_expires_at", iso(active.createdAtMs + REBIND_WINDOW_MS))
            )
        }
        rebindOperations[active.operationId] = active.copy(state = "SUPERSEDED")
    }
    if (sameSlot.count { now - it.createdAtMs < 60 * 60 * 1000L } >= REBIND_LIMIT_PER_HOUR) {
        throw ApiError.of(429, "Too many rebinds for terminal '$terminalId' in the last hour")
    }

    val previous = terminals.values.firstOrNull { it.storeCode == storeCode && it.branchId == branchId && it.terminalId == terminalId }
        ?: terminals[newInstallationId]
    val token = newToken()
    if (previous != null) {
        terminals.remove(previous.installationId)
        pendingCommands.remove(previous.installationId)?.let { pendingCommands[newInstallationId] = it }
    }
    terminals.remove(newInstallationId)
    terminals[newInstallationId] = TerminalRecord(
        newInstallationId, storeCode, branchId, terminalId, token,
        previous?.hardwareModel.orEmpty(), previous?.androidVersion.orEmpty(), "REBIND"
    )
    rebindOperations[operationId] = RebindOperationRecord(operationId, storeCode, branchId, terminalId, newInstallationId, reason, "COMMITTED", token, now)
    return ApiReply(
        200,
        JSONObject().put("terminal_token", token).put("status", "rebound").put("operation_id", operationId)
            .put("terminal_id", terminalId).put("store_code", storeCode).put("branch_id", branchId)
            .put("expires_at", iso(now + REBIND_WINDOW_MS))
    )
}

/** POST /api/v1/terminals/rebind/acknowledge/ */
internal fun BackendState.acknowledgeRebind(call: ApiCall): ApiReply {
    val operationId = call.body.optString("operation_id", "").trim()
    val op = rebindOperations[operationId] ?: throw ApiError.of(404, "Rebind operation not found")
    val token = call.header("X-Terminal-Token")?.trim().orEmpty()
    val terminal = terminals[op.newInstallationId]
    if (token.isEmpty() || token != op.token || terminal == null || terminal.token != token) {
        throw ApiError.of(401, "Terminal token invalid for this operation")
    }
    if (call.body.optString("device_installation_id", "").trim() != op.newInstallationId) {
        throw ApiError.of(403, "Installation ID mismatch")
    }
    return when (op.state) {
        "ACKNOWLEDGED" -> ApiReply(200, JSONObject().put("status", "already_acknowledged").put("operation_id", operationId))
        "SUPERSEDED" -> throw ApiError.of(409, "Operation superseded")
        else -> {
            rebindOperations[operationId] = op.copy(state = "ACKNOWLEDGED")
            ApiReply(200, JSONObject().put("status", "acknowledged").put("operation_id", operationId))
        }
    }
}
