/*
 * Stores per-section receipt and kitchen-ticket font sizes as string tokens in one private
 * SharedPreferences file, and turns each token into a point size or an ESC/POS command array.
 * Every property reads or writes the preferences on each access, so nothing is cached between
 * calls. The init block runs a one-time migration before any getter is used. Every mapping falls
 * back to its else branch for tokens it does not list, because setters store any string unchecked.
 */
package com.aldetra.pos.printer

import android.content.Context
import android.content.SharedPreferences

/**
 * ============================================================
 * MANAJER KONFIGURASI UKURAN FONT STRUK — LARGE DEFAULT
 * ============================================================
 *
 * Menyimpan ukuran font untuk struk dapur, struk/checker, dan menu UI
 * di SharedPreferences 'aldetra_font_config_prefs'.
 *
 * Nilai ukuran: SIZE_NORMAL/LARGE/EXTRA_LARGE/HUGE/COMPACT.
 * Method escPos* mengembalikan perintah font ESC/POS sesuai ukuran.
 */
class FontSizeConfigManager(context: Context) {

    /**
     * All properties share this handle, so a value written through one instance's setter is
     * visible to the next read from any instance opened on the same file.
     */
    private val prefs: SharedPreferences = context.getSharedPreferences(
        "aldetra_font_config_prefs",
        Context.MODE_PRIVATE
    )

    /**
     * Dijalankan sekali: menerapkan default besar lalu menandai migrasi selesai,
     * sehingga perubahan user setelahnya tidak ditimpa lagi.
     */
    init {
        // The flag lives in the same preferences file, so clearing app data removes it and the
        // migration runs again on the next construction.
        val migrationKey = "v2_large_default_applied"
        // On the first run, this overwrites whatever was already stored under the seven print
        // keys. The flag goes into the same apply batch, so later user changes survive.
        // KEY_UI_MENU_SIZE is left untouched.
        if (!prefs.getBoolean(migrationKey, false)) {
            // Set default baru: semua besar
            prefs.edit()
                .putString(KEY_KITCHEN_ITEM_SIZE,    SIZE_EXTRA_LARGE)  // item dapur lebih besar
                .putString(KEY_KITCHEN_TABLE_SIZE,   SIZE_HUGE)
                .putString(KEY_KITCHEN_NOTE_SIZE,    SIZE_LARGE)
                .putString(KEY_RECEIPT_HEADER_SIZE,  SIZE_EXTRA_LARGE)
                .putString(KEY_RECEIPT_ITEM_SIZE,    SIZE_LARGE)
                .putString(KEY_RECEIPT_TOTAL_SIZE,   SIZE_LARGE)
                .putString(KEY_RECEIPT_FOOTER_SIZE,  SIZE_LARGE)
                .putBoolean(migrationKey, true)
                .apply()
        }
    }

    /**
     * Keys and tokens are public so callers can pass them to the setters. Nothing here rejects a
     * token outside the five listed.
     */
    companion object {
        const val KEY_KITCHEN_ITEM_SIZE    = "key_kitchen_item_size"
        const val KEY_KITCHEN_TABLE_SIZE   = "key_kitchen_table_size"
        const val KEY_KITCHEN_NOTE_SIZE    = "key_kitchen_note_size"
        const val KEY_RECEIPT_HEADER_SIZE  = "key_receipt_header_size"
        const val KEY_RECEIPT_ITEM_SIZE    = "key_receipt_item_size"
        const val KEY_RECEIPT_TOTAL_SIZE   = "key_receipt_total_size"
        const val KEY_RECEIPT_FOOTER_SIZE  = "key_receipt_footer_size"
        const val KEY_UI_MENU_SIZE         = "key_ui_menu_size"

        const val SIZE_NORMAL      = "NORMAL"
        const val SIZE_LARGE       = "LARGE"
        const val SIZE_EXTRA_LARGE = "EXTRA_LARGE"
        const val SIZE_HUGE        = "HUGE"
        const val SIZE_COMPACT     = "COMPACT"
    }

    // ===== GETTERS =====

