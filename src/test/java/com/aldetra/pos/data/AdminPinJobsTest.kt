/*
 * Runs AdminAuthManager against the preferences of the Robolectric application. Each test starts
 * with no PIN set. One path sets a PIN from the store login, checks it, then counts down wrong
 * entries to a lockout that a new instance still sees. The other tests show that weak or badly
 * formed PINs and bad bootstrap tokens leave no PIN configured.
 */
package com.aldetra.pos.data

import com.aldetra.pos.data.local.security.AdminAuthManager
import com.aldetra.pos.data.local.security.AdminAuthManager.BootstrapResult
import com.aldetra.pos.data.local.security.AdminAuthManager.PinVerificationResult
import java.util.Base64
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Admin PIN kept in the app's preferences: set from the store login, verified, locked out; bootstrap tokens checked against the given key. */
@RunWith(RobolectricTestRunner::class)
class AdminPinJobsTest {
    private val auth = AdminAuthManager(RuntimeEnvironment.getApplication())

    @Test
    fun pinFromStoreLoginVerifiesAndFiveWrongEntriesLockOut() {
        assertEquals(PinVerificationResult.NotConfigured, auth.verifyPin("482916"))
        assertTrue(auth.setPinFromCloudOrStoreAuth("482916"))
        // Surrounding spaces are trimmed before the check.
        assertEquals(PinVerificationResult.Success, auth.verifyPin(" 482916 "))

        val wrong = (1..5).map { auth.verifyPin("000111") }
        // The four failures report 4, 3, 2 and 1 attempts left; the fifth wrong entry locks the
        // PIN out.
        assertEquals((4 downTo 1).map { PinVerificationResult.Failed(it) }, wrong.take(4))
        assertTrue(wrong.last() is PinVerificationResult.LockedOut)
        // While locked out, even the right PIN is refused.
        assertTrue(auth.verifyPin("482916") is PinVerificationResult.LockedOut)
        // The lockout is kept in preferences, so a new manager instance still reports it.
        assertTrue(AdminAuthManager(RuntimeEnvironment.getApplication()).isLockedOut())
    }

    @Test
    fun weakOrMalformedPinsAreRefused() {
        assertTrue(listOf("1234", "1111", "98765", "123").all { auth.isWeakPin(it) })
        assertFalse(auth.isWeakPin("482916"))
        // A PIN with letters is refused and nothing gets stored.
        assertFalse(auth.setPinFromCloudOrStoreAuth("12ab"))
        assertFalse(auth.isPinConfigured())
    }

    @Test
    fun forgedOrUnsignedBootstrapTokensAreRefused() {
        val enc = Base64.getUrlEncoder().withoutPadding()
        val payload = JSONObject().put("version", 1).put("purpose", "ADMIN_BOOTSTRAP").put("authorization_id", "a-1")
            .put("recovery_commitment_salt", "0".repeat(32)).put("recovery_commitment_hash", "0".repeat(64))
        // The token is the URL-safe Base64 of a JSON payload, a dot, then a 72-byte signature part
        // that was not made with the device's key.
        val forged = enc.encodeToString(payload.toString().toByteArray()) + "." + enc.encodeToString(ByteArray(72) { 7 })

        val signed = auth.bootstrapInitialPin(forged, "482916")
        val unsigned = auth.bootstrapInitialPin("aldetra-provision-secret-key-2026", "482916")

        assertTrue(signed is BootstrapResult.FailedAuthorization)
        // After these two refusals the result reports 3 attempts left, and no PIN has been set.
        assertEquals(3, (unsigned as BootstrapResult.FailedAuthorization).remainingAttempts)
        assertFalse(auth.isPinConfigured())
    }
}
