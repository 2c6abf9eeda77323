/*
 * Defines the fixed contract between the POS terminal and its cloud backend: the base address and
 * endpoint paths that requests are built from, the header names, the key names for terminal rebind
 * state, and the retry backoff schedule. The data classes are the shapes exchanged on the wire.
 * OrderSyncPayload is built from a local Order by createPayloadFromOrder and sent out, while the
 * print-job classes describe the results of claim, report and manual-recovery calls. Every satang
 * amount is held as a Long.
 */
package com.aldetra.pos.data.sync

import com.aldetra.pos.data.model.Order

object CloudSyncContract {
    // Base URL only; endpoint paths are appended to it.
    const val STAGING_LOCAL_BASE_URL = "http://127.0.0.1:18080"
    /**
     * Every endpoint path starts with "/", so the base URL must not end with one or requests get a
     * double slash. The system property PROP_BASE_URL, when set, replaces it for every backend call
     * (tests and the app's start point it at the loopback stand-in).
     */
    val BASE_URL: String get() = System.getProperty(PROP_BASE_URL) ?: "https://api.sample-pos.example"
    /**
     * BASE_URL reads this property on every access, so setting it at runtime changes the target of
     * later requests without rebuilding anything.
     */
    const val PROP_BASE_URL = "aldetra.api.base_url"

    const val CURRENT_API_VERSION = "v1"

    const val HEADER_TERMINAL_TOKEN = "X-Terminal-Token"
    const val HEADER_IDEMPOTENCY_KEY = "X-Idempotency-Key"
    const val HEADER_ADMIN_PROVISIONING_KEY = "X-Admin-Provisioning-Key"

    const val ENDPOINT_HEALTH = "/api/v1/health/"
    const val ENDPOINT_REGISTER = "/api/v1/terminals/register/"
    const val ENDPOINT_REBIND = "/api/v1/terminals/rebind/"
    const val ENDPOINT_REVOKE = "/api/v1/terminals/revoke/"
    const val ENDPOINT_MENU = "/api/v1/menu/sync/"
    const val ENDPOINT_ORDERS_UNPAID = "/api/v1/orders/unpaid/"
    const val ENDPOINT_ORDERS_SETTLE_OPEN = "/api/v2/orders/settle-open/"
    const val ENDPOINT_SYNC_ORDER = "/api/v1/sync/orders/"
    const val ENDPOINT_PRINT_JOBS_CLAIM = "/api/v1/print-jobs/claim/"
    const val ENDPOINT_REBIND_ACKNOWLEDGE = "/api/v1/terminals/rebind/acknowledge/"

    /**
     * The id is placed in the path as given, between fixed segments; order A12 gives
     * /api/v1/orders/A12/settle/, with the trailing slash kept.
     */
    fun endpointOrderSettle(orderId: String): String = "/api/v1/orders/$orderId/settle/"

    fun endpointPrintJobReport(jobId: String): String = "/api/v1/print-jobs/$jobId/report/"

    fun endpointPrintJobManualRecovery(jobId: String): String = "/api/v1/print-jobs/$jobId/manual-recovery/"

    /**
     * Caps the exponent in calculateNextRetryDelayMs, which is why the delay stops growing at 64
     * seconds.
     */
    const val MAX_RETRY_COUNT = 5
    const val KEY_PENDING_REBIND_OP_ID = "pending_rebind_op_id"
    const val KEY_PENDING_REBIND_REASON = "pending_rebind_reason"

    // Local rebind state-machine keys.
    const val KEY_REBIND_FSM_STATE = "rebind_fsm_state"
    const val KEY_EXPIRED_REBIND_OP_ID = "expired_rebind_op_id"
    const val KEY_REBIND_STARTED_TIMESTAMP = "rebind_started_timestamp"
    const val KEY_REBIND_REQUEST_FINGERPRINT = "rebind_request_fingerprint"

    const val KEY_REBIND_NEEDS_ACK = "rebind_needs_ack"

    // Exponential backoff: 2s, 4s, ... up to 64s.
    fun calculateNextRetryDelayMs(retryCount: Int): Long {
        // Clamping keeps any input in range. A count of -1 gives the 2 second delay, 9 gives 64
        // seconds, and the shift below cannot overflow.
        val safeRetryCount = retryCount.coerceIn(0, MAX_RETRY_COUNT)
        // The delay is 2^(n+1) seconds; retryCount 3 gives 1 shl 4 = 16, so 16000 ms.
        return (1L shl (safeRetryCount + 1)) * 1000L
    }

