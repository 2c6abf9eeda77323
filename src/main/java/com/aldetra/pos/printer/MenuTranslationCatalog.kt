/*
 * Keeps store-wide default settings and caches of synced menu names and image URLs, and uses them
 * to resolve the name and image URL shown for a menu item. Synced data enters through
 * registerSyncedItem and is keyed twice: by item id, and by the trimmed, lowercased raw name.
 * Lookups try the id first and then the name. Only image URLs are also written to
 * SharedPreferences, and only after init has set imagePrefs, so init must run first for images to
 * persist; init also reloads them on the next start. Name resolution falls back from menu and
 * synced data to the built-in dictionary, and then to defaultMenuLanguage.
 */
package com.aldetra.pos.printer

import android.content.Context
import android.content.SharedPreferences
import com.aldetra.pos.data.model.MenuItem
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap

object MenuTranslationCatalog {

    /**
     * ค่า default ของทั้งร้าน (global settings)
     */
    @Volatile var defaultMenuLanguage: String = "TH"
    /**
     * Of these defaults, only defaultMenuLanguage is read in this object, and it is passed through
     * normalizeLang in resolveItemName.
     */
    @Volatile var defaultReceiptLanguage: String = "TH"
    @Volatile var defaultServiceChargeEnabled: Boolean = false
    @Volatile var defaultServiceChargePercent: Int = 10
    @Volatile var defaultVatEnabled: Boolean = false
    @Volatile var defaultVatMode: String = "EXCLUSIVE"

    /**
     * A blank field means no translation, and every resolver here treats blank as missing and
     * falls through to the next source.
     */
    data class LocalizedNames(
        val th: String = "",
        val en: String = "",
        val zh: String = "",
    )

    /**
     * Cache ของ synced menu names (key = menu item id + fallback name)
     */
    private val syncedById = ConcurrentHashMap<String, LocalizedNames>()
    /**
     * Keys are rawName trimmed and lowercased with Locale.ROOT, so "Margherita " and "margherita"
     * share one entry and the last registration wins.
     */
    private val syncedByNameLower = ConcurrentHashMap<String, LocalizedNames>()

    /**
     * Cache รูปเมนูที่ sync มา (key = id / name)
     *
     * ตอน init() เราจะโหลดรูปที่ cache ไว้ก่อนหน้าจาก SharedPreferences
     */
    private val syncedImagesById = ConcurrentHashMap<String, String>()
    private val syncedImagesByNameLower = ConcurrentHashMap<String, String>()
    /**
     * Stays null until init succeeds. While it is null, registerSyncedItem updates the in-memory
     * maps only.
     */
    @Volatile private var imagePrefs: SharedPreferences? = null

