package com.aldetra.pos.data.sync

import android.content.Context
import android.util.Log
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * Remembers locally settled orders whose settlement still has to reach the cloud.
 *
 * [flushQueue] replays the queued settlements against the server.
 *
 * Storage is a single JSON array in SharedPreferences.
 */
object PendingSettlementQueue {

    private const val TAG = "PendingSettlementQueue"
    private const val PREF_NAME = "aldetra_pending_settlements_queue"
    private const val KEY_ITEMS = "pending_items_json"

    // Ensures we never interleave edits to the JSON blob across threads.
    private val queueLock = Any()
    // Prevents two concurrent flush operations from double-processing the same entries.
    private val flushMutex = Mutex()

    /** Adds (or replaces) a pending settlement for the item's order id. Latest settlement wins. */
    fun enqueue(context: Context, item: PendingSettlement) {
        synchronized(queueLock) {
            val all = loadAllLocked(context)
            // The match is exact, so an id differing only in case is kept as a separate entry. The
            // new item goes to the end of the list.
            all.removeAll { it.orderId == item.orderId }
            all.add(item)
            saveAllLocked(context, all)
        }
    }

    /** Removes an entry from the queue. */
    fun remove(context: Context, orderId: String) {
        synchronized(queueLock) {
            val all = loadAllLocked(context)
            val changed = all.removeAll { it.orderId == orderId }
            if (changed) {
                saveAllLocked(context, all)
            }
        }
    }

    private fun removeEntry(context: Context, entry: PendingSettlement) {
        synchronized(queueLock) {
            val all = loadAllLocked(context)
            if (all.remove(entry)) saveAllLocked(context, all)
        }
    }

    /** True when the given order id has a queued settlement awaiting cloud sync. */
    fun isPending(context: Context, orderId: String): Boolean {
        if (orderId.isBlank()) return false
        synchronized(queueLock) {
            // Unlike enqueue and remove, this match ignores case.
            return loadAllLocked(context).any { it.orderId.equals(orderId, ignoreCase = true) }
        }
    }

    fun pendingCount(context: Context): Int {
        synchronized(queueLock) {
            return loadAllLocked(context).size
        }
    }

    /**
     * Replays pending settlements against the cloud:
     * - Entries older than a week are dropped without a call.
     * - Successful settlements are removed and counted.
     * - `HTTP 404`, `HTTP 409` or "already paid" errors remove and count the entry.
     * - `HTTP 400` removes and counts the entry once it is older than an hour.
     * - Other failures are retried up to [maxAttemptsPerItem] times and the entry stays queued.
     *
     * Returns the number of entries removed after a server response.
     */
    suspend fun flushQueue(
        context: Context,
        cloudSyncService: CloudSyncService,
        maxAttemptsPerItem: Int = 3
    ): Int = withContext(Dispatchers.IO) {
        // Held for the whole flush so a second caller waits instead of replaying the same
        // snapshot. It is released in the finally block, including on the early return for an
        // empty queue.
        flushMutex.lock()
        try {
            val snapshot: List<PendingSettlement>
            synchronized(queueLock) {
                // The snapshot is copied under the lock and the lock is then released, so enqueue
                // and remove can run while network calls are in flight.
                snapshot = loadAllLocked(context).toList()
            }
            if (snapshot.isEmpty()) return@withContext 0

            val now = System.currentTimeMillis()
            // Garbage-collect entries that have been stuck for too long to avoid unbounded growth.
            val weekMs = 7L * 24 * 60 * 60 * 1000
            var successCount = 0

            for (entry in snapshot) {
                // Drop very old entries (never successfully posted in a week).
                if (now - entry.createdAtMs > weekMs) {
                    // Week-old drops are not added to the returned count.
                    remove(context, entry.orderId)
                    continue
                }

                // With zero or negative attempts, no calls are made and entries stay queued until
                // they age out.
                if (maxAttemptsPerItem < 1) continue

                var attempt = 1
                var finalDrop = false
                while (attempt <= maxAttemptsPerItem) {
                    try {
                        val result = cloudSyncService.settleOrderOnServer(
                            orderId = entry.orderId,
                            method = entry.method,
                            amountSatang = entry.amountSatang,
                            subtotalSatang = entry.subtotalSatang,
                            serviceChargeSatang = entry.serviceChargeSatang,
                            vatSatang = entry.vatSatang,
                            tableNumber = entry.tableNumber
                        )
                        if (result.isSuccess) {
                            finalDrop = true
                            break
                        }
                        val err = result.exceptionOrNull()
                        val msg = err?.message ?: ""
                        // Treat HTTP 400 as authoritative rejection only when the entry is older than an hour.
                        val authoritativeReject = msg.contains("HTTP 400") && (now - entry.createdAtMs > 60 * 60 * 1000)
                        val notOnServer = msg.contains("HTTP 404")
                        // Order already settled on server.
                        val conflictOnServer = msg.contains("HTTP 409") || msg.contains("already paid", ignoreCase = true)

                        // Errors are classified only by substrings of the exception message, so
                        // changes to message wording in CloudSyncService alter this outcome.
                        if (notOnServer || conflictOnServer) {
                            finalDrop = true
                            break
                        }
                        if (authoritativeReject) {
                            finalDrop = true
                            break
                        }
                    } catch (e: CancellationException) {
                        throw e
                    } catch (e: Throwable) {
                        // Thrown exceptions are logged and retried the same way as failed results.
                        Log.w(TAG, "Attempt $attempt failed for order ${entry.orderId}: ${e.message}")
                    }
                    // No delay follows the last attempt. With the default of 3 attempts, waits are
                    // 1.5 s and then 3 s, so 4.5 s at most per entry.
                    if (attempt == maxAttemptsPerItem) break
                    // Gentle back-off between retries so we don't hammer the server.
                    delay(1500L * attempt)
                    attempt++
                }

                if (finalDrop) {
                    removeEntry(context, entry)
                    successCount++
                }
            }
            successCount
        } finally {
            flushMutex.unlock()
        }
    }

