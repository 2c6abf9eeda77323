/*
 * Builds a one-day sales summary for a dashboard from orders read through OrderDao.
 * getDailyDashboard finds the local-day bounds around a timestamp, loads every order with its
 * items, and keeps only PAID orders inside that window. It then walks them once, summing sales,
 * guests, the service charge and VAT split, payment-method buckets and per-item totals. After the
 * loop it derives averages, ranks the top ten items and builds a time-sorted list of bill rows,
 * returning everything in a DailyDashboardSummary. No state is kept between calls, so each call
 * recomputes everything from the DAO.
 */
package com.aldetra.pos.data.local.dashboard

import com.aldetra.pos.data.local.dao.OrderDao
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Holds only the DAO; each dashboard request is computed from scratch.
 */
class DailyDashboardManager(private val orderDao: OrderDao) {

    /**
     * One ranked row of the top-ten list; percentageOfTotal is measured against the day's total
     * sales, which include service charge and VAT.
     */
    data class BestSellerItem(
        val rank: Int,
        val menuItemName: String,
        val category: String,
        val quantity: Int,
        val totalRevenueSatang: Long,
        val percentageOfTotal: Double
    )

    /**
     * One paid bill as shown in the day's transaction list, with a display label for the payment
     * method and a preformatted time.
     */
    data class DailyBillItem(
        val billNo: String,
        val tableLabel: String,
        val timeFormatted: String,
        val paymentMethod: String,
        val totalSatang: Long
    )

    /**
     * Money fields are in satang as Long; the breakdown fields default to zero and the bill list
     * defaults to empty.
     */
    data class DailyDashboardSummary(
        val dateTimestamp: Long,
        val dateFormatted: String,
        
        // Sales Metrics
        val totalSalesSatang: Long,
        val totalOrdersCount: Int,
        val totalGuestsCount: Int,
        val avgPerBillSatang: Long,
        val avgPerHeadSatang: Long,
        val avgGuestsPerTable: Double,
        
        // Payment metrics
        val cashSalesSatang: Long,
        val cashOrderCount: Int,
        val promptPaySalesSatang: Long,
        val promptPayOrderCount: Int,
        val creditCardSalesSatang: Long,
        val creditCardOrderCount: Int,
        val otherSalesSatang: Long,
        val otherOrderCount: Int,
        
        // Items Best Seller
        val bestSellers: List<BestSellerItem>,

        // Financial & Service breakdown
        val netFoodSalesSatang: Long = 0,
        val totalServiceChargeSatang: Long = 0,
        val serviceChargeOrdersCount: Int = 0,
        val totalVatSatang: Long = 0,
        val vatOrdersCount: Int = 0,
        
        // Transaction bills list
        val paidBills: List<DailyBillItem> = emptyList()
    )