    /**
     * Built-in dictionary — ใช้เป็น fallback เมื่อข้อมูลจาก sync/เมนูไม่มีคำแปลในภาษาที่ขอ
     */
    private val builtinDictionary: Map<String, LocalizedNames> = mapOf(
        "4 cheese" to LocalizedNames(th = "4 Cheese", en = "4 Cheese Pizza", zh = "四种芝士披萨"),
        "margherita" to LocalizedNames(th = "Margherita", en = "Margherita Pizza", zh = "玛格丽特经典披萨"),
        "ham cheese" to LocalizedNames(th = "Ham Cheese", en = "Ham & Cheese Pizza", zh = "火腿芝士披萨"),
        "carbonara" to LocalizedNames(th = "Carbonara", en = "Carbonara Pizza", zh = "奶油培根卡波纳拉披萨"),
        "alfredo" to LocalizedNames(th = "Alfredo", en = "Alfredo Pizza", zh = "阿尔弗雷多奶油披萨"),
        "spinach mushroom truffle" to LocalizedNames(
            th = "Spinach Mushroom Truffle",
            en = "Spinach Mushroom Truffle Pizza",
            zh = "菠菜蘑菇黑松露披萨"
        ),
        "bbq chicken bacon" to LocalizedNames(
            th = "BBQ Chicken Bacon",
            en = "BBQ Chicken & Bacon Pizza",
            zh = "美式烧烤鸡肉培根披萨"
        ),
        "bacon ham cheese" to LocalizedNames(
            th = "Bacon Ham Cheese",
            en = "Bacon Ham & Cheese Pizza",
            zh = "培根火腿双享芝士披萨"
        ),
        "pacata" to LocalizedNames(th = "Pacata", en = "Pacata Curry Pizza", zh = "风味咖喱肉酱披萨"),
        "hawaiian" to LocalizedNames(th = "Hawaiian", en = "Hawaiian Pizza", zh = "夏威夷风情披萨"),
        "pepperoni" to LocalizedNames(th = "Pepperoni", en = "Pepperoni Pizza", zh = "意式辣香肠披萨"),
        "diavola" to LocalizedNames(th = "Diavola", en = "Diavola Spicy Salami Pizza", zh = "魔鬼香辣萨拉米披萨"),
        "seafood" to LocalizedNames(th = "Seafood", en = "Seafood Deluxe Pizza", zh = "豪华海鲜披萨"),
        "crab stick seafood" to LocalizedNames(
            th = "Crab stick seafood",
            en = "Crab Stick & Seafood Cocktail Pizza",
            zh = "蟹柳海鲜甜果披萨"
        ),
        "smoked salmon" to LocalizedNames(
            th = "Smoked Salmon",
            en = "Smoked Salmon Pizza",
            zh = "烟熏三文鱼披萨"
        ),
        "calzone" to LocalizedNames(th = "Calzone", en = "Calzone Folded Pizza", zh = "意式半月形馅饼披萨"),
        "4 seasons" to LocalizedNames(th = "4 Seasons", en = "Quattro Stagioni (4 Seasons) Pizza", zh = "意式四季四拼披萨"),
        "spinach" to LocalizedNames(th = "Spinach", en = "Baked Spinach & Cheese Pizza", zh = "芝士焗菠菜披萨"),
        "spinach ham" to LocalizedNames(th = "Spinach Ham", en = "Spinach & Ham Pizza", zh = "菠菜火腿芝士披萨"),
        "spinach salmon cream sauce" to LocalizedNames(
            th = "Spinach salmon cream sauce",
            en = "Spinach & Salmon Cream Sauce Pizza",
            zh = "菠菜三文鱼奶油白酱披萨"
        ),
        "focaccia" to LocalizedNames(th = "Focaccia", en = "Rosemary Garlic Focaccia", zh = "迷迭香蒜蓉意式佛卡夏"),
        "napoli" to LocalizedNames(th = "Napoli", en = "Napoli Anchovy & Olive Pizza", zh = "那不勒斯凤尾鱼黑橄榄披萨"),
        "ronan" to LocalizedNames(th = "Ronan", en = "Ronan Salami & Bacon Pizza", zh = "罗南意式双肠培根披萨"),
        "ข้าวกะเพราหมูกรอบ ไข่ดาว" to LocalizedNames(
            th = "ข้าวกะเพราหมูกรอบ ไข่ดาว",
            en = "Crispy Pork Holy Basil Rice & Fried Egg",
            zh = "泰式打抛脆皮猪肉饭配煎蛋",
        ),
        "ปีกไก่ทอดน้ำปลา" to LocalizedNames(
            th = "ปีกไก่ทอดน้ำปลา",
            en = "Crispy Fish-Sauce Chicken Wings",
            zh = "泰式香酥鱼露炸鸡翅",
        ),
        "ชาไทยเย็น โบราณ" to LocalizedNames(
            th = "ชาไทยเย็น โบราณ",
            en = "Traditional Thai Iced Tea",
            zh = "泰式传统冰奶茶",
        ),
        "ข้าวผัดต้มยำกุ้งแม่น้ำ" to LocalizedNames(
            th = "ข้าวผัดต้มยำกุ้งแม่น้ำ",
            en = "Tom Yum River Prawn Fried Rice",
            zh = "冬阴功大虾炒饭",
        ),
        "ผัดไทยกุ้งสด ห่อไข่" to LocalizedNames(
            th = "ผัดไทยกุ้งสด ห่อไข่",
            en = "Pad Thai Fresh Shrimp Wrapped in Egg",
            zh = "泰式鲜虾蛋包炒河粉",
        ),
        "น้ำเก๊กฮวย หวานน้อย" to LocalizedNames(
            th = "น้ำเก๊กฮวย หวานน้อย",
            en = "Chrysanthemum Herbal Tea",
            zh = "清凉菊花茶",
        ),
    )

