/*
 * Plays spoken Thai alerts, a synthesized beep, or shop-supplied MP3 files for POS events such as
 * new orders, staff calls, bill requests and payments. Each speak* entry point first checks its
 * own preference toggle and builds a Thai sentence. It then calls playCustomSoundOrSpeak, which
 * plays files/sounds/<name> if present, or else falls back to playChimeTone plus speak. All
 * toggles, rate and pitch live in one SharedPreferences file. TextToSpeech starts in init but only
 * becomes usable after the asynchronous onInit succeeds. Text passed to speak before then is
 * logged and dropped, and shutdown releases both engines.
 */
package com.aldetra.pos.notification

import android.content.Context
import android.content.SharedPreferences
import android.media.AudioAttributes
import android.media.AudioManager
import android.media.MediaPlayer
import android.media.ToneGenerator
import android.os.Handler
import android.os.Looper
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener
import android.util.Log
import java.io.File
import java.util.Locale
import java.util.UUID

/**
 * ระบบจัดการแจ้งเตือนด้วยเสียงพูดภาษาไทย (Thai Text-to-Speech),
 * เสียงเรียกพนักงาน (Chime Tones), และไฟล์เสียงของร้าน (Custom Sounds).
 * - กดเปิด-ปิดการแจ้งเตือนได้ทั้งหมด (Master and Granular Toggles)
 * - รองรับไฟล์เสียงของร้านค้าเอง 4 ชุด: order_alert, call_staff, check_bill, payment_success
 */
class VoiceNotificationManager(private val context: Context) : TextToSpeech.OnInitListener {

    private val TAG = "VoiceNotification"
    /**
     * Stays null if the constructor threw, and is set back to null by shutdown, so every use goes
     * through a safe call.
     */
    private var tts: TextToSpeech? = null
    /**
     * Set to true only in a successful onInit and cleared in shutdown; speak returns early while
     * it is false.
     */
    private var isTtsReady = false
    /**
     * Holds only the most recent custom-sound player; each new custom sound releases the previous
     * one before creating another.
     */
    private var mediaPlayer: MediaPlayer? = null
    /**
     * Every boolean toggle here reads as true when never written, so a fresh install has all
     * alerts on.
     */
    val prefs: SharedPreferences = context.getSharedPreferences("aldetra_voice_prefs", Context.MODE_PRIVATE)

    companion object {
        // การตั้งค่าการเปิด-ปิดเสียง (Settings keys)
        const val PREF_VOICE_ENABLED = "pref_voice_enabled" // Master toggle
        const val PREF_TTS_ENABLED = "pref_voice_tts_enabled" // Voice Synthesis toggle
        const val PREF_CHIME_ENABLED = "pref_voice_chime_enabled" // Alert tones/chimes toggle
        // These per-event toggles are checked at the top of the matching speak* method, before any
        // text is built or sound played.
        const val PREF_ORDER_ENABLED = "pref_voice_order_enabled"
        const val PREF_CALL_STAFF_ENABLED = "pref_voice_call_staff_enabled"
        const val PREF_BILL_ENABLED = "pref_voice_bill_enabled"
        const val PREF_PAYMENT_ENABLED = "pref_voice_payment_enabled"
        // Rate and pitch default to 1.0f, and onInit reads them when configuring the engine.
        const val PREF_SPEECH_RATE = "pref_voice_speech_rate"
        const val PREF_SPEECH_PITCH = "pref_voice_speech_pitch"

        // ชื่อไฟล์เสียง Custom ใน internal storage files/sounds/
        const val SOUND_FILENAME_ORDER = "order_alert.mp3"
        // Resolved relative to context.filesDir plus "sounds/", and only used if the file exists
        // and is non-empty.
        const val SOUND_FILENAME_CALL_STAFF = "call_staff.mp3"
        const val SOUND_FILENAME_BILL = "check_bill.mp3"
        const val SOUND_FILENAME_PAYMENT = "payment_success.mp3"
    }

