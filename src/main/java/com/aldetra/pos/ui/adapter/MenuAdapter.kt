/*
 * Shows menu items as cards in a RecyclerView, narrowing a full item list to a displayed list by
 * main and sub category, and binding each card with size-dependent text, price and a
 * background-loaded image. Image loading uses state in the companion object that every adapter
 * instance shares. A byte-sized LRU cache holds decoded bitmaps, and a map of views waiting on
 * each URL lets only one download per URL run. A failure-timestamp map blocks re-download for a
 * cooldown. Downloads run on a four-thread pool and are decoded at reduced size. Results are
 * posted to the main thread, where a view gets the bitmap only if its tag still holds the item id
 * it was waiting for.
 */
package com.aldetra.pos.ui.adapter

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.os.Handler
import android.os.Looper
import android.util.LruCache
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.aldetra.pos.data.model.MenuItem
import com.aldetra.pos.databinding.ItemMenuCardBinding
import com.aldetra.pos.printer.FontSizeConfigManager
import com.aldetra.pos.printer.MenuTranslationCatalog
import com.aldetra.pos.util.MoneyUtil
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

class MenuAdapter(
    private val onItemClick: (MenuItem) -> Unit
) : RecyclerView.Adapter<MenuAdapter.MenuViewHolder>() {

    /**
     * The complete list from setItems; filterCategory rebuilds displayedItems from it, and
     * displayedItems alone backs adapter positions and the item count.
     */
    private val allItems = mutableListOf<MenuItem>()
    private val displayedItems = mutableListOf<MenuItem>()
    /**
     * The last applied filter is kept so setItems can apply it again. The initial value is the
     * sentinel that shows every item.
     */
    private var currentCategory: String = "ทั้งหมด"
    private var currentSubCategory: String = ""

    fun setItems(items: List<MenuItem>) {
        allItems.clear()
        allItems.addAll(items)
        // Reapplies the current filter so that new data keeps the selected category instead of
        // resetting to all items.
        filterCategory(currentCategory, currentSubCategory)
    }

    fun filterCategory(mainCat: String, subCat: String = "") {
        currentCategory = mainCat
        currentSubCategory = subCat
        displayedItems.clear()

        if (mainCat == "ทั้งหมด") {
            displayedItems.addAll(allItems)
        } else {
            // An item matches if its mainCategory or category equals mainCat (both trimmed,
            // case-insensitive), or if its untrimmed category starts with mainCat. For example,
            // category "Pizza/Classic" with mainCat "pizza" passes through startsWith.
            val mainFiltered = allItems.filter { item ->
                item.mainCategory.trim().equals(mainCat.trim(), ignoreCase = true) ||
                        item.category.trim().equals(mainCat.trim(), ignoreCase = true) ||
                        item.category.startsWith(mainCat, ignoreCase = true)
            }

            // A blank subCat or the value "ทุกชนิด" applies no sub-filter, so every main-category
            // match is shown.
            if (subCat.isNotBlank() && subCat != "ทุกชนิด") {
                // Uses the same scheme as the main match, but checks subCategory and the end of
                // category. For example, "Pizza/Classic" matches subCat "classic" through
                // endsWith.
                val subFiltered = mainFiltered.filter { item ->
                    item.subCategory.trim().equals(subCat.trim(), ignoreCase = true) ||
                            item.category.trim().equals(subCat.trim(), ignoreCase = true) ||
                            item.category.endsWith(subCat, ignoreCase = true)
                }
                displayedItems.addAll(subFiltered)
            } else {
                displayedItems.addAll(mainFiltered)
            }
        }
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MenuViewHolder {
        val binding = ItemMenuCardBinding.inflate(LayoutInflater.from(parent.context), parent, false)
        return MenuViewHolder(binding)
    }

    override fun onBindViewHolder(holder: MenuViewHolder, position: Int) {
        holder.bind(displayedItems[position])
    }

    override fun getItemCount(): Int = displayedItems.size

    inner class MenuViewHolder(
        private val binding: ItemMenuCardBinding
    ) : RecyclerView.ViewHolder(binding.root) {

        fun bind(item: MenuItem) {
            val ctx = binding.root.context
            // The setting is read again on every bind. Any value other than the two named sizes
            // falls through to the smallest text sizes.
            val fontSizeManager = FontSizeConfigManager(ctx)
            val uiSize = fontSizeManager.uiMenuSize

            if (uiSize == "LARGE") {
                binding.tvCardName.textSize = 15.5f
                binding.tvCardPrice.textSize = 13.5f
            } else if (uiSize == "EXTRA_LARGE") {
                binding.tvCardName.textSize = 17.5f
                binding.tvCardPrice.textSize = 15f
            } else {
                binding.tvCardName.textSize = 13.5f
                binding.tvCardPrice.textSize = 12f
            }

            val displayCat = if (item.subCategory.isNotBlank()) item.subCategory else item.mainCategory
            binding.tvCardCategory.text = displayCat
            // The category text is set but hidden, and the description is hidden too, so neither
            // is visible on the card.
            binding.tvCardCategory.visibility = View.GONE
            binding.tvCardDesc.visibility = View.GONE
            binding.tvCardName.text = item.name
            binding.tvCardPrice.text = MoneyUtil.formatSatangWithCurrency(item.priceSatang)

            val resolvedUrl = MenuTranslationCatalog.resolveImageUrl(
                itemId = item.id,
                thaiName = item.name,
                category = item.category,
                fbUrl = item.imageUrl
            )

            // The tag records which item this recycled view currently shows. A finished download
            // compares it before setting the bitmap, because the holder may have been rebound in
            // the meantime.
            binding.ivCardImage.tag = item.id
            binding.ivCardImage.setBackgroundColor(placeholderColorFor(item))

            // A blank URL skips the cache. It also fails the "http" check below, so the card keeps
            // only its placeholder background colour.
            val cachedBitmap = if (resolvedUrl.isNotBlank()) imageCache.get(resolvedUrl) else null

            if (cachedBitmap != null) {
                binding.ivCardImage.setImageBitmap(cachedBitmap)
            } else {
                // Clears any bitmap left from the item this recycled view showed before, so a
                // stale image never appears while loading.
                binding.ivCardImage.setImageDrawable(null)

                // Skip URLs that failed recently — prevents tight failure-redownload loops
                val failedAt = failedUrlsAt[resolvedUrl] ?: 0L
                // A URL that has never failed reads 0 here, so the difference equals the current
                // time and the cooldown check passes.
                val recentlyFailed = System.currentTimeMillis() - failedAt < FAILED_RETRY_COOLDOWN_MS

                if (resolvedUrl.startsWith("http") && !recentlyFailed) {
                    val itemId = item.id
                    // Only the first request for a URL starts a download; later ones just register their view
                    val shouldFetch = synchronized(pendingTargets) {
                        val existing = pendingTargets[resolvedUrl]
                        if (existing == null) {
                            pendingTargets[resolvedUrl] = mutableListOf(Pair(binding.ivCardImage, itemId))
                            true
                        } else {
                            existing.add(Pair(binding.ivCardImage, itemId))
                            false
                        }
                    }

                    if (shouldFetch) {
                        imageExecutor.execute {
                            var bitmap: Bitmap? = null
                            var conn: HttpURLConnection? = null
                            try {
                                conn = URL(resolvedUrl).openConnection() as HttpURLConnection
                                conn.connectTimeout = 8000
                                conn.readTimeout = 10000
                                conn.instanceFollowRedirects = true
                                conn.setRequestProperty("User-Agent", "Aldetra-POS/1.2.5")
                                val code = conn.responseCode
                                // A non-2xx status is recorded as a failure and leaves bitmap
                                // null, so the waiting views are simply dropped.
                                if (code !in 200..299) {
                                    failedUrlsAt[resolvedUrl] = System.currentTimeMillis()
                                } else {
                                    val bytes = conn.inputStream.use { it.readBytes() }
                                    // Downsample to roughly 320×240 to limit memory use
                                    val opts = BitmapFactory.Options().apply { inJustDecodeBounds = true }
                                    BitmapFactory.decodeByteArray(bytes, 0, bytes.size, opts)
                                    val decodeOpts = BitmapFactory.Options().apply {
                                        inSampleSize = calculateInSampleSize(opts, 320, 240)
                                    }
                                    bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.size, decodeOpts)
                                }
                            } catch (_: Throwable) {
                                failedUrlsAt[resolvedUrl] = System.currentTimeMillis()
                            } finally {
                                conn?.disconnect()
                            }
                            // The entry is removed under the lock, so any bind after this point
                            // starts a fresh download instead of joining a finished one. If the
                            // download fails, the removed views keep their placeholder colour.
                            val targets = synchronized(pendingTargets) {
                                pendingTargets.remove(resolvedUrl) ?: emptyList()
                            }
                            val localBitmap = bitmap
                            if (localBitmap != null) {
                                failedUrlsAt.remove(resolvedUrl)  // clear failure record on success
                                imageCache.put(resolvedUrl, localBitmap)
                                // Views may only be touched on the main thread, so the update is
                                // posted there.
                                mainHandler.post {
                                    // Views may have been recycled for another item meanwhile
                                    for ((iv, id) in targets) {
                                        if (iv.tag == id) iv.setImageBitmap(localBitmap)
                                    }
                                }
                            }
                        }
                    }
                }
            }

            // The listener is set again on each bind so that it captures the item now shown in
            // this recycled view.
            binding.root.setOnClickListener {
                onItemClick(item)
            }
        }
    }

    /**
     * These fields belong to the companion object, so every MenuAdapter instance shares one cache,
     * one thread pool and one pending map, and all of them outlive any single adapter.
     */
    companion object {
        private val mainHandler = Handler(Looper.getMainLooper())

        // 16 MB bitmap cache, sized by byte count
        private val imageCache = object : LruCache<String, Bitmap>(16 * 1024 * 1024) {
            override fun sizeOf(key: String, value: Bitmap): Int = value.byteCount
        }

        private val imageExecutor: ExecutorService = Executors.newFixedThreadPool(4)
        /**
         * Maps each URL currently downloading to the (view, item id) pairs that wait for its
         * result.
         */
        private val pendingTargets = ConcurrentHashMap<String, MutableList<Pair<ImageView, String>>>()

        // Tracks when each URL last failed; skip re-download for 20 s
        private val failedUrlsAt = ConcurrentHashMap<String, Long>()
        private const val FAILED_RETRY_COOLDOWN_MS = 20_000L

        // Largest power-of-two sample size keeping the decoded image at least [reqWidth]×[reqHeight]
        private fun calculateInSampleSize(opts: BitmapFactory.Options, reqWidth: Int, reqHeight: Int): Int {
            // Worked example: a 1280×960 image with a 320×240 target gives halfH=480 and
            // halfW=640. Size 1 passes (480≥240, 640≥320), so size becomes 2. Size 2 passes
            // (240≥240, 320≥320), so size becomes 4. Size 4 fails (120<240), so the loop stops and
            // the result is 4, which decodes to 320×240.
            val (height, width) = opts.outHeight to opts.outWidth
            var size = 1
            if (height > reqHeight || width > reqWidth) {
                val halfH = height / 2
                val halfW = width / 2
                while (halfH / size >= reqHeight && halfW / size >= reqWidth) size *= 2
            }
            return size
        }

        /**
         * Tests whether any keyword is a substring of the lowercased name and category joined by a
         * space. The first list with a match wins, so an item that matches several lists gets the
         * earlier colour. For example, "Iced Tea" hits the first list. Items that match no list
         * get the fallback colour.
         */
        private fun placeholderColorFor(item: MenuItem): Int {
            val name = item.name.lowercase()
            val category = item.category.lowercase()
            val source = "$name $category"
            return when {
                listOf("ชา", "กาแฟ", "น้ำ", "เครื่องดื่ม", "drink", "tea", "coffee").any(source::contains) -> Color.parseColor("#0E7490")
                listOf("สลัด", "ผักโขม", "spinach", "salad").any(source::contains) -> Color.parseColor("#15803D")
                listOf("pepperoni", "diavola", "bacon", "ham", "หมู", "ไก่").any(source::contains) -> Color.parseColor("#B45309")
                listOf("seafood", "salmon", "crab", "กุ้ง", "ปลา").any(source::contains) -> Color.parseColor("#0369A1")
                else -> Color.parseColor("#9A3412")
            }
        }
    }
}
