/*
 * Keeps money as whole satang in Long values, converts to and from baht, adds VAT and an optional
 * service charge, formats amounts for display, and decides which items get a food-only discount.
 * Rates are in basis points, where 10000 is 100%. Tax results are rounded HALF_UP through
 * BigDecimal. calculate sends the amount to the exclusive or inclusive VAT function, and
 * calculateVatSatang turns a percent into bps and reuses the exclusive path. The bill function
 * computes its own figures and calls neither of them. The only shared state is the DecimalFormat
 * used by both format functions.
 */
package com.aldetra.pos.util

import java.math.BigDecimal
import java.math.RoundingMode
import java.text.DecimalFormat
import java.util.Locale

/**
 * MONEY UTIL
 * 
 * หน้าที่:
 * - แปลง หน่วยเงิน (บาท ↔ สตางค์)
 * - คำนวณ VAT 7% (Exclusive/Inclusive)
 * - ลด 10% เฉพาะอาหาร
 * - จัดรูปแบบแสดงผล
 * - ใช้หน่วยเงิน INTEGER (Long) เสมอ
 */
object MoneyUtil {

    /**
     * 700 bps is 7%, so the VAT on 10000 satang is 10000 × 700 / 10000 = 700.
     */
    const val DEFAULT_VAT_BPS = 700 // 7% VAT

    /**
     * Tax Type enum
     */
    enum class TaxType {
        INCLUSIVE, // ราคารวม VAT อยู่แล้ว
        EXCLUSIVE  // ราคาบวก VAT แยกต่างหาก
    }

    /**
     * In both tax types, subtotalSatang plus vatSatang equals totalSatang.
     */
    data class TaxCalculationResult(
        val subtotalSatang: Long,
        val vatSatang: Long,
        val totalSatang: Long,
        val taxType: TaxType
    )

    /**
     * ตารางผลลัพธ์การคำนวณเงิน
     */
    data class BillTaxBreakdown(
        val subtotalSatang: Long,
        val serviceChargeSatang: Long,
        val vatSatang: Long,
        val totalSatang: Long,
        val taxType: TaxType,
        val serviceChargeBps: Int,
        val vatBps: Int
    )

    /**
     * แปลงหน่วยจาก บาท เป็น สตางค์
     */
    fun bahtToSatang(baht: Double): Long {
        /**
         * BigDecimal.valueOf(Double) goes through Double.toString, so 12.345 becomes 1234.5, which
         * HALF_UP rounds to 1235.
         */
        return (BigDecimal.valueOf(baht)
            .multiply(BigDecimal(100))
            .setScale(0, RoundingMode.HALF_UP)
            .toLong())
    }

    /**
     * แปลงหน่วยจาก สตางค์ เป็น บาท
     */
    fun satangToBaht(satang: Long): Double {
        // Rounds to two decimals, so 12345 satang gives 123.45.
        return BigDecimal.valueOf(satang)
            .divide(BigDecimal(100), 2, RoundingMode.HALF_UP)
            .toDouble()
    }

    /**
     * แปลงหน่วยจาก สตางค์ เป็น BigDecimal บาท
     */
    fun satangToBigDecimal(satang: Long): BigDecimal {
        return BigDecimal.valueOf(satang)
            .divide(BigDecimal(100), 2, RoundingMode.HALF_UP)
    }

    /**
     * จัดรูปแบบหน่วยเงิน - แสดง "#,##0.00"
     */
    private val numberFormat = DecimalFormat("#,##0.00")

    /**
     * Symbols come from the default locale, so 123456 satang prints as 1,234.56 where the comma is
     * the grouping separator.
     */
    fun formatSatang(satang: Long): String {
        val baht = satangToBigDecimal(satang)
        return numberFormat.format(baht)
    }

    /**
     * DecimalFormat rounds a Double HALF_EVEN by default, which is not the HALF_UP used everywhere
     * else.
     */
    fun formatBaht(baht: Double): String {
        return numberFormat.format(baht)
    }

    /**
     * จัดรูปแบบหน่วยเงินพร้อมสกุล (฿)
     */
    fun formatSatangWithCurrency(satang: Long): String {
        return "฿" + formatSatang(satang)
    }

