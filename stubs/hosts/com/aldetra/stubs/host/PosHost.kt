/*
 * The host's part (test source, never packed into the app): what Android and the shop's devices give
 * the app. Starts the stand-ins — the backend, the Sunmi print service and an ESC/POS network printer —
 * points the app's settings at them, and launches MainActivity under Robolectric as the launcher would.
 * Robolectric has already created AldetraApp (the manifest's application) when this runs. Used by the
 * tests and by AppStart (the README's start command).
 */
package com.aldetra.stubs.host

import android.content.Context
import com.aldetra.pos.AldetraApp
import com.aldetra.pos.data.sync.CloudSyncContract
import com.aldetra.pos.printer.EscPosNetworkPrinterHelper
import com.aldetra.pos.printer.MenuTranslationCatalog
import com.aldetra.pos.ui.MainActivity
import com.aldetra.stubs.backend.BackendStandIn
import com.aldetra.stubs.printer.StubEscPosPrinter
import com.aldetra.stubs.printer.StubSunmiPrintService
import kotlinx.coroutines.runBlocking
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowLooper

class PosHost : AutoCloseable {
    val app = RuntimeEnvironment.getApplication() as AldetraApp
    val backend = BackendStandIn().also { it.start(); it.pointClientHere() }
    val sunmi = StubSunmiPrintService().handInFor(app)
    val networkPrinter = StubEscPosPrinter()

    // The store's bill defaults live in a process-wide object, which outlives one run of the app here.
    private val billDefaults = with(MenuTranslationCatalog) {
        Triple(defaultVatEnabled, defaultServiceChargeEnabled, defaultServiceChargePercent)
    }

    init {
        app.getSharedPreferences("aldetra_ip_printer_prefs", Context.MODE_PRIVATE).edit()
            .putString(EscPosNetworkPrinterHelper.PREF_IP_ADDRESS, networkPrinter.host)
            .putInt(EscPosNetworkPrinterHelper.PREF_PORT, networkPrinter.port)
            .putBoolean(EscPosNetworkPrinterHelper.PREF_ENABLED, true)
            .commit()
    }

    /** Binds this terminal to the seed store, as the store's portal and the installer would, keeping the token where the app reads it. */
    fun bindTerminal(): String = runBlocking {
        val identity = app.deviceIdentityManager
        val token = backend.bindInstallation(identity.installationId)
        val terminal = backend.terminals().first { it.installationId == identity.installationId }
        identity.updateConfiguration(terminal.storeCode, terminal.branchId, terminal.terminalId.ifBlank { identity.terminalId }, isActive = true)
        identity.setTerminalTokenDurable(token)
        token
    }

    /** Starts MainActivity through create, start, resume and its first layout. */
    fun launch(): ActivityController<MainActivity> = Robolectric.buildActivity(MainActivity::class.java).setup()

    /** Lets the app's background work and the main looper settle (network calls run on IO threads). */
    fun settle(rounds: Int = 20, pauseMs: Long = 50) {
        repeat(rounds) {
            ShadowLooper.idleMainLooper()
            Thread.sleep(pauseMs)
        }
        ShadowLooper.idleMainLooper()
    }

    override fun close() {
        with(MenuTranslationCatalog) {
            defaultVatEnabled = billDefaults.first
            defaultServiceChargeEnabled = billDefaults.second
            defaultServiceChargePercent = billDefaults.third
        }
        System.clearProperty(CloudSyncContract.PROP_BASE_URL)
        backend.stop()
        networkPrinter.close()
    }
}
