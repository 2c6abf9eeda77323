package com.aldetra.pos.data.sync

import android.content.Context
import com.aldetra.pos.BuildConfig
import java.net.URL
import org.json.JSONObject

// Cloud sync service. Its nested data types cover the bound terminal context, cashier, POS
// configuration sync result and CRM coupon; its companion guards test and staging network access.
class CloudSyncService(
    context: Context,
    private val connector: CloudSyncConnector = HttpCloudSyncConnector(),
    private val terminalAuthenticator: CloudTerminalAuthenticator = ManualPairingTerminalAuthenticator(),
    private val deviceManagement: DeviceManagementRepository,
    private val telemetry: CloudSyncTelemetry = object : CloudSyncTelemetry {},
    autoStart: Boolean = true
) {
    companion object {
        /**
         * Falls back to the exception's class name when it has no message.
         */
        fun formatStagingEndpointUnavailableMessage(
            endpointUrl: String,
            error: Throwable
        ): String =
            "Fail-Closed: Local/Staging Endpoint ($endpointUrl) ยังไม่พร้อมใช้งานหรือไม่ได้เปิดการเชื่อมต่อ" +
                " Loopback — ระงับการส่งข้อมูลและไม่เชื่อมต่อไปยัง Production (${error.message ?: error.javaClass.simpleName})"

        fun assertStagingAndTestNetworkIsolation(targetUrl: String) {
            // Outside staging builds and test runs, this returns without checking anything.
            if (!isStagingOrTestIsolationEnforced()) return
            // An unparseable URL leaves scheme and host empty, and empty values are never allowed,
            // so bad input throws instead of passing through.
            val parsed = try {
                URL(targetUrl)
            } catch (_: Exception) {
                null
            }
            val scheme = parsed?.protocol?.lowercase().orEmpty()
            val host = parsed?.host?.lowercase()?.trim().orEmpty()
            // Manual LAN builds allow one extra private address besides loopback.
            val allowedLoopbackHosts = if (BuildConfig.IS_MANUAL_LAN_BUILD)
                setOf("127.0.0.1", "localhost", "192.168.1.220")
            else
                setOf("127.0.0.1", "localhost")
            val isAllowed = scheme in setOf("http", "https") && host in allowedLoopbackHosts
            if (!isAllowed) {
                throw SecurityException(
                    "Production Sync Guard (Fail-Closed) - CRITICAL SECURITY VIOLATION: Staging APK / Automated test runner blocked live network connection to non-loopback destination " +
                        "($targetUrl). Allowed hosts: $allowedLoopbackHosts. Standard builds and tests must use MockWebServer or isolated local test services on loopback (127.0.0.1) only."
                )
            }
        }

        @androidx.annotation.VisibleForTesting
        @Volatile
        var simulateNonJUnitDeviceRuntimeForTesting: Boolean = false

        /**
         * True when JUnit or Robolectric classes can be loaded at runtime. The testing flag forces
         * false so device-only paths can run under a JVM test.
         */
        fun isTestEnvironment(): Boolean {
            // Force-toggle for negative-path device guard tests
            if (simulateNonJUnitDeviceRuntimeForTesting) return false

            return try {
                Class.forName("org.junit.Test")
                true
            } catch (_: Throwable) {
                // Fall back to Robolectric check if present
                try {
                    Class.forName("org.robolectric.Robolectric")
                    true
                } catch (_: Throwable) {
                    false
                }
            }
        }

        fun isStagingOrTestIsolationEnforced(): Boolean {
            val isLapfreeStaging = BuildConfig.IS_STAGING_ISOLATED_BUILD
            // Either a ".test" application id or a test classpath is enough on its own to turn the
            // guard on.
            val isInstrumentedTest = BuildConfig.APPLICATION_ID.endsWith(".test") || isTestEnvironment()
            return isLapfreeStaging || isInstrumentedTest
        }
    }

    private data class BoundTerminalContext(
        val storeCode: String,
        val branchId: String,
        val terminalId: String,
        val installationId: String,
        val terminalToken: String,
    )

    data class CashierDto(
        val id: String,
        val name: String,
        val nickname: String = "",
        val pinCode: String = "1234",
    )

    data class CloudPosConfigSyncResult(
        val posConfig: JSONObject?,
        val pendingCommand: String?,
        val storeCode: String,
        val branchId: String,
    )

    data class CrmCouponInfo(
        val code: String,
        val name: String,
        val detail: String,
        val expiresAt: String,
        val discount: Double,
        val rewardType: String,
    )

}
