/*
 * Checks a version endpoint and, when it reports a higher build with an HTTPS package link, walks
 * the user from an offer dialog through an install-permission check, a tracked download and the
 * system installer. checkForUpdate runs the network fetch on the IO dispatcher and then goes back
 * to the caller's scope for all UI. Control passes from checkForUpdate to
 * showUpdateAvailableDialog to startDownloadAndInstall, and each step runs only on a user action.
 * The activity and coroutine scope are passed down the chain, and every UI step first checks that
 * the activity is still alive.
 */
package com.aldetra.pos.data.sync

import android.app.Activity
import android.app.AlertDialog
import android.app.ProgressDialog
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.widget.Toast
import androidx.core.content.FileProvider
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * In-App APK Auto-Updater
 * =========================================================
 * Checks the app-version endpoint for a newer build of the POS app.
 * If found, shows a native dialog with version details + release notes.
 * On user confirm, downloads the APK with a progress dialog and launches
 * the system package installer via FileProvider.
 *
 * SECURITY:
 * • Only offers the update when the server-returned APK URL starts with
 *   `https://`.
 * • APK is written into internal app cache (`cacheDir/updates/`).
 *   FileProvider exposes it to the system package installer with a
 *   temporary URI grant.
 * • Android 8+ (API 26) "unknown sources" gate is honoured — we detect
 *   `canRequestPackageInstalls()` and prompt the user via Settings
 *   only if required.
 *
 * Flow:
 *   1. Compare the installed version code (60) < server.version_code
 *   2. If strictly greater → show AlertDialog
 *   3. On confirm → download via HttpURLConnection to cacheDir
 *   4. Intent.ACTION_VIEW on the APK via FileProvider with content://
 */
object AppUpdateManager {

    /**
     * Sent as the User-Agent header on both the version check and the package download.
     */
    private const val USER_AGENT = "Sampleshop-POS/1.4.0"
    /**
     * Resolved on each access, so a base URL set as a system property at runtime is picked up by
     * the next check; if none is set, the fixed default host is used.
     */
    private val VERSION_CHECK_URL: String
        get() = (System.getProperty(CloudSyncContract.PROP_BASE_URL) ?: "https://pos-updates.example") + "/api/v1/pos/app-version/"

    /** Entry point. */
    fun checkForUpdate(activity: Activity, scope: CoroutineScope, showUpToDateToast: Boolean = false) {
        // The fetch itself moves to IO inside fetchLatestVersion, so the code after it resumes on
        // the scope's dispatcher for Toasts and dialogs.
        scope.launch {
            val info = fetchLatestVersion()
            // The network wait can outlast the screen, and showing UI on a finishing or destroyed
            // activity would fail.
            if (activity.isFinishing || activity.isDestroyed) return@launch
            // A null result stands for any failure, such as a timeout, a non-2xx status or bad
            // JSON. The failure Toast appears only for manual checks.
            if (info == null) {
                if (showUpToDateToast) {
                    Toast.makeText(activity, "ไม่สามารถเชื่อมต่อเซิร์ฟเวอร์ตรวจสอบอัปเดตได้", Toast.LENGTH_SHORT).show()
                }
                return@launch
            }
            // A missing version_code parses as 0 and a missing apk_url as empty, so both fall to
            // the up-to-date branch. For example, code 61 with an https link opens the dialog,
            // while 60 or an http link does not.
            if (info.versionCode > 60 && info.apkUrl.startsWith("https://")) {
                showUpdateAvailableDialog(activity, scope, info)
            } else if (showUpToDateToast) {
                Toast.makeText(activity, "✅ แอปเป็นเวอร์ชันล่าสุดแล้ว (v1.4.0)", Toast.LENGTH_LONG).show()
            }
        }
    }