    var kitchenItemSize: String
        get()      = prefs.getString(KEY_KITCHEN_ITEM_SIZE, SIZE_EXTRA_LARGE) ?: SIZE_EXTRA_LARGE
        set(value) { prefs.edit().putString(KEY_KITCHEN_ITEM_SIZE, value).apply() }

    /**
     * Each getter's fallback equals the value the migration writes, so an absent key and a freshly
     * migrated key read the same.
     */
    var kitchenTableSize: String
        get()      = prefs.getString(KEY_KITCHEN_TABLE_SIZE, SIZE_HUGE) ?: SIZE_HUGE
        set(value) { prefs.edit().putString(KEY_KITCHEN_TABLE_SIZE, value).apply() }

    var kitchenNoteSize: String
        get()      = prefs.getString(KEY_KITCHEN_NOTE_SIZE, SIZE_LARGE) ?: SIZE_LARGE
        set(value) { prefs.edit().putString(KEY_KITCHEN_NOTE_SIZE, value).apply() }

    var receiptHeaderSize: String
        get()      = prefs.getString(KEY_RECEIPT_HEADER_SIZE, SIZE_EXTRA_LARGE) ?: SIZE_EXTRA_LARGE
        set(value) { prefs.edit().putString(KEY_RECEIPT_HEADER_SIZE, value).apply() }

    var receiptItemSize: String
        get()      = prefs.getString(KEY_RECEIPT_ITEM_SIZE, SIZE_LARGE) ?: SIZE_LARGE
        set(value) { prefs.edit().putString(KEY_RECEIPT_ITEM_SIZE, value).apply() }

    var receiptTotalSize: String
        get()      = prefs.getString(KEY_RECEIPT_TOTAL_SIZE, SIZE_LARGE) ?: SIZE_LARGE
        set(value) { prefs.edit().putString(KEY_RECEIPT_TOTAL_SIZE, value).apply() }

    var receiptFooterSize: String
        get()      = prefs.getString(KEY_RECEIPT_FOOTER_SIZE, SIZE_LARGE) ?: SIZE_LARGE
        set(value) { prefs.edit().putString(KEY_RECEIPT_FOOTER_SIZE, value).apply() }

    /**
     * The migration never writes this key, and this class maps it to neither a point size nor a
     * command. It reads NORMAL until it is set.
     */
    var uiMenuSize: String
        get()      = prefs.getString(KEY_UI_MENU_SIZE, SIZE_NORMAL) ?: SIZE_NORMAL
        set(value) { prefs.edit().putString(KEY_UI_MENU_SIZE, value).apply() }

    /**
     * Recomputed from the stored token on every read. For example, a stored "HUGE" for kitchen
     * items hits else and yields 32f, the same as EXTRA_LARGE.
     */
    val kitchenItemFontSizePt: Float get() = when (kitchenItemSize) {
        SIZE_NORMAL      -> 24f
        SIZE_LARGE       -> 28f
        SIZE_EXTRA_LARGE -> 32f   // default baru
        else             -> 32f
    }

    val kitchenTableFontSizePt: Float get() = when (kitchenTableSize) {
        SIZE_NORMAL      -> 28f
        SIZE_LARGE       -> 32f
        SIZE_EXTRA_LARGE -> 36f
        SIZE_HUGE        -> 42f   // nomor meja super besar
        else             -> 42f
    }

    /**
     * Only NORMAL and LARGE are distinguished here. EXTRA_LARGE, HUGE and COMPACT all give 26f, so
     * kitchen notes can never exceed the migrated LARGE value.
     */
    val kitchenNoteFontSizePt: Float get() = when (kitchenNoteSize) {
        SIZE_NORMAL -> 22f
        SIZE_LARGE  -> 26f
        else        -> 26f
    }

    val receiptHeaderFontSizePt: Float get() = when (receiptHeaderSize) {
        SIZE_NORMAL      -> 26f
        SIZE_LARGE       -> 30f
        SIZE_EXTRA_LARGE -> 34f
        else             -> 34f
    }