    init {
        try {
            // Uses the application context, so the engine binding is not tied to the caller's
            // Activity; onInit on this instance reports the outcome later.
            tts = TextToSpeech(context.applicationContext, this)
        } catch (e: Exception) {
            Log.e(TAG, "Failed to initialize TextToSpeech", e)
        }
    }

    override fun onInit(status: Int) {
        if (status == TextToSpeech.SUCCESS) {
            // ตั้งค่าภาษาเป็น Thai (th-TH)
            val locale = Locale("th", "TH")
            val result = tts?.setLanguage(locale)
            // If Thai voice data is missing or unsupported, the engine uses the device default
            // locale, so the Thai sentences may be read with another voice.
            if (result == TextToSpeech.LANG_MISSING_DATA || result == TextToSpeech.LANG_NOT_SUPPORTED) {
                Log.w(TAG, "Thai language TTS not supported on device, falling back to default locale")
                tts?.setLanguage(Locale.getDefault())
            }

            // ดึงค่าพารามิเตอร์เสียง
            tts?.setSpeechRate(getSpeechRate())
            tts?.setPitch(getSpeechPitch())

            // The listener only logs progress; nothing in this class waits on utterance
            // completion.
            tts?.setOnUtteranceProgressListener(object : UtteranceProgressListener() {
                override fun onStart(utteranceId: String?) {
                    Log.d(TAG, "TTS Started: $utteranceId")
                }

                override fun onDone(utteranceId: String?) {
                    Log.d(TAG, "TTS Done: $utteranceId")
                }

                override fun onError(utteranceId: String?) {
                    Log.w(TAG, "TTS Error: $utteranceId")
                }
            })

            // Marked ready only after language, rate and pitch are set, so the first utterance
            // already uses them.
            isTtsReady = true
            Log.i(TAG, "TextToSpeech initialized successfully (Thai Locale)")
        } else {
            Log.e(TAG, "TextToSpeech init failed with status: $status")
        }
    }

    // --- ระบบสวิตช์เปิด-ปิดเสียง (Toggles) ---

    fun isVoiceEnabled(): Boolean = prefs.getBoolean(PREF_VOICE_ENABLED, true)
    /**
     * apply() updates the in-memory prefs at once and writes to disk in the background, so the
     * next is* call sees the new value.
     */
    fun setVoiceEnabled(enabled: Boolean) = prefs.edit().putBoolean(PREF_VOICE_ENABLED, enabled).apply()

    fun isTtsEnabled(): Boolean = prefs.getBoolean(PREF_TTS_ENABLED, true)
    fun setTtsEnabled(enabled: Boolean) = prefs.edit().putBoolean(PREF_TTS_ENABLED, enabled).apply()

    fun isChimeEnabled(): Boolean = prefs.getBoolean(PREF_CHIME_ENABLED, true)
    fun setChimeEnabled(enabled: Boolean) = prefs.edit().putBoolean(PREF_CHIME_ENABLED, enabled).apply()

    fun isOrderNotifyEnabled(): Boolean = prefs.getBoolean(PREF_ORDER_ENABLED, true)
    fun setOrderNotifyEnabled(enabled: Boolean) = prefs.edit().putBoolean(PREF_ORDER_ENABLED, enabled).apply()

    fun isCallStaffNotifyEnabled(): Boolean = prefs.getBoolean(PREF_CALL_STAFF_ENABLED, true)
    fun setCallStaffNotifyEnabled(enabled: Boolean) = prefs.edit().putBoolean(PREF_CALL_STAFF_ENABLED, enabled).apply()

    fun isBillNotifyEnabled(): Boolean = prefs.getBoolean(PREF_BILL_ENABLED, true)
    fun setBillNotifyEnabled(enabled: Boolean) = prefs.edit().putBoolean(PREF_BILL_ENABLED, enabled).apply()