    /** Fetches server version info. Null on any failure. */
    private suspend fun fetchLatestVersion(): UpdateInfo? = withContext(Dispatchers.IO) {
        runCatching {
            val url = URL(VERSION_CHECK_URL)
            with(url.openConnection() as HttpURLConnection) {
                requestMethod = "GET"
                connectTimeout = 6_000
                readTimeout = 6_000
                setRequestProperty("User-Agent", USER_AGENT)
                setRequestProperty("Accept", "application/json")
                // A non-2xx status ends the fetch with null without reading the body.
                if (responseCode !in 200..299) { disconnect(); return@withContext null }
                val body = inputStream.bufferedReader().use { it.readText() }
                disconnect()
                // A body that is not valid JSON throws here, and runCatching turns that into null.
                val o = JSONObject(body)
                UpdateInfo(
                    versionCode  = o.optInt("version_code", 0),
                    versionName  = o.optString("version_name", ""),
                    apkUrl       = o.optString("apk_url", "").trim(),
                    releaseNotes = o.optString("release_notes", ""),
                    mandatory    = o.optBoolean("mandatory", false),
                )
            }
        }.getOrNull()
    }

    /**
     * Built only by fetchLatestVersion, with each field falling back to its opt default when the
     * key is absent.
     */
    data class UpdateInfo(
        val versionCode: Int,
        val versionName: String,
        val apkUrl: String,
        val releaseNotes: String,
        val mandatory: Boolean,
    )

    private fun showUpdateAvailableDialog(activity: Activity, scope: CoroutineScope, info: UpdateInfo) {
        /**
         * The release notes section is added only when the notes contain non-whitespace text.
         */
        val msg = buildString {
            append("พบแอป SAMPLESHOP POS เวอร์ชันใหม่\n\n")
            append("• เวอร์ชันปัจจุบัน: v1.4.0\n")
            append("• เวอร์ชันใหม่: v${info.versionName}\n")
            if (info.releaseNotes.isNotBlank()) {
                append("\nสิ่งที่ปรับปรุง:\n${info.releaseNotes}\n")
            }
            append("\nกด 'อัปเดตทันที' เพื่อให้เครื่องดาวน์โหลดและติดตั้งอัตโนมัติครับ")
        }
        val dialog = AlertDialog.Builder(activity)
            .setTitle("🆕 มีอัปเดตแอปเวอร์ชันใหม่ (v${info.versionName})")
            .setMessage(msg)
            .setPositiveButton("⬇️ ดาวน์โหลดและอัปเดตทันที") { _, _ ->
                startDownloadAndInstall(activity, scope, info)
            }
        /**
         * A mandatory update has no dismiss button, so the only way out of the dialog is to
         * accept.
         */
        if (!info.mandatory) dialog.setNegativeButton("ไว้ทีหลัง", null)
        /**
         * When mandatory, back presses and outside taps also leave the dialog open.
         */
        dialog.setCancelable(!info.mandatory)
        dialog.show()
    }

    private fun startDownloadAndInstall(activity: Activity, scope: CoroutineScope, info: UpdateInfo) {
        // Step 0 — Android 8+ gate on unknown-sources install right.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Without the install-unknown-apps right, the installer intent could not install the
            // package, so the user is sent to the settings screen first.
            if (!activity.packageManager.canRequestPackageInstalls()) {
                AlertDialog.Builder(activity)
                    .setTitle("🔓 อนุญาตติดตั้งอัปเดตอัตโนมัติ")
                    .setMessage(
                        "กรุณาเปิดสิทธิ์ 'อนุญาตจากแหล่งนี้' (Install unknown apps) สำหรับ " +
                        "SAMPLESHOP POS เพื่อให้เครื่องอัปเดตตัวเองได้อัตโนมัติ (ตั้งค่าเพียงครั้งเดียว)"
                    )
                    .setPositiveButton("ไปที่ตั้งค่า") { _, _ ->
                        runCatching {
                            // Failure to open the settings screen is swallowed, and the dialog
                            // simply closes.
                            activity.startActivity(
                                Intent(
                                    Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                                    Uri.parse("package:${activity.packageName}")
                                )
                            )
                        }
                    }
                    .setNegativeButton("ยกเลิก", null)
                    .show()
                // The download does not resume after permission is granted; this flow is reached
                // again only through another checkForUpdate and a new confirmation.
                return
            }
        }

