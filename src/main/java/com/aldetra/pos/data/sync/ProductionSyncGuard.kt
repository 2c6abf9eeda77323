/*
 * Decides whether an order may be sent to the cloud, by its store code and by comparing the
 * order's tenant identifiers with the device's. canSync gives a yes/no answer, and assertCanSync
 * turns a no into an exception. The two assertTenantBinding overloads each throw on the first
 * check that fails. Both exception types extend SecurityException, so a single catch of
 * SecurityException handles every refusal here.
 */
package com.aldetra.pos.data.sync

/**
 * ProductionSyncGuard
 * อนุญาตเฉพาะ Store ที่ไม่ใช่ 'KN01' (Production ของจริง) และไม่ใช่ 'UNKNOWN_STORE'
 * บังคับตรวจสอบความตรงกันของ Store / Branch / Terminal / Token ก่อน Sync
 */
object ProductionSyncGuard {

    /** ห้ามใช้ KN01 รหัสนี้ในการ Sync (ร้าน Production ของจริง) */
    const val PRODUCTION_STORE_CODE = "KN01"

    /** รหัสร้านค้าสำหรับ Test/Demo */
    const val TEST_STORE_CODE = "TEST_KN01"

    /** รหัส Terminal สำหรับ Test */
    const val TEST_TERMINAL_ID = "TEST_T01"

    /**
     * ตรวจสอบว่า Store นี้อนุญาตให้ Sync ขึ้น Cloud ได้หรือไม่
     * ห้ามร้านค้า Production (KN01), UNKNOWN_STORE หรือรหัสว่าง
     */
    fun canSync(storeCode: String): Boolean {
        // Matching is exact and case-sensitive, so "TEST_KN01" passes this check while "KN01" and
        // "UNKNOWN_STORE" are refused.
        if (storeCode == PRODUCTION_STORE_CODE || storeCode == "UNKNOWN_STORE") {
            return false
        }
        // Empty or whitespace-only codes return false.
        return storeCode.isNotBlank()
    }

    /** โยน ProductionSyncBlockedException หาก Store นี้ไม่อนุญาตให้ Sync */
    fun assertCanSync(storeCode: String) {
        if (!canSync(storeCode)) {
            throw ProductionSyncBlockedException(
                "ProductionSyncGuard (Fail-Closed): คำสั่งซิงก์สำหรับ Store '$storeCode' ถูกระงับ กรุณาระบุ Store Name ที่ถูกต้องในระบบ"
            )
        }
    }

    /**
     * ป้องกันการ Sync ข้อมูลข้าม Tenant (Cross-Store / Cross-Device Isolation)
     * หาก OrderStoreCode ไม่ตรงกับ DeviceStoreCode จะถูก Block ทันที
     */
    fun assertTenantBinding(
        orderStoreCode: String,
        orderTerminalId: String,
        deviceStoreCode: String,
        deviceTerminalId: String
    ) {
        // Store is compared before terminal, so an order from another store is reported as a
        // tenant mismatch even if the terminals also differ. A KN01 order on a KN01 device passes
        // both equality checks and is stopped only by the production check.
        if (orderStoreCode != deviceStoreCode) {
            throw TenantIsolationException(
                "Tenant Mismatch: ออเดอร์ระบุ Store '$orderStoreCode' แต่เครื่องระบุ Store '$deviceStoreCode' ปฏิเสธการส่งข้อมูลเพื่อป้องกัน Cross-Tenant Leakage"
            )
        }
        if (orderTerminalId != deviceTerminalId) {
            throw TenantIsolationException(
                "Terminal Mismatch: ออเดอร์ระบุ Terminal '$orderTerminalId' แต่เครื่องระบุ Terminal '$deviceTerminalId'"
            )
        }
        if (orderStoreCode == PRODUCTION_STORE_CODE || deviceStoreCode == PRODUCTION_STORE_CODE) {
            throw ProductionSyncBlockedException(
                "ProductionSyncGuard (Fail-Closed): ไม่อนุญาตให้ส่งออเดอร์ของ Store KN01 ใน Phase 2B-9"
            )
        }
    }

    /**
     * ตรวจสอบความถูกต้องของข้อมูล Tenant (Store, Branch, Terminal, Token)
     */
    fun assertTenantBinding(
        orderStoreCode: String,
        orderBranchId: String? = null,
        orderTerminalId: String,
        deviceStoreCode: String,
        deviceBranchId: String? = null,
        deviceTerminalId: String,
        terminalToken: String? = null
    ) {
        // A named-argument call that gives only the four store and terminal values matches both
        // overloads; Kotlin picks the four-parameter one because it needs no defaults.
        if (orderStoreCode != deviceStoreCode) {
            throw TenantIsolationException(
                "Tenant Mismatch: ออเดอร์ระบุ Store '$orderStoreCode' แต่เครื่องระบุ Store '$deviceStoreCode' ปฏิเสธการส่งข้อมูลเพื่อป้องกัน Cross-Tenant Leakage"
            )
        }
        // Branches are compared only when both sides supply one, so order branch "B1" with a null
        // device branch passes.
        if (orderBranchId != null && deviceBranchId != null && orderBranchId != deviceBranchId) {
            throw TenantIsolationException(
                "Branch Mismatch: ออเดอร์ระบุ Branch '$orderBranchId' แต่เครื่องระบุ Branch '$deviceBranchId'"
            )
        }
        if (orderTerminalId != deviceTerminalId) {
            throw TenantIsolationException(
                "Terminal Mismatch: ออเดอร์ระบุ Terminal '$orderTerminalId' แต่เครื่องระบุ Terminal '$deviceTerminalId'"
            )
        }
        // Runs after the identity checks, so a KN01 order on a non-KN01 device throws
        // TenantIsolationException instead.
        if (orderStoreCode == PRODUCTION_STORE_CODE || deviceStoreCode == PRODUCTION_STORE_CODE) {
            throw ProductionSyncBlockedException(
                "ProductionSyncGuard (Fail-Closed): ไม่อนุญาตให้ส่งออเดอร์ของ Store KN01 ใน Phase 2B-9"
            )
        }
        // A null token skips this check; only a token that is supplied but blank is refused.
        if (terminalToken != null && terminalToken.isBlank()) {
            throw TenantIsolationException(
                "Token Mismatch: ไม่พบรหัส Terminal Token ประจำเครื่อง"
            )
        }
    }

    /** Exception ป้องกันการ Sync ของร้านค้า Production */
    class ProductionSyncBlockedException(message: String) : SecurityException(message)

    /** Exception ป้องกันการปนกันของร้านค้า (Tenant Isolation) */
    class TenantIsolationException(message: String) : SecurityException(message)
}