    /** รับ applicationContext เพื่ออ่านไฟล์ cache ของรูปเมนูจาก sync ครั้งก่อน */
    fun init(context: Context) {
        // runCatching swallows any failure here, which can leave imagePrefs null or the image maps
        // only partly loaded.
        runCatching {
            val prefs = context.applicationContext
                .getSharedPreferences("aldetra_menu_images_cache", Context.MODE_PRIVATE)
            // The prefs are set before the loop, so later registrations still persist even if
            // loading old entries fails.
            imagePrefs = prefs
            // โหลดค่าที่เคย sync ไว้ก่อนหน้า (id: + name:)
            for ((key, value) in prefs.all) {
                // Non-string or blank values are skipped, so they never shadow a later lookup.
                val url = (value as? String)?.trim()
                if (url.isNullOrBlank()) continue
                when {
                    // For example, key "id:42" fills syncedImagesById["42"] and "name:margherita"
                    // fills the name map. Keys with any other prefix are ignored. Name keys were
                    // already lowercased when written.
                    key.startsWith("id:") -> syncedImagesById[key.removePrefix("id:")] = url
                    key.startsWith("name:") -> syncedImagesByNameLower[key.removePrefix("name:")] = url
                }
            }
        }
    }

    /**
     * For example, " zh-tw " becomes "ZH", while null, an empty string or "JP" all become "TH".
     * Any unrecognised value maps to TH.
     */
    fun normalizeLang(lang: String?): String = when (lang?.trim()?.uppercase(Locale.ROOT)) {
        "EN", "ENGLISH", "ENG" -> "EN"
        "ZH", "ZH-CN", "ZH-TW", "CHINESE", "CN" -> "ZH"
        else -> "TH"
    }

    /** ใส่ค่าที่ sync มา — เก็บทั้งชื่อ + URL ของรูปลง cache */
    fun registerSyncedItem(
        id: String,
        rawName: String,
        nameTh: String,
        nameEn: String,
        nameZh: String,
        imageUrl: String = "",
    ) {
        // A blank nameTh falls back to rawName, but en and zh stay blank so resolveItemName can
        // look for them elsewhere.
        val names = LocalizedNames(
            th = nameTh.ifBlank { rawName }.trim(),
            en = nameEn.trim(),
            zh = nameZh.trim(),
        )
        val trimmedImage = imageUrl.trim()
        // An editor is opened only when there is an image to store and init has provided prefs. A
        // blank imageUrl leaves previously cached images untouched.
        val prefs = if (trimmedImage.isNotBlank()) imagePrefs else null
        val editor = prefs?.edit()
        // With a blank id, only the name entries are written. If rawName is blank too, nothing at
        // all is stored.
        if (id.isNotBlank()) {
            syncedById[id] = names
            if (trimmedImage.isNotBlank()) {
                syncedImagesById[id] = trimmedImage
                editor?.putString("id:$id", trimmedImage)
            }
        }
        // Two items with the same lowercased name share one name entry, so a name lookup returns
        // whichever was registered last.
        if (rawName.isNotBlank()) {
            val nameKey = rawName.trim().lowercase(Locale.ROOT)
            syncedByNameLower[nameKey] = names
            if (trimmedImage.isNotBlank()) {
                syncedImagesByNameLower[nameKey] = trimmedImage
                editor?.putString("name:$nameKey", trimmedImage)
            }
        }
        // apply() commits asynchronously. When editor is null, nothing is persisted.
        editor?.apply()
    }

