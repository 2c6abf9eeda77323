package com.aldetra.pos.data.sync

import org.json.JSONObject

// Nested data holders for CRM member info, sync batch results, sync responses, table QR slip data
// and terminal binding info.
object CloudSyncService {

    data class CrmMemberInfo(
        val memberId: String,
        val name: String,
        val phone: String,
        val points: Int,
        val totalSpent: Double,
        val visitCount: Int,
        val coupons: List<CrmCouponInfo>,
        val rules: List<String>
    )

    data class SyncBatchResult(
        val totalPending: Int,
        val successCount: Int,
        val failedCount: Int,
        val alreadySyncedCount: Int
    )

    data class SyncResponse(
        val status: String,
        val orderId: String,
        val orderNumber: String,
        val message: String
    )

    data class TableQrSlipData(
        val tableId: String,
        val tableLabel: String,
        val storeName: String,
        val branchName: String,
        val qrUrl: String,
        val qrVersion: Int,
        val slipText: String
    )

    /**
     * posConfig defaults to null, so a binding can be built without any config. JSONObject
     * compares by reference, so two bindings holding equal JSON are not equal, and copy() shares
     * the same mutable JSONObject.
     */
    data class TerminalBindingInfo(
        val terminalToken: String,
        val installationId: String,
        val storeCode: String,
        val storeName: String,
        val branchId: String,
        val branchName: String,
        val posConfig: JSONObject? = null
    )
}
