package com.aldetra.pos.data.sync

import com.aldetra.pos.BuildConfig
import com.aldetra.pos.data.local.dashboard.DailyDashboardManager
import com.aldetra.pos.data.local.device.DeviceIdentityManager
import com.aldetra.pos.data.model.MenuItem
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

// Talks to the cloud over HTTP.
class CloudSyncService(
    private val baseUrl: String = BuildConfig.CLOUD_API_BASE_URL,
    private val deviceIdentityManager: DeviceIdentityManager? = null
) {
    companion object {
        private const val TAG = "CloudSyncService"
        private const val TEST_FREEZE_MODE = BuildConfig.TEST_FREEZE_MODE
    }

    data class TableSyncResult(
        val action: String,
        val tableId: String,
        val tableLabel: String
    ) {
        companion object {
            fun fromJson(json: JSONObject): TableSyncResult = TableSyncResult(
                action = json.getString("action"),
                tableId = json.getString("table_id"),
                tableLabel = json.getString("table_label")
            )
        }
    }

    data class CounterAuthRequest(
        val staffName: String,
        val staffCode: String,
        val pin: String,
        val deviceId: String = "sunmi-t2"
    )

    data class CounterAuthResult(
        val authorized: Boolean,
        val staffId: String,
        val staffName: String,
        val role: String,
        val roleLabel: String,
        val terminalLabel: String,
        val shiftLabel: String,
        val expiresAt: String?,
        val warnings: List<String>
    ) {
        companion object {
            private fun readString(json: JSONObject, primary: String, fallback: String? = null): String {
                val direct = json.optString(primary, "")
                if (direct.isNotBlank()) return direct.trim()
                if (fallback != null) {
                    val alt = json.optString(fallback, "")
                    if (alt.isNotBlank()) return alt.trim()
                }
                return ""
            }

            private fun readBoolean(json: JSONObject, primary: String, fallback: String? = null): Boolean? {
                if (json.has(primary)) return json.optBoolean(primary)
                if (fallback != null && json.has(fallback)) return json.optBoolean(fallback)
                return null
            }

            fun authorizedFromJson(json: JSONObject): CounterAuthResult = CounterAuthResult(
                authorized = readBoolean(json, "authorized", "authorized") ?: true,
                staffId = readString(json, "staff_id", "staff_id"),
                staffName = readString(json, "staff_name", "staff_name"),
                role = readString(json, "role", "role"),
                roleLabel = readString(json, "role_label", "role_label"),
                terminalLabel = readString(json, "terminal_label", "terminal_label"),
                shiftLabel = readString(json, "shift_label", "shift_label"),
                expiresAt = readString(json, "expires_at", "expires_at").ifBlank { null },
                warnings = json.optJSONArray("warnings")?.let { array ->
                    buildList {
                        for (index in 0 until array.length()) {
                            add(array.optString(index, ""))
                        }
                    }
                }.orEmpty().filter { it.isNotBlank() }
            )

            fun deniedFromJson(json: JSONObject): CounterAuthResult = CounterAuthResult(
                authorized = false,
                staffId = readString(json, "staff_id"),
                staffName = readString(json, "staff_name"),
                role = readString(json, "role"),
                roleLabel = readString(json, "role_label"),
                terminalLabel = readString(json, "terminal_label"),
                shiftLabel = readString(json, "shift_label"),
                expiresAt = readString(json, "expires_at").ifBlank { null },
                warnings = json.optJSONArray("warnings")?.let { array ->
                    buildList {
                        for (index in 0 until array.length()) {
                            add(array.optString(index, ""))
                        }
                    }
                }.orEmpty().filter { it.isNotBlank() }
            )
        }
    }

    suspend fun fetchCloudDailyDashboard(terminalToken: String?): Result<DailyDashboardManager.DailyDashboardSummary> = withContext(Dispatchers.IO) {
        try {
            val fullUrl = "$baseUrl/api/v1/reports/pos-daily/"
            assertTestIsolation(fullUrl)
            val url = URL(fullUrl)
            val conn = (url.openConnection() as HttpURLConnection).apply {
                instanceFollowRedirects = false
                requestMethod = "GET"
                connectTimeout = 10000
                readTimeout = 15000
                setRequestProperty("User-Agent", "ALDETRA-POS/0.1.0 (SUNMI-T2; Android 7.1.1; API 25)")
                setRequestProperty("Accept", "application/json")
                if (!terminalToken.isNullOrBlank()) {
                    setRequestProperty("X-Terminal-Token", terminalToken)
                    setRequestProperty("Authorization", "Terminal $terminalToken")
                }
                val installId = deviceIdentityManager?.getInstallationId()
                if (!installId.isNullOrBlank()) {
                    setRequestProperty("X-Installation-Id", installId)
                }
            }

            val code = conn.responseCode
            val responseText = readResponse(conn)

            if (code in 200..299) {
                val json = JSONObject(responseText)

                val bestSellers = mutableListOf<DailyDashboardManager.BestSellerItem>()
                val bestArray = json.optJSONArray("best_sellers")
                if (bestArray != null) {
                    for (i in 0 until bestArray.length()) {
                        val item = bestArray.getJSONObject(i)
                        bestSellers.add(
                            DailyDashboardManager.BestSellerItem(
                                name = item.optString("menu_item_name", ""),
                                category = item.optString("category", "Menu"),
                                qty = item.optInt("quantity", 0),
                                revenueSatang = item.optLong("total_revenue_satang", 0L),
                                percentageOfTotal = item.optDouble("percentage_of_total", 0.0),
                                rank = item.optInt("rank", i + 1)
                            )
                        )
                    }
                }

                val dailyBills = mutableListOf<DailyDashboardManager.DailyBillItem>()
                val billsArray = json.optJSONArray("paid_bills")
                if (billsArray != null) {
                    for (i in 0 until billsArray.length()) {
                        val item = billsArray.getJSONObject(i)
                        dailyBills.add(
                            DailyDashboardManager.DailyBillItem(
                                billNo = item.optString("bill_no", ""),
                                tableLabel = item.optString("table_label", "Takeaway"),
                                time = item.optString("time_formatted", ""),
                                paymentMethod = item.optString("payment_method", "เงินสด"),
                                amountSatang = item.optLong("total_satang", 0L)
                            )
                        )
                    }
                }

                val summary = DailyDashboardManager.DailyDashboardSummary(
                    timestamp = System.currentTimeMillis(),
                    dateFormattedTh = json.optString("date_formatted", ""),
                    totalSalesSatang = json.optLong("total_sales_satang", 0L),
                    totalOrdersCount = json.optInt("total_orders_count", 0),
                    totalGuestsCount = json.optInt("total_guests_count", 0),
                    avgPerBillSatang = json.optLong("avg_per_bill_satang", 0L),
                    avgPerHeadSatang = json.optLong("avg_per_head_satang", 0L),
                    avgGuestsPerTable = json.optDouble("avg_guests_per_table", 0.0),
                    cashSalesSatang = json.optLong("cash_sales_satang", 0L),
                    cashOrderCount = json.optInt("cash_order_count", 0),
                    promptpaySalesSatang = json.optLong("promptpay_sales_satang", 0L),
                    promptpayOrderCount = json.optInt("promptpay_order_count", 0),
                    cardSalesSatang = json.optLong("card_sales_satang", 0L),
                    cardOrderCount = json.optInt("card_order_count", 0),
                    otherSalesSatang = json.optLong("other_sales_satang", 0L),
                    otherOrderCount = json.optInt("other_order_count", 0),
                    bestSellers = bestSellers,
                    netSalesSatang = json.optLong("net_food_sales_satang", 0L),
                    totalServiceChargeSatang = json.optLong("total_service_charge_satang", 0L),
                    serviceChargeOrdersCount = json.optInt("service_charge_orders_count", 0),
                    totalVatSatang = json.optLong("total_vat_satang", 0L),
                    vatOrdersCount = json.optInt("vat_orders_count", 0),
                    dailyBills = dailyBills
                )

                Result.success(summary)
            } else {
                Result.failure(Exception(extractApiErrorMessage(responseText, code)))
            }
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    suspend fun upsertMenuItemOnCloud(
        menuItemId: String?,
        name: String,
        categoryName: String,
        priceSatang: Long,
        description: String = "",
        available: Boolean = true
    ): Result<MenuItem> = withContext(Dispatchers.IO) {
        try {
            val fullUrl = "$baseUrl/api/v1/sync/menu/manage/"
            assertTestIsolation(fullUrl)
            val payload = JSONObject().apply {
                if (!menuItemId.isNullOrBlank()) {
                    put("menu_item_id", menuItemId)
                }
                put("name", name.trim())
                put("category_name", categoryName.trim().ifEmpty { "ทั่วไป" })
                put("price_satang", priceSatang)
                put("description", description.trim())
                put("available", available)
            }

            val url = URL(fullUrl)
            val conn = (url.openConnection() as HttpURLConnection).apply {
                instanceFollowRedirects = false
                requestMethod = "POST"
                doOutput = true
                connectTimeout = 10000
                readTimeout = 15000
                setRequestProperty("User-Agent", "ALDETRA-POS/0.1.0 (SUNMI-T2; Android 7.1.1; API 25)")
                setRequestProperty("Content-Type", "application/json; charset=UTF-8")
                setRequestProperty("Accept", "application/json")
                val token = deviceIdentityManager?.getTerminalToken()
                if (!token.isNullOrBlank()) {
                    setRequestProperty("X-Terminal-Token", token)
                    setRequestProperty("Authorization", "Terminal $token")
                }
                val installId = deviceIdentityManager?.getInstallationId()
                if (!installId.isNullOrBlank()) {
                    setRequestProperty("X-Installation-Id", installId)
                }
            }

            OutputStreamWriter(conn.outputStream, Charsets.UTF_8).use {
                it.write(payload.toString())
                it.flush()
            }

            val code = conn.responseCode
            val responseText = readResponse(conn)

            if (code == 200) {
                val json = JSONObject(responseText)
                val itemJson = json.getJSONObject("item")
                val createdItem = MenuItem(
                    id = itemJson.getString("id"),
                    name = itemJson.getString("name"),
                    category = itemJson.optString("category", categoryName),
                    priceSatang = itemJson.getLong("price_satang"),
                    description = itemJson.optString("description", "")
                )
                Result.success(createdItem)
            } else {
                Result.failure(Exception(extractApiErrorMessage(responseText, code)))
            }
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

}
