package com.aldetra.pos.data.local.device

/**
 * Robust multi-store and branch-aware device identification metadata.
 */
data class DeviceIdentity(
    val installationId: String,
    val storeId: String,
    val branchId: String,
    val terminalId: String,
    val isCloudRegistered: Boolean
)
