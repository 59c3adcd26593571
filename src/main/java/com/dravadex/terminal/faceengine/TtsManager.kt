/*
 * Each speak call copies the config snapshot once and picks a voice. File mode plays through
 * SoundPlayer and falls back to speech; TTS mode speaks through speakText. speakText drops text
 * until initAsync's callback marks the engine ready, and again after shutdown. loadConfig replaces
 * the snapshot as a whole, so it can run while a voice is being chosen.
 */
package com.dravadex.terminal.faceengine

import android.content.Context
import android.os.Bundle
import android.speech.tts.TextToSpeech
import android.util.Log
import com.dravadex.terminal.audio.CustomAudioStore
import com.dravadex.terminal.audio.SoundPlayer
import com.dravadex.terminal.webadmin.ConfigHelper
import java.util.Locale
import java.util.concurrent.atomic.AtomicInteger

/**
 * Voice feedback for recognition results: TextToSpeech or audio files (SoundPlayer), as the voice.*
 * config says.
 *
 * Config keys (per type success / deny / alarm / unknown; deny falls back to the legacy failure
 * keys):
 * - voice.volume: 0-100
 * - voice.<type>.mode: "tts" | "file"
 * - voice.<type>.tts_text: text, "{name}" is replaced by the person's name
 * - voice.<type>.audio_file: built-in or custom WAV name
 * - voice.success.pre_audio: "none" or a WAV played before the success speech
 * - voice.alarm.repeat: times the alarm is played or spoken
 *
 * Calls come from background threads; the config is held as one immutable snapshot.
 */
class TtsManager(private val context: Context) {

    companion object {
        private const val TAG = "TtsManager"

        private const val MODE_TTS = "tts"
        private const val MODE_FILE = "file"
        private const val PRE_AUDIO_NONE = "none"
    }

    private data class Voice(val mode: String, val ttsText: String, val audioFile: String)

    /**
     * The defaults also apply before loadConfig runs and for each missing key.
     */
    private data class VoiceConfig(
        val volume: Int = 70,
        val success: Voice = Voice(MODE_TTS, "{name}，允许通行", ""),
        val successPreAudio: String = PRE_AUDIO_NONE,
        val deny: Voice = Voice(MODE_TTS, "{name}，禁止通行", "auth_fail.wav"),
        val alarm: Voice = Voice(MODE_FILE, "{name}，黑名单告警", "alarm.wav"),
        val alarmRepeat: Int = 3,
        val unknown: Voice = Voice(MODE_TTS, "未注册人员", ""),
    )

    @Volatile
    private var tts: TextToSpeech? = null
    @Volatile
    private var ready = false
    @Volatile
    private var soundPlayer: SoundPlayer? = null
    /**
     * Readers copy this into a local cfg once, so one call sees one snapshot even if loadConfig
     * runs meanwhile.
     */
    @Volatile
    private var config = VoiceConfig()
    /**
     * Gives each utterance a distinct id: tts-1, tts-2 and so on.
     */
    private val utteranceSeq = AtomicInteger()

    fun setSoundPlayer(player: SoundPlayer) {
        soundPlayer = player
    }

    /** Binds the TTS engine; the callback gets whether it is ready (on the main thread). */
    fun initAsync(onResult: (Boolean) -> Unit) {
        try {
            tts = TextToSpeech(context.applicationContext) { status ->
                val ok = status == TextToSpeech.SUCCESS
                if (ok) {
                    // Negative codes mean the language is missing or unsupported. ready is still
                    // set, so speech uses the engine's default voice.
                    val lang = tts?.setLanguage(Locale.CHINA) ?: TextToSpeech.LANG_NOT_SUPPORTED
                    if (lang < 0) Log.w(TAG, "Chinese voice unavailable ($lang), using the engine default")
                }
                ready = ok
                Log.i(TAG, "TTS init status=$status")
                onResult(ok)
            }
        } catch (e: Exception) {
            // A constructor failure reports false and leaves ready false.
            Log.e(TAG, "TTS init failed", e)
            onResult(false)
        }
    }

    /** Reads the voice.* keys (database access: call off the main thread). */
    fun loadConfig(configHelper: ConfigHelper) {
        val d = VoiceConfig()
        fun voice(type: String, def: Voice, legacy: String? = null): Voice {
            // Lookup order is voice.<type>.<field>, then voice.<legacy>.<field>, then the default.
            // Example: with only voice.failure.tts_text set, deny speaks that text.
            fun get(field: String, default: String): String {
                val fallback = legacy?.let { configHelper.getString("voice.$it.$field", default) } ?: default
                return configHelper.getString("voice.$type.$field", fallback)
            }
            return Voice(get("mode", def.mode), get("tts_text", def.ttsText), get("audio_file", def.audioFile))
        }
        // Volume is clamped, so 150 becomes 100. alarmRepeat is stored as read;
        // speakBlacklistAlarm skips values of 0 or less and caps spoken repeats at 10.
        config = VoiceConfig(
            volume = configHelper.getInt("voice.volume", d.volume).coerceIn(0, 100),
            success = voice("success", d.success),
            successPreAudio = configHelper.getString("voice.success.pre_audio", d.successPreAudio),
            deny = voice("deny", d.deny, legacy = "failure"),
            alarm = voice("alarm", d.alarm),
            alarmRepeat = configHelper.getInt("voice.alarm.repeat", d.alarmRepeat),
            unknown = voice("unknown", d.unknown),
        )
        Log.i(TAG, "Voice config loaded: $config")
    }