    /**
     * COMPACT is only honoured for items and footer. In the other receipt mappings, COMPACT falls
     * to else.
     */
    val receiptItemFontSizePt: Float get() = when (receiptItemSize) {
        SIZE_NORMAL  -> 22f
        SIZE_LARGE   -> 24f
        SIZE_COMPACT -> 20f
        else         -> 24f
    }

    /**
     * Receipt total and footer have no ESC/POS method in this class, so their tokens affect only
     * these point values.
     */
    val receiptTotalFontSizePt: Float get() = when (receiptTotalSize) {
        SIZE_NORMAL      -> 22f
        SIZE_LARGE       -> 24f
        SIZE_EXTRA_LARGE -> 28f
        else             -> 24f
    }

    /**
     * COMPACT at 18f is the smallest value any mapping returns.
     */
    val receiptFooterFontSizePt: Float get() = when (receiptFooterSize) {
        SIZE_NORMAL  -> 22f
        SIZE_LARGE   -> 24f
        SIZE_COMPACT -> 18f
        else         -> 24f
    }

    // ===== ESC/POS COMMANDS =====

    fun getEscPosKitchenItemCmd(): ByteArray = when (kitchenItemSize) {
        // EXTRA_LARGE and unknown tokens share CMD_FONT_DOUBLE, so HUGE prints with the same
        // command while its point size also stays 32f.
        SIZE_NORMAL      -> EscPosNetworkPrinterHelper.CMD_FONT_NORMAL
        SIZE_LARGE       -> EscPosNetworkPrinterHelper.CMD_FONT_DOUBLE_HEIGHT
        SIZE_EXTRA_LARGE -> EscPosNetworkPrinterHelper.CMD_FONT_DOUBLE
        else             -> EscPosNetworkPrinterHelper.CMD_FONT_DOUBLE
    }

    /**
     * EXTRA_LARGE and HUGE send the same command and differ only in point size, 36f versus 42f.
     */
    fun getEscPosKitchenTableCmd(): ByteArray = when (kitchenTableSize) {
        SIZE_NORMAL      -> EscPosNetworkPrinterHelper.CMD_FONT_NORMAL
        SIZE_LARGE       -> EscPosNetworkPrinterHelper.CMD_FONT_DOUBLE_HEIGHT
        SIZE_EXTRA_LARGE -> EscPosNetworkPrinterHelper.CMD_FONT_DOUBLE
        SIZE_HUGE        -> EscPosNetworkPrinterHelper.CMD_FONT_DOUBLE
        else             -> EscPosNetworkPrinterHelper.CMD_FONT_DOUBLE
    }

    /**
     * Only LARGE gets double height. EXTRA_LARGE, HUGE and unknown values print with
     * CMD_FONT_NORMAL, even though receiptItemFontSizePt gives them 24pt.
     */
    fun getEscPosReceiptItemCmd(): ByteArray = when (receiptItemSize) {
        SIZE_NORMAL  -> EscPosNetworkPrinterHelper.CMD_FONT_NORMAL
        SIZE_LARGE   -> EscPosNetworkPrinterHelper.CMD_FONT_DOUBLE_HEIGHT
        SIZE_COMPACT -> EscPosNetworkPrinterHelper.CMD_FONT_NORMAL
        else         -> EscPosNetworkPrinterHelper.CMD_FONT_NORMAL
    }

    /**
     * The header scale sits one step above the others. NORMAL already gets CMD_FONT_DOUBLE_HEIGHT,
     * and LARGE, EXTRA_LARGE and unknown tokens all get CMD_FONT_DOUBLE.
     */
    fun getEscPosReceiptHeaderCmd(): ByteArray = when (receiptHeaderSize) {
        SIZE_NORMAL      -> EscPosNetworkPrinterHelper.CMD_FONT_DOUBLE_HEIGHT
        SIZE_LARGE       -> EscPosNetworkPrinterHelper.CMD_FONT_DOUBLE
        SIZE_EXTRA_LARGE -> EscPosNetworkPrinterHelper.CMD_FONT_DOUBLE
        else             -> EscPosNetworkPrinterHelper.CMD_FONT_DOUBLE
    }
}
