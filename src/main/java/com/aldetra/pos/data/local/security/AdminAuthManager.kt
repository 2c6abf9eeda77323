/*
 * Stores and checks a salted admin PIN in a private SharedPreferences file. A failed-attempt
 * counter and lockout timestamp are shared by every verify, bootstrap and recovery path: each
 * reads them first and updates them on failure. First setup needs an ECDSA-signed token.
 * verifyAndParseSignedToken checks the signature and parses the JSON payload, then
 * bootstrapWithSignedAuthorization checks purpose, version, ids, time window, clock rollback and
 * replay before writing the PIN hash together with the token's recovery salt and hash. Later
 * resets in recoverAndResetPin hash the given key with that stored salt and compare it to the
 * stored hash, all through the same PBKDF2-HMAC-SHA256 helper and lowercase hex storage.
 */
package com.aldetra.pos.data.local.security

import android.content.Context
import android.content.SharedPreferences
import android.util.Base64
import java.security.KeyFactory
import java.security.MessageDigest
import java.security.SecureRandom
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import org.json.JSONObject

/**
 * The two overrides replace the preferences file name and the verification key; when they are null
 * the built-in defaults below are used.
 */
class AdminAuthManager(
    context: Context,
    prefsNameOverride: String? = null,
    publicKeyBase64Override: String? = null
) {

    companion object {
        /**
         * Used by both the platform PBKDF2 call and the fallback; changing it changes every
         * derived hash, so stored PIN and recovery hashes would stop matching.
         */
        private const val PBKDF2_ITERATIONS = 10000

        /**
         * 256 bits gives 32 derived bytes, and bootstrap also requires the recovery commitment
         * hash to decode to exactly 32 bytes.
         */
        private const val HASH_KEY_LENGTH_BITS = 256
        /**
         * Each PIN gets 16 fresh random bytes of salt (32 hex chars), and bootstrap requires the
         * recovery commitment salt to be the same 16-byte size.
         */
        private const val SALT_BYTE_LENGTH = 16
        /**
         * One counter is shared by PIN checks and bootstrap or recovery failures, so mixed
         * failures add up toward the same lockout.
         */
        const val MAX_FAILED_ATTEMPTS = 5
        /**
         * 300,000 ms, which a fresh lockout reports as 300 seconds.
         */
        const val LOCKOUT_DURATION_MS = 5 * 60 * 1000L // 5 minutes
        /**
         * Applied on both ends of a token's validity window.
         */
        const val CLOCK_SKEW_TOLERANCE_MS = 15 * 60 * 1000L // 15 minutes tolerance
        /**
         * Allowed distance behind the last recorded time before a bootstrap is rejected as a clock
         * rollback.
         */
        const val CLOCK_ROLLBACK_TOLERANCE_MS = 15 * 60 * 1000L // 15 minutes backward rollback tolerance

        // Keys in SharedPreferences
        private const val KEY_PIN_HASH = "admin_pin_hash_v1"
        private const val KEY_PIN_SALT = "admin_pin_salt_v1"
        private const val KEY_RECOVERY_KEY_HASH = "admin_recovery_hash_v1"
        private const val KEY_RECOVERY_KEY_SALT = "admin_recovery_salt_v1"
        /**
         * Kept in preferences, so the count and the lockout survive an app restart.
         */
        private const val KEY_FAILED_ATTEMPTS = "admin_failed_attempts"
        private const val KEY_LOCKOUT_UNTIL = "admin_lockout_until_timestamp"
        /**
         * String set holding every authorization_id consumed by a successful bootstrap; a token
         * whose id is already here is rejected as a replay.
         */
        private const val KEY_USED_BOOTSTRAP_IDS = "admin_used_bootstrap_auth_ids"
        private const val KEY_BOOTSTRAP_AID = "admin_active_bootstrap_aid"
        private const val KEY_BOOTSTRAPPED_AT = "admin_bootstrapped_at_timestamp"
        /**
         * Written only by a successful bootstrap and never moved backward; read by the rollback
         * check.
         */
        private const val KEY_LAST_RECORDED_TIME_MS = "admin_last_recorded_time_ms"

        /**
         * Exact-match list checked by isWeakPin; it catches shapes the repeat and sequence loops
         * miss, such as "1122", "2580" or "121212".
         */
        val KNOWN_WEAK_PINS = setOf(
            "0000", "1111", "2222", "3333", "4444", "5555", "6666", "7777", "8888", "9999",
            "1234", "4321", "2580", "1379", "1122", "1212", "000000", "111111", "222222",
            "333333", "444444", "555555", "666666", "777777", "888888", "999999",
            "123456", "654321", "012345", "543210", "112233", "121212", "123123", "159357", "123321"
        )

        val INSECURE_BOOTSTRAP_KEYS = setOf(
            "aldetra-provision-secret-key-2026",
            "change-me",
            "changeme",
            "default",
            "password",
            "secret",
            "admin",
            "12345678901234567890123456789012" // 32 chars sequence
        )
    }

    // Corporate authority ECDSA public key (X.509, Base64)
    private val activePublicKeyBase64 = publicKeyBase64Override
        ?: "MFkwEwYHKoZIzj0CAQYIKoZIzj0DAQcDQgAElfRdtPXeAHYLgjh3vEfJ1XU+FaDYH8QByIvBC6TRjBmhIZIm+ZU4wYZdDO1bWGiMu8VzUVdjNk0b1Ptn1Ng7dg=="

    private val activePrefsName = prefsNameOverride ?: "aldetra_universal_pos_prefs_security"

    /**
     * Every piece of state in this class lives in this one MODE_PRIVATE file, so instances built
     * with the same name share counters and PIN data.
     */
    private val prefs = context.getSharedPreferences(activePrefsName, Context.MODE_PRIVATE)

    /**
     * Failed carries the attempts left before lockout, and LockedOut carries whole seconds left;
     * NotConfigured means no stored hash and salt.
     */
    sealed class PinVerificationResult {
        object Success : PinVerificationResult()
        data class Failed(val remainingAttempts: Int) : PinVerificationResult()
        data class LockedOut(val remainingSeconds: Long) : PinVerificationResult()
        object NotConfigured : PinVerificationResult()
        data class Error(val message: String) : PinVerificationResult()
    }

    /**
     * Built only after the signature checks out; the two commitment fields hold the hex strings
     * exactly as they appear in the token.
     */
    data class BootstrapAuthorizationPayload(
        val version: Int,
        val purpose: String,
        val authorizationId: String,
        val storeCode: String,
        val branchId: String,
        val terminalId: String,
        val deviceInstallationId: String,
        val notBefore: Long,
        val expiresAt: Long,
        val recoveryCommitmentSaltHex: String,
        val recoveryCommitmentHashHex: String
    )

    /**
     * FailedAuthorization uses remainingAttempts 0 both for a failed disk commit and for missing
     * recovery data, without reading the counter.
     */
    sealed class BootstrapResult {
        object Success : BootstrapResult()
        data class FailedAuthorization(val remainingAttempts: Int, val message: String) : BootstrapResult()
        data class LockedOut(val remainingSeconds: Long) : BootstrapResult()
        object AlreadyConfigured : BootstrapResult()
        data class WeakPin(val message: String) : BootstrapResult()
    }

    /**
     * Returns true if Admin PIN is currently configured.
     */
    fun isPinConfigured(): Boolean {
        val hash = prefs.getString(KEY_PIN_HASH, null)
        val salt = prefs.getString(KEY_PIN_SALT, null)
        // Both values must be non-blank, so a state where only one was written counts as not
        // configured and allows bootstrap again.
        return !hash.isNullOrBlank() && !salt.isNullOrBlank()
    }

    /**
     * Returns true if current time is before the locked-out timestamp.
     */
    fun isLockedOut(): Boolean {
        // The default 0 means never locked; a lockout ends by itself once the clock passes the
        // stored time, with no write needed.
        val lockoutUntil = prefs.getLong(KEY_LOCKOUT_UNTIL, 0L)
        return System.currentTimeMillis() < lockoutUntil
    }

    /**
     * Returns the remaining lockout seconds.
     */
    fun getRemainingLockoutSeconds(): Long {
        val lockoutUntil = prefs.getLong(KEY_LOCKOUT_UNTIL, 0L)
        val diff = lockoutUntil - System.currentTimeMillis()
        // Rounds up to whole seconds: 1 ms left gives (1 + 999) / 1000 = 1, and 300,000 ms gives
        // 300.
        return if (diff > 0) (diff + 999) / 1000 else 0L
    }

    /**
     * Validates if the PIN is too common or simple (e.g., 1111, 1234, patterns).
     */
    fun isWeakPin(pin: String): Boolean {
        val cleaned = pin.trim()
        // Lengths outside 4 to 8 are weak, which also keeps cleaned[0] below from being read on an
        // empty string.
        if (cleaned.length < 4 || cleaned.length > 8) return true
        if (cleaned in KNOWN_WEAK_PINS) return true
        
        // Check if all digits are identical
        val first = cleaned[0]
        // For example "77777" is weak.
        if (cleaned.all { it == first }) return true
        
        // Check sequential ascending
        var isAscending = true
        for (i in 0 until cleaned.length - 1) {
            // Compares character codes, so "3456" counts as ascending, but "7890" does not because
            // the code after '9' is not '0'.
            if (cleaned[i + 1] != cleaned[i] + 1) {
                isAscending = false
                break
            }
        }
        if (isAscending) return true

        // Check sequential descending
        var isDescending = true
        for (i in 0 until cleaned.length - 1) {
            // For example "9876" or "54321" counts as descending.
            if (cleaned[i + 1] != cleaned[i] - 1) {
                isDescending = false
                break
            }
        }
        if (isDescending) return true

        // Only the shape is judged here; callers enforce digits-only with their own regex before
        // calling this.
        return false
    }

    /**
     * Verifies and parses a ECDSA-signed Bootstrap Authorization Token.
     * Format: base64url(payload) + "." + base64url(ecdsa_signature)
     */
    fun verifyAndParseSignedToken(tokenString: String, publicKeyBase64: String): Result<BootstrapAuthorizationPayload> {
        val cleanToken = tokenString.trim()
        if (publicKeyBase64.isBlank()) {
            return Result.failure(IllegalStateException("Corporate Authority Public Key is not configured (Fail-Closed)"))
        }

        // The token must contain exactly one dot: "a.b.c" splits into 3 parts and a dotless string
        // into 1, and both are rejected.
        val parts = cleanToken.split(".")
        if (parts.size != 2) {
            return Result.failure(IllegalArgumentException("รูปแบบใบอนุญาตไม่ถูกต้อง (ต้องเป็น Base64URL payload.signature)"))
        }

        val payloadBase64 = parts[0]
        val signatureBase64 = parts[1]

        val payloadBytes = try {
            // Uses the URL-safe alphabet with no line breaks; a decode error is returned as a
            // failure instead of thrown.
            Base64.decode(payloadBase64, Base64.URL_SAFE or Base64.NO_WRAP)
        } catch (e: Exception) {
            return Result.failure(IllegalArgumentException("ถอดรหัส Payload Base64URL ล้มเหลว: ${e.message}"))
        }

        val signatureBytes = try {
            Base64.decode(signatureBase64, Base64.URL_SAFE or Base64.NO_WRAP)
        } catch (e: Exception) {
            return Result.failure(IllegalArgumentException("ถอดรหัส Signature Base64URL ล้มเหลว: ${e.message}"))
        }

        // 1. ECDSA Signature Verification (Native Java Security API)
        try {
            // The key itself is plain Base64 (DEFAULT flags), not URL-safe like the token parts.
            val keyBytes = Base64.decode(publicKeyBase64, Base64.DEFAULT)
            val keySpec = X509EncodedKeySpec(keyBytes)
            val keyFactory = KeyFactory.getInstance("EC")
            val publicKey = keyFactory.generatePublic(keySpec)

            val signature = Signature.getInstance("SHA256withECDSA")
            signature.initVerify(publicKey)
            // The signature covers the raw decoded payload bytes, so the JSON is parsed only after
            // verification, and any changed byte fails here.
            signature.update(payloadBytes)
            
            val isValid = signature.verify(signatureBytes)
            if (!isValid) {
                return Result.failure(SecurityException("ลายเซ็นดิจิทัลของใบอนุญาตไม่ถูกต้อง (Cryptographic Signature Invalid)"))
            }
        } catch (e: Exception) {
            // Key parsing, provider lookup and malformed signature errors all end up as this one
            // failure.
            return Result.failure(SecurityException("การตรวจสอบลายเซ็นดิจิทัลล้มเหลว: ${e.message}"))
        }

        // 2. Parse JSON Payload
        val payloadJson = try {
            JSONObject(String(payloadBytes, Charsets.UTF_8))
        } catch (e: Exception) {
            return Result.failure(IllegalArgumentException("โครงสร้างข้อมูลในใบอนุญาตไม่ใช่ JSON ที่ถูกต้อง: ${e.message}"))
        }

        // The opt readers return defaults instead of throwing, so a missing version gives -1 and
        // missing times give 0. These then fail the version check and the expiresAt > notBefore
        // check in bootstrap.
        val version = payloadJson.optInt("version", -1)
        val purpose = payloadJson.optString("purpose", "")
        val authId = payloadJson.optString("authorization_id", "")
        val storeCode = payloadJson.optString("store_code", "")
        val branchId = payloadJson.optString("branch_id", "")
        val terminalId = payloadJson.optString("terminal_id", "")
        val deviceInstallId = payloadJson.optString("device_installation_id", "")
        val notBefore = payloadJson.optLong("not_before", 0L)
        val expiresAt = payloadJson.optLong("expires_at", 0L)

        // Reject token if a plaintext recovery key is present
        if (payloadJson.has("corporate_recovery_key")) {
            // The key's mere presence rejects the token, whatever its value.
            return Result.failure(SecurityException("พบ Plaintext Recovery Key ในใบอนุญาต ซึ่งขัดต่อนโยบายความปลอดภัย Zero Secret Exposure"))
        }

        val commitmentSalt = payloadJson.optString("recovery_commitment_salt", "").trim()
        val commitmentHash = payloadJson.optString("recovery_commitment_hash", "").trim()

        // Only the lengths are checked here (32 hex chars = 16 bytes, 64 = 32 bytes); decoding and
        // byte sizes are checked again in bootstrap.
        if (commitmentSalt.length != 32 || commitmentHash.length != 64) {
            return Result.failure(SecurityException("Recovery Commitment ไม่ถูกต้อง (ต้องเป็น Salt 32-char hex และ Hash 64-char hex)"))
        }

        return Result.success(
            BootstrapAuthorizationPayload(
                version = version,
                purpose = purpose,
                authorizationId = authId,
                storeCode = storeCode,
                branchId = branchId,
                terminalId = terminalId,
                deviceInstallationId = deviceInstallId,
                notBefore = notBefore,
                expiresAt = expiresAt,
                recoveryCommitmentSaltHex = commitmentSalt,
                recoveryCommitmentHashHex = commitmentHash
            )
        )
    }

    /**
     * Bootstrap/Provision Admin using Corporate Authority Signed Key and new admin PIN.
     */
    fun bootstrapWithSignedAuthorization(
        authorizationToken: String,
        newPin: String,
        expectedStoreCode: String,
        expectedBranchId: String,
        expectedTerminalId: String,
        expectedInstallationId: String,
        currentTimeMs: Long = System.currentTimeMillis()
    ): BootstrapResult {
        // The lockout and already-configured checks run before any token work, so these early
        // returns never touch the failure counter.
        if (isLockedOut()) {
            return BootstrapResult.LockedOut(getRemainingLockoutSeconds())
        }

        if (isPinConfigured()) {
            return BootstrapResult.AlreadyConfigured
        }

        // 1. Verify Signed Token
        val verifyResult = verifyAndParseSignedToken(authorizationToken, activePublicKeyBase64)
        if (verifyResult.isFailure) {
            // Every rejection from here through the commitment-size check goes through the
            // counter, so five bad tokens in a row lock bootstrap out.
            return recordFailedAttemptAndReturnBootstrapFailure(verifyResult.exceptionOrNull()?.message ?: "ใบอนุญาตไม่ถูกต้อง")
        }

        val payload = verifyResult.getOrThrow()

        // 2. Authorization Validation Checks
        if (payload.purpose != "ADMIN_BOOTSTRAP") {
            return recordFailedAttemptAndReturnBootstrapFailure("วัตถุประสงค์ของใบอนุญาตไม่ถูกต้อง (Purpose: ${payload.purpose})")
        }
        if (payload.version != 1) {
            return recordFailedAttemptAndReturnBootstrapFailure("เวอร์ชันของใบอนุญาตไม่รองรับ (Version: ${payload.version})")
        }
        if (payload.storeCode != expectedStoreCode) {
            return recordFailedAttemptAndReturnBootstrapFailure("รหัสร้านค้าไม่ตรงกับใบอนุญาต (Store mismatch: expected $expectedStoreCode, got ${payload.storeCode})")
        }
        if (payload.branchId != expectedBranchId) {
            return recordFailedAttemptAndReturnBootstrapFailure("รหัสสาขาไม่ตรงกับใบอนุญาต (Branch mismatch: expected $expectedBranchId, got ${payload.branchId})")
        }
        if (payload.terminalId != expectedTerminalId) {
            return recordFailedAttemptAndReturnBootstrapFailure("รหัสเทอร์มินัลไม่ตรงกับใบอนุญาต (Terminal mismatch: expected $expectedTerminalId, got ${payload.terminalId})")
        }
        if (payload.deviceInstallationId != expectedInstallationId) {
            return recordFailedAttemptAndReturnBootstrapFailure("รหัสเครื่องไม่ตรงกับใบอนุญาต (Device Installation ID mismatch)")
        }

        // 3. Clock Sanity (not_before <= now <= expires_at) + Tolerance
        if (payload.expiresAt <= payload.notBefore) {
            return recordFailedAttemptAndReturnBootstrapFailure("ช่วงเวลาของใบอนุญาตไม่ถูกต้อง (Invalid Validity Window)")
        }
        // With notBefore = T the token is accepted from T − 900,000 ms, and it stays accepted
        // until expiresAt + 900,000 ms.
        if (currentTimeMs < payload.notBefore - CLOCK_SKEW_TOLERANCE_MS) {
            return recordFailedAttemptAndReturnBootstrapFailure("ใบอนุญาตยังไม่ถึงเวลาเริ่มใช้งาน (Premature Authorization)")
        }
        if (currentTimeMs > payload.expiresAt + CLOCK_SKEW_TOLERANCE_MS) {
            return recordFailedAttemptAndReturnBootstrapFailure("ใบอนุญาตหมดอายุแล้ว (Expired Authorization)")
        }

        // 4. Monotonic Time Protection
        val lastRecordedTime = prefs.getLong(KEY_LAST_RECORDED_TIME_MS, 0L)
        // A stored 0 means no time has been recorded yet, so the check is skipped. Example: last =
        // 10,000,000 and now = 9,000,000, which is below 10,000,000 − 900,000 = 9,100,000, so the
        // token is rejected.
        if (lastRecordedTime > 0 && currentTimeMs < lastRecordedTime - CLOCK_ROLLBACK_TOLERANCE_MS) {
            return recordFailedAttemptAndReturnBootstrapFailure("ตรวจพบการปรับเวลาย้อนหลังของระบบ (System Clock Rollback Detected)")
        }

        // 5. Replay Prevention (authorization_id)
        val usedIds = prefs.getStringSet(KEY_USED_BOOTSTRAP_IDS, emptySet()) ?: emptySet()
        if (usedIds.contains(payload.authorizationId)) {
            return recordFailedAttemptAndReturnBootstrapFailure("ใบอนุญาตนี้เคยถูกใช้งานไปแล้ว (Replay Detected: ${payload.authorizationId})")
        }

        // A hex string of odd length throws inside hexToBytes; the exception becomes null here and
        // is rejected by the size check that follows.
        val saltBytes = try { hexToBytes(payload.recoveryCommitmentSaltHex) } catch(e: Exception) { null }
        val hashBytes = try { hexToBytes(payload.recoveryCommitmentHashHex) } catch(e: Exception) { null }
        if (saltBytes == null || saltBytes.size != SALT_BYTE_LENGTH || hashBytes == null || hashBytes.size != HASH_KEY_LENGTH_BITS / 8) {
            return recordFailedAttemptAndReturnBootstrapFailure("Recovery Commitment ในใบอนุญาตมีขนาดไม่ถูกต้อง")
        }

        // 6. Strong PIN Policy checks
        val cleanPin = newPin.trim()
        // The PIN checks run after all token checks and return WeakPin without counting a failure,
        // so the user can pick another PIN with the same token.
        if (!cleanPin.matches(Regex("^[0-9]{4,8}$"))) {
            return BootstrapResult.WeakPin("Admin PIN ต้องเป็นตัวเลขความยาว 4 ถึง 8 หลัก")
        }
        if (isWeakPin(cleanPin)) {
            return BootstrapResult.WeakPin("รหัส PIN คาดเดาง่ายเกินไป (ห้ามใช้เลขซ้ำ เลขเรียง หรือแพทเทิร์นทั่วไป)")
        }

        // 7. Success - Salt and Hash Admin PIN + Commit Metadata Atomically
        val pinSalt = ByteArray(SALT_BYTE_LENGTH)
        SecureRandom().nextBytes(pinSalt)
        val pinHash = hashWithSalt(cleanPin, pinSalt)

        // SharedPreferences does not allow changing the set it returned, so a new mutable copy
        // with the added id is written back instead.
        val updatedUsedIds = usedIds.toMutableSet().apply { add(payload.authorizationId) }

        // One editor and a synchronous commit write the PIN, the recovery commitment, the consumed
        // id, the timestamps and the cleared counter together, and the call reports whether the
        // disk write succeeded.
        val commitSuccess = prefs.edit()
            .putString(KEY_PIN_SALT, bytesToHex(pinSalt))
            .putString(KEY_PIN_HASH, bytesToHex(pinHash))
            // Lowercase Normalization for hex storage inside the signed token commitments
            .putString(KEY_RECOVERY_KEY_SALT, payload.recoveryCommitmentSaltHex.lowercase())
            .putString(KEY_RECOVERY_KEY_HASH, payload.recoveryCommitmentHashHex.lowercase())
            .putStringSet(KEY_USED_BOOTSTRAP_IDS, updatedUsedIds)
            .putString(KEY_BOOTSTRAP_AID, payload.authorizationId)
            .putLong(KEY_BOOTSTRAPPED_AT, currentTimeMs)
            .putLong(KEY_LAST_RECORDED_TIME_MS, maxOf(lastRecordedTime, currentTimeMs))
            .putInt(KEY_FAILED_ATTEMPTS, 0)
            .putLong(KEY_LOCKOUT_UNTIL, 0L)
            .commit()

        return if (commitSuccess) {
            BootstrapResult.Success
        } else {
            // Nothing has been written to the counter on this path, and remainingAttempts is a
            // fixed 0.
            BootstrapResult.FailedAuthorization(0, "บันทึกข้อมูลความปลอดภัยลงดิสก์ล้มเหลว (Commit Failed)")
        }
    }

    /**
     * Bootstrap/Provision Admin using Bootstrap Authorization Key and new admin PIN.
     * Fail-closed: only signed bootstrap tokens are accepted.
     */
    fun bootstrapInitialPin(
        bootstrapAuthKey: String,
        newPin: String
    ): BootstrapResult {
        if (isLockedOut()) {
            return BootstrapResult.LockedOut(getRemainingLockoutSeconds())
        }

        if (isPinConfigured()) {
            return BootstrapResult.AlreadyConfigured
        }

        val cleanKey = bootstrapAuthKey.trim()

        // Fail-closed for first-run without metadata: reject plain secret keys
        if (!cleanKey.contains(".")) {
            return recordFailedAttemptAndReturnBootstrapFailure("ต้องใช้ใบอนุญาต Signed Bootstrap Token ที่ลงนามโดย Corporate Authority (Fail-Closed: Unsigned Keys Rejected)")
        }

        // Route to verified signed token route
        val signedResult = verifyAndParseSignedToken(cleanKey, activePublicKeyBase64)
        return if (signedResult.isSuccess) {
            val payload = signedResult.getOrThrow()
            bootstrapWithSignedAuthorization(
                authorizationToken = cleanKey,
                newPin = newPin,
                expectedStoreCode = payload.storeCode,
                expectedBranchId = payload.branchId,
                expectedTerminalId = payload.terminalId,
                expectedInstallationId = payload.deviceInstallationId
            )
        } else {
            recordFailedAttemptAndReturnBootstrapFailure(signedResult.exceptionOrNull()?.message ?: "ลายเซ็นใบอนุญาตไม่ถูกต้อง")
        }
    }

    /**
     * Shared by the bootstrap and recovery paths. Example: a stored count of 3 becomes 4 and
     * returns FailedAuthorization(1, msg); a count of 4 becomes 5, which sets the lockout. apply()
     * writes asynchronously.
     */
    private fun recordFailedAttemptAndReturnBootstrapFailure(msg: String): BootstrapResult {
        val currentAttempts = prefs.getInt(KEY_FAILED_ATTEMPTS, 0) + 1
        if (currentAttempts >= MAX_FAILED_ATTEMPTS) {
            val lockoutTime = System.currentTimeMillis() + LOCKOUT_DURATION_MS
            prefs.edit()
                .putInt(KEY_FAILED_ATTEMPTS, currentAttempts)
                .putLong(KEY_LOCKOUT_UNTIL, lockoutTime)
                .apply()
            // Reports the full duration (300 seconds) rather than reading the stored timestamp
            // back.
            return BootstrapResult.LockedOut(LOCKOUT_DURATION_MS / 1000)
        } else {
            prefs.edit()
                .putInt(KEY_FAILED_ATTEMPTS, currentAttempts)
                .apply()
            return BootstrapResult.FailedAuthorization(MAX_FAILED_ATTEMPTS - currentAttempts, msg)
        }
    }

    /**
     * Reset an Admin PIN using a Recovery Key (Self-Service safe non-bootstrap path).
     */
    fun recoverAndResetPin(
        bootstrapAuthKey: String,
        newPin: String
    ): BootstrapResult {
        if (isLockedOut()) {
            return BootstrapResult.LockedOut(getRemainingLockoutSeconds())
        }

        // With no PIN stored, the same input field is treated as a signed bootstrap token instead
        // of a recovery key.
        if (!isPinConfigured()) {
            // Forward to first-run bootstrap
            return bootstrapInitialPin(bootstrapAuthKey, newPin)
        }

        val savedKeySalt = prefs.getString(KEY_RECOVERY_KEY_SALT, null)
        val savedKeyHash = prefs.getString(KEY_RECOVERY_KEY_HASH, null)

        if (savedKeySalt.isNullOrBlank() || savedKeyHash.isNullOrBlank()) {
            return BootstrapResult.FailedAuthorization(0, "ไม่พบข้อมูล Recovery Credential ในเครื่อง")
        }

        // The trimmed key is run through the same PBKDF2 as a PIN, so the token's commitment hash
        // must be that derivation of the key with the committed salt.
        val saltBytes = hexToBytes(savedKeySalt)
        val savedHashBytes = hexToBytes(savedKeyHash)
        val computedHashBytes = hashWithSalt(bootstrapAuthKey.trim(), saltBytes)

        // MessageDigest.isEqual compares the whole arrays and returns false on any length
        // difference; a mismatch counts toward lockout.
        if (!MessageDigest.isEqual(computedHashBytes, savedHashBytes)) {
            return recordFailedAttemptAndReturnBootstrapFailure("Bootstrap Authorization Key ไม่ถูกต้อง")
        }

        // Recovery key matched! Perform strong PIN checks
        val cleanPin = newPin.trim()
        if (!cleanPin.matches(Regex("^[0-9]{4,8}$"))) {
            return BootstrapResult.WeakPin("Admin PIN ต้องเป็นตัวเลขความยาว 4 ถึง 8 หลัก")
        }
        if (isWeakPin(cleanPin)) {
            return BootstrapResult.WeakPin("รหัส PIN คาดเดาง่ายเกินไป (ห้ามใช้เลขซ้ำ เลขเรียง หรือแพทเทิร์นทั่วไป)")
        }

        // Salt and Hash new PIN
        val pinSalt = ByteArray(SALT_BYTE_LENGTH)
        SecureRandom().nextBytes(pinSalt)
        val pinHash = hashWithSalt(cleanPin, pinSalt)

        // Only the PIN and the lockout state change; the recovery salt and hash stay, so the same
        // recovery key keeps working for later resets.
        prefs.edit()
            .putString(KEY_PIN_SALT, bytesToHex(pinSalt))
            .putString(KEY_PIN_HASH, bytesToHex(pinHash))
            .putInt(KEY_FAILED_ATTEMPTS, 0)
            .putLong(KEY_LOCKOUT_UNTIL, 0L)
            .apply()

        return BootstrapResult.Success
    }

    /**
     * Verifies user PIN.
     */
    fun verifyPin(pin: String): PinVerificationResult {
        if (isLockedOut()) {
            return PinVerificationResult.LockedOut(getRemainingLockoutSeconds())
        }

        if (!isPinConfigured()) {
            return PinVerificationResult.NotConfigured
        }

        val savedSaltHex = prefs.getString(KEY_PIN_SALT, null)
        val savedHashHex = prefs.getString(KEY_PIN_HASH, null)

        if (savedSaltHex.isNullOrBlank() || savedHashHex.isNullOrBlank()) {
            return PinVerificationResult.NotConfigured
        }

        val saltBytes = hexToBytes(savedSaltHex)
        val savedHashBytes = hexToBytes(savedHashHex)
        // Trimmed the same way the PIN was trimmed when it was stored, so surrounding spaces do
        // not cause a mismatch.
        val computedHashBytes = hashWithSalt(pin.trim(), saltBytes)

        // Secure constant-time comparison to block side-channel attacks
        if (MessageDigest.isEqual(computedHashBytes, savedHashBytes)) {
            // Success! Reset failed attempts
            prefs.edit()
                .putInt(KEY_FAILED_ATTEMPTS, 0)
                .putLong(KEY_LOCKOUT_UNTIL, 0L)
                .apply()
            return PinVerificationResult.Success
        } else {
            // Failed!
            val currentAttempts = prefs.getInt(KEY_FAILED_ATTEMPTS, 0) + 1
            if (currentAttempts >= MAX_FAILED_ATTEMPTS) {
                val lockoutTime = System.currentTimeMillis() + LOCKOUT_DURATION_MS
                prefs.edit()
                    .putInt(KEY_FAILED_ATTEMPTS, currentAttempts)
                    .putLong(KEY_LOCKOUT_UNTIL, lockoutTime)
                    .apply()
                return PinVerificationResult.LockedOut(LOCKOUT_DURATION_MS / 1000)
            } else {
                prefs.edit()
                    .putInt(KEY_FAILED_ATTEMPTS, currentAttempts)
                    .apply()
                return PinVerificationResult.Failed(MAX_FAILED_ATTEMPTS - currentAttempts)
            }
        }
    }

    /**
     * Forces lockout duration reset (for unit testing or development tools).
     */
    fun resetLockoutForTesting() {
        // Clears the counter and the lockout, leaving PIN and recovery data as they are.
        prefs.edit()
            .putInt(KEY_FAILED_ATTEMPTS, 0)
            .putLong(KEY_LOCKOUT_UNTIL, 0L)
            .apply()
    }

    /**
     * Direct method to setup PIN for development mode testing/simulator.
     */
    fun setPinForTesting(pin: String) {
        // Stores whatever trimmed PIN it is given, with no format, weak-PIN, lockout or configured
        // check, and commits synchronously.
        val pinSalt = ByteArray(SALT_BYTE_LENGTH)
        SecureRandom().nextBytes(pinSalt)
        val pinHash = hashWithSalt(pin.trim(), pinSalt)
        prefs.edit()
            .putString(KEY_PIN_SALT, bytesToHex(pinSalt))
            .putString(KEY_PIN_HASH, bytesToHex(pinHash))
            .putInt(KEY_FAILED_ATTEMPTS, 0)
            .putLong(KEY_LOCKOUT_UNTIL, 0L)
            .commit()
    }

    /**
     * Hashes input text combined with salt bytes using PBKDF2WithHmacSHA256.
     */
    internal fun hashWithSalt(input: String, salt: ByteArray): ByteArray {
        // Only NoSuchAlgorithmException switches to the fallback; any other exception from key
        // derivation reaches the caller.
        return try {
            val spec = javax.crypto.spec.PBEKeySpec(
                input.toCharArray(),
                salt,
                PBKDF2_ITERATIONS,
                HASH_KEY_LENGTH_BITS
            )
            val factory = javax.crypto.SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
            factory.generateSecret(spec).encoded
        } catch (e: java.security.NoSuchAlgorithmException) {
            // Fallback to manual pure Java PBKDF2WithHmacSHA256 if SecretKeyFactory fails
            pbkdf2HmacSha256Fallback(input, salt, PBKDF2_ITERATIONS, HASH_KEY_LENGTH_BITS / 8)
        }
    }

    /**
     * Computes PBKDF2 with HmacSHA256, keyed by the password's UTF-8 bytes. With the 32-byte
     * default and HmacSHA256's 32-byte output, blocks = (32 + 31) / 32 = 1.
     */
    internal fun pbkdf2HmacSha256Fallback(
        password: String,
        salt: ByteArray,
        iterations: Int = PBKDF2_ITERATIONS,
        derivedKeyLengthBytes: Int = 32
    ): ByteArray {
        val mac = javax.crypto.Mac.getInstance("HmacSHA256")
        val signingKey = javax.crypto.spec.SecretKeySpec(password.toByteArray(Charsets.UTF_8), "HmacSHA256")
        mac.init(signingKey)

        val blocks = (derivedKeyLengthBytes + mac.macLength - 1) / mac.macLength
        val result = ByteArray(derivedKeyLengthBytes)
        var derivedKeyOffset = 0

        for (blockIndex in 1..blocks) {
            // U_1 = PRF(Password, Salt || i)
            val blockIndexBytes = ByteArray(4)
            // The block index is written big-endian, so block 1 becomes the bytes 00 00 00 01
            // appended after the salt.
            blockIndexBytes[0] = ((blockIndex ushr 24) and 0xFF).toByte()
            blockIndexBytes[1] = ((blockIndex ushr 16) and 0xFF).toByte()
            blockIndexBytes[2] = ((blockIndex ushr 8) and 0xFF).toByte()
            blockIndexBytes[3] = (blockIndex and 0xFF).toByte()

            val saltAndIndex = ByteArray(salt.size + 4)
            System.arraycopy(salt, 0, saltAndIndex, 0, salt.size)
            System.arraycopy(blockIndexBytes, 0, saltAndIndex, salt.size, 4)

            // The first value is the HMAC of salt plus index, and each later value is the HMAC of
            // the previous one, XORed into the block. With iterations = 1 the inner loop range
            // 2..1 is empty and the block is just the first HMAC.
            var u = mac.doFinal(saltAndIndex)
            var blockResult = u.copyOf()

            // U_2 to U_c
            for (i in 2..iterations) {
                u = mac.doFinal(u)
                for (j in blockResult.indices) {
                    blockResult[j] = (blockResult[j].toInt() xor u[j].toInt()).toByte()
                }
            }

            // Append to final derived key
            val bytesToCopy = minOf(blockResult.size, derivedKeyLengthBytes - derivedKeyOffset)
            System.arraycopy(blockResult, 0, result, derivedKeyOffset, bytesToCopy)
            derivedKeyOffset += bytesToCopy
        }

        return result
    }

    private fun bytesToHex(bytes: ByteArray): String {
        val sb = StringBuilder(bytes.size * 2)
        for (b in bytes) {
            // %02x on a Byte prints its unsigned value, so -1 becomes "ff"; the output is
            // lowercase, matching how recovery hex is stored.
            sb.append(String.format("%02x", b))
        }
        return sb.toString()
    }

    private fun hexToBytes(hex: String): ByteArray {
        val len = hex.length
        val data = ByteArray(len / 2)
        var i = 0
        while (i < len) {
            // Reads two characters per byte, for example "0aff" becomes [0x0a, -1]; an odd-length
            // string throws on the final pair.
            data[i / 2] = ((Character.digit(hex[i], 16) shl 4) + Character.digit(hex[i + 1], 16)).toByte()
            i += 2
        }
        return data
    }

    /**
     * Sets the admin PIN directly after an external store authorization.
     * Checks the digits-only format, salts and hashes the PIN, and resets lockout.
     */
    fun setPinFromCloudOrStoreAuth(newPin: String): Boolean {
        // Checks only the digits-only 4 to 8 format, then overwrites any existing PIN. Recovery
        // data and used ids stay as they are, and the result of commit() is returned.
        val cleanPin = newPin.trim()
        if (!cleanPin.matches(Regex("^[0-9]{4,8}$"))) {
            return false
        }
        val pinSalt = ByteArray(SALT_BYTE_LENGTH)
        SecureRandom().nextBytes(pinSalt)
        val pinHash = hashWithSalt(cleanPin, pinSalt)

        return prefs.edit()
            .putString(KEY_PIN_SALT, bytesToHex(pinSalt))
            .putString(KEY_PIN_HASH, bytesToHex(pinHash))
            .putInt(KEY_FAILED_ATTEMPTS, 0)
            .putLong(KEY_LOCKOUT_UNTIL, 0L)
            .commit()
    }
}
