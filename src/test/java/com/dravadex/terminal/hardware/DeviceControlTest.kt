package com.dravadex.terminal.hardware

import android.app.Application
import android.os.Looper
import androidx.room.Room
import com.dravadex.terminal.data.AppDatabase
import com.dravadex.terminal.host.Host
import com.dravadex.terminal.webadmin.ConfigHelper
import com.gt.Manager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.time.Duration

/** Door relay, screen-off and Ethernet settings through the vendor device of the host. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class DeviceControlTest {

    private val app: Application get() = RuntimeEnvironment.getApplication()

    @Test
    fun openDoorDrivesRelayOnThenOffAfterDelay() {
        GtDoorController(app).openDoor(1)
        assertEquals(1, Manager.getGpioByName(app, "relay-1"))
        val deadline = System.currentTimeMillis() + 5000
        while (Manager.getGpioByName(app, "relay-1") != 0 && System.currentTimeMillis() < deadline) Thread.sleep(50)
        assertEquals(0, Manager.getGpioByName(app, "relay-1"))
    }

    @Test
    fun screenGoesOffAfterIntervalWithoutFaceAndOnAtFace() {
        val db = Room.inMemoryDatabaseBuilder(app, AppDatabase::class.java).allowMainThreadQueries().build()
        val cfg = ConfigHelper(db)
        cfg.set("screenoff.enabled", true)
        cfg.set("screenoff.interval", 5)
        val controller = ScreenOffController(app, cfg)
        controller.start()
        controller.setStandbyActive(true)
        val looper = shadowOf(Looper.getMainLooper())
        looper.idleFor(Duration.ofMillis(4900))
        assertTrue(Host.gt().screenOn())
        looper.idleFor(Duration.ofMillis(200))
        assertFalse(Host.gt().screenOn())
        controller.onFacePresenceChanged(true)
        looper.idle()
        assertTrue(Host.gt().screenOn())
        db.close()
    }

    @Test
    fun ethernetSettingsReadBack() {
        DeviceInfoProvider.init(app)
        DeviceInfoProvider.setEthernetConfiguration(false, "10.0.5.20", "255.255.255.0", "10.0.5.1", "10.0.5.1", "")
        val eth = Host.gt().ethernet()
        assertFalse(eth.dhcp)
        assertEquals(listOf("10.0.5.20", "255.255.255.0", "10.0.5.1", "10.0.5.1", null),
            listOf(eth.ip, eth.netmask, eth.gateway, eth.dns1, eth.dns2))
        DeviceInfoProvider.setEthernetEnabled(false)
        assertFalse(DeviceInfoProvider.isEthernetEnabled)
    }
}