    // --- Persistence helpers (caller must hold [queueLock]) ---

    private fun loadAllLocked(context: Context): MutableList<PendingSettlement> {
        val prefs = context.applicationContext.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
        val raw = prefs.getString(KEY_ITEMS, "[]") ?: "[]"
        val list = mutableListOf<PendingSettlement>()
        try {
            val arr = JSONArray(raw)
            for (i in 0 until arr.length()) {
                val obj = arr.optJSONObject(i) ?: continue
                val orderId = obj.optString("orderId", "").trim()
                // Entries without an id are skipped, so the next save drops them from storage.
                if (orderId.isBlank()) continue
                val method = obj.optString("method", "CASH")
                val amount = obj.optLong("amountSatang", 0L)
                val subtotal = if (obj.has("subtotalSatang") && !obj.isNull("subtotalSatang")) obj.optLong("subtotalSatang") else null
                val service = if (obj.has("serviceChargeSatang") && !obj.isNull("serviceChargeSatang")) obj.optLong("serviceChargeSatang") else null
                val vat = if (obj.has("vatSatang") && !obj.isNull("vatSatang")) obj.optLong("vatSatang") else null
                val tableNumber = obj.optString("tableNumber", "").takeIf { it.isNotBlank() }
                // A record without createdAtMs gets the current time on every load.
                val createdAt = obj.optLong("createdAtMs", System.currentTimeMillis())
                list.add(
                    PendingSettlement(
                        orderId = orderId,
                        method = method,
                        amountSatang = amount,
                        subtotalSatang = subtotal,
                        serviceChargeSatang = service,
                        vatSatang = vat,
                        tableNumber = tableNumber,
                        createdAtMs = createdAt
                    )
                )
            }
        } catch (e: Throwable) {
            // On a parse error the list keeps the entries read before the failure, and the next
            // save writes only those.
            Log.e(TAG, "Failed to parse pending settlements", e)
        }
        return list
    }

    private fun saveAllLocked(context: Context, all: List<PendingSettlement>) {
        val arr = JSONArray()
        for (item in all) {
            val obj = JSONObject()
            obj.put("orderId", item.orderId)
            obj.put("method", item.method)
            obj.put("amountSatang", item.amountSatang)
            // Null fields and a blank table number are omitted, and the loader reads absent keys
            // back as null.
            item.subtotalSatang?.let { obj.put("subtotalSatang", it) }
            item.serviceChargeSatang?.let { obj.put("serviceChargeSatang", it) }
            item.vatSatang?.let { obj.put("vatSatang", it) }
            if (!item.tableNumber.isNullOrBlank()) obj.put("tableNumber", item.tableNumber)
            obj.put("createdAtMs", item.createdAtMs)
            arr.put(obj)
        }
        // commit writes synchronously, so the new value is stored before queueLock is released.
        context.applicationContext.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
            .edit()
            .putString(KEY_ITEMS, arr.toString())
            .commit()
    }

    /**
     * Minimal value object used by the queue.
     */
    data class PendingSettlement(
        val orderId: String,
        val method: String,
        val amountSatang: Long,
        val subtotalSatang: Long?,
        val serviceChargeSatang: Long?,
        val vatSatang: Long?,
        val tableNumber: String?,
        val createdAtMs: Long = System.currentTimeMillis()
    )
}
