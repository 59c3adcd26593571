package com.dravadex.terminal.faceengine

import android.app.Application
import android.os.Looper
import androidx.room.Room
import com.dravadex.terminal.audio.SoundPlayer
import com.dravadex.terminal.data.AppDatabase
import com.dravadex.terminal.webadmin.ConfigHelper
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowTextToSpeech

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class TtsManagerTest {

    @Test
    fun speaksConfiguredTextWithTheName() {
        val app: Application = RuntimeEnvironment.getApplication()
        val db = Room.inMemoryDatabaseBuilder(app, AppDatabase::class.java).allowMainThreadQueries().build()
        ConfigHelper(db).set("voice.success.tts_text", "{name}，欢迎回来")
        val tts = TtsManager(app)
        tts.setSoundPlayer(SoundPlayer(app))
        var initOk: Boolean? = null
        tts.initAsync { initOk = it }
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(true, initOk)
        tts.loadConfig(ConfigHelper(db))

        tts.speakDoorResult("张三", "unlock")

        assertEquals("张三，欢迎回来", shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).lastSpokenText)
        db.close()
    }
}
