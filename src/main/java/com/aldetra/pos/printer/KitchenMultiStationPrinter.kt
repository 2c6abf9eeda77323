/*
 * Sends one kitchen order to a separate network printer for each station. For every entry in the
 * map, it reads the station's enabled flag, mode, IP and port from the network helper. It renders
 * a payload holding only that station's items, station name included, and prints it to that
 * address. Stations are handled one after another in map order, so a slow printer delays the ones
 * after it. Failures are logged and shown as a toast, but they never stop the loop and never reach
 * the caller.
 */
package com.aldetra.pos.printer

import android.os.Handler
import android.os.Looper
import android.util.Log
import android.widget.Toast

import com.aldetra.pos.data.model.CartItem
import com.aldetra.pos.data.model.Order
import kotlin.coroutines.cancellation.CancellationException

// Sends each station's items to its own kitchen printer when the station is enabled and set to an IP mode
class KitchenMultiStationPrinter(
    private val itemsByStation: Map<EscPosNetworkPrinterHelper.KitchenStation, List<CartItem>>,
    private val networkHelper: EscPosNetworkPrinterHelper,
    private val order: Order,
    private val jobId: String,
    private val claimId: String,
    private val isReprint: Boolean,
    private val reprintCount: Int,
    private val round: Int,
    private val helper: SunmiPrinterHelper
) {
    suspend operator fun invoke() {
        for ((station, itemsToPrint) in itemsByStation) {
            if (!networkHelper.isStationEnabled(station)) continue
            val mode = networkHelper.getStationMode(station)
            val ip = networkHelper.getStationIp(station)
            val port = networkHelper.getStationPort(station)
            // Both tests must pass: an "IP" station with a blank IP is skipped, and so is any mode
            // other than "IP" or "DEFAULT_IP", whatever its IP.
            if ((mode != "IP" && mode != "DEFAULT_IP") || ip.isBlank()) continue

            try {
                val stationPayload = ReceiptRenderer.buildKitchenTicketPayload(
                    order, jobId, claimId, isReprint, reprintCount, round, itemsToPrint, station.thaiName
                )

                // Print directly to the station's address
                val printResult = networkHelper.printKitchenTicket(stationPayload, ip, port)
                printResult.exceptionOrNull()?.let {
                    Log.e(helper.TAG, "Multi-station print failed for ${station.thaiName} at $ip:$port", it)
                    // The toast is posted to the main looper because this suspend function may run
                    // off the UI thread.
                    Handler(Looper.getMainLooper()).post {
                        Toast.makeText(helper.context, "⚠️ เครื่องพิมพ์ครัว (${station.thaiName} $ip) ไม่ตอบสนอง: ${it.message}", Toast.LENGTH_LONG).show()
                    }
                }
            } catch (t: Throwable) {
                // Rethrowing keeps coroutine cancellation working; any other throwable is logged
                // and the loop moves on to the next station.
                if (t is CancellationException) throw t
                Log.e(helper.TAG, "Failed multi-station print to $ip", t)
            }
        }
    }
}
