package com.dravadex.terminal.faceengine

import android.os.Looper
import com.dravadex.terminal.FaceTerminalApp
import com.dravadex.terminal.data.AppDatabase
import com.dravadex.terminal.webadmin.ConfigHelper
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowTextToSpeech
import kotlin.concurrent.thread

@RunWith(RobolectricTestRunner::class)
class TtsManagerTest {

    @Test
    fun speaksConfiguredTextWithTheName() {
        val tts = FaceTerminalApp.instance.ttsManager
        val cfg = ConfigHelper(AppDatabase.getInstance(FaceTerminalApp.instance))
        thread { cfg.set("voice.success.tts_text", "{name}，欢迎回来"); tts.loadConfig(cfg) }.join()
        shadowOf(Looper.getMainLooper()).idle() // the engine answers its init on the main looper

        tts.speakDoorResult("张三", "unlock")

        assertEquals("张三，欢迎回来", shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).lastSpokenText)
    }
}