    /**
     * ฟังก์ชันหลัก: รวมค่าบริการและ VAT
     */
    fun calculateBillWithServiceChargeAndVat(
        rawItemsSatang: Long,
        serviceChargeBps: Int = 0,
        vatBps: Int = 0,
        taxType: TaxType = TaxType.EXCLUSIVE
    ): BillTaxBreakdown {
        // Negative inputs throw. A zero amount returns all zeros but keeps the given rates and
        // type.
        if (rawItemsSatang < 0) throw IllegalArgumentException("Raw items amount cannot be negative")
        if (serviceChargeBps < 0) throw IllegalArgumentException("Service charge bps cannot be negative")
        if (vatBps < 0) throw IllegalArgumentException("VAT bps cannot be negative")

        if (rawItemsSatang == 0L) {
            return BillTaxBreakdown(0, 0, 0, 0, taxType, serviceChargeBps, vatBps)
        }

        val rawBD = BigDecimal.valueOf(rawItemsSatang)

        // 1. คำนวณค่าบริการ (Service Charge) ก่อนเสมอ
        val serviceChargeSatang = if (serviceChargeBps > 0) {
            // The service charge is rounded to whole satang before VAT is computed. With raw 10000
            // and 1000 bps it is 1000.
            rawBD.multiply(BigDecimal(serviceChargeBps))
                .divide(BigDecimal(10000), 0, RoundingMode.HALF_UP)
                .toLong()
        } else 0L

        return when (taxType) {
            TaxType.EXCLUSIVE -> {
                // Exclusive: ราคาสินค้าคือยอดก่อน VAT
                // ยอดรวมก่อน VAT = ค่าอาหาร + ค่าบริการ
                val subtotalSatang = rawItemsSatang + serviceChargeSatang
                
                // บวก VAT เพิ่มจากยอดรวมก่อน VAT ทั้งหมด
                val vatSatang = if (vatBps > 0) {
                    // VAT is charged on food plus service charge. 11000 × 700 / 10000 gives 770,
                    // so the total is 11770.
                    BigDecimal.valueOf(subtotalSatang)
                        .multiply(BigDecimal(vatBps))
                        .divide(BigDecimal(10000), 0, RoundingMode.HALF_UP)
                        .toLong()
                } else 0L

                // ยอดสุทธิ = ยอดรวมก่อน VAT + VAT
                val totalSatang = subtotalSatang + vatSatang

                // subtotalSatang here holds only the raw item amount, without the service charge.
                // In the example that is 10000, plus 1000 service, plus 770 VAT, giving 11770.
                BillTaxBreakdown(
                    subtotalSatang = rawItemsSatang,
                    serviceChargeSatang = serviceChargeSatang,
                    vatSatang = vatSatang,
                    totalSatang = totalSatang,
                    taxType = TaxType.EXCLUSIVE,
                    serviceChargeBps = serviceChargeBps,
                    vatBps = vatBps
                )
            }
            TaxType.INCLUSIVE -> {
                // Inclusive: ราคารวม VAT อยู่แล้ว
                // VAT = (ยอดรวม * vatBps) / (10000 + vatBps)
                val totalInclusive = rawItemsSatang + serviceChargeSatang
                
                // VAT is taken out of food plus service charge. With raw 10000 and 1000 service,
                // 11000 × 700 / 10700 is 719.63, which rounds to 720.
                val vatSatang = if (vatBps > 0) {
                    BigDecimal.valueOf(totalInclusive)
                        .multiply(BigDecimal(vatBps))
                        .divide(BigDecimal(vatBps + 10000), 0, RoundingMode.HALF_UP)
                        .toLong()
                } else 0L

                // 11000 − 1000 − 720 gives 9280. The floor at zero only applies if the VAT is more
                // than the raw amount.
                val subtotalSatang = (totalInclusive - serviceChargeSatang - vatSatang).coerceAtLeast(0L)

                BillTaxBreakdown(
                    subtotalSatang = subtotalSatang,
                    serviceChargeSatang = serviceChargeSatang,
                    vatSatang = vatSatang,
                    totalSatang = totalInclusive,
                    taxType = TaxType.INCLUSIVE,
                    serviceChargeBps = serviceChargeBps,
                    vatBps = vatBps
                )
            }
        }
    }

    /**
     * VAT แบบ Exclusive (VAT บวกเพิ่ม)
     * VAT = ฐานภาษี × 7%
     * Total = ฐานภาษี + VAT
     */
    fun calculateVatExclusive(subtotalSatang: Long, vatBps: Int = DEFAULT_VAT_BPS): TaxCalculationResult {
        if (subtotalSatang < 0) throw IllegalArgumentException("Subtotal cannot be negative")
        if (vatBps < 0) throw IllegalArgumentException("VAT bps cannot be negative")

        if (subtotalSatang == 0L || vatBps == 0) {
            return TaxCalculationResult(subtotalSatang, 0L, subtotalSatang, TaxType.EXCLUSIVE)
        }

        // The rate is held to six decimals, so 700 bps becomes 0.070000.
        val vatBD = BigDecimal.valueOf(vatBps.toLong())
            .divide(BigDecimal(10000), 6, RoundingMode.HALF_UP)

        // Rounds once to whole satang, so 1234 × 0.07 = 86.38 gives 86.
        val vatSatang = BigDecimal.valueOf(subtotalSatang)
            .multiply(vatBD)
            .setScale(0, RoundingMode.HALF_UP)
            .toLong()

        val totalSatang = subtotalSatang + vatSatang

        return TaxCalculationResult(
            subtotalSatang = subtotalSatang,
            vatSatang = vatSatang,
            totalSatang = totalSatang,
            taxType = TaxType.EXCLUSIVE
        )
    }

