/*
 * Looks up a CRM member online and maps the server's JSON into a CrmMemberInfo wrapped in a
 * Result. The query is trimmed and URL-encoded into a GET request on the service's base URL. The
 * terminal token is attached as two headers when one is given. A 2xx body is parsed into the
 * member, its coupons and its rule labels. Every failure, whether a non-2xx status, a malformed
 * body or a network error, comes back as Result.failure rather than a thrown exception.
 */
package com.aldetra.pos.data.sync

import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

// Lookup CRM member for the cashier — online read
internal suspend fun sendLookupCrmMember(
    service: CloudSyncService,
    query: String,
    terminalToken: String?
): Result<CloudSyncService.CrmMemberInfo> =
    // ตรวจสอบ Test Interconnect Boundaries
    withContext(Dispatchers.IO) {
        try {
            // Trimming happens before encoding, so a query of " a b " becomes "a+b", because
            // URLEncoder turns spaces into plus signs.
            val encodedQuery = URLEncoder.encode(query.trim(), "UTF-8")
            val endpoint = "${service.baseUrl}/api/v1/crm/pos/lookup/?q=$encodedQuery"
            service.assertTestIsolation(endpoint)

            val url = URL(endpoint)
            val connection = url.openConnection() as HttpURLConnection
            // Redirects are not followed, so a 3xx answer falls through to the non-2xx branch
            // below.
            connection.instanceFollowRedirects = false
            connection.requestMethod = "GET"
            connection.connectTimeout = 10000
            connection.readTimeout = 15000
            connection.setRequestProperty("User-Agent", "ALDETRA-POS/0.1.0 (SUNMI-T2; Android 7.1.1; API 25)")
            connection.setRequestProperty("Accept", "application/json")
            // A null or blank token sends the request with no credentials at all.
            if (!terminalToken.isNullOrBlank()) {
                connection.setRequestProperty("X-Terminal-Token", terminalToken)
                connection.setRequestProperty("Authorization", "Terminal $terminalToken")
            }

            val responseCode = connection.responseCode
            val responseBody = service.readResponse(connection)

            if (responseCode in 200..299) {
                val json = JSONObject(responseBody)
                // The member object is required: getJSONObject throws when it is missing, and the
                // catch below turns that into a failure. Coupons and rules may be absent.
                val memberObj = json.getJSONObject("member")
                val couponsArray = json.optJSONArray("coupons")
                val rulesArray = json.optJSONArray("rules")

                val coupons = mutableListOf<CloudSyncService.CrmCouponInfo>()
                if (couponsArray != null) {
                    for (i in 0 until couponsArray.length()) {
                        // Each coupon entry must be an object. A missing field falls back to an
                        // empty string, to 0.0, or to FREE_ITEM for rewardType.
                        val c = couponsArray.getJSONObject(i)
                        coupons.add(CloudSyncService.CrmCouponInfo(
                            code = c.optString("code", ""),
                            name = c.optString("name", ""),
                            detail = c.optString("detail", ""),
                            expiresAt = c.optString("expiresAt", ""),
                            discount = c.optDouble("discount", 0.0),
                            rewardType = c.optString("rewardType", "FREE_ITEM")
                        ))
                    }
                }

                val rules = mutableListOf<String>()
                if (rulesArray != null) {
                    for (i in 0 until rulesArray.length()) {
                        val r = rulesArray.getJSONObject(i)
                        val label = r.optString("label", "")
                        // Rules with a missing or blank label are dropped, so the rules list can
                        // be shorter than the server's array.
                        if (label.isNotBlank()) rules.add(label)
                    }
                }

                Result.success(CloudSyncService.CrmMemberInfo(
                    memberId = memberObj.optString("memberId", ""),
                    name = memberObj.optString("name", ""),
                    phone = memberObj.optString("phone", ""),
                    points = memberObj.optInt("points", 0),
                    totalSpent = memberObj.optDouble("totalSpent", 0.0),
                    visitCount = memberObj.optInt("visitCount", 0),
                    coupons = coupons,
                    rules = rules
                ))
            } else {
                val errMsg = service.extractApiErrorMessage(responseBody, responseCode)
                Result.failure(Exception(errMsg))
            }
        } catch (e: Exception) {
            Result.failure(e)
        }
    }
