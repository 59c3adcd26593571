/*
 * Checks that SoundPlayer plays both a bundled sound and a WAV placed in the custom audio
 * directory, and runs its completion callback only once the clip has played its length.
 * Robolectric's main looper is advanced by hand, so time passes only where idleFor says. The 300
 * ms custom clip must therefore still be running at 250 ms and finished by 350 ms.
 */
package com.dravadex.terminal.audio

import android.app.Application
import android.os.Looper
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class SoundPlayerTest {

    @Test
    fun builtInAndCustomWavPlayToTheEnd() {
        val app: Application = RuntimeEnvironment.getApplication()
        val player = SoundPlayer(app)
        var builtInDone = false
        assertTrue(player.play("ding.wav", 0.5f) { builtInDone = true })
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertTrue(builtInDone)

        File(CustomAudioStore.getDir(app), "beep.wav").writeBytes(wav(millis = 300))
        var customDone = false
        assertTrue(player.play("beep.wav", 0.5f) { customDone = true })
        // 250 ms is short of the 300 ms clip; the next 100 ms carries it past the end.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250))
        assertFalse(customDone)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        assertTrue(customDone)
    }

    /** 8 kHz mono 16-bit silence. */
    private fun wav(millis: Int): ByteArray {
        // For 300 ms: 8000 samples/s × 2 bytes × 300 / 1000 = 4800 data bytes after the 44-byte
        // header. The RIFF size is 36 + data, the byte rate 16000 and the block align 2.
        val data = 8000 * 2 * millis / 1000
        return ByteBuffer.allocate(44 + data).order(ByteOrder.LITTLE_ENDIAN)
            .put("RIFF".toByteArray()).putInt(36 + data).put("WAVE".toByteArray())
            .put("fmt ".toByteArray()).putInt(16).putShort(1).putShort(1).putInt(8000).putInt(16000)
            .putShort(2).putShort(16)
            .put("data".toByteArray()).putInt(data)
            .array()
    }
}
