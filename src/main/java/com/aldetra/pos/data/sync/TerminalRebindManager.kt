/*
 * Rebinds this terminal to a new installation through a server rebind endpoint, then confirms the
 * rebind with a separate acknowledgement (ACK) call. Each step of the handshake is checkpointed
 * through DeviceIdentityManager: the state machine value, the pending operation ID used as the
 * idempotency key, the rotated token and a needs-ACK flag. A crash or network break can therefore
 * be resumed by recoverOnColdStart without minting a second operation. The public entry points
 * share one Mutex, and the private Internal methods take no lock, so recovery can call them while
 * it already holds it. The required order is: persist IN_FLIGHT, POST the rebind, save the token,
 * set COMMITTED_PENDING_ACK, then ACK, which clears the pending operation.
 */
package com.aldetra.pos.data.sync

import com.aldetra.pos.data.local.device.DeviceIdentityManager
import java.io.BufferedReader
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONObject

/**
 * Manages the server-authorized terminal rebind API with idempotency keys.
 *
 * Calls are serialized by a mutex, the rebind state is checkpointed durably,
 * pending operations are recovered on cold start and secrets are redacted from messages.
 */
class TerminalRebindManager(
    private val baseUrl: String = CloudSyncContract.BASE_URL,
    private val deviceIdentityManager: DeviceIdentityManager
) {

    /**
     * Shared by rebindTerminal, acknowledgeRebind and recoverOnColdStart. A kotlinx Mutex is not
     * reentrant, so code running under it must call the Internal variants and never the public
     * ones.
     */
    private val rebindMutex = Mutex()

    /**
     * Called with each endpoint before any connection is opened, so a SecurityException from the
     * guard ends the call before any request is sent.
     */
    private fun assertTestIsolation(targetUrl: String) {
        CloudSyncService.assertStagingAndTestNetworkIsolation(targetUrl)
    }

    /**
     * The token and operationId defaults are null. Success overrides both, and NetworkError
     * overrides only operationId, so callers can read these two fields without first checking the
     * subtype.
     */
    sealed class RebindResult {
        abstract val success: Boolean
        abstract val message: String
        open val token: String? = null
        open val operationId: String? = null

        /**
         * isIdempotent is true only when the server reports status "rebound_idempotent" or the
         * ACK-retry shortcut is taken. ackCompleted is false when the token is saved but the ACK
         * call fails.
         */
        data class Success(
            override val token: String,
            override val operationId: String,
            val isIdempotent: Boolean,
            val ackCompleted: Boolean
        ) : RebindResult() {
            override val success = true
            override val message = "Rebind operation succeeded"
            // SECURITY: Keep the token out of toString output
            override fun toString(): String {
                return "RebindResult.Success(operationId=$operationId, isIdempotent=$isIdempotent, ackCompleted=$ackCompleted, token=[REDACTED])"
            }
        }

        data class HttpError(val statusCode: Int, override val message: String) : RebindResult() {
            override val success = false
        }

        /**
         * pendingOpId is the idempotency key that was sent, and it is exposed as operationId so a
         * later retry can reuse it.
         */
        data class NetworkError(override val message: String, val pendingOpId: String) : RebindResult() {
            override val success = false
            override val operationId: String
                get() = pendingOpId
        }

        data class ValidationError(override val message: String) : RebindResult() {
            override val success = false
        }

        data class RateLimited(override val message: String) : RebindResult() {
            override val success = false
        }

        data class Unauthorized(override val message: String) : RebindResult() {
            override val success = false
        }

        data class Forbidden(override val message: String) : RebindResult() {
            override val success = false
        }

        /**
         * activeExpiresAt is null when the 423 body is not valid JSON, and an empty string when
         * the body parses but has no active_operation_expires_at field, because optString returns
         * "" for a missing key.
         */
        data class Locked(override val message: String, val activeExpiresAt: String? = null) : RebindResult() {
            override val success = false
        }

        data class Conflict(override val message: String) : RebindResult() {
            override val success = false
        }

        data class TamperingDetected(override val message: String) : RebindResult() {
            override val success = false
        }

        data class Superseded(override val message: String) : RebindResult() {
            override val success = false
        }

        data class Expired(override val message: String) : RebindResult() {
            override val success = false
        }

        /** The rotated token could not be committed to disk; state stays COMMITTED_PENDING_LOCAL_SAVE */
        data class DiskCommitFailure(override val message: String) : RebindResult() {
            override val success = false
        }
    }

    /**
     * Outcome of the acknowledge call. Only Success comes after clearPendingRebindOp has run.
     */
    sealed class AckResult {
        abstract val success: Boolean
        abstract val message: String

        data class Success(val status: String) : AckResult() {
            override val success = true
            override val message = "Acknowledgment confirmed: $status"
        }

        data class NetworkError(override val message: String) : AckResult() {
            override val success = false
        }

        data class Unauthorized(override val message: String) : AckResult() {
            override val success = false
        }

        data class Forbidden(override val message: String) : AckResult() {
            override val success = false
        }

        data class NotFound(override val message: String) : AckResult() {
            override val success = false
        }

        data class Error(val statusCode: Int, override val message: String) : AckResult() {
            override val success = false
        }
    }

    /** Current rebind FSM state */
    fun getCurrentState(): RebindFsmState = deviceIdentityManager.getRebindState()

    /** Primary suspend rebind entry point with built-in concurrency serialization */
    suspend fun executeRebindHandshake(
        provisioningKey: String,
        reason: String = "POS Terminal Maintenance Rebind",
        forceOverride: Boolean = false
    ): RebindResult {
        // Store, branch, terminal and installation IDs come from the parameter defaults, which
        // read DeviceIdentityManager each time the call is made.
        return rebindTerminal(provisioningKey, reason = reason, forceOverride = forceOverride)
    }

    /**
     * Executes the rebind API with idempotency key persistence.
     * When forceOverride is true, the request carries force_override.
     */
    suspend fun rebindTerminal(
        provisioningKey: String,
        storeCode: String = deviceIdentityManager.storeId,
        branchId: String = deviceIdentityManager.branchId,
        terminalId: String = deviceIdentityManager.terminalId,
        newDeviceInstallationId: String = deviceIdentityManager.installationId,
        reason: String = "POS Terminal Maintenance Rebind",
        forceOverride: Boolean = false
    ): RebindResult = withContext(Dispatchers.IO) {
        // The mutex is taken inside the IO dispatcher, so two callers wait for each other's whole
        // HTTP exchange and never interleave state writes.
        rebindMutex.withLock {
            rebindTerminalInternal(
                provisioningKey = provisioningKey,
                storeCode = storeCode,
                branchId = branchId,
                terminalId = terminalId,
                newDeviceInstallationId = newDeviceInstallationId,
                reason = reason,
                forceOverride = forceOverride
            )
        }
    }

    /** Internal unlocked rebind implementation */
    private suspend fun rebindTerminalInternal(
        provisioningKey: String,
        storeCode: String = deviceIdentityManager.storeId,
        branchId: String = deviceIdentityManager.branchId,
        terminalId: String = deviceIdentityManager.terminalId,
        newDeviceInstallationId: String = deviceIdentityManager.installationId,
        reason: String = "POS Terminal Maintenance Rebind",
        forceOverride: Boolean = false
    ): RebindResult {
        // The trailing slash is part of the path that is sent, and it is passed unchanged to the
        // isolation guard.
        val endpoint = "$baseUrl/api/v1/terminals/rebind/"
        assertTestIsolation(endpoint)

        // Both values are read before any write, so the key decision below uses the state left by
        // the previous attempt.
        val currentFsmState = deviceIdentityManager.getRebindState()
        val cachedOpId = deviceIdentityManager.getPendingRebindOpId()

        // If we have a committed token but ACK is pending, retry ACK instead of creating duplicate rebinds
        if (deviceIdentityManager.getRebindNeedsAck()) {
            // The shortcut needs both a cached op ID and a non-blank token. If either is missing,
            // the code falls through and may send a new rebind POST.
            if (!cachedOpId.isNullOrBlank()) {
                val cachedToken = deviceIdentityManager.getTerminalToken()
                if (!cachedToken.isNullOrBlank()) {
                    val ackResult = acknowledgeRebindInternal(cachedOpId, newDeviceInstallationId, cachedToken)
                    // Success is returned even when the ACK fails. The needs-ACK flag stays set,
                    // so the next call takes this path again instead of rotating the token again.
                    return RebindResult.Success(
                        token = cachedToken,
                        operationId = cachedOpId,
                        isIdempotent = true,
                        ackCompleted = ackResult is AckResult.Success
                    )
                }
            }
        }

        // Resolve or generate a persistent Operation ID (single-in-flight serialization checkpoint)
        val idempotencyKey = if ((currentFsmState == RebindFsmState.UNKNOWN_OUTCOME ||
                currentFsmState == RebindFsmState.IN_FLIGHT ||
                currentFsmState == RebindFsmState.COMMITTED_PENDING_LOCAL_SAVE) &&
            !cachedOpId.isNullOrBlank()
        ) {
            val cachedFp = deviceIdentityManager.getRebindFingerprint()
            if (cachedFp == null) {
                computeRequestFingerprint(storeCode, branchId, terminalId, newDeviceInstallationId)
            }
            // The cached key is reused unchanged, and the persisted state and fingerprint are not
            // rewritten. Example: a crash while IN_FLIGHT with key K leads recovery to set
            // UNKNOWN_OUTCOME, and this branch sends X-Idempotency-Key K again.
            cachedOpId
        } else {
            // A fresh key is made only when no resumable state with a cached ID exists, for
            // example NOT_STARTED, COMPLETED or DEFINITIVE_FAILURE.
            val newId = UUID.randomUUID().toString()
            val fingerprint = computeRequestFingerprint(storeCode, branchId, terminalId, newDeviceInstallationId)
            // IN_FLIGHT is persisted before the request is sent, so a crash during the POST leaves
            // a record that cold-start recovery can retry with the same key.
            deviceIdentityManager.setRebindStateDurable(RebindFsmState.IN_FLIGHT, newId, fingerprint, reason)
            newId
        }

        // The server receives plain identifiers in the body. The provisioning key and idempotency
        // key travel only as headers.
        val jsonPayload = JSONObject().apply {
            put("store_code", storeCode)
            put("branch_id", branchId)
            put("terminal_id", terminalId)
            put("new_device_installation_id", newDeviceInstallationId)
            put("reason", reason)
            // When forceOverride is false the field is left out entirely rather than sent as
            // false.
            if (forceOverride) {
                put("force_override", true)
            }
        }

        var connection: HttpURLConnection? = null
        try {
            // The URL is opened inside try, so a malformed URL or failed connect reaches the
            // generic catch and sets UNKNOWN_OUTCOME.
            connection = URL(endpoint).openConnection() as HttpURLConnection
            // SECURITY: Redirects are not followed; 3xx responses are reported as errors
            connection.instanceFollowRedirects = false
            connection.requestMethod = "POST"
            connection.connectTimeout = CONNECT_TIMEOUT_MS
            connection.readTimeout = READ_TIMEOUT_MS
            connection.doOutput = true
            connection.setRequestProperty("User-Agent", USER_AGENT)
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
            connection.setRequestProperty("Accept", "application/json")
            // The provisioning key is sent only in this header. Every message built from server or
            // exception text is passed through redactSecrets with this key.
            connection.setRequestProperty("X-Admin-Provisioning-Key", provisioningKey)
            connection.setRequestProperty("X-Idempotency-Key", idempotencyKey)

            // Closing the writer flushes the body before responseCode is read. The responseCode
            // read is what actually waits for the server's reply.
            OutputStreamWriter(connection.outputStream, Charsets.UTF_8).use { writer ->
                writer.write(jsonPayload.toString())
            }

            val statusCode = connection.responseCode
            val stringBuilder = StringBuilder()
            // A 2xx status is read from inputStream and anything else from errorStream, because
            // HttpURLConnection throws when inputStream is read on an error status.
            if (statusCode in 200..299) {
                BufferedReader(InputStreamReader(connection.inputStream, Charsets.UTF_8)).use { reader ->
                    stringBuilder.append(reader.readText())
                }
            } else {
                // errorStream can be null, for example when there is no body, so responseBody is
                // then the empty string.
                val errStream = connection.errorStream
                if (errStream != null) {
                    BufferedReader(InputStreamReader(errStream, Charsets.UTF_8)).use { reader ->
                        stringBuilder.append(reader.readText())
                    }
                }
            }
            val responseBody = stringBuilder.toString()

            // Only an exact 200 counts as success. Other 2xx codes reach the else branch and
            // become HttpError.
            when (statusCode) {
                200 -> {
                    // A 200 body that is not valid JSON throws here and reaches the generic catch,
                    // so it becomes UNKNOWN_OUTCOME and NetworkError, not HttpError.
                    val resObj = JSONObject(responseBody)
                    val newToken = resObj.optString("terminal_token")
                    val statusStr = resObj.optString("status")
                    // If the server does not echo operation_id, the key that was sent is used for
                    // the ACK.
                    val resOpId = resObj.optString("operation_id", idempotencyKey)

                    // A 200 without a token is recorded as UNKNOWN_OUTCOME and not as failure, so
                    // the cached key stays reusable for a retry.
                    if (newToken.isNullOrBlank()) {
                        deviceIdentityManager.setRebindStateDurable(RebindFsmState.UNKNOWN_OUTCOME)
                        return RebindResult.HttpError(statusCode, "Server response missing terminal_token")
                    }

                    // Mark commit start
                    deviceIdentityManager.setRebindStateDurable(RebindFsmState.COMMITTED_PENDING_LOCAL_SAVE)

                    // Persist the rotated token durably
                    if (!deviceIdentityManager.setTerminalTokenDurable(newToken)) {
                        // State stays COMMITTED_PENDING_LOCAL_SAVE and needs-ACK is not set, so
                        // the next call or recovery re-sends the same key to fetch the token
                        // again.
                        return RebindResult.DiskCommitFailure("Failed to write rotated token to disk storage via commit().")
                    }
                    // Registration is marked only after the token write reports success.
                    deviceIdentityManager.setCloudRegistrationStatus(true)

                    // Transition state to COMMITTED_PENDING_ACK
                    deviceIdentityManager.setRebindStateDurable(RebindFsmState.COMMITTED_PENDING_ACK)
                    // The flag is written after the state, and it is what routes later calls into
                    // the ACK-retry shortcut at the top of this method.
                    deviceIdentityManager.setRebindNeedsAck(true)

                    // Attempt post-commit ACK
                    val ackRes = acknowledgeRebindInternal(resOpId, newDeviceInstallationId, newToken)
                    // The ACK result only sets ackCompleted. A failed ACK does not turn the rebind
                    // into an error.
                    val ackSuccess = ackRes is AckResult.Success

                    return RebindResult.Success(
                        token = newToken,
                        operationId = resOpId,
                        isIdempotent = (statusStr == "rebound_idempotent"),
                        ackCompleted = ackSuccess
                    )
                }
                409 -> {
                    // An unparseable 409 body leaves resObj null, so errCode becomes "" and the
                    // generic Conflict path handles it.
                    val resObj = try {
                        JSONObject(responseBody)
                    } catch (e: Exception) { null }
                    val errCode = resObj?.optString("error", "") ?: ""

                    // TAMPERING and the unknown-code path both end in DEFINITIVE_FAILURE. Only
                    // REBIND_SUPERSEDED has its own state.
                    if (errCode == "TAMPERING") {
                        deviceIdentityManager.setRebindStateDurable(RebindFsmState.DEFINITIVE_FAILURE)
                        return RebindResult.TamperingDetected(resObj?.optString("message", "Idempotency key parameter mismatch") ?: "")
                    } else if (errCode == "REBIND_SUPERSEDED") {
                        deviceIdentityManager.setRebindStateDurable(RebindFsmState.SUPERSEDED)
                        return RebindResult.Superseded(resObj?.optString("message", "Operation superseded by admin") ?: "")
                    } else {
                        deviceIdentityManager.setRebindStateDurable(RebindFsmState.DEFINITIVE_FAILURE)
                        // The raw body is returned, so it is passed through redactSecrets with the
                        // provisioning key.
                        return RebindResult.Conflict(redactSecrets(responseBody, provisioningKey))
                    }
                }
                410 -> {
                    // Expiry is handled by markRebindExpired with the sent key, not by
                    // setRebindStateDurable. recoverOnColdStart later reads the ID back through
                    // getExpiredRebindOpId.
                    deviceIdentityManager.markRebindExpired(idempotencyKey)
                    return RebindResult.Expired("15-minute recovery window elapsed on server.")
                }
                423 -> {
                    // The state is written before the body is parsed, so BLOCKED_AWAITING_ADMIN is
                    // kept even when the body is not JSON.
                    deviceIdentityManager.setRebindStateDurable(RebindFsmState.BLOCKED_AWAITING_ADMIN)
                    val resObj = try {
                        JSONObject(responseBody)
                    } catch (e: Exception) { null }
                    val activeExp = resObj?.optString("active_operation_expires_at")
                    return RebindResult.Locked("Active unresolved rebind operation lock.", activeExp)
                }
                429 -> {
                    // No state is written, so the previous checkpoint (normally IN_FLIGHT with its
                    // key) stays in place for a later retry.
                    return RebindResult.RateLimited("Legacy rate limiting: cooldown period active.")
                }
                401 -> {
                    // A rejected provisioning key is treated as final. A later call with a new key
                    // starts a fresh operation, because DEFINITIVE_FAILURE is not in the reuse
                    // list.
                    deviceIdentityManager.setRebindStateDurable(RebindFsmState.DEFINITIVE_FAILURE)
                    return RebindResult.Unauthorized("Invalid X-Admin-Provisioning-Key.")
                }
                403 -> {
                    deviceIdentityManager.setRebindStateDurable(RebindFsmState.DEFINITIVE_FAILURE)
                    return RebindResult.Forbidden("Forbidden: Terminal or Branch inactive or access denied.")
                }
                else -> {
                    // With redirects disabled, a 3xx arrives here as a status code. It is reported
                    // without the body, and no state is written.
                    if (statusCode in 300..399) {
                        val msg = "Fail-Closed Redirect Guard: ปฏิเสธการ Redirect (HTTP $statusCode) เพื่อป้องกันการส่งข้อมูลออกนอก Staging Endpoint"
                        return RebindResult.HttpError(statusCode, msg)
                    }
                    // Any other status, for example 500, leaves the persisted state untouched and
                    // returns the redacted body.
                    return RebindResult.HttpError(statusCode, redactSecrets(responseBody, provisioningKey))
                }
            }
        } catch (e: java.lang.SecurityException) {
            // A SecurityException from the isolation guard or the connection is rethrown without
            // changing state. It must stay above the generic catch, which would otherwise swallow
            // it.
            throw e
        } catch (e: Exception) {
            // Network break or interruption -> enter UNKNOWN_OUTCOME safe state
            deviceIdentityManager.setRebindStateDurable(RebindFsmState.UNKNOWN_OUTCOME)
            // The exception text may contain the URL or header values, so the formatted message is
            // passed through redactSecrets before it is returned.
            val customMsg = CloudSyncService.formatStagingEndpointUnavailableMessage(baseUrl, e)
            // The key is returned with the error so the caller can see which operation is now in
            // UNKNOWN_OUTCOME.
            return RebindResult.NetworkError("Network error during rebind: ${redactSecrets(customMsg, provisioningKey)}", idempotencyKey)
        } finally {
            // Runs on every path, including early returns from inside the when, so the connection
            // is always released.
            connection?.disconnect()
        }
    }

    /**
     * Sends ACK for a committed rebind operation.
     */
    suspend fun acknowledgeRebind(
        operationId: String,
        deviceInstallationId: String = deviceIdentityManager.installationId,
        token: String? = deviceIdentityManager.getTerminalToken()
    ): AckResult = withContext(Dispatchers.IO) {
        // Takes the shared lock, so an ACK sent from outside cannot run during a rebind or
        // recovery. The token default is read when the call is made, before the lock is taken.
        rebindMutex.withLock {
            acknowledgeRebindInternal(operationId, deviceInstallationId, token)
        }
    }

    /**
     * Not suspend and takes no lock. It is called only from code that already holds rebindMutex or
     * from the public wrapper that takes it.
     */
    private fun acknowledgeRebindInternal(
        operationId: String,
        deviceInstallationId: String,
        token: String?
    ): AckResult {
        val endpoint = "$baseUrl/api/v1/terminals/rebind/acknowledge/"
        assertTestIsolation(endpoint)

        // A blank token returns Unauthorized before the isolation guard result matters for the
        // network, and nothing is sent.
        if (token.isNullOrBlank()) {
            return AckResult.Unauthorized("Missing terminal token for ACK dispatch.")
        }

        // The ACK body names the operation and the installation. The token authenticates the
        // request through the X-Terminal-Token header.
        val jsonPayload = JSONObject().apply {
            put("operation_id", operationId)
            put("device_installation_id", deviceInstallationId)
        }

        var connection: HttpURLConnection? = null
        try {
            connection = URL(endpoint).openConnection() as HttpURLConnection
            // SECURITY: Redirects are not followed; 3xx responses are reported as errors
            connection.instanceFollowRedirects = false
            connection.requestMethod = "POST"
            connection.connectTimeout = CONNECT_TIMEOUT_MS
            connection.readTimeout = READ_TIMEOUT_MS
            connection.doOutput = true
            connection.setRequestProperty("User-Agent", USER_AGENT)
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
            connection.setRequestProperty("Accept", "application/json")
            // The rotated token, not the provisioning key, authenticates the ACK, so this works
            // after the provisioning key is gone.
            connection.setRequestProperty("X-Terminal-Token", token)

            OutputStreamWriter(connection.outputStream, Charsets.UTF_8).use { writer ->
                writer.write(jsonPayload.toString())
            }

            val statusCode = connection.responseCode
            val stringBuilder = StringBuilder()
            if (statusCode in 200..299) {
                BufferedReader(InputStreamReader(connection.inputStream, Charsets.UTF_8)).use { reader ->
                    stringBuilder.append(reader.readText())
                }
            } else {
                val errStream = connection.errorStream
                if (errStream != null) {
                    BufferedReader(InputStreamReader(errStream, Charsets.UTF_8)).use { reader ->
                        stringBuilder.append(reader.readText())
                    }
                }
            }
            val responseBody = stringBuilder.toString()

            // Only an exact 200 clears the pending operation. 401, 403, 404 and other codes leave
            // the op ID and the needs-ACK flag in place for another attempt.
            return when (statusCode) {
                200 -> {
                    val resObj = JSONObject(responseBody)
                    // A missing status field defaults to "acknowledged", so the Success message is
                    // never built from an empty status.
                    val status = resObj.optString("status", "acknowledged")
                    // This is the only place the pending operation is cleared, so a rebind ends
                    // only after the server accepts the ACK.
                    deviceIdentityManager.clearPendingRebindOp()
                    AckResult.Success(status)
                }
                401 -> {
                    AckResult.Unauthorized("Unauthorized: Invalid terminal token.")
                }
                403 -> {
                    AckResult.Forbidden("Forbidden: Installation ID mismatch.")
                }
                404 -> {
                    AckResult.NotFound("Rebind operation not found on server.")
                }
                else -> {
                    if (statusCode in 300..399) {
                        val msg = "Fail-Closed Redirect Guard: ปฏิเสธการ Redirect (HTTP $statusCode) ขณะส่ง ACK"
                        return AckResult.Error(statusCode, msg)
                    }
                    AckResult.Error(statusCode, responseBody)
                }
            }
        } catch (e: java.lang.SecurityException) {
            // Rethrown before the generic catch so guard failures are not reported as network
            // errors.
            throw e
        } catch (e: Exception) {
            // Failures here change no persisted state, because the token is already committed and
            // only the ACK is outstanding.
            val customMsg = CloudSyncService.formatStagingEndpointUnavailableMessage(baseUrl, e)
            return AckResult.NetworkError("Network error during ACK: ${redactSecrets(customMsg, token)}")
        } finally {
            connection?.disconnect()
        }
    }

    /**
     * Cold Start Recovery Coordinator:
     * Checks the persisted rebind state on startup and resumes pending work:
     * - IN_FLIGHT is moved to UNKNOWN_OUTCOME
     * - Retries the rebind with the cached idempotency key when a provisioning key is given
     * - Re-sends a pending ACK
     */
    suspend fun recoverOnColdStart(
        provisioningKey: String? = null
    ): RecoveryResult = withContext(Dispatchers.IO) {
        // Runs entirely under the lock and calls only the Internal variants, which do not take it
        // again.
        rebindMutex.withLock {
            // These three reads are taken once, before any branch writes, so every branch decides
            // from the same snapshot.
            val currentState = deviceIdentityManager.getRebindState()
            var cachedOpId = deviceIdentityManager.getPendingRebindOpId()
            val currentToken = deviceIdentityManager.getTerminalToken()

            when (currentState) {
                RebindFsmState.NOT_STARTED -> {
                    // Nothing is pending, so success is true and requiresAdminAction keeps its
                    // default of false.
                    RecoveryResult(true, RebindFsmState.NOT_STARTED, message = "Cold start: no pending rebind operation")
                }
                RebindFsmState.IN_FLIGHT, RebindFsmState.UNKNOWN_OUTCOME -> {
                    // The guard runs only when a retry will follow, so the same condition guards
                    // the retry below.
                    if (!provisioningKey.isNullOrBlank() && !cachedOpId.isNullOrBlank()) {
                        val endpoint = "$baseUrl/api/v1/terminals/rebind/"
                        assertTestIsolation(endpoint) // Ensure staging guard lock on recovery retry
                    }
                    // An interrupted IN_FLIGHT is downgraded before any retry, so the state reads
                    // UNKNOWN_OUTCOME if the retry is skipped or fails before the POST.
                    if (currentState == RebindFsmState.IN_FLIGHT) {
                        deviceIdentityManager.setRebindStateDurable(RebindFsmState.UNKNOWN_OUTCOME)
                    }
                    // Retry with the cached idempotency key
                    if (!provisioningKey.isNullOrBlank() && !cachedOpId.isNullOrBlank()) {
                        // The stored reason is reused, and a default is used when none was saved.
                        val cachedReason = deviceIdentityManager.getPendingRebindReason() ?: "POS Terminal Maintenance Rebind"
                        // Only the key and reason are passed, so the IDs come from
                        // DeviceIdentityManager's current values. The cached op ID is reused
                        // because the state is now UNKNOWN_OUTCOME.
                        val result = rebindTerminalInternal(
                            provisioningKey = provisioningKey,
                            reason = cachedReason
                        )
                        // The state is read after the retry because rebindTerminalInternal may
                        // have moved it, for example to COMMITTED_PENDING_ACK or
                        // DEFINITIVE_FAILURE.
                        val finalState = deviceIdentityManager.getRebindState()
                        // requiresAdminAction is false only when the retry succeeded and the
                        // stored state is COMPLETED. Example: a 200 with a failed ACK leaves
                        // COMMITTED_PENDING_ACK, so this is true.
                        RecoveryResult(
                            success = result.success,
                            state = finalState,
                            operationId = cachedOpId,
                            message = redactSecrets(result.message, provisioningKey, result.token),
                            requiresAdminAction = !(result.success && finalState == RebindFsmState.COMPLETED)
                        )
                    } else {
                        // No key or operation ID available, wait for an operator retry
                        RecoveryResult(
                            success = true,
                            state = RebindFsmState.UNKNOWN_OUTCOME,
                            operationId = cachedOpId,
                            message = "Pending operation awaits operator retry",
                            requiresAdminAction = true
                        )
                    }
                }
                RebindFsmState.COMMITTED_PENDING_LOCAL_SAVE -> {
                    // Recovery uses the same retry as UNKNOWN_OUTCOME, with the same key, so the
                    // server can return the token again without a new operation.
                    if (!provisioningKey.isNullOrBlank() && !cachedOpId.isNullOrBlank()) {
                        val cachedReason = deviceIdentityManager.getPendingRebindReason() ?: "POS Terminal Maintenance Rebind"
                        val result = rebindTerminalInternal(
                            provisioningKey = provisioningKey,
                            reason = cachedReason
                        )
                        val finalState = deviceIdentityManager.getRebindState()
                        RecoveryResult(
                            success = result.success,
                            state = finalState,
                            operationId = cachedOpId,
                            message = redactSecrets(result.message, provisioningKey, result.token),
                            requiresAdminAction = !(result.success && finalState == RebindFsmState.COMPLETED)
                        )
                    } else {
                        // Without a key or op ID the token cannot be fetched, so this reports
                        // failure instead of the success used in the UNKNOWN_OUTCOME branch.
                        RecoveryResult(
                            success = false,
                            state = RebindFsmState.COMMITTED_PENDING_LOCAL_SAVE,
                            operationId = cachedOpId,
                            message = "Awaiting token recovery",
                            requiresAdminAction = true
                        )
                    }
                }
                RebindFsmState.COMMITTED_PENDING_ACK -> {
                    // Only an ACK is sent here. The provisioning key is not needed because the
                    // committed token authenticates.
                    if (!cachedOpId.isNullOrBlank() && !currentToken.isNullOrBlank()) {
                        // The installation ID is read fresh rather than from the failed attempt.
                        val ackResult = acknowledgeRebindInternal(cachedOpId, deviceIdentityManager.getInstallationId(), currentToken)
                        // The result reports COMPLETED from the ACK outcome. The persisted state
                        // is whatever clearPendingRebindOp left.
                        if (ackResult is AckResult.Success) {
                            RecoveryResult(
                                success = true,
                                state = RebindFsmState.COMPLETED,
                                operationId = cachedOpId,
                                message = "Pending ACK completed on startup",
                                requiresAdminAction = false
                            )
                        } else {
                            // The ACK message may echo the token, so it is redacted with the token
                            // before it is returned.
                            RecoveryResult(
                                success = false,
                                state = RebindFsmState.COMMITTED_PENDING_ACK,
                                operationId = cachedOpId,
                                message = redactSecrets(ackResult.message, currentToken),
                                requiresAdminAction = true
                            )
                        }
                    } else {
                        RecoveryResult(
                            success = false,
                            state = RebindFsmState.COMMITTED_PENDING_ACK,
                            operationId = cachedOpId,
                            message = "Missing token or operation ID for ACK",
                            requiresAdminAction = true
                        )
                    }
                }
                // Nothing is retried, and the op ID is returned only if it is still cached.
                RebindFsmState.COMPLETED -> {
                    RecoveryResult(true, RebindFsmState.COMPLETED, operationId = cachedOpId, message = "Rebind already completed")
                }
                else -> {
                    // Any other state, e.g. BLOCKED_AWAITING_ADMIN, DEFINITIVE_FAILURE, SUPERSEDED
                    RecoveryResult(
                        success = false,
                        state = currentState,
                        operationId = cachedOpId ?: deviceIdentityManager.getExpiredRebindOpId(),
                        message = "Rebind in terminal state: $currentState",
                        requiresAdminAction = true
                    )
                }
            }
        }
    }

    /** Clean representation of cold start recovery outcomes */
    data class RecoveryResult(
        val success: Boolean,
        val state: RebindFsmState,
        val operationId: String? = null,
        val message: String = "",
        val requiresAdminAction: Boolean = false
    )

    /**
     * Limits and identity sent on both the rebind and ACK requests.
     */
    companion object {
        /**
         * Connect and read timeouts are separate, so one request can wait up to about 25 seconds
         * in total before a timeout exception leads to UNKNOWN_OUTCOME.
         */
        private const val CONNECT_TIMEOUT_MS = 10000
        private const val READ_TIMEOUT_MS = 15000
        private const val USER_AGENT = "ALDETRA-POS/0.1.0 (SUNMI-T2; Android 7.1.1; API 25)"

        /** Computes deterministic sha256 request fingerprint for integrity checks */
        fun computeRequestFingerprint(
            storeCode: String,
            branchId: String,
            terminalId: String,
            newDeviceId: String
        ): String {
            // The colon separator keeps the field boundaries apart: ("a","bc",…) and ("ab","c",…)
            // give "a:bc:…" and "ab:c:…", so their hashes differ.
            val payload = "$storeCode:$branchId:$terminalId:$newDeviceId"
            val digest = MessageDigest.getInstance("SHA-256")
            val bytes = digest.digest(payload.toByteArray(Charsets.UTF_8))
            // "%02x" on each Byte gives two lowercase hex characters, so the 32-byte SHA-256
            // digest always becomes exactly 64 characters.
            return bytes.joinToString("") { "%02x".format(it) }
        }

        /** Masks secrets/credentials in messages */
        fun redactSecrets(text: String, vararg secrets: String?): String {
            // Exact secrets are replaced first, then hex-looking runs, so a hex secret at least
            // six long is already "[REDACTED]" before the regex runs.
            var redacted = text
            for (secret in secrets) {
                // Null, blank and short secrets are skipped. Example: redactSecrets("key abc123
                // x", "abc123") gives "key [REDACTED] x", while a five-character secret is left in
                // place.
                if (!secret.isNullOrBlank() && secret.length >= 6) {
                    redacted = redacted.replace(secret, "[REDACTED]")
                }
            }
            // Redact potential hex tokens (sha256 style 64-hex or standard 32-64 hex matches)
            redacted = redacted.replace(Regex("\\b[0-9a-fA-F]{32,64}\\b"), "[REDACTED_HEX]")
            // UUID operation IDs survive the hex mask because hyphens split them into groups of at
            // most 12 hex characters, which is below the 32-character minimum.
            return redacted
        }
    }
}
