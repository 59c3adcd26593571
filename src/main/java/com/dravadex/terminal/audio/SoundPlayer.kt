/*
 * Plays one short sound at a time. It looks the name up first in a fixed table of bundled raw
 * resources, then falls back to CustomAudioStore. The single mediaPlayer field holds whatever is
 * playing. Each play releases the previous player before starting, and the completion listener
 * releases the player before running the caller's callback. playRepeating uses that callback to
 * chain its repeats.
 */
package com.dravadex.terminal.audio

import android.content.Context
import android.media.MediaPlayer
import android.net.Uri
import android.util.Log
import com.dravadex.terminal.R
import java.io.File

/**
 * 播放内置或自定义的音频文件（WAV）。
 */
class SoundPlayer(private val context: Context) {
    /**
     * Current player, or null when nothing is playing.
     */
    private var mediaPlayer: MediaPlayer? = null
    @JvmOverloads
    fun play(filename: String, volume: Float = 0.7f, onComplete: (() -> Unit)? = null): Boolean {
        // Runs before the lookup, so any earlier sound stops even when the name turns out to be
        // unknown.
        release()
        val vol = volume.coerceIn(0f, 1f)
        // Bundled names win over a custom file with the same name.
        val resId = FILE_MAP[filename]
        mediaPlayer = if (resId != null) {
            MediaPlayer.create(context, resId)
        } else {
            val customFile: File? = CustomAudioStore.resolve(context, filename)
            if (customFile != null) {
                try {
                    MediaPlayer.create(context, Uri.fromFile(customFile))
                } catch (e: Exception) {
                    Log.e(TAG, "Failed to create MediaPlayer for custom file: $filename", e)
                    null
                }
            } else {
                Log.w(TAG, "Unknown sound file: $filename")
                // Returns before assignment, so mediaPlayer stays null after the release above.
                return false
            }
        }
        mediaPlayer?.apply {
            setVolume(vol, vol)
            setOnCompletionListener {
                release()
                if (mediaPlayer === this) {
                    mediaPlayer = null
                }
                // Runs only when playback finishes on its own; a later play or stop releases this
                // player first, so the callback never runs.
                onComplete?.invoke()
            }
            start()
        }
        if (mediaPlayer == null) Log.e(TAG, "Failed to create MediaPlayer for $filename")
        return mediaPlayer != null
    }
    fun playRepeating(filename: String, volume: Float, repeatCount: Int) {
        // With repeatCount 3 the sound plays 3 times, with 25 it plays 10 times, and with 0 or a
        // negative count it never plays.
        var remaining = repeatCount.coerceAtMost(10)
        fun playNext() {
            if (remaining <= 0) return
            // Decremented before play, so remaining counts the plays still owed after the current
            // one.
            remaining--
            play(filename, volume) { playNext() }
        }
        playNext()
    }
    fun stop() {
        mediaPlayer?.let {
            if (it.isPlaying) it.stop()
            it.release()
        }
        mediaPlayer = null
    }
    fun release() { stop() }

    companion object {
        private const val TAG = "SoundPlayer"
        /** 预定义音频文件名到 raw 资源的映射 */
        private val FILE_MAP = mapOf(
            "ding.wav"        to R.raw.ding,
            "success.wav"     to R.raw.success,
            "auth_fail.wav"   to R.raw.auth_fail,
            "auth_fail2.wav"  to R.raw.auth_fail2,
            "alarm.wav"       to R.raw.alarm,
            "alarm2.wav"      to R.raw.alarm2,
            "alarm3.wav"      to R.raw.alarm3,
        )
    }
}
