package com.aldetra.pos.data.local

import androidx.room.DatabaseConfiguration
import androidx.room.InvalidationTracker
import androidx.room.RoomDatabase
import androidx.room.RoomOpenHelper
import androidx.room.migration.AutoMigrationSpec
import androidx.room.migration.Migration
import androidx.room.util.dropFtsSyncTriggers
import androidx.room.util.TableInfo
import androidx.sqlite.db.SupportSQLiteDatabase
import androidx.sqlite.db.SupportSQLiteOpenHelper
import javax.`annotation`.processing.Generated

import com.aldetra.pos.data.local.dao.MenuDao
import com.aldetra.pos.data.local.dao.MenuDao_Impl
import com.aldetra.pos.data.local.dao.OrderDao
import com.aldetra.pos.data.local.dao.OrderDao_Impl
import com.aldetra.pos.data.local.dao.PosShiftDao
import com.aldetra.pos.data.local.dao.PosShiftDao_Impl

@Generated("androidx.room.RoomProcessor")
@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION"])
public class AldetraDatabase_Impl : AldetraDatabase() {
  private val _orderDao: Lazy<OrderDao> = lazy {
    OrderDao_Impl(this)
  }

  private val _menuDao: Lazy<MenuDao> = lazy {
    MenuDao_Impl(this)
  }

  private val _posShiftDao: Lazy<PosShiftDao> = lazy {
    PosShiftDao_Impl(this)
  }

