/*
 * Sends a new dining-table label to the cloud service and reports only whether the server accepted
 * it. The label is trimmed and checked before any connection opens. The token and installation-id
 * headers are added only when they have a value. Any 2xx status is success. Any other status, or
 * any thrown exception, comes back as a failed Result rather than being thrown.
 */
package com.aldetra.pos.data.sync

import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

internal fun CloudSyncService.sendCreateDiningTable(label: String, terminalToken: String?): Result<Boolean> {
    return try {
        val cleanLabel = label.trim()
        // For example, "  A1  " is sent as "A1", while an all-whitespace label fails here without
        // any network call.
        if (cleanLabel.isBlank()) return Result.failure(IllegalArgumentException("Table label is blank"))
        
        val url = "$baseUrl/api/v1/tables/create/"
        assertTestIsolation(url)

        val conn = URL(url).openConnection() as HttpURLConnection
        // With redirects off, a 3xx reply falls outside 200..299 and ends as an "HTTP 3xx"
        // failure.
        conn.instanceFollowRedirects = false
        conn.requestMethod = "POST"
        conn.doOutput = true
        conn.connectTimeout = 10000
        conn.readTimeout = 15000
        conn.setRequestProperty("User-Agent", "ALDETRA-POS/0.1.0 (SUNMI-T2; Android 7.1.1; API 25)")
        conn.setRequestProperty("Content-Type", "application/json")
        conn.setRequestProperty("Accept", "application/json")
        if (!terminalToken.isNullOrBlank()) {
            conn.setRequestProperty("X-Terminal-Token", terminalToken)
            conn.setRequestProperty("Authorization", "Terminal $terminalToken")
        }
        val installationId = deviceIdentityManager?.installationId
        if (!installationId.isNullOrBlank()) {
            conn.setRequestProperty("X-Installation-Id", installationId)
        }

        val body = JSONObject().apply {
            put("label", cleanLabel)
        }

        OutputStreamWriter(conn.outputStream, "UTF-8").use { writer ->
            writer.write(body.toString())
        }

        // Reading responseCode sends the request and waits for the reply; the response body is
        // never read.
        val status = conn.responseCode
        if (status in 200..299) {
            Result.success(true)
        } else {
            Result.failure(Exception("HTTP $status"))
        }
    } catch (exc: Exception) {
        Result.failure(exc)
    }
}
