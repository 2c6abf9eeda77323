/*
 * Serves the point-of-sale menu from an optional local DAO cache, adding image URLs and English
 * and Chinese names from MenuTranslationCatalog whenever cached rows are read. A cloud sync
 * fetches a store's items, registers each one with that catalog, and then replaces the whole local
 * table with them. A built-in sample list seeds an empty table, and purgeSampleMenuItems removes
 * that seed only while nothing else is stored. All DAO work runs on Dispatchers.IO. Without a DAO,
 * reads return empty lists and writes are skipped, but sync still registers translations and
 * returns the cloud result.
 */
package com.aldetra.pos.data.repository

import com.aldetra.pos.data.local.dao.MenuDao
import com.aldetra.pos.data.local.entity.MenuEntity
import com.aldetra.pos.data.model.MenuItem
import com.aldetra.pos.data.sync.CloudSyncService
import com.aldetra.pos.printer.MenuTranslationCatalog
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The DAO may be null, so each method checks it before use. Leaving it null turns the repository
 * into a cache-less pass-through.
 */
class MenuRepository(
    private val menuDao: MenuDao? = null
) {
    suspend fun getMenuItems(): List<MenuItem> = withContext(Dispatchers.IO) {
        
        // 1. Check local cache first
        if (menuDao != null) {
            // Only rows the DAO reports as available are read, so rows saved with isAvailable
            // false never reach callers.
            val cachedMenus = menuDao.getAllAvailableMenus()
            // An empty cache is not filled from the sample list here; control falls through to the
            // empty result at the end.
            if (cachedMenus.isNotEmpty()) {
                // Each translated name is kept only when the catalog returns something other than
                // the stored name, and otherwise becomes an empty string. For example, a catalog
                // that echoes the Thai name back for "ZH" leaves nameZh empty.
                return@withContext cachedMenus.map { entity ->
                    MenuItem(
                        id = entity.id,
                        name = entity.name,
                        category = entity.category,
                        priceSatang = entity.priceSatang,
                        description = entity.description,
                        imageUrl = MenuTranslationCatalog.resolveImageUrl(entity.id, entity.name, entity.category)
                    ).let { item ->
                        // English and Chinese names come from the translations registered at sync.
                        item.copy(
                            nameEn = MenuTranslationCatalog.resolveItemName(item, "EN").takeIf { it != item.name }.orEmpty(),
                            nameZh = MenuTranslationCatalog.resolveItemName(item, "ZH").takeIf { it != item.name }.orEmpty()
                        )
                    }
                }
            }
        }

        // Reached when there is no DAO or when no available rows exist.
        emptyList()
    }

    /**
     * Synchronizes catalog directly with Cloud Database
     *
     * @param cloudSyncService Cloud database integration service
     * @param storeCode Store identifier code
     * @return Result containing list of synced MenuItems
     */
    suspend fun syncMenuWithCloud(cloudSyncService: CloudSyncService, storeCode: String): Result<List<MenuItem>> =
        withContext(Dispatchers.IO) {
            // A failed fetch skips the block below and is returned unchanged, so the catalog and
            // the local table stay as they were.
            val result = cloudSyncService.fetchMenuItems(storeCode)
            if (result.isSuccess) {
                val items = result.getOrDefault(emptyList())
                // The item's name is passed as both of the first two name arguments, followed by
                // the English and Chinese names and the image URL.
                items.forEach { MenuTranslationCatalog.registerSyncedItem(it.id, it.name, it.name, it.nameEn, it.nameZh, it.imageUrl) }
                if (menuDao != null) {
                    // Clear old sample/cache values and save cloud catalog items
                    menuDao.clearAll()
                    if (items.isNotEmpty()) {
                        // Stored entities keep only id, name, category, price and description, and
                        // they are always marked available. Translated names and image URLs are
                        // not saved; on read they come back from MenuTranslationCatalog.
                        menuDao.insertAll(items.map { item ->
                            MenuEntity(
                                id = item.id,
                                name = item.name,
                                category = item.category,
                                priceSatang = item.priceSatang,
                                description = item.description,
                                isAvailable = true
                            )
                        })
                    }
                }
            }
            // The caller receives the cloud result itself, not what was written to the DAO.
            result
        }

    /**
     * Deletes seeded demo items only when every persisted menu item still comes from the sample catalog.
     */
    suspend fun purgeSampleMenuItems() {
        withContext(Dispatchers.IO) {
            if (menuDao == null) return@withContext

            // The sample IDs are read from the built-in list, so they stay in step with whatever
            // getSampleMenuItems returns.
            val sampleIds = getSampleMenuItems().map { it.id }.toSet()
            val cachedMenus = menuDao.getAllAvailableMenus()
            // An empty table has nothing to purge.
            if (cachedMenus.isEmpty()) return@withContext

            // Be conservative: only remove local data when every cached item is still from the sample set.
            val onlySampleItemsExist = cachedMenus.all { it.id in sampleIds }
            // If the cache holds R001 and P002, it is cleared. If it holds R001 and any non-sample
            // ID, everything is kept, including R001. Only available rows are checked here.
            if (onlySampleItemsExist) {
                menuDao.clearAll()
            }
        }
    }

    suspend fun seedSampleMenuIfEmpty(): List<MenuItem> = withContext(Dispatchers.IO) {
        if (menuDao == null) {
            return@withContext emptyList()
        }

        // Seeding happens only when the DAO reports zero menus, so existing rows are never
        // overwritten or merged with samples.
        val menuCount = menuDao.getMenuCount()
        if (menuCount == 0) {
            val sampleMenu = getSampleMenuItems()
            val menuEntities = sampleMenu.map { item ->
                MenuEntity(
                    id = item.id,
                    name = item.name,
                    category = item.category,
                    priceSatang = item.priceSatang,
                    description = item.description,
                    isAvailable = true
                )
            }
            // Seeded rows are always inserted as available, so the read that follows can return
            // them.
            menuDao.insertAll(menuEntities)
        }

        // The result goes through getMenuItems so that catalog names and images are applied. When
        // rows already existed, those rows are returned instead of the samples.
        return@withContext getMenuItems()
    }

    /**
     * A new list of 15 items is built on each call, and their IDs are unique. Prices are in
     * satang, a hundredth of a baht, so 7500L is 75.00 baht. This list defines both what gets
     * seeded and what purgeSampleMenuItems treats as sample data.
     */
    fun getSampleMenuItems(): List<MenuItem> {
        return listOf(
            // ข้าว & อาหารจานเดียว (Main Course)
            MenuItem(
                id = "R001",
                name = "ข้าวกะเพราหมูกรอบ ไข่ดาว",
                category = "อาหารจานเดียว",
                priceSatang = 7500L,
                description = "หมูกรอบผัดกะเพรารสจัดจ้าน เสิร์ฟพร้อมไข่ดาวกรอบ"
            ),
            MenuItem(
                id = "R002",
                name = "ข้าวผัดต้มยำกุ้งแม่น้ำ",
                category = "อาหารจานเดียว",
                priceSatang = 9500L,
                description = "ข้าวผัดเครื่องต้มยำหอมสมุนไพร กุ้งแม่น้ำตัวโต"
            ),
            MenuItem(
                id = "R003",
                name = "ผัดไทยกุ้งสด ห่อไข่",
                category = "อาหารจานเดียว",
                priceSatang = 8500L,
                description = "ผัดไทยสูตรโบราณห่อไข่บาง กุ้งสดตัวใหญ่ รสกลมกล่อม"
            ),
            MenuItem(
                id = "R004",
                name = "ข้าวขาหมูโบราณ เพิ่มไส้",
                category = "อาหารจานเดียว",
                priceSatang = 7000L,
                description = "ขาหมูตุ๋นยาจีนเนื้อนุ่ม หนังละลายในปาก เสิร์ฟพร้อมผักดอง"
            ),

            // พิซซ่า (Italian Pizza)
            MenuItem(
                id = "P001",
                name = "พิซซ่าแฮมชีส (Ham & Cheese)",
                category = "พิซซ่าเตาทอง",
                priceSatang = 29900L,
                description = "แฮมพรีเมียม ชีสมอสซาเรลล่าเยิ้ม อบเตาทองหอมกรุ่น"
            ),
            MenuItem(
                id = "P002",
                name = "พิซซ่าซีฟู้ดเดอลุกซ์ (Seafood Deluxe)",
                category = "พิซซ่าเตาทอง",
                priceSatang = 35900L,
                description = "กุ้ง ปลาหมึก หอยแมลงภู่นิวซีแลนด์ ซอสเทาซันด์ไอแลนด์"
            ),
            MenuItem(
                id = "P003",
                name = "พิซซ่ามาการิต้า (Margherita)",
                category = "พิซซ่าเตาทอง",
                priceSatang = 24900L,
                description = "มะเขือเทศสด โหระพาอิตาเลียน มอสซาเรลล่าชีสแท้"
            ),
            MenuItem(
                id = "P004",
                name = "พิซซ่าฮาวายเอี้ยน (Hawaiian)",
                category = "พิซซ่าเตาทอง",
                priceSatang = 27900L,
                description = "แฮม สับปะรดหวานฉ่ำ ชีสเข้มข้น รสชาติยอดนิยม"
            ),
            MenuItem(
                id = "P005",
                name = "พิซซ่าเปปเปอโรนี (Pepperoni)",
                category = "พิซซ่าเตาทอง",
                priceSatang = 29900L,
                description = "เปปเปอโรนีเนื้อแน่น หอมกลิ่นเครื่องเทศเตาอบฟืน"
            ),

            // อาหารเรียกน้ำย่อย (Appetizers)
            MenuItem(
                id = "P006",
                name = "ผักโขมอบชีส (Baked Spinach)",
                category = "ของทานเล่น",
                priceSatang = 12900L,
                description = "ผักโขมผัดเนย อบชีสมอสซาเรลล่าสีทอง หอมมัน"
            ),
            MenuItem(
                id = "P007",
                name = "ไก่นิวออร์ลีนส์ (New Orleans Wings)",
                category = "ของทานเล่น",
                priceSatang = 13900L,
                description = "ปีกไก่หมักซอสสูตรเด็ด ย่างเตาทองนุ่มชุ่มฉ่ำ"
            ),

            // ของทานเล่น & เครื่องดื่ม
            MenuItem(
                id = "S001",
                name = "ทอดมันกุ้งจักรพรรดิ",
                category = "ของทานเล่น",
                priceSatang = 12000L,
                description = "เนื้อกุ้งเน้นๆ คลุกเกล็ดขนมปังทอดกรอบสีทอง"
            ),
            MenuItem(
                id = "P008",
                name = "โค้กเย็น / เครื่องดื่มสดชื่น",
                category = "เครื่องดื่ม",
                priceSatang = 3500L,
                description = "เครื่องดื่มเย็นสดชื่น เสิร์ฟพร้อมน้ำแข็ง"
            ),

            // เครื่องดื่ม
            MenuItem(
                id = "D001",
                name = "ชาไทยเย็น โบราณ",
                category = "เครื่องดื่ม",
                priceSatang = 4500L,
                description = "ชาไทยรสเข้มข้น หอมละมุน หวานมันกำลังดี"
            ),
            MenuItem(
                id = "D002",
                name = "น้ำเก๊กฮวยใบเตยหิมะ",
                category = "เครื่องดื่ม",
                priceSatang = 3500L,
                description = "น้ำเก๊กฮวยต้มใบเตยหอม หวานสดชื่น ดับกระหาย"
            )
        )
    }
}