    /**
     * VAT แบบ Inclusive (VAT รวมอยู่แล้ว)
     * VAT = (ยอดรวม × 7) / 107 (หรือ bps / (10000 + bps))
     * จดฐานภาษี = ยอดรวม - VAT
     */
    fun calculateVatInclusive(totalSatang: Long, vatBps: Int = DEFAULT_VAT_BPS): TaxCalculationResult {
        if (totalSatang < 0) throw IllegalArgumentException("Total cannot be negative")
        if (vatBps < 0) throw IllegalArgumentException("VAT bps cannot be negative")

        // A zero amount or zero rate returns the total unchanged as the subtotal, with no VAT.
        if (totalSatang == 0L || vatBps == 0) {
            return TaxCalculationResult(totalSatang, 0L, totalSatang, TaxType.INCLUSIVE)
        }

        // Divides by 10000 + bps so the VAT is the part already inside the total. 10700 × 700 /
        // 10700 gives 700.
        val vatSatang = BigDecimal.valueOf(totalSatang)
            .multiply(BigDecimal(vatBps))
            .divide(BigDecimal(vatBps + 10000), 0, RoundingMode.HALF_UP)
            .toLong()

        // The subtotal is whatever is left after the rounded VAT, so the parts always add back to
        // the input total.
        val subtotalSatang = totalSatang - vatSatang

        return TaxCalculationResult(
            subtotalSatang = subtotalSatang,
            vatSatang = vatSatang,
            totalSatang = totalSatang,
            taxType = TaxType.INCLUSIVE
        )
    }

    /**
     * function หลัก: คำนวณ VAT
     */
    fun calculate(
        rawAmountSatang: Long,
        taxType: TaxType = TaxType.EXCLUSIVE,
        vatBps: Int = DEFAULT_VAT_BPS
    ): TaxCalculationResult {
        // The amount means a pre-VAT base for EXCLUSIVE and a VAT-inclusive total for INCLUSIVE.
        return when (taxType) {
            TaxType.EXCLUSIVE -> calculateVatExclusive(rawAmountSatang, vatBps)
            TaxType.INCLUSIVE -> calculateVatInclusive(rawAmountSatang, vatBps)
        }
    }

    /**
     * VAT ของราคาก่อนเสีย (อัตราเป็นเปอร์เซ็นต์)
     */
    fun calculateVatSatang(subtotalSatang: Long, vatRatePercent: Double = 7.0): Long {
        // Turns a percent into bps: 7.0 gives 700 and 7.5 gives 750. A negative percent gives
        // negative bps, which makes calculateVatExclusive throw.
        val bps = Math.round(vatRatePercent * 100).toInt()
        return calculateVatExclusive(subtotalSatang, bps).vatSatang
    }

    /**
     * ตรวจสอบว่าเป็นอาหารที่ได้ส่วนลดหรือไม่ (เครื่องดื่มไม่ได้ส่วนลด)
     */
    fun isFoodCategoryForDiscount(category: String, itemName: String = ""): Boolean {
        // Locale.ROOT lowercasing only changes Latin letters. Thai text passes through as it is.
        val lower = category.lowercase(Locale.ROOT).trim()
        val drinkCategories = listOf(
            "เบียร์", "น้ำดื่ม", "โซดา", "น้ำอัดลม", "เครื่องดื่ม", "โซจู",
            "โฮโรโยอิ", "สุรา", "วิสกี้", "ไวน์", "แอลกอฮอล์", "เหล้า",
            "กาแฟ", "ชา", "drink", "beverage", "beer", "wine", "soju",
            "whisky", "alcohol", "cocktail", "bar"
        )
        // Matching is by substring, so a category such as "Drink Menu" matches "drink" and is
        // never discounted.
        if (drinkCategories.any { lower.contains(it) }) return false

        // Any other non-blank category counts as food without looking at the name. Only a blank,
        // "ทั่วไป" or "menu" category falls through to the name check.
        if (lower.isNotBlank() && lower != "ทั่วไป" && lower != "menu") return true

        val nameLower = itemName.lowercase(Locale.ROOT).trim()
        val drinkKeywords = listOf(
            "น้ำดื่ม", "drinking water", "น้ำแข็ง", "โซดา", "soda",
            "โค้ก", "coke", "สไปร์ท", "sprite", "เบียร์", "singha", "chang", "leo", "heineken",
            "ไวน์", "wine", "โซจู", "soju", "วิสกี้", "whisky",
            "สุรา", "กาแฟ", "ชาเย็น", "ชาเขียว"
        )
        // For such generic categories, the name decides. "Singha Beer" contains "singha" and is
        // excluded, and a name with no keyword is treated as food.
        if (drinkKeywords.any { nameLower.contains(it) }) return false

        return true
    }

    /**
     * คำนวณส่วนลดเฉพาะอาหาร
     */
    fun calculateFoodOnlyDiscountSatang(
        foodSubtotalSatang: Long,
        discountPercent: Int = 10
    ): Long {
        // A non-positive amount or percent gives no discount, so a negative percent never raises
        // the price.
        if (foodSubtotalSatang <= 0 || discountPercent <= 0) return 0L
        // Uses Double math with Math.round to the nearest satang. 10000 at 10% gives 1000.
        return Math.round(foodSubtotalSatang * (discountPercent / 100.0))
    }

    /**
     * A plain sum with no validation.
     */
    fun calculateTotalSatang(subtotalSatang: Long, vatSatang: Long): Long {
        return subtotalSatang + vatSatang
    }
}