    fun isPaymentNotifyEnabled(): Boolean = prefs.getBoolean(PREF_PAYMENT_ENABLED, true)
    fun setPaymentNotifyEnabled(enabled: Boolean) = prefs.edit().putBoolean(PREF_PAYMENT_ENABLED, enabled).apply()

    fun getSpeechRate(): Float = prefs.getFloat(PREF_SPEECH_RATE, 1.0f)
    /**
     * Persists the value and updates a live engine; if called before onInit, the value is still
     * picked up there.
     */
    fun setSpeechRate(rate: Float) {
        prefs.edit().putFloat(PREF_SPEECH_RATE, rate).apply()
        tts?.setSpeechRate(rate)
    }

    fun getSpeechPitch(): Float = prefs.getFloat(PREF_SPEECH_PITCH, 1.0f)
    fun setSpeechPitch(pitch: Float) {
        prefs.edit().putFloat(PREF_SPEECH_PITCH, pitch).apply()
        tts?.setPitch(pitch)
    }

    // --- ระบบเสียงและการเล่น (Sound and TTS Playback) ---

    /**
     * ฟังก์ชันเสียงระฆัง (Chime Tone) สังเคราะห์เสียง Tone
     */
    fun playChimeTone() {
        // Needs both the master and chime toggles; the fallback path relies on this to stay silent
        // when chimes are off.
        if (!isVoiceEnabled() || !isChimeEnabled()) return
        try {
            // Volume 90 is on ToneGenerator's 0–100 scale.
            val toneGen = ToneGenerator(AudioManager.STREAM_NOTIFICATION, 90) // ความดัง 90%
            // เล่นเสียง PROP_BEEP2
            toneGen.startTone(ToneGenerator.TONE_PROP_BEEP2, 280)
            // Releases the generator after the same 280 ms the beep lasts, so the tone is not cut
            // off early.
            Handler(Looper.getMainLooper()).postDelayed({ toneGen.release() }, 280)
        } catch (e: Exception) {
            Log.e(TAG, "Error playing tone", e)
        }
    }

    /**
     * เล่นเสียง custom จาก files/sounds/ หากไม่มีหรือเล่นไม่ได้ จะ fallback เป็นเสียง Chime และ TTS
     */
    private fun playCustomSoundOrSpeak(filename: String, fallbackText: String) {
        // Only the master toggle is checked here; chime and TTS toggles are checked inside the
        // fallback calls.
        if (!isVoiceEnabled()) return

        val soundFile = File(context.filesDir, "sounds/$filename")
        // A zero-length file counts as absent and goes straight to the fallback.
        if (soundFile.exists() && soundFile.length() > 0) {
            try {
                // Frees any player still held from an earlier alert before replacing it.
                mediaPlayer?.release()
                mediaPlayer = MediaPlayer()
                mediaPlayer?.apply {
                    setAudioAttributes(
                        AudioAttributes.Builder()
                            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                            .setUsage(AudioAttributes.USAGE_ASSISTANCE_SONIFICATION)
                            .build()
                    )
                    setDataSource(soundFile.absolutePath)
                    // prepare() is synchronous, so decoding errors surface in the catch below and
                    // trigger the fallback.
                    prepare()
                    start()
                }
            } catch (e: Exception) {
                Log.e(TAG, "Failed playing custom sound: $filename", e)
                // ตก fallback ไป ChimeTone และ TTS
                playChimeTone()
                if (isTtsEnabled()) {
                    speak(fallbackText)
                }
            }
        } else {
            // ตก fallback ทันทีถ้าไม่มีไฟล์เสียงบันทึกไว้
            playChimeTone()
            if (isTtsEnabled()) {
                speak(fallbackText)
            }
        }
    }

