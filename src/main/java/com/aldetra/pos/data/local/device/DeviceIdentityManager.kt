/*
 * Keeps this terminal's identity and cloud-rebind progress in one private SharedPreferences file,
 * with every read going straight to that file and no cached copy. Identity getters fall back to
 * constructor defaults, and getDeviceIdentity bundles them into one snapshot. Rebind methods act
 * as a small state store: setRebindStateDurable writes a state plus operation metadata,
 * hasPendingRebindOperation reads them back, and markRebindExpired or clearPendingRebindOp end an
 * operation. Writes that return Boolean use commit and report whether the disk write succeeded,
 * while the setters returning Unit use apply.
 */
package com.aldetra.pos.data.local.device

import android.content.Context
import android.content.SharedPreferences
import com.aldetra.pos.data.sync.RebindFsmState
import java.util.UUID

/**
 * Storage manager configuration and identity detection class for terminal identities.
 * Stores configurations in a SharedPreferences namespace.
 */
class DeviceIdentityManager(
    private val context: Context,
    prefsNameOverride: String? = null,
    defaultStoreIdOverride: String? = null,
    defaultBranchIdOverride: String? = null,
    defaultTerminalIdOverride: String? = null
) {
    /**
     * An override points this manager at a separate preferences file, for example to keep data
     * apart; otherwise the shared universal file is used.
     */
    private val activePrefsName = prefsNameOverride ?: try {
        "aldetra_universal_pos_prefs"
    } catch (e: Throwable) {
        PREFS_NAME
    }

    /**
     * Store and branch default to empty unless overridden; the getters return these only when the
     * key was never written.
     */
    private val defaultStore = defaultStoreIdOverride ?: ""

    private val defaultBranch = defaultBranchIdOverride ?: ""

    private val defaultTerminal = defaultTerminalIdOverride ?: try {
        "pos-01"
    } catch (e: Throwable) {
        DEFAULT_TERMINAL_ID
    }

    /**
     * Every key below, identity and rebind alike, lives in this single file in private mode.
     */
    private val prefs: SharedPreferences = context.getSharedPreferences(activePrefsName, Context.MODE_PRIVATE)

    // Property forms of the getters below, read by callers as deviceIdentityManager.storeId etc.
    val installationId: String @JvmName("installationIdProperty") get() = getInstallationId()
    /**
     * JvmName is needed because each property's JVM getter would otherwise be named like the
     * matching get function and clash with it.
     */
    val storeId: String @JvmName("storeIdProperty") get() = getStoreId()
    val branchId: String @JvmName("branchIdProperty") get() = getBranchId()
    val terminalId: String @JvmName("terminalIdProperty") get() = getTerminalId()
    val terminalToken: String? @JvmName("terminalTokenProperty") get() = getTerminalToken()
    val expiredRebindOpId: String? @JvmName("expiredRebindOpIdProperty") get() = getExpiredRebindOpId()

    /**
     * Gets or automatically creates a permanent, stable UUID representing this specific phone
     */
    fun getInstallationId(): String {
        // A blank stored value is treated as missing, so it is replaced with a fresh UUID rather
        // than returned.
        val existingId = prefs.getString(KEY_INSTALLATION_ID, null)
        if (!existingId.isNullOrBlank()) {
            return existingId
        }
        val newId = UUID.randomUUID().toString()
        // apply writes asynchronously, but the in-memory preferences update at once, so later
        // calls in this process see the same id.
        prefs.edit().putString(KEY_INSTALLATION_ID, newId).apply()
        return newId
    }

    fun getStoreId(): String {
        var storeId = prefs.getString(KEY_STORE_ID, defaultStore) ?: defaultStore
        
        // The preset store id is only kept while the device is cloud registered
        // or holds a terminal token; otherwise it falls back to an empty store id.
        if (storeId == "พิซซ่าเตาทอง คลองแม่ข่า" && !isCloudRegistered()) {
            val token = getTerminalToken()
            if (token.isNullOrBlank()) {
                // Example: the stored store is the preset name, the device is not registered and
                // the token is blank or absent, so this returns "" instead of the preset.
                storeId = ""
            }
        }
        return storeId
    }

    fun getBranchId(): String {
        return prefs.getString(KEY_BRANCH_ID, defaultBranch) ?: defaultBranch
    }

    fun getTerminalId(): String {
        return prefs.getString(KEY_TERMINAL_ID, defaultTerminal) ?: defaultTerminal
    }

    fun isCloudRegistered(): Boolean {
        return prefs.getBoolean(KEY_CLOUD_REGISTERED, false)
    }

    fun getTerminalToken(): String? {
        return prefs.getString(KEY_TERMINAL_TOKEN, null)
    }

    /**
     * Returns nothing and writes in the background; passing null clears the stored token.
     */
    fun setTerminalToken(token: String?) {
        prefs.edit().putString(KEY_TERMINAL_TOKEN, token).apply()
    }

    /**
     * Same write as setTerminalToken, but blocks until the write is on disk and returns whether it
     * succeeded.
     */
    fun setTerminalTokenDurable(token: String?): Boolean {
        return prefs.edit().putString(KEY_TERMINAL_TOKEN, token).commit()
    }

    fun getRebindState(): com.aldetra.pos.data.sync.RebindFsmState {
        val stateName = prefs.getString("rebind_fsm_state", null)
        // A missing state or a name that no longer matches any constant both read as NOT_STARTED.
        return if (stateName != null) {
            try {
                com.aldetra.pos.data.sync.RebindFsmState.valueOf(stateName)
            } catch (e: Exception) {
                com.aldetra.pos.data.sync.RebindFsmState.NOT_STARTED
            }
        } else {
            com.aldetra.pos.data.sync.RebindFsmState.NOT_STARTED
        }
    }

    fun setRebindStateDurable(
        state: com.aldetra.pos.data.sync.RebindFsmState,
        opId: String? = null,
        fingerprint: String? = null,
        reason: String? = null
    ): Boolean {
        // All fields go into one editor and one commit, so the state and its metadata are saved
        // together or not at all.
        val editor = prefs.edit().putString("rebind_fsm_state", state.name)
        if (opId != null) {
            // The start timestamp is refreshed only when a new op id is given; null arguments
            // leave earlier values in place rather than clearing them.
            editor.putString("pending_rebind_op_id", opId)
            editor.putLong("rebind_started_timestamp", System.currentTimeMillis())
        }
        if (fingerprint != null) {
            editor.putString("rebind_request_fingerprint", fingerprint)
        }
        if (reason != null) {
            editor.putString("pending_rebind_reason", reason)
        }
        return editor.commit()
    }

    fun getPendingRebindOpId(): String? {
        return prefs.getString("pending_rebind_op_id", null)
    }

    fun getPendingRebindReason(): String? {
        return prefs.getString("pending_rebind_reason", null)
    }

    fun getRebindFingerprint(): String? {
        return prefs.getString("rebind_request_fingerprint", null)
    }

    fun getRebindNeedsAck(): Boolean {
        return prefs.getBoolean("rebind_needs_ack", false)
    }

    fun setRebindNeedsAck(needsAck: Boolean): Boolean {
        return prefs.edit().putBoolean("rebind_needs_ack", needsAck).commit()
    }

    fun getExpiredRebindOpId(): String? {
        return prefs.getString("expired_rebind_op_id", null)
    }

    /**
     * A pending operation needs a non-blank op id plus one of the four in-progress states or the
     * needs-ack flag; for example, IN_FLIGHT with the op id removed yields false.
     */
    fun hasPendingRebindOperation(): Boolean {
        val state = getRebindState()
        val hasOpId = !getPendingRebindOpId().isNullOrBlank()
        return hasOpId && (
            state == com.aldetra.pos.data.sync.RebindFsmState.IN_FLIGHT ||
            state == com.aldetra.pos.data.sync.RebindFsmState.UNKNOWN_OUTCOME ||
            state == com.aldetra.pos.data.sync.RebindFsmState.COMMITTED_PENDING_LOCAL_SAVE ||
            state == com.aldetra.pos.data.sync.RebindFsmState.COMMITTED_PENDING_ACK ||
            getRebindNeedsAck()
        )
    }

    /**
     * The state is stored as the literal name, so getRebindState maps it back by valueOf; the
     * fingerprint and needs-ack flag are left as they were.
     */
    fun markRebindExpired(opId: String): Boolean {
        return prefs.edit()
            .putString("rebind_fsm_state", "EXPIRED")
            .putString("expired_rebind_op_id", opId)
            .remove("pending_rebind_op_id")
            .remove("pending_rebind_reason")
            .commit()
    }

    /**
     * Removing the op id makes hasPendingRebindOperation false; the start timestamp and any
     * expired op id are kept.
     */
    fun clearPendingRebindOp(): Boolean {
        return prefs.edit()
            .putString("rebind_fsm_state", "COMPLETED")
            .remove("pending_rebind_op_id")
            .remove("rebind_request_fingerprint")
            .remove("pending_rebind_reason")
            .putBoolean("rebind_needs_ack", false)
            .commit()
    }

    /**
     * Updates device configurations.
     * Blocks if local orders exist, unless forceOverride is true.
     */
    suspend fun updateConfiguration(
        newStoreId: String,
        newBranchId: String = "",
        newTerminalId: String,
        existingOrderCountProvider: (suspend () -> Int)? = null,
        forceOverride: Boolean = false,
        isCloudRegistered: Boolean? = null
    ): Boolean {
        // Both checks run before the order count is requested, so a blank id fails without
        // touching the database.
        if (newStoreId.isBlank()) {
            throw IllegalArgumentException("Store ID cannot be blank")
        }
        if (newTerminalId.isBlank()) {
            throw IllegalArgumentException("Terminal ID cannot be blank")
        }

        // 1. Refuse to change the identity once local orders exist
        if (existingOrderCountProvider != null) {
            // Without a provider there is no order guard at all. Example: a count of 3 with
            // forceOverride false throws, naming the old and new terminal ids and the count; with
            // forceOverride true the update goes ahead.
            val localOrderCount = existingOrderCountProvider()
            if (localOrderCount > 0 && !forceOverride) {
                throw IllegalStateException(
                    "ไม่สามารถเปลี่ยนรหัสเครื่อง (${getTerminalId()} -> $newTerminalId) ได้ เนื่องจากมีออเดอร์ในฐานข้อมูลแล้ว $localOrderCount บิล " +
                    "เพื่อความถูกต้องทางบัญชีและการเชื่อมต่อ Cloud ใน Phase 2"
                )
            }
        }

        // 2. Perform configuration updates
        val editor = prefs.edit()
            .putString(KEY_STORE_ID, newStoreId.trim())
            .putString(KEY_BRANCH_ID, newBranchId.trim())
            .putString(KEY_TERMINAL_ID, newTerminalId.trim())
        // Null leaves the stored registration flag untouched; ids are trimmed before saving, so "
        // a " is stored as "a".
        if (isCloudRegistered != null) editor.putBoolean(KEY_CLOUD_REGISTERED, isCloudRegistered)
        return editor.commit()
    }

    /** The same update under the names the cloud binding passes: store code, then branch as storeId. */
    suspend fun updateConfiguration(storeCode: String, storeId: String, terminalId: String, isActive: Boolean): Boolean =
        updateConfiguration(storeCode, storeId, terminalId, isCloudRegistered = isActive)

    /**
     * Written with apply, so unlike updateConfiguration no success result is available.
     */
    fun setCloudRegistrationStatus(registered: Boolean) {
        prefs.edit().putBoolean(KEY_CLOUD_REGISTERED, registered).apply()
    }

    /**
     * Each field is read separately, so storeId reflects the preset-name rule in getStoreId.
     */
    fun getDeviceIdentity(): DeviceIdentity {
        return DeviceIdentity(
            installationId = getInstallationId(),
            storeId = getStoreId(),
            branchId = getBranchId(),
            terminalId = getTerminalId(),
            isCloudRegistered = isCloudRegistered()
        )
    }

    companion object {
        const val PREFS_NAME = "aldetra_device_identity"

        /**
         * Getter-backed defaults holding the same values as the constructor fallbacks.
         */
        val DEFAULT_STORE_ID: String get() = ""
        val DEFAULT_BRANCH_ID: String get() = ""
        val DEFAULT_TERMINAL_ID: String get() = "pos-01"

        /**
         * These keys fix the on-disk layout; renaming one would orphan the values already stored
         * under it.
         */
        private const val KEY_INSTALLATION_ID = "device_installation_id"
        private const val KEY_STORE_ID = "store_id"
        private const val KEY_BRANCH_ID = "branch_id"
        private const val KEY_TERMINAL_ID = "terminal_id"
        private const val KEY_CLOUD_REGISTERED = "cloud_registered"
        private const val KEY_TERMINAL_TOKEN = "terminal_token"
    }
}