        // The dialog cannot be cancelled, so the user cannot leave it while the download runs.
        val progress = ProgressDialog(activity).apply {
            setTitle("กำลังอัปเดต SAMPLESHOP POS v${info.versionName}")
            setMessage("กำลังดาวน์โหลดไฟล์ติดตั้ง...")
            setProgressStyle(ProgressDialog.STYLE_HORIZONTAL)
            isIndeterminate = false
            max = 100
            setCancelable(false)
            show()
        }

        scope.launch {
            val apkFile = withContext(Dispatchers.IO) {
                runCatching {
                    // Reusing a single fixed file name and deleting any old copy keeps the cache
                    // from holding a stale or half-written package.
                    val dir = File(activity.cacheDir, "updates").apply { mkdirs() }
                    val out = File(dir, "sampleshop-pos-update.apk")
                    if (out.exists()) out.delete()

                    val u = URL(info.apkUrl)
                    with(u.openConnection() as HttpURLConnection) {
                        requestMethod = "GET"
                        connectTimeout = 15_000
                        readTimeout = 30_000
                        // Redirects are followed, but only between URLs with the same protocol, so
                        // an https link that redirects to http stops at the redirect response.
                        instanceFollowRedirects = true
                        setRequestProperty("User-Agent", USER_AGENT)
                        // A non-2xx status gives null, which is then reported as a failed
                        // download.
                        if (responseCode !in 200..299) { disconnect(); return@runCatching null }
                        // An unknown length (-1) becomes 1, so the first chunk already computes
                        // past 100 and the bar is clamped to full. With a known 2,000,000 bytes,
                        // 500,000 downloaded gives 25.
                        val total = contentLengthLong.coerceAtLeast(1L)
                        var downloaded = 0L
                        inputStream.use { inp ->
                            out.outputStream().use { o ->
                                val buf = ByteArray(16 * 1024)
                                while (true) {
                                    val n = inp.read(buf)
                                    if (n == -1) break
                                    o.write(buf, 0, n)
                                    downloaded += n
                                    val pct = ((downloaded * 100) / total).toInt().coerceIn(0, 100)
                                    // The progress bar may only be touched from the main thread,
                                    // so each 16 KB chunk hops to Main to update it.
                                    withContext(Dispatchers.Main) {
                                        if (!activity.isFinishing && !activity.isDestroyed) progress.progress = pct
                                    }
                                }
                            }
                        }
                        disconnect()
                        out
                    }
                }.getOrNull()
            }

            // If the screen was closed during the download, no dismissal, Toast or install is
            // attempted.
            if (activity.isFinishing || activity.isDestroyed) return@launch
            runCatching { progress.dismiss() }

            // Any file under 100,000 bytes is treated as failed, which catches error pages or
            // truncated bodies that returned 2xx.
            if (apkFile == null || !apkFile.exists() || apkFile.length() < 100_000) {
                Toast.makeText(activity, "❌ ดาวน์โหลดไฟล์อัปเดตไม่สำเร็จ กรุณาลองใหม่อีกครั้ง", Toast.LENGTH_LONG).show()
                return@launch
            }

            // Step 2 — fire the system package installer via FileProvider.
            runCatching {
                // Throws if no FileProvider with this authority covers the cache path, and that
                // lands in onFailure below.
                val uri = FileProvider.getUriForFile(
                    activity,
                    "${activity.packageName}.fileprovider",
                    apkFile,
                )
                val installIntent = Intent(Intent.ACTION_VIEW).apply {
                    setDataAndType(uri, "application/vnd.android.package-archive")
                    // Needed when the activity starts the installer as a separate task.
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    // Lets the installer read the content URI, because the file sits in the app's
                    // private cache.
                    addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                }
                activity.startActivity(installIntent)
            }.onFailure {
                // Shows the exception message, such as a missing provider or no activity able to
                // handle the intent.
                Toast.makeText(activity, "ไม่สามารถเปิดหน้าติดตั้งได้: ${it.message}", Toast.LENGTH_LONG).show()
            }
        }
    }
}