    /**
     * Outgoing body for one local order; sequenceNumber falls back to 0 when the caller leaves it
     * out.
     */
    data class OrderSyncPayload(
        val orderId: String,
        val idempotencyKey: String,
        val tenantId: String,
        val branchId: String,
        val terminalId: String,
        val deviceInstallationId: String,
        val orderNumber: String,
        val sequenceNumber: Long = 0L,
        val tableNumber: String,
        val taxType: String,
        val subtotalSatang: Long,
        val vatSatang: Long,
        val totalSatang: Long,
        val paymentMethod: String,
        val createdAtTimestamp: Long,
        val items: List<OrderItemSyncPayload>
    )

    data class OrderItemSyncPayload(
        val menuItemId: String,
        val menuItemName: String,
        val category: String,
        val unitPriceSatang: Long,
        val quantity: Int,
        val lineTotalSatang: Long
    )

    data class PrintJobReportResponse(
        val httpStatusCode: Int,
        val status: String,
        val jobId: String,
        val jobStatus: String,
        val orderStatus: String,
        val errorCode: String = "",
        val message: String = ""
    ) {
        /**
         * Only the HTTP code decides this. A 409 counts as stale or conflicting whatever the
         * status and jobStatus strings say, and no other code does.
         */
        val isStaleOrConflict: Boolean get() = httpStatusCode == 409
    }

    /**
     * Because the class is sealed, a when over a claim result must cover both a claimed job and
     * the empty-queue case, and needs no else branch.
     */
    sealed class PrintJobClaimResult {
        data class Claimed(val job: ClaimedKitchenPrintJob) : PrintJobClaimResult()
        object NoPendingJob : PrintJobClaimResult()
    }

    /**
     * round defaults to 1 and roundItems to an empty list, so a job built without them still
     * constructs; claimExpiresAt is the only nullable field.
     */
    data class ClaimedKitchenPrintJob(
        val jobId: String,
        val jobType: String,
        val status: String,
        val claimId: String,
        val claimedByTerminal: String,
        val claimedByInstallationId: String,
        val claimExpiresAt: String?,
        val attemptCount: Int,
        val reprintCount: Int,
        val isReprint: Boolean,
        val order: ClaimedQrOrderPayload
        ,
        val round: Int = 1,
        val roundItems: List<ClaimedQrOrderItemPayload> = emptyList()
    )
    /**
     * The order that a claimed job prints. Unlike OrderSyncPayload it keeps storeCode under its
     * own name and adds source, order status, payment status and a customer note.
     */
    data class ClaimedQrOrderPayload(
        val orderId: String,
        val idempotencyKey: String,
        val orderNumber: String,
        val sequenceNumber: Long,
        val storeCode: String,
        val branchId: String,
        val terminalId: String,
        val tableNumber: String,
        val orderSource: String,
        val orderStatus: String,
        val paymentStatus: String,
        val paymentMethod: String,
        val taxType: String,
        val customerNote: String,
        val subtotalSatang: Long,
        val vatSatang: Long,
        val totalSatang: Long,
        val clientTimestamp: Long,
        val items: List<ClaimedQrOrderItemPayload>
    )

    data class ClaimedQrOrderItemPayload(
        val menuItemId: String,
        val menuItemName: String,
        val category: String,
        val unitPriceSatang: Long,
        val quantity: Int,
        val lineTotalSatang: Long,
        val itemNote: String
    )

    data class PrintJobManualRecoveryResponse(
        val status: String,
        val action: String,
        val jobId: String,
        val jobStatus: String,
        val orderStatus: String,
        val reprintCount: Int
    )

    /**
     * Copies an Order field by field, with renames: storeCode becomes tenantId, table becomes
     * tableNumber, timestamp becomes createdAtTimestamp, and taxType is sent as its enum constant
     * name.
     */
    fun createPayloadFromOrder(order: Order): OrderSyncPayload {
        // Amounts are copied, not recomputed. Each line's unit price comes from its menu item, and
        // lineTotalSatang comes from the order item itself.
        return OrderSyncPayload(
            orderId = order.orderId,
            idempotencyKey = order.idempotencyKey,
            tenantId = order.storeCode,
            branchId = order.branchId,
            terminalId = order.terminalId,
            deviceInstallationId = order.deviceInstallationId,
            orderNumber = order.orderNumber,
            sequenceNumber = order.sequenceNumber,
            tableNumber = order.table,
            taxType = order.taxType.name,
            subtotalSatang = order.subtotalSatang,
            vatSatang = order.vatSatang,
            totalSatang = order.totalSatang,
            paymentMethod = order.paymentMethod,
            createdAtTimestamp = order.timestamp,
            items = order.items.map { item ->
                OrderItemSyncPayload(
                    menuItemId = item.menuItem.id,
                    menuItemName = item.menuItem.name,
                    category = item.menuItem.category,
                    unitPriceSatang = item.menuItem.priceSatang,
                    quantity = item.quantity,
                    lineTotalSatang = item.lineTotalSatang
                )
            }
        )
    }
}
