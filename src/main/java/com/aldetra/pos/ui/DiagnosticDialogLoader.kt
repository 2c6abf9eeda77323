/*
 * Gathers three diagnostic values in order: the local order count, the number of unresolved
 * print-job journals and the backend health check. Each read is guarded on its own, so one failure
 * does not stop the others. After all three finish, it switches to the main dispatcher and passes
 * them, with their text views, to showDiagnosticResults.
 */
package com.aldetra.pos.ui

import android.widget.TextView
import com.aldetra.pos.AldetraApp
import kotlinx.coroutines.withContext

class DiagnosticDialogLoader(
    private val app: AldetraApp,
    private val tvOrderCount: TextView,
    private val tvPrintJobs: TextView,
    private val tvBackendStatus: TextView,
    private val activity: MainActivity
) {
    suspend fun run() {
        // A failed read becomes -1, which stays separate from a real count of zero.
        val orderCount = try {
            app.database.orderDao().getOrderCount()
        } catch (e: Exception) {
            -1
        }
        val pendingPrint = try {
            app.database.orderDao().getUnresolvedPrintJobJournals().size
        } catch (e: Exception) {
            -1
        }
        // Exceptions become Result.failure, so a thrown error and a returned failure reach the
        // display the same way.
        val healthResult = try {
            app.cloudSyncService.checkHealth()
        } catch (e: Exception) {
            Result.failure(e)
        }
        withContext(kotlinx.coroutines.Dispatchers.Main) {
            showDiagnosticResults(
                tvOrderCount, orderCount,
                tvPrintJobs, pendingPrint,
                healthResult, tvBackendStatus,
                activity
            )
        }
    }
}
