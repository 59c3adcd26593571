package com.dravadex.terminal.hardware

import android.os.Looper
import com.dravadex.terminal.FaceTerminalApp
import com.dravadex.terminal.MainActivity
import com.dravadex.terminal.host.Host
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class ScratchDeviceAppTest {
    @Test
    fun scratch() {
        Robolectric.buildActivity(MainActivity::class.java).setup().get()
        repeat(20) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200)); Thread.sleep(100) }
        val app = FaceTerminalApp.instance
        println("SCRATCH tts=${app.ttsManager.isReady()} bars=${Host.gt().statusBarShown()}/${Host.gt().navBarShown()} soc=${app.screenOffController != null} sn=${app.getDeviceSn()} mac=${app.getEthMac()} fw=${app.getFirmwareVersion()} model=${app.getDeviceModel()} support=${com.gt.Manager.supportVersion(app)} ip=${app.getEthernetIp()}")
    }
}