    fun isReady(): Boolean = ready && tts != null

    /** Speaks the text as given, replacing what is being spoken. */
    fun speak(text: String) {
        speakText(text)
    }

    /** "unlock" → success voice (after the pre-audio), "deny" → deny voice; "bypass" stays silent. */
    fun speakDoorResult(personName: String, doorResult: String) {
        val cfg = config
        when (doorResult) {
            "unlock" -> {
                val pre = cfg.successPreAudio
                // Pre-audio is used only when success is not in file mode and the key names a
                // file. The text is then spoken from the callback passed to play.
                if (cfg.success.mode != MODE_FILE && pre.isNotEmpty() && pre != PRE_AUDIO_NONE) {
                    val text = cfg.success.ttsText.replace("{name}", personName)
                    // Returning after a successful play keeps the text from being spoken twice. A
                    // null player or a false result falls through to announce.
                    if (soundPlayer?.play(pre, volume(cfg)) { speakText(text) } == true) return
                    Log.w(TAG, "Pre-audio $pre not played, speaking directly")
                }
                announce(cfg.success, personName, cfg)
            }
            "deny" -> announce(cfg.deny, personName, cfg)
            // Anti-tailgating repeat of a recent unlock: the person was already greeted.
            "bypass" -> Log.d(TAG, "Bypass for $personName, no voice")
            else -> Log.w(TAG, "Unknown door result: $doorResult")
        }
    }

    fun speakBlacklistAlarm(personName: String) {
        val cfg = config
        val alarm = cfg.alarm
        val times = cfg.alarmRepeat
        if (times <= 0) return
        // Played alarms pass the full count to playRepeating. Otherwise the alarm text is spoken.
        if (alarm.mode == MODE_FILE && isPlayable(alarm.audioFile) && soundPlayer != null) {
            soundPlayer?.playRepeating(alarm.audioFile, volume(cfg), times)
            return
        }
        // Spoken alarms repeat like played ones, at most 10 times.
        val text = alarm.ttsText.replace("{name}", personName)
        // The first speech cuts off whatever is being spoken, and later ones queue behind it.
        speakText(text)
        // Example: times 3 gives one QUEUE_FLUSH call and two QUEUE_ADD calls, and times 15 gives
        // 10 speeches.
        repeat(times.coerceAtMost(10) - 1) { speakText(text, TextToSpeech.QUEUE_ADD) }
    }

    fun speakUnknownPerson() {
        val cfg = config
        // An empty name turns "{name}" into nothing in the text.
        announce(cfg.unknown, "", cfg)
    }

    /** Self-test: true when the engine accepted the text. */
    fun speakTest(text: String): Boolean = speakText(text) == TextToSpeech.SUCCESS

    fun shutdown() {
        // Cleared first, so speakText calls made after this point drop their text.
        ready = false
        tts?.let {
            it.stop()
            it.shutdown()
        }
        tts = null
        soundPlayer?.release()
    }

    // ==================== Internals ====================

    /** File mode plays the audio file; TTS mode, or a file that cannot be played, speaks the text. */
    private fun announce(voice: Voice, personName: String, cfg: VoiceConfig) {
        // Falls back to speech when the file is empty or not found, when play returns false, or
        // when the player is null.
        if (voice.mode == MODE_FILE && isPlayable(voice.audioFile) &&
            soundPlayer?.play(voice.audioFile, volume(cfg)) == true
        ) return
        speakText(voice.ttsText.replace("{name}", personName))
    }

    /**
     * Built-in names pass without a file check, while other names need the stored custom file.
     */
    private fun isPlayable(file: String): Boolean =
        file.isNotEmpty() && (CustomAudioStore.isBuiltin(file) || CustomAudioStore.exists(context, file))

    /**
     * Example: a volume of 70 gives 0.7f.
     */
    private fun volume(cfg: VoiceConfig): Float = cfg.volume / 100f

    private fun speakText(text: String, queueMode: Int = TextToSpeech.QUEUE_FLUSH): Int {
        val engine = tts
        if (!ready || engine == null) {
            Log.w(TAG, "TTS not ready, dropped: $text")
            return TextToSpeech.ERROR
        }
        // Example: a deny text of just "{name}" with an empty name becomes blank, and nothing is
        // spoken.
        if (text.isBlank()) return TextToSpeech.ERROR
        // Reads the current config field, not the caller's snapshot.
        val params = Bundle().apply { putFloat(TextToSpeech.Engine.KEY_PARAM_VOLUME, volume(config)) }
        return engine.speak(text, queueMode, params, "tts-${utteranceSeq.incrementAndGet()}")
    }
}
