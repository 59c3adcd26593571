package com.dravadex.terminal.faceengine

import android.app.Application
import android.os.Looper
import android.speech.tts.TextToSpeech
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ScratchDeviceTtsTest {
    @Test
    fun scratch() {
        ShadowLog.stream = System.out
        val app: Application = RuntimeEnvironment.getApplication()
        var got: Int? = null
        val t = TextToSpeech(app) { got = it }
        println("SHADOW " + Shadow.extract<Any>(t).javaClass + " listener=" + shadowOf(t).onInitListener)
        shadowOf(Looper.getMainLooper()).idle()
        println("GOT $got")
    }
}
