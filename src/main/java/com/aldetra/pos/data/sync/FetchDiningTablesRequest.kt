/*
 * Fetches the dining-table labels for one store and returns them as a list of trimmed, non-blank
 * strings. The store code is URL-encoded into the query string. The terminal token and
 * installation id are read from deviceIdentityManager, and each is sent only when non-blank. A 3xx
 * status becomes a SecurityException. A 200 reply is parsed into labels, and any other status
 * fails with the response text. IOExceptions are rewrapped through
 * formatStagingEndpointUnavailableMessage.
 */
package com.aldetra.pos.data.sync

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import org.json.JSONObject

internal fun CloudSyncService.loadDiningTables(storeCode: String): Result<List<String>> {
    return try {
        // URL-encoding keeps reserved characters from breaking the query; for example, "A B" is
        // sent as "A+B".
        val encodedStore = URLEncoder.encode(storeCode, "UTF-8")
        val url = "$baseUrl/api/v1/sync/tables/?store_code=$encodedStore"
        assertTestIsolation(url)

        val conn = URL(url).openConnection() as HttpURLConnection
        conn.instanceFollowRedirects = false
        conn.requestMethod = "GET"
        conn.connectTimeout = 10000
        conn.readTimeout = 15000
        conn.setRequestProperty("User-Agent", "ALDETRA-POS/0.1.0 (SUNMI-T2; Android 7.1.1; API 25)")
        conn.setRequestProperty("Accept", "application/json")
        
        // If deviceIdentityManager is null, both values are null and the request goes out with no
        // identity headers.
        val terminalToken = deviceIdentityManager?.getTerminalToken()
        if (!terminalToken.isNullOrBlank()) {
            conn.setRequestProperty("X-Terminal-Token", terminalToken)
            conn.setRequestProperty("Authorization", "Terminal $terminalToken")
        }
        val installationId = deviceIdentityManager?.installationId
        if (!installationId.isNullOrBlank()) {
            conn.setRequestProperty("X-Installation-Id", installationId)
        }

        val status = conn.responseCode
        // Redirects are refused rather than followed
        if (status in 300..399) {
            return Result.failure(
                SecurityException("Fail-Closed Redirect Guard: ปฏิเสธการ Redirect (HTTP $status) จาก $url")
            )
        }

        val respText = readResponse(conn)
        // Only exactly 200 is parsed; any other non-redirect status fails with the server's body
        // text.
        if (status == 200) {
            val obj = JSONObject(respText)
            // A reply without a "tables" array yields an empty list as success, not a failure.
            val arr = obj.optJSONArray("tables")
            val list = mutableListOf<String>()
            if (arr != null) {
                for (i in 0 until arr.length()) {
                    // getJSONObject throws on an element that is not an object, which fails the
                    // whole call through the generic catch.
                    val item = arr.getJSONObject(i)
                    val lbl = item.optString("label", "")
                    // Blank labels are dropped and the rest trimmed, so " T1 " becomes "T1";
                    // duplicates are kept in server order.
                    if (lbl.trim().isNotBlank()) {
                        list.add(lbl.trim())
                    }
                }
            }
            Result.success(list)
        } else {
            Result.failure(Exception("Fetch tables failed (HTTP $status): $respText"))
        }
    } catch (sec: SecurityException) {
        Result.failure(sec)
    } catch (io: IOException) {
        val msg = CloudSyncService.formatStagingEndpointUnavailableMessage(baseUrl, io)
        Result.failure(IOException(msg, io))
    } catch (exc: Exception) {
        Result.failure(exc)
    }
}
