// Backend stand-in (test source, never packed into the app): the records it holds in memory.
// Tests read them through BackendStandIn's snapshot functions; each one is an immutable copy.
package com.aldetra.stubs.backend

data class StoreRecord(
    val storeCode: String,
    val slug: String,
    val storeName: String,
    val provisioningKey: String,
    val bahtPerPoint: Double,
    val crmRules: List<String>
)

data class BranchRecord(
    val storeCode: String,
    val branchId: String,
    val branchName: String,
    /** Served verbatim as pos_config (JSON text from the data file). */
    val posConfigJson: String
)

data class UserRecord(
    val username: String,
    val password: String,
    val storeCode: String,
    val branchId: String,
    val role: String
)

/** A terminal the backend knows, keyed by the device's installation id. */
data class TerminalRecord(
    val installationId: String,
    val storeCode: String,
    val branchId: String,
    /** Blank until the device names it (register, rebind or a print-job call). */
    val terminalId: String,
    val token: String,
    val hardwareModel: String = "",
    val androidVersion: String = "",
    /** REGISTER, SELF_BIND, PORTAL, REBIND */
    val boundBy: String
)

data class CashierRecord(
    val id: String,
    val storeCode: String,
    val name: String,
    val nickname: String,
    val pinCode: String
)

data class MenuItemRecord(
    val id: String,
    val storeCode: String,
    val name: String,
    val category: String,
    val priceSatang: Long,
    val description: String = "",
    val nameEn: String = "",
    val nameZh: String = "",
    val descriptionEn: String = "",
    val descriptionZh: String = "",
    val categoryEn: String = "",
    val categoryZh: String = "",
    val imageUrl: String = "",
    val available: Boolean = true
)

data class DiningTableRecord(
    val tableId: String,
    val storeCode: String,
    val branchId: String,
    val label: String,
    /** Goes up by one each time the table is opened; 0 = never opened. */
    val qrVersion: Int = 0,
    val qrUrl: String = ""
)

data class OrderItemRecord(
    val itemId: String,
    val menuItemId: String,
    val name: String,
    val category: String,
    val unitPriceSatang: Long,
    val quantity: Int,
    val lineTotalSatang: Long,
    val note: String = "",
    val round: Int = 1,
    val isPrinted: Boolean = false
)

data class OrderRecord(
    val orderId: String,
    val orderNumber: String,
    val sequenceNumber: Long,
    val storeCode: String,
    val branchId: String,
    val terminalId: String,
    val tableNumber: String,
    /** POS_COUNTER (order sync), OPEN_TABLE (open-table sync), QR_TABLE (queued by a test as a customer QR order) */
    val source: String,
    /** OPEN, PAID, CANCELLED */
    val status: String,
    val paymentMethod: String,
    val subtotalSatang: Long,
    val serviceChargeSatang: Long,
    val vatSatang: Long,
    val totalSatang: Long,
    val guestCount: Int,
    val cashierName: String,
    val taxType: String = "EXCLUSIVE",
    val customerNote: String = "",
    val idempotencyKey: String = "",
    val createdAtMs: Long,
    val updatedAtMs: Long,
    val paidAtMs: Long? = null,
    /** KITCHEN_PENDING, KITCHEN_PRINTING, KITCHEN_PRINTED, ... (print-job side of a QR order) */
    val kitchenStatus: String = "",
    val items: List<OrderItemRecord>
)

data class SettlementRecord(
    val orderId: String,
    val method: String,
    val amountSatang: Long,
    val subtotalSatang: Long?,
    val serviceChargeSatang: Long?,
    val vatSatang: Long?,
    val tableNumber: String?,
    val idempotencyKey: String,
    val terminalId: String,
    val atMs: Long
)

data class CancelRecord(
    val orderId: String,
    val reason: String,
    val cancelledBy: String?,
    val idempotencyKey: String,
    val terminalId: String,
    val atMs: Long
)

data class RemovedItemRecord(
    val orderId: String,
    val itemName: String,
    val quantity: Int,
    val lineTotalSatang: Long,
    val authorizedBy: String,
    val newTotalSatang: Long,
    val terminalId: String,
    val atMs: Long
)

data class PrintJobRecord(
    val jobId: String,
    val jobType: String,
    val orderId: String,
    val storeCode: String,
    val branchId: String,
    /** PENDING, CLAIMED, PRINTED, FAILED, NEEDS_RECOVERY */
    val status: String,
    val round: Int,
    val roundItems: List<OrderItemRecord>,
    val claimId: String? = null,
    val claimedByTerminal: String? = null,
    val claimedByInstallationId: String? = null,
    val claimExpiresAtMs: Long? = null,
    val attemptCount: Int = 0,
    val reprintCount: Int = 0,
    val isReprint: Boolean = false,
    val lastOutcome: String = "",
    val lastErrorCode: String = "",
    val lastMessage: String = "",
    /** "ACTION: reason" for each manual recovery applied */
    val recoveries: List<String> = emptyList(),
    val createdAtMs: Long
)

data class CrmMemberRecord(
    val memberId: String,
    val storeCode: String,
    val name: String,
    val phone: String,
    val points: Int,
    val totalSpent: Double,
    val visitCount: Int
)

data class CouponRecord(
    val code: String,
    val storeCode: String,
    val memberId: String,
    val name: String,
    val detail: String,
    /** yyyy-MM-dd, last valid day */
    val expiresAt: String,
    val discount: Double,
    val rewardType: String,
    val usedAtMs: Long? = null
)

data class CrmPurchaseRecord(
    val memberId: String,
    val amountBaht: Double,
    val orderNumber: String,
    val staffName: String,
    val pointsAdded: Int,
    val atMs: Long
)

data class RebindOperationRecord(
    val operationId: String,
    val storeCode: String,
    val branchId: String,
    val terminalId: String,
    val newInstallationId: String,
    val reason: String,
    /** COMMITTED (awaiting ACK), ACKNOWLEDGED, SUPERSEDED */
    val state: String,
    val token: String,
    val createdAtMs: Long
)

data class AppVersionRecord(
    val versionCode: Int,
    val versionName: String,
    val apkUrl: String,
    val releaseNotes: String,
    val mandatory: Boolean
)

/** One HTTP call as the stand-in received it (header names lower-case). */
data class RequestRecord(
    val method: String,
    val path: String,
    val query: String,
    val headers: Map<String, String>,
    val body: String,
    val status: Int
)