    /**
     * คืน URL รูปที่เหมาะสม:
     *  - ถ้า explicit URL เป็นของจริง (ไม่ใช่ placeholder ของ Unsplash) → ใช้อันนั้น
     *  - ถ้าเป็น placeholder หรือไม่มี → ลอง resolve จาก synced/cache
     *  - ถ้ายังไม่เจอ ก็คืน explicit (อาจเป็น placeholder) หรือสตริงว่าง
     */
    fun resolveImageUrl(
        itemId: String,
        thaiName: String,
        category: String = "",
        fbUrl: String = "",
    ): String {
        val explicit = fbUrl.trim()
        // An explicit URL containing images.unsplash.com is treated like a missing one, so a
        // cached synced image replaces it. If nothing is cached, the original value is returned,
        // even if it is blank.
        val isPlaceholder = explicit.isBlank() || explicit.contains("images.unsplash.com")
        if (!isPlaceholder) return explicit
        // The id match wins over the name match. thaiName is normalized the same way as the keys
        // in registerSyncedItem.
        val fromSync = syncedImagesById[itemId] ?: syncedImagesByNameLower[thaiName.trim().lowercase(Locale.ROOT)]
        if (!fromSync.isNullOrBlank()) return fromSync
        return explicit
    }

    /**
     * คำแปลของสินค้าตาม lang ที่ขอ
     * @param menuItem สินค้าที่ต้องแปล
     * @param targetLang TH/EN/ZH (ถ้าไม่มีคำแปล จะ fallback ไปที่ defaultMenuLanguage)
     */
    fun resolveItemName(menuItem: MenuItem, targetLang: String): String {
        val lang = normalizeLang(targetLang)
        // Both languages are normalized, so unknown codes resolve as TH.
        val default = normalizeLang(defaultMenuLanguage)

        val fromSync = syncedById[menuItem.id] ?: syncedByNameLower[menuItem.name.trim().lowercase(Locale.ROOT)]
        // Dictionary keys are lowercase English or Thai names, matched against the item's raw
        // name, not its synced names.
        val fromDict = builtinDictionary[menuItem.name.trim().lowercase(Locale.ROOT)]

        // Thai prefers the synced value. English and Chinese prefer the menu item's own fields and
        // use synced values only when those are blank.
        val th = (fromSync?.th?.ifBlank { null }) ?: menuItem.name
        val en = menuItem.nameEn.ifBlank { fromSync?.en.orEmpty() }.trim()
        val zh = menuItem.nameZh.ifBlank { fromSync?.zh.orEmpty() }.trim()

        // Example: for targetLang "en" with item "Margherita", a blank nameEn and no sync entry,
        // the dictionary yields "Margherita Pizza". For "Custom Item", the EN lookup is empty, so
        // the default TH pass returns "Custom Item".
        val picked = pickFor(en, zh, th, fromDict, lang)
        if (picked.isNotBlank()) return picked
        val fallback = pickFor(en, zh, th, fromDict, default)
        if (fallback.isNotBlank()) return fallback
        // Reached only when both passes come up empty. It returns the raw name, or if that is
        // blank, the English value and then the Chinese one.
        return if (menuItem.name.isBlank()) (en.ifBlank { zh }) else menuItem.name
    }

    /**
     * For the given language, the item value comes first and then the dictionary entry. Any
     * language other than EN or ZH uses Thai, and the result is trimmed.
     */
    private fun pickFor(
        nameEn: String,
        nameZh: String,
        nameTh: String,
        dict: LocalizedNames?,
        lang: String,
    ): String = when (lang) {
        "EN" -> nameEn.ifBlank { dict?.en.orEmpty() }
        "ZH" -> nameZh.ifBlank { dict?.zh.orEmpty() }
        else -> nameTh.ifBlank { dict?.th.orEmpty() }
    }.trim()
}
