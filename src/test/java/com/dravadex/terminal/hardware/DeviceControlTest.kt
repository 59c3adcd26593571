/*
 * Checks the door relay, the LED indicator together with the fill light, and screen-off against
 * the host's vendor device, reading relay, LED and screen state back from it. Controllers that the
 * app starts on its start-up thread are awaited through their log line before use. Timing is
 * checked either with real sleeps or by advancing the main looper.
 */
package com.dravadex.terminal.hardware

import android.os.Looper
import com.dravadex.terminal.FaceTerminalApp
import com.dravadex.terminal.host.Host
import com.dravadex.terminal.host.TerminalLauncher
import com.gt.Manager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import java.time.Duration
import java.util.Calendar

/** Door relay, lights and screen-off as the app holds them, on the host's vendor device. */
@RunWith(RobolectricTestRunner::class)
class DeviceControlTest {

    private val app get() = FaceTerminalApp.instance
    private val looper get() = shadowOf(Looper.getMainLooper())

    /** Waits for the app's start-up thread to have started the controller (it logs [started]). */
    private fun <T> started(tag: String, started: String, get: () -> T?): T {
        // Each of up to 400 rounds idles the main looper so posted start-up work can run, then
        // searches the tag's log for the start message. With 25 ms sleeps this gives up after
        // roughly 10 s, and get() must then return non-null.
        repeat(400) {
            looper.idle()
            if (ShadowLog.getLogsForTag(tag).any { it.msg.startsWith(started) }) return get()!!
            Thread.sleep(25)
        }
        throw AssertionError("$tag not started")
    }

    @Test
    fun openDoorDrivesRelayOnThenOffAfterDelay() {
        app.doorController.openDoor(1)
        assertEquals(1, Manager.getGpioByName(app, "relay-1"))
        val deadline = System.currentTimeMillis() + 5000
        // Polls every 50 ms for up to 5 s; the assert after it fails if the relay never dropped
        // back to 0.
        while (Manager.getGpioByName(app, "relay-1") != 0 && System.currentTimeMillis() < deadline) Thread.sleep(50)
        assertEquals(0, Manager.getGpioByName(app, "relay-1"))

        // A second open during the first one's hold keeps the relay on for its own delay.
        app.doorController.openDoor(1)
        // The relay is checked 1.3 s after the first open and 700 ms after the second.
        Thread.sleep(600)
        app.doorController.openDoor(2)
        Thread.sleep(700)
        assertEquals(1, Manager.getGpioByName(app, "relay-1"))
    }

    @Test
    fun indicatorColoursAndFillLightModesDriveTheLeds() {
        val fill = started("FillLightController", "Fill light controller started") { app.fillLightController }
        Thread.sleep(100) // its first mode is applied right after
        val light = app.indicatorLight
        fun leds(): List<Int> { looper.idle(); return (0..2).map { Host.gt().led(it) } } // fill, red, green
        // Adding 24 before the modulo keeps negative offsets valid: at 00:30, hhmm(-1) is (0 + 24
        // - 1) % 24 = 23, giving "23:30", and the minutes are kept.
        fun hhmm(hours: Int) = Calendar.getInstance().let {
            "%02d:%02d".format((it.get(Calendar.HOUR_OF_DAY) + 24 + hours) % 24, it.get(Calendar.MINUTE))
        }

        fill.updateConfig("on", null, null, null)
        assertEquals(listOf(1, 0, 0), leds())
        light.setGreen()
        assertEquals(listOf(0, 0, 1), leds())
        light.setRed()
        assertEquals(listOf(0, 1, 0), leds())
        light.turnOff()
        assertEquals(listOf(1, 0, 0), leds())
        fill.updateConfig("off", null, null, null)
        assertEquals(listOf(0, 0, 0), leds())

        fill.updateConfig("auto", null, null, 1)
        fill.onFacePresenceChanged(true)
        assertEquals(listOf(1, 0, 0), leds())
        fill.onFacePresenceChanged(false)
        // Looper time runs in real time here: the light is still lit 500 ms after the face left
        // and dark after a further 1000 ms.
        TerminalLauncher.runFor(500)
        assertEquals(listOf(1, 0, 0), leds())
        TerminalLauncher.runFor(1000)
        assertEquals(listOf(0, 0, 0), leds())

        // The first window, an hour back to an hour ahead, contains now; the second, one to two
        // hours ahead, does not. When run between 23:00 and 00:59, the first window crosses
        // midnight.
        fill.updateConfig("timer", hhmm(-1), hhmm(1), null)
        assertEquals(listOf(1, 0, 0), leds())
        fill.updateConfig("timer", hhmm(1), hhmm(2), null)
        assertEquals(listOf(0, 0, 0), leds())
    }

    @Test
    fun screenGoesOffAfterIntervalWithoutFaceAndOnAtFace() {
        val controller = started("ScreenOffController", "Screen-off controller started") { app.screenOffController }
        controller.updateConfig(true, 5) // as the web admin's screen-off settings hand it over
        controller.setStandbyActive(true) // as MainActivity does on standby
        // 4.9 s after standby the screen is still on; 5.1 s after, it is off.
        looper.idleFor(Duration.ofMillis(4900))
        assertTrue(Host.gt().screenOn())
        looper.idleFor(Duration.ofMillis(200))
        assertFalse(Host.gt().screenOn())
        controller.onFacePresenceChanged(true)
        looper.idle()
        assertTrue(Host.gt().screenOn())
    }
}