    /**
     * เล่น TTS พูดข้อความ
     */
    fun speak(text: String, isPriority: Boolean = true) {
        // Checks both the master and TTS toggles, so direct callers obey the same switches as the
        // alert helpers.
        if (!isVoiceEnabled() || !isTtsEnabled()) return
        if (!isTtsReady || tts == null) {
            Log.w(TAG, "TTS not ready yet to speak: $text")
            return
        }

        // With the default isPriority=true, QUEUE_FLUSH drops any utterance still queued, so a
        // newer alert interrupts an older one; false appends it instead.
        val queueMode = if (isPriority) TextToSpeech.QUEUE_FLUSH else TextToSpeech.QUEUE_ADD
        // A fresh random id per call, used only by the logging listener.
        val utteranceId = UUID.randomUUID().toString()

        tts?.speak(text, queueMode, null, utteranceId)
    }

    // --- ตัวกระตุ้นการแจ้งเตือน (Convenience Alert Functions) ---

    fun speakNewOrder(tableNumber: String, stations: List<String> = emptyList()) {
        if (!isOrderNotifyEnabled()) return
        // Strips a leading table word so the sentence does not repeat it, e.g. "โต๊ะ 5" becomes
        // "5".
        val cleanTable = tableNumber.removePrefix("โต๊ะ").trim()
        // Blank station names are dropped; e.g. ["", "บาร์"] gives " บาร์". Both an empty list and
        // an all-blank list fall back to " ครัว".
        val stationText = if (stations.isNotEmpty()) {
            val nonBlank = stations.filter { it.isNotBlank() }
            if (nonBlank.isNotEmpty()) " ${nonBlank.joinToString(" และ ")}" else " ครัว"
        } else " ครัว"
        
        val ttsText = "มีออเดอร์ใหม่ โต๊ะ $cleanTable$stationText ค่ะ"
        playCustomSoundOrSpeak(SOUND_FILENAME_ORDER, ttsText)
    }

    fun speakCallStaff(tableNumber: String, reason: String = "") {
        if (!isCallStaffNotifyEnabled()) return
        val cleanTable = tableNumber.removePrefix("โต๊ะ").trim()
        // The reason is appended only if it is non-blank and does not already contain the
        // staff-call phrase, so the sentence does not say it twice.
        val reasonSuffix = if (reason.isNotBlank() && !reason.contains("เรียกพนักงาน")) " แจ้งว่า $reason" else ""
        val ttsText = "โต๊ะ $cleanTable เรียกพนักงานค่ะ$reasonSuffix"
        
        playCustomSoundOrSpeak(SOUND_FILENAME_CALL_STAFF, ttsText)
    }

    fun speakRequestBill(tableNumber: String) {
        if (!isBillNotifyEnabled()) return
        val cleanTable = tableNumber.removePrefix("โต๊ะ").trim()
        val ttsText = "โต๊ะ $cleanTable ขอเช็คบิลค่ะ"
        
        playCustomSoundOrSpeak(SOUND_FILENAME_BILL, ttsText)
    }

    fun speakPaymentSuccess(amountBaht: Double, tableNumber: String = "") {
        if (!isPaymentNotifyEnabled()) return
        val cleanTable = tableNumber.removePrefix("โต๊ะ").trim()
        // The table suffix is added only when a table was given, so a default "" yields a sentence
        // without it.
        val tableSuffix = if (tableNumber.isNotBlank()) " โต๊ะ $cleanTable" else ""
        // toInt() truncates toward zero, e.g. 199.99 is spoken as 199.
        val amountInt = amountBaht.toInt()
        val ttsText = "ชำระเงินเรียบร้อย$tableSuffix ยอด $amountInt บาทค่ะ"
        
        playCustomSoundOrSpeak(SOUND_FILENAME_PAYMENT, ttsText)
    }

    fun shutdown() {
        try {
            mediaPlayer?.release()
            mediaPlayer = null
            tts?.stop()
            // stop() discards queued speech before shutdown() unbinds the engine; any exception
            // here is swallowed so teardown never throws.
            tts?.shutdown()
            tts = null
            isTtsReady = false
        } catch (e: Exception) { /* suppress */ }
    }
}