  protected override fun createOpenHelper(config: DatabaseConfiguration): SupportSQLiteOpenHelper {
    val _openCallback: SupportSQLiteOpenHelper.Callback = RoomOpenHelper(config, object :
        RoomOpenHelper.Delegate(8) {
      public override fun createAllTables(db: SupportSQLiteDatabase) {
        db.execSQL("CREATE TABLE IF NOT EXISTS `orders` (`orderId` TEXT NOT NULL, `orderNumber` TEXT NOT NULL, `sequenceNumber` INTEGER NOT NULL, `storeCode` TEXT NOT NULL, `branchId` TEXT NOT NULL, `terminalId` TEXT NOT NULL, `deviceInstallationId` TEXT NOT NULL, `idempotencyKey` TEXT NOT NULL, `tableNumber` TEXT NOT NULL, `taxType` TEXT NOT NULL, `subtotalSatang` INTEGER NOT NULL, `vatSatang` INTEGER NOT NULL, `totalSatang` INTEGER NOT NULL, `timestamp` INTEGER NOT NULL, `paymentMethod` TEXT NOT NULL, `syncStatus` TEXT NOT NULL, `retryCount` INTEGER NOT NULL, `lastSyncAttemptTimestamp` INTEGER, `syncErrorMessage` TEXT, `printStatus` TEXT NOT NULL, `printCount` INTEGER NOT NULL, `orderSource` TEXT NOT NULL, `paymentStatus` TEXT NOT NULL, `customerNote` TEXT NOT NULL, `remotePrintJobId` TEXT, `activePrintClaimId` TEXT, `shiftId` TEXT, `cashierName` TEXT NOT NULL, `guestCount` INTEGER NOT NULL, `tableStatus` TEXT NOT NULL, PRIMARY KEY(`orderId`))")
        db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_orders_orderNumber` ON `orders` (`orderNumber`)")
        db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_orders_idempotencyKey` ON `orders` (`idempotencyKey`)")
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_orders_storeCode_branchId_terminalId_sequenceNumber` ON `orders` (`storeCode`, `branchId`, `terminalId`, `sequenceNumber`)")
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_orders_timestamp` ON `orders` (`timestamp`)")
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_orders_syncStatus` ON `orders` (`syncStatus`)")
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_orders_shiftId` ON `orders` (`shiftId`)")
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_orders_tableNumber_paymentStatus` ON `orders` (`tableNumber`, `paymentStatus`)")
        db.execSQL("CREATE TABLE IF NOT EXISTS `order_items` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `orderId` TEXT NOT NULL, `menuItemId` TEXT NOT NULL, `menuItemName` TEXT NOT NULL, `category` TEXT NOT NULL, `unitPriceSatang` INTEGER NOT NULL, `quantity` INTEGER NOT NULL, `lineTotalSatang` INTEGER NOT NULL, `itemNote` TEXT NOT NULL, `isSentToKitchen` INTEGER NOT NULL, `kitchenStatus` TEXT NOT NULL, `round` INTEGER NOT NULL, `sentAtTimestamp` INTEGER, FOREIGN KEY(`orderId`) REFERENCES `orders`(`orderId`) ON UPDATE NO ACTION ON DELETE CASCADE )")
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_order_items_orderId` ON `order_items` (`orderId`)")
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_order_items_menuItemId` ON `order_items` (`menuItemId`)")
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_order_items_orderId_isSentToKitchen` ON `order_items` (`orderId`, `isSentToKitchen`)")
        db.execSQL("CREATE TABLE IF NOT EXISTS `menus` (`id` TEXT NOT NULL, `name` TEXT NOT NULL, `category` TEXT NOT NULL, `priceSatang` INTEGER NOT NULL, `description` TEXT NOT NULL, `isAvailable` INTEGER NOT NULL, PRIMARY KEY(`id`))")
        db.execSQL("CREATE TABLE IF NOT EXISTS `print_logs` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `orderId` TEXT NOT NULL, `attemptTimestamp` INTEGER NOT NULL, `isReprint` INTEGER NOT NULL, `status` TEXT NOT NULL, `message` TEXT NOT NULL, FOREIGN KEY(`orderId`) REFERENCES `orders`(`orderId`) ON UPDATE NO ACTION ON DELETE CASCADE )")
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_print_logs_orderId` ON `print_logs` (`orderId`)")
        db.execSQL("CREATE TABLE IF NOT EXISTS `local_print_job_journal` (`jobId` TEXT NOT NULL, `claimId` TEXT NOT NULL, `orderId` TEXT NOT NULL, `orderNumber` TEXT NOT NULL, `tableNumber` TEXT NOT NULL, `storeCode` TEXT NOT NULL, `branchId` TEXT NOT NULL, `terminalId` TEXT NOT NULL, `deviceInstallationId` TEXT NOT NULL, `isReprint` INTEGER NOT NULL, `reprintCount` INTEGER NOT NULL, `attemptCount` INTEGER NOT NULL, `localStage` TEXT NOT NULL, `pendingReportOutcome` TEXT, `lastErrorCode` TEXT, `lastErrorMessage` TEXT, `manualReason` TEXT, `claimedAtTimestamp` INTEGER NOT NULL, `updatedAtTimestamp` INTEGER NOT NULL, PRIMARY KEY(`jobId`))")
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_local_print_job_journal_claimId` ON `local_print_job_journal` (`claimId`)")
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_local_print_job_journal_orderId` ON `local_print_job_journal` (`orderId`)")
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_local_print_job_journal_localStage` ON `local_print_job_journal` (`localStage`)")
        db.execSQL("CREATE TABLE IF NOT EXISTS `shifts` (`shiftId` TEXT NOT NULL, `shiftNumber` INTEGER NOT NULL, `storeCode` TEXT NOT NULL, `branchId` TEXT NOT NULL, `terminalId` TEXT NOT NULL, `cashierName` TEXT NOT NULL, `openedAtTimestamp` INTEGER NOT NULL, `closedAtTimestamp` INTEGER, `status` TEXT NOT NULL, `startingCashSatang` INTEGER NOT NULL, `cashSalesSatang` INTEGER NOT NULL, `promptPaySalesSatang` INTEGER NOT NULL, `creditCardSalesSatang` INTEGER NOT NULL, `totalSalesSatang` INTEGER NOT NULL, `cashOrderCount` INTEGER NOT NULL, `promptPayOrderCount` INTEGER NOT NULL, `creditCardOrderCount` INTEGER NOT NULL, `totalOrderCount` INTEGER NOT NULL, `expectedCashSatang` INTEGER NOT NULL, `actualCashCountedSatang` INTEGER, `cashDifferenceSatang` INTEGER, `notes` TEXT NOT NULL, `syncStatus` TEXT NOT NULL, PRIMARY KEY(`shiftId`))")
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_shifts_shiftNumber` ON `shifts` (`shiftNumber`)")
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_shifts_status` ON `shifts` (`status`)")
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_shifts_openedAtTimestamp` ON `shifts` (`openedAtTimestamp`)")
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_shifts_storeCode_branchId_terminalId` ON `shifts` (`storeCode`, `branchId`, `terminalId`)")
        db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
        db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '97b066923f87dc1b7accdb3a9a22838e')")
      }

      public override fun dropAllTables(db: SupportSQLiteDatabase) {
        db.execSQL("DROP TABLE IF EXISTS `orders`")
        db.execSQL("DROP TABLE IF EXISTS `order_items`")
        db.execSQL("DROP TABLE IF EXISTS `menus`")
        db.execSQL("DROP TABLE IF EXISTS `print_logs`")
        db.execSQL("DROP TABLE IF EXISTS `local_print_job_journal`")
        db.execSQL("DROP TABLE IF EXISTS `shifts`")
        val _callbacks: List<RoomDatabase.Callback>? = mCallbacks
        if (_callbacks != null) {
          for (_callback in _callbacks) {
            _callback.onDestructiveMigration(db)
          }
        }
      }

      public override fun onCreate(db: SupportSQLiteDatabase) {
        val _callbacks: List<RoomDatabase.Callback>? = mCallbacks
        if (_callbacks != null) {
          for (_callback in _callbacks) {
            _callback.onCreate(db)
          }
        }
      }

      public override fun onOpen(db: SupportSQLiteDatabase) {
        mDatabase = db
        db.execSQL("PRAGMA foreign_keys = ON")
        internalInitInvalidationTracker(db)
        val _callbacks: List<RoomDatabase.Callback>? = mCallbacks
        if (_callbacks != null) {
          for (_callback in _callbacks) {
            _callback.onOpen(db)
          }
        }
      }

      public override fun onPreMigrate(db: SupportSQLiteDatabase) {
        dropFtsSyncTriggers(db)
      }

      public override fun onPostMigrate(db: SupportSQLiteDatabase) {
      }

      public override fun onValidateSchema(db: SupportSQLiteDatabase): RoomOpenHelper.ValidationResult {
        val _columnsOrders: HashMap<String, TableInfo.Column> = HashMap(30)
        _columnsOrders.put("orderId", TableInfo.Column("orderId", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsOrders.put("orderNumber", TableInfo.Column("orderNumber", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsOrders.put("sequenceNumber", TableInfo.Column("sequenceNumber", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsOrders.put("storeCode", TableInfo.Column("storeCode", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsOrders.put("branchId", TableInfo.Column("branchId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsOrders.put("terminalId", TableInfo.Column("terminalId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsOrders.put("deviceInstallationId", TableInfo.Column("deviceInstallationId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsOrders.put("idempotencyKey", TableInfo.Column("idempotencyKey", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsOrders.put("tableNumber", TableInfo.Column("tableNumber", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsOrders.put("taxType", TableInfo.Column("taxType", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsOrders.put("subtotalSatang", TableInfo.Column("subtotalSatang", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsOrders.put("vatSatang", TableInfo.Column("vatSatang", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsOrders.put("totalSatang", TableInfo.Column("totalSatang", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsOrders.put("timestamp", TableInfo.Column("timestamp", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsOrders.put("paymentMethod", TableInfo.Column("paymentMethod", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsOrders.put("syncStatus", TableInfo.Column("syncStatus", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsOrders.put("retryCount", TableInfo.Column("retryCount", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsOrders.put("lastSyncAttemptTimestamp", TableInfo.Column("lastSyncAttemptTimestamp", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsOrders.put("syncErrorMessage", TableInfo.Column("syncErrorMessage", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsOrders.put("printStatus", TableInfo.Column("printStatus", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsOrders.put("printCount", TableInfo.Column("printCount", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsOrders.put("orderSource", TableInfo.Column("orderSource", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsOrders.put("paymentStatus", TableInfo.Column("paymentStatus", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsOrders.put("customerNote", TableInfo.Column("customerNote", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsOrders.put("remotePrintJobId", TableInfo.Column("remotePrintJobId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsOrders.put("activePrintClaimId", TableInfo.Column("activePrintClaimId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsOrders.put("shiftId", TableInfo.Column("shiftId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsOrders.put("cashierName", TableInfo.Column("cashierName", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsOrders.put("guestCount", TableInfo.Column("guestCount", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsOrders.put("tableStatus", TableInfo.Column("tableStatus", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysOrders: HashSet<TableInfo.ForeignKey> = HashSet(0)
        val _indicesOrders: HashSet<TableInfo.Index> = HashSet(6)
        _indicesOrders.add(TableInfo.Index("index_orders_orderNumber", true, listOf("orderNumber"), listOf("ASC")))
        _indicesOrders.add(TableInfo.Index("index_orders_idempotencyKey", true, listOf("idempotencyKey"), listOf("ASC")))
        _indicesOrders.add(TableInfo.Index("index_orders_storeCode_branchId_terminalId_sequenceNumber", false, listOf("storeCode", "branchId", "terminalId", "sequenceNumber"), listOf("ASC", "ASC", "ASC", "ASC")))
        _indicesOrders.add(TableInfo.Index("index_orders_timestamp", false, listOf("timestamp"), listOf("ASC")))
        _indicesOrders.add(TableInfo.Index("index_orders_syncStatus", false, listOf("syncStatus"), listOf("ASC")))
        _indicesOrders.add(TableInfo.Index("index_orders_shiftId", false, listOf("shiftId"), listOf("ASC")))
        _indicesOrders.add(TableInfo.Index("index_orders_tableNumber_paymentStatus", false, listOf("tableNumber", "paymentStatus"), listOf("ASC", "ASC")))
        val _infoOrders: TableInfo = TableInfo("orders", _columnsOrders, _foreignKeysOrders, _indicesOrders)
        val _existingOrders: TableInfo = TableInfo.read(db, "orders")
        if (!_infoOrders.equals(_existingOrders)) {
          return RoomOpenHelper.ValidationResult(false, """
              |orders(com.aldetra.pos.data.local.entity.OrderEntity).
              | Expected:
              |""".trimMargin() + _infoOrders + """
              |
              | Found:
              |""".trimMargin() + _existingOrders)
        }
        val _columnsOrderItems: HashMap<String, TableInfo.Column> = HashMap(13)
        _columnsOrderItems.put("id", TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsOrderItems.put("orderId", TableInfo.Column("orderId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsOrderItems.put("menuItemId", TableInfo.Column("menuItemId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsOrderItems.put("menuItemName", TableInfo.Column("menuItemName", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsOrderItems.put("category", TableInfo.Column("category", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsOrderItems.put("unitPriceSatang", TableInfo.Column("unitPriceSatang", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsOrderItems.put("quantity", TableInfo.Column("quantity", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsOrderItems.put("lineTotalSatang", TableInfo.Column("lineTotalSatang", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsOrderItems.put("itemNote", TableInfo.Column("itemNote", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsOrderItems.put("isSentToKitchen", TableInfo.Column("isSentToKitchen", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsOrderItems.put("kitchenStatus", TableInfo.Column("kitchenStatus", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsOrderItems.put("round", TableInfo.Column("round", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsOrderItems.put("sentAtTimestamp", TableInfo.Column("sentAtTimestamp", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysOrderItems: HashSet<TableInfo.ForeignKey> = HashSet(1)
        _foreignKeysOrderItems.add(TableInfo.ForeignKey("orders", "CASCADE", "NO ACTION", listOf("orderId"), listOf("orderId")))
        val _indicesOrderItems: HashSet<TableInfo.Index> = HashSet(2)
        _indicesOrderItems.add(TableInfo.Index("index_order_items_orderId", false, listOf("orderId"), listOf("ASC")))
        _indicesOrderItems.add(TableInfo.Index("index_order_items_menuItemId", false, listOf("menuItemId"), listOf("ASC")))
        _indicesOrderItems.add(TableInfo.Index("index_order_items_orderId_isSentToKitchen", false, listOf("orderId", "isSentToKitchen"), listOf("ASC", "ASC")))
        val _infoOrderItems: TableInfo = TableInfo("order_items", _columnsOrderItems, _foreignKeysOrderItems, _indicesOrderItems)
        val _existingOrderItems: TableInfo = TableInfo.read(db, "order_items")
        if (!_infoOrderItems.equals(_existingOrderItems)) {
          return RoomOpenHelper.ValidationResult(false, """
              |order_items(com.aldetra.pos.data.local.entity.OrderItemEntity).
              | Expected:
              |""".trimMargin() + _infoOrderItems + """
              |
              | Found:
              |""".trimMargin() + _existingOrderItems)
        }
        val _columnsMenus: HashMap<String, TableInfo.Column> = HashMap(6)
        _columnsMenus.put("id", TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMenus.put("name", TableInfo.Column("name", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMenus.put("category", TableInfo.Column("category", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMenus.put("priceSatang", TableInfo.Column("priceSatang", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMenus.put("description", TableInfo.Column("description", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMenus.put("isAvailable", TableInfo.Column("isAvailable", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysMenus: HashSet<TableInfo.ForeignKey> = HashSet(0)
        val _indicesMenus: HashSet<TableInfo.Index> = HashSet(0)
        val _infoMenus: TableInfo = TableInfo("menus", _columnsMenus, _foreignKeysMenus, _indicesMenus)
        val _existingMenus: TableInfo = TableInfo.read(db, "menus")
        if (!_infoMenus.equals(_existingMenus)) {
          return RoomOpenHelper.ValidationResult(false, """
              |menus(com.aldetra.pos.data.local.entity.MenuEntity).
              | Expected:
              |""".trimMargin() + _infoMenus + """
              |
              | Found:
              |""".trimMargin() + _existingMenus)
        }
        val _columnsPrintLogs: HashMap<String, TableInfo.Column> = HashMap(6)
        _columnsPrintLogs.put("id", TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPrintLogs.put("orderId", TableInfo.Column("orderId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPrintLogs.put("attemptTimestamp", TableInfo.Column("attemptTimestamp", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPrintLogs.put("isReprint", TableInfo.Column("isReprint", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPrintLogs.put("status", TableInfo.Column("status", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPrintLogs.put("message", TableInfo.Column("message", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysPrintLogs: HashSet<TableInfo.ForeignKey> = HashSet(1)
        _foreignKeysPrintLogs.add(TableInfo.ForeignKey("orders", "CASCADE", "NO ACTION", listOf("orderId"), listOf("orderId")))
        val _indicesPrintLogs: HashSet<TableInfo.Index> = HashSet(1)
        _indicesPrintLogs.add(TableInfo.Index("index_print_logs_orderId", false, listOf("orderId"), listOf("ASC")))
        val _infoPrintLogs: TableInfo = TableInfo("print_logs", _columnsPrintLogs, _foreignKeysPrintLogs, _indicesPrintLogs)
        val _existingPrintLogs: TableInfo = TableInfo.read(db, "print_logs")
        if (!_infoPrintLogs.equals(_existingPrintLogs)) {
          return RoomOpenHelper.ValidationResult(false, """
              |print_logs(com.aldetra.pos.data.local.entity.PrintAttemptLogEntity).
              | Expected:
              |""".trimMargin() + _infoPrintLogs + """
              |
              | Found:
              |""".trimMargin() + _existingPrintLogs)
        }
        val _columnsLocalPrintJobJournal: HashMap<String, TableInfo.Column> = HashMap(19)
        _columnsLocalPrintJobJournal.put("jobId", TableInfo.Column("jobId", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsLocalPrintJobJournal.put("claimId", TableInfo.Column("claimId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsLocalPrintJobJournal.put("orderId", TableInfo.Column("orderId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsLocalPrintJobJournal.put("orderNumber", TableInfo.Column("orderNumber", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsLocalPrintJobJournal.put("tableNumber", TableInfo.Column("tableNumber", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsLocalPrintJobJournal.put("storeCode", TableInfo.Column("storeCode", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsLocalPrintJobJournal.put("branchId", TableInfo.Column("branchId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsLocalPrintJobJournal.put("terminalId", TableInfo.Column("terminalId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsLocalPrintJobJournal.put("deviceInstallationId", TableInfo.Column("deviceInstallationId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsLocalPrintJobJournal.put("isReprint", TableInfo.Column("isReprint", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsLocalPrintJobJournal.put("reprintCount", TableInfo.Column("reprintCount", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsLocalPrintJobJournal.put("attemptCount", TableInfo.Column("attemptCount", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsLocalPrintJobJournal.put("localStage", TableInfo.Column("localStage", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsLocalPrintJobJournal.put("pendingReportOutcome", TableInfo.Column("pendingReportOutcome", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsLocalPrintJobJournal.put("lastErrorCode", TableInfo.Column("lastErrorCode", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsLocalPrintJobJournal.put("lastErrorMessage", TableInfo.Column("lastErrorMessage", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsLocalPrintJobJournal.put("manualReason", TableInfo.Column("manualReason", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsLocalPrintJobJournal.put("claimedAtTimestamp", TableInfo.Column("claimedAtTimestamp", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsLocalPrintJobJournal.put("updatedAtTimestamp", TableInfo.Column("updatedAtTimestamp", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysLocalPrintJobJournal: HashSet<TableInfo.ForeignKey> = HashSet(0)
        val _indicesLocalPrintJobJournal: HashSet<TableInfo.Index> = HashSet(3)
        _indicesLocalPrintJobJournal.add(TableInfo.Index("index_local_print_job_journal_claimId", false, listOf("claimId"), listOf("ASC")))
        _indicesLocalPrintJobJournal.add(TableInfo.Index("index_local_print_job_journal_orderId", false, listOf("orderId"), listOf("ASC")))
        _indicesLocalPrintJobJournal.add(TableInfo.Index("index_local_print_job_journal_localStage", false, listOf("localStage"), listOf("ASC")))
        val _infoLocalPrintJobJournal: TableInfo = TableInfo("local_print_job_journal", _columnsLocalPrintJobJournal, _foreignKeysLocalPrintJobJournal, _indicesLocalPrintJobJournal)
        val _existingLocalPrintJobJournal: TableInfo = TableInfo.read(db, "local_print_job_journal")
        if (!_infoLocalPrintJobJournal.equals(_existingLocalPrintJobJournal)) {
          return RoomOpenHelper.ValidationResult(false, """
              |local_print_job_journal(com.aldetra.pos.data.local.entity.QrPrintJobJournalEntity).
              | Expected:
              |""".trimMargin() + _infoLocalPrintJobJournal + """
              |
              | Found:
              |""".trimMargin() + _existingLocalPrintJobJournal)
        }
        val _columnsShifts: HashMap<String, TableInfo.Column> = HashMap(23)
        _columnsShifts.put("shiftId", TableInfo.Column("shiftId", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsShifts.put("shiftNumber", TableInfo.Column("shiftNumber", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsShifts.put("storeCode", TableInfo.Column("storeCode", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsShifts.put("branchId", TableInfo.Column("branchId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsShifts.put("terminalId", TableInfo.Column("terminalId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsShifts.put("cashierName", TableInfo.Column("cashierName", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsShifts.put("openedAtTimestamp", TableInfo.Column("openedAtTimestamp", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsShifts.put("closedAtTimestamp", TableInfo.Column("closedAtTimestamp", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsShifts.put("status", TableInfo.Column("status", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsShifts.put("startingCashSatang", TableInfo.Column("startingCashSatang", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsShifts.put("cashSalesSatang", TableInfo.Column("cashSalesSatang", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsShifts.put("promptPaySalesSatang", TableInfo.Column("promptPaySalesSatang", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsShifts.put("creditCardSalesSatang", TableInfo.Column("creditCardSalesSatang", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsShifts.put("totalSalesSatang", TableInfo.Column("totalSalesSatang", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsShifts.put("cashOrderCount", TableInfo.Column("cashOrderCount", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsShifts.put("promptPayOrderCount", TableInfo.Column("promptPayOrderCount", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsShifts.put("creditCardOrderCount", TableInfo.Column("creditCardOrderCount", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsShifts.put("totalOrderCount", TableInfo.Column("totalOrderCount", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsShifts.put("expectedCashSatang", TableInfo.Column("expectedCashSatang", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsShifts.put("actualCashCountedSatang", TableInfo.Column("actualCashCountedSatang", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsShifts.put("cashDifferenceSatang", TableInfo.Column("cashDifferenceSatang", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsShifts.put("notes", TableInfo.Column("notes", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsShifts.put("syncStatus", TableInfo.Column("syncStatus", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysShifts: HashSet<TableInfo.ForeignKey> = HashSet(0)
        val _indicesShifts: HashSet<TableInfo.Index> = HashSet(4)
        _indicesShifts.add(TableInfo.Index("index_shifts_shiftNumber", false, listOf("shiftNumber"), listOf("ASC")))
        _indicesShifts.add(TableInfo.Index("index_shifts_status", false, listOf("status"), listOf("ASC")))
        _indicesShifts.add(TableInfo.Index("index_shifts_openedAtTimestamp", false, listOf("openedAtTimestamp"), listOf("ASC")))
        _indicesShifts.add(TableInfo.Index("index_shifts_storeCode_branchId_terminalId", false, listOf("storeCode", "branchId", "terminalId"), listOf("ASC", "ASC", "ASC")))
        val _infoShifts: TableInfo = TableInfo("shifts", _columnsShifts, _foreignKeysShifts, _indicesShifts)
        val _existingShifts: TableInfo = TableInfo.read(db, "shifts")
        if (!_infoShifts.equals(_existingShifts)) {
          return RoomOpenHelper.ValidationResult(false, """
              |shifts(com.aldetra.pos.data.local.entity.PosShiftEntity).
              | Expected:
              |""".trimMargin() + _infoShifts + """
              |
              | Found:
              |""".trimMargin() + _existingShifts)
        }
        return RoomOpenHelper.ValidationResult(true, null)
      }
    }, "97b066923f87dc1b7accdb3a9a22838e", "6e0fc1894bd774cd4679c3e5e0a019e5")
    val _sqliteConfig: SupportSQLiteOpenHelper.Configuration = SupportSQLiteOpenHelper.Configuration.builder(config.context).name(config.name).callback(_openCallback).build()
    val _helper: SupportSQLiteOpenHelper = config.sqliteOpenHelperFactory.create(_sqliteConfig)
    return _helper
  }

  protected override fun createInvalidationTracker(): InvalidationTracker {
    val _shadowTablesMap: HashMap<String, String> = HashMap(0)
    val _viewTables: HashMap<String, Set<String>> = HashMap(0)
    return InvalidationTracker(this, _shadowTablesMap, _viewTables, "orders", "order_items", "menus", "print_logs", "local_print_job_journal", "shifts")
  }

  public override fun clearAllTables() {
    super.assertNotMainThread()
    val _db: SupportSQLiteDatabase = super.openHelper.writableDatabase
    try {
      super.beginTransaction()
      _db.execSQL("PRAGMA defer_foreign_keys = TRUE")
      _db.execSQL("DELETE FROM `orders`")
      _db.execSQL("DELETE FROM `order_items`")
      _db.execSQL("DELETE FROM `menus`")
      _db.execSQL("DELETE FROM `print_logs`")
      _db.execSQL("DELETE FROM `local_print_job_journal`")
      _db.execSQL("DELETE FROM `shifts`")
      super.setTransactionSuccessful()
    } finally {
      super.endTransaction()
      _db.query("PRAGMA wal_checkpoint(FULL)").close()
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM")
      }
    }
  }

  protected override fun getRequiredTypeConverters(): Map<Class<out Any>, List<Class<out Any>>> {
    val _typeConvertersMap: HashMap<Class<out Any>, List<Class<out Any>>> = HashMap()
    _typeConvertersMap.put(OrderDao::class.java, OrderDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(MenuDao::class.java, MenuDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(PosShiftDao::class.java, PosShiftDao_Impl.getRequiredConverters())
    return _typeConvertersMap
  }

  public override fun getRequiredAutoMigrationSpecs(): Set<Class<out AutoMigrationSpec>> {
    val _autoMigrationSpecsSet: HashSet<Class<out AutoMigrationSpec>> = HashSet()
    return _autoMigrationSpecsSet
  }

  public override fun getAutoMigrations(autoMigrationSpecs: Map<Class<out AutoMigrationSpec>, AutoMigrationSpec>): List<Migration> {
    val _autoMigrations: MutableList<Migration> = ArrayList()
    return _autoMigrations
  }

  public override fun orderDao(): OrderDao = _orderDao.value

  public override fun menuDao(): MenuDao = _menuDao.value

  public override fun shiftDao(): PosShiftDao = _posShiftDao.value
}