    /**
     * Runs on the IO dispatcher because the DAO read and the in-memory aggregation over all orders
     * can be slow.
     */
    suspend fun getDailyDashboard(dateTimestamp: Long = System.currentTimeMillis()): DailyDashboardSummary = withContext(Dispatchers.IO) {
        /**
         * Day bounds use the device's default time zone, so the same timestamp can fall on a
         * different day on devices in other zones.
         */
        val calendar = Calendar.getInstance().apply {
            timeInMillis = dateTimestamp
            set(Calendar.HOUR_OF_DAY, 0)
            set(Calendar.MINUTE, 0)
            set(Calendar.SECOND, 0)
            set(Calendar.MILLISECOND, 0)
        }
        val startOfDay = calendar.timeInMillis

        /**
         * Reuses the same calendar so the end stays on the same date; the range is inclusive,
         * ending at 23:59:59.999.
         */
        calendar.apply {
            set(Calendar.HOUR_OF_DAY, 23)
            set(Calendar.MINUTE, 59)
            set(Calendar.SECOND, 59)
            set(Calendar.MILLISECOND, 999)
        }
        val endOfDay = calendar.timeInMillis

        /**
         * The header date uses the default locale, while bill times use Locale.US.
         */
        val sdfDate = SimpleDateFormat("dd/MM/yyyy", Locale.getDefault())
        val formattedDate = sdfDate.format(Date(dateTimestamp))

        // Fetch all orders with their items
        val allOrdersWithItems = orderDao.getAllOrdersWithItems()
        
        // Keep paid orders within the selected day
        val paidOrders = allOrdersWithItems.filter { 
            // The status must equal "PAID" exactly, so any other casing or status is excluded from
            // every total.
            it.order.timestamp in startOfDay..endOfDay && it.order.paymentStatus == "PAID"
        }

        var totalSales = 0L
        var totalOrdersCount = 0
        var totalGuestsCount = 0

        var cashSales = 0L
        var cashCount = 0
        var ppSales = 0L
        var ppCount = 0
        var ccSales = 0L
        var ccCount = 0
        var otherSales = 0L
        var otherCount = 0

        var totalNetFoodSales = 0L
        var totalServiceCharge = 0L
        var serviceChargeOrders = 0
        var totalVat = 0L
        var vatOrders = 0

        // Per-menu-item totals used to rank best sellers
        class ItemAggregator(val name: String, val category: String, var qty: Int, var revenueSatang: Long)
        val itemAggregates = mutableMapOf<String, ItemAggregator>()

        /**
         * A single pass fills every accumulator, so each order is counted once in sales, guests,
         * fees and payment buckets.
         */
        for (order in paidOrders) {
            val t = order.order
            totalSales += t.totalSatang
            
            // Calculate service charge and VAT for the POS orders
            // Note: totalSatang = subtotal + serviceCharge + VAT
            val tSc = if (t.subtotalSatang > 0) (t.totalSatang - t.subtotalSatang - t.vatSatang).coerceAtLeast(0) else 0L
            val tVat = t.vatSatang.coerceAtLeast(0)
            // Fallback for netFood if subtotalSatang is 0
            val tNet = if (t.subtotalSatang > 0) t.subtotalSatang else (t.totalSatang - tSc - tVat).coerceAtLeast(0)
            
            /**
             * With total 10700, subtotal 9000 and VAT 700, the service charge is 1000 and net food
             * is 9000. With a subtotal of 0, the service charge is 0 and net food is total minus
             * VAT, floored at 0.
             */
            totalNetFoodSales += tNet
            totalServiceCharge += tSc
            if (tSc > 0) serviceChargeOrders++
            totalVat += tVat
            if (tVat > 0) vatOrders++
            
            // Guest count
            totalGuestsCount += if (t.guestCount > 0) t.guestCount else 1
            
            // Payment aggregation
            val pm = t.paymentMethod.uppercase(Locale.ROOT).trim()
            /**
             * Branch order decides the bucket: anything containing PROMPT, QR or TRANSFER goes to
             * PromptPay before the CREDIT or CARD checks, so "QR_CARD" counts as PromptPay; blank
             * or unknown methods go to other.
             */
            when {
                pm == "CASH" -> {
                    cashSales += t.totalSatang
                    cashCount++
                }
                pm == "PROMPTPAY" -> {
                    ppSales += t.totalSatang
                    ppCount++
                }
                pm.contains("PROMPT") || pm.contains("QR") || pm.contains("TRANSFER") -> {
                    ppSales += t.totalSatang
                    ppCount++
                }
                pm == "CREDIT_CARD" || pm.contains("CREDIT") || pm.contains("CARD") -> {
                    ccSales += t.totalSatang
                    ccCount++
                }
                else -> {
                    otherSales += t.totalSatang
                    otherCount++
                }
            }
            
            // Item aggregation for best sellers
            for (old in order.items) {
                // Items are grouped by name alone, so the same name in different categories merges
                // and keeps the category of the first line seen.
                val existing = itemAggregates[old.menuItemName]
                if (existing != null) {
                    existing.qty += old.quantity
                    existing.revenueSatang += old.lineTotalSatang
                } else {
                    itemAggregates[old.menuItemName] = ItemAggregator(
                        old.menuItemName,
                        old.category,
                        old.quantity,
                        old.lineTotalSatang
                    )
                }
            }
        }
        
        /**
         * Integer division truncates: 3 orders totalling 10000 give an average per bill of 3333.
         */
        totalOrdersCount = paidOrders.size
        val avgPerBill = if (totalOrdersCount > 0) totalSales / totalOrdersCount else 0L
        /**
         * Guests were summed with a guestCount of 0 or less counted as 1, so per-head never
         * divides by zero while there are orders.
         */
        val avgPerHead = if (totalGuestsCount > 0) totalSales / totalGuestsCount else 0L
        val avgGuestsPerTable = if (totalOrdersCount > 0) totalGuestsCount.toDouble() / totalOrdersCount else 0.0
        
        // Rank Best Sellers (top 10)
        val sortedItems = itemAggregates.values.sortedWith(
            compareByDescending<ItemAggregator> { it.qty }.thenByDescending { it.revenueSatang }
        ).take(10)
        
        /**
         * Percentages divide item revenue by total sales including service charge and VAT, so the
         * ten rows need not sum to 100.
         */
        val bestSellers = sortedItems.mapIndexed { index, agg ->
            val pct = if (totalSales > 0) (agg.revenueSatang.toDouble() / totalSales) * 100.0 else 0.0
            BestSellerItem(
                rank = index + 1,
                menuItemName = agg.name,
                category = agg.category,
                quantity = agg.qty,
                totalRevenueSatang = agg.revenueSatang,
                percentageOfTotal = pct
            )
        }

        // Prepare bills list
        val sdfTime = SimpleDateFormat("HH:mm", Locale.US)
        /**
         * Bills are listed oldest first and reuse the filtered paid orders, so they match the
         * totals above.
         */
        val paidBills = paidOrders.sortedBy { it.order.timestamp }.map { ow ->
            val o = ow.order
            val orderPm = o.paymentMethod.uppercase(Locale.ROOT).trim()
            // Uses the same branch order as the payment aggregation, so each bill's label agrees
            // with the bucket it was counted in.
            val pmText = when {
                orderPm == "CASH" -> "เงินสด"
                orderPm == "PROMPTPAY" -> "โอน QR"
                orderPm.contains("PROMPT") || orderPm.contains("QR") || orderPm.contains("TRANSFER") -> "โอน QR"
                orderPm == "CREDIT_CARD" || orderPm.contains("CREDIT") || orderPm.contains("CARD") -> "บัตรเครดิต"
                else -> "อื่นๆ"
            }
            
            // A blank order number falls back to the first 8 characters of orderId, and a blank
            // table number shows as Takeaway.
            DailyBillItem(
                billNo = if (o.orderNumber.isNotBlank()) o.orderNumber else o.orderId.take(8),
                tableLabel = if (o.tableNumber.isNotBlank()) o.tableNumber else "Takeaway",
                timeFormatted = sdfTime.format(Date(o.timestamp)),
                paymentMethod = pmText,
                totalSatang = o.totalSatang
            )
        }


        /**
         * Derived averages are returned beside the raw totals, so callers need not recompute them.
         */
        DailyDashboardSummary(
            dateTimestamp = dateTimestamp,
            dateFormatted = formattedDate,
            totalSalesSatang = totalSales,
            totalOrdersCount = totalOrdersCount,
            totalGuestsCount = totalGuestsCount,
            avgPerBillSatang = avgPerBill,
            avgPerHeadSatang = avgPerHead,
            avgGuestsPerTable = avgGuestsPerTable,
            cashSalesSatang = cashSales,
            cashOrderCount = cashCount,
            promptPaySalesSatang = ppSales,
            promptPayOrderCount = ppCount,
            creditCardSalesSatang = ccSales,
            creditCardOrderCount = ccCount,
            otherSalesSatang = otherSales,
            otherOrderCount = otherCount,
            bestSellers = bestSellers,
            netFoodSalesSatang = totalNetFoodSales,
            totalServiceChargeSatang = totalServiceCharge,
            serviceChargeOrdersCount = serviceChargeOrders,
            totalVatSatang = totalVat,
            vatOrdersCount = vatOrders,
            paidBills = paidBills
        )
    }
}
