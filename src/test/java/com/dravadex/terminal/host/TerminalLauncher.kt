/*
 * Runs under the Robolectric runner so the sandbox, manifest and shadows are in place. It either
 * stays up indefinitely through run(), or serves other tests through start() and runFor(). start()
 * prepares the host side and builds the activity. runFor() is what moves the main looper's clock
 * and passes service start and stop requests to real Service instances, so callers alternate their
 * checks with runFor calls.
 */
package com.dravadex.terminal.host

import android.app.Application
import android.app.Service
import android.net.ConnectivityManager
import android.net.LinkAddress
import android.net.LinkProperties
import android.net.NetworkCapabilities
import android.os.Looper
import com.dravadex.terminal.MainActivity
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowNetworkCapabilities
import java.io.File
import java.net.Inet4Address
import java.net.NetworkInterface
import java.time.Duration

/**
 * Starts the whole terminal in its Robolectric host, the way a terminal starts it: the manifest's
 * application (FaceTerminalApp), then MainActivity, and keeps the main looper running in real
 * time until the process is stopped (Ctrl-C). The host's stand-ins (the "gt_manager" device
 * service, the TTS engine, media information) come with the shadows in robolectric.properties.
 * (HostApplication puts -Dterminal.provision's files in place before the application starts.)
 * Here the host adds its network (Ethernet with internet access and this machine's address),
 * ships the frpc stand-in as the app's native library and runs the services that the app
 * starts; the camera reads the folder that -Dterminal.camera.dir names.
 * Not a test: `mvn test` doesn't run it; README.md gives the start command.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class TerminalLauncher {

    /**
     * It is a JUnit test method so the runner builds the sandbox; runFor(Long.MAX_VALUE) never
     * returns on its own.
     */
    @Test
    fun run() {
        start()
        println("Terminal started: web admin on http://localhost:8080/ (Ctrl-C stops it)")
        runFor(Long.MAX_VALUE)
    }

    companion object {
        /**
         * Holds one controller per Service class, kept across runFor calls so a repeated start
         * reaches the same instance until a stop removes it.
         */
        private val services = HashMap<Class<*>, ServiceController<out Service>>()

        @JvmStatic
        fun main(args: Array<String>) {
            // The process exit code is 0 only when the run succeeded.
            System.exit(if (JUnitCore.runClasses(TerminalLauncher::class.java).wasSuccessful()) 0 else 1)
        }

        /** The host's part before MainActivity, then MainActivity itself. */
        fun start(): MainActivity {
            val app = RuntimeEnvironment.getApplication()
            val frpc = File(System.getProperty("user.dir"), "stubs/bin/frpc")
            // Skipped when the stubs/bin/frpc executable is missing or not executable. Otherwise
            // it is copied as libfrpc.so into a lib folder under the data directory, and the app's
            // native library directory is pointed there.
            if (frpc.canExecute()) {
                val libDir = File(app.dataDir, "lib").apply { mkdirs() }
                frpc.copyTo(File(libDir, "libfrpc.so"), overwrite = true).setExecutable(true)
                app.applicationInfo.nativeLibraryDir = libDir.path
            }
            // The host's network: Ethernet with internet access, holding this machine's address.
            val cm = app.getSystemService(ConnectivityManager::class.java)
            shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, ShadowNetworkCapabilities.newInstance().also {
                shadowOf(it).addTransportType(NetworkCapabilities.TRANSPORT_ETHERNET)
                shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            })
            // The first IPv4 address on any up, non-loopback interface becomes the active
            // network's link address, with its prefix length; without one, no link properties are
            // set.
            NetworkInterface.getNetworkInterfaces().toList().filter { it.isUp && !it.isLoopback }
                .flatMap { it.interfaceAddresses }.firstOrNull { it.address is Inet4Address }?.let {
                    shadowOf(cm).setLinkProperties(cm.activeNetwork,
                        LinkProperties().apply { addLinkAddress(LinkAddress(it.address, it.networkPrefixLength.toInt())) })
                }
            // The display's frames follow the main looper's clock, which runFor advances in real
            // time (FaceBoxOverlay asks for every next frame).
            ShadowChoreographer.setPaused(true)
            // setup() takes the activity through create, start, resume and visible before it is
            // returned.
            return Robolectric.buildActivity(MainActivity::class.java).setup().get()
        }

        /** Runs the main looper in real time for [millis], and the services the app starts. */
        fun runFor(millis: Long) {
            val app = RuntimeEnvironment.getApplication()
            val looper = shadowOf(Looper.getMainLooper())
            // Capping millis at half of Long.MAX_VALUE keeps the end time from overflowing when
            // run() passes Long.MAX_VALUE.
            val end = System.currentTimeMillis() + millis.coerceAtMost(Long.MAX_VALUE / 2)
            var last = System.nanoTime()
            while (System.currentTimeMillis() < end) {
                val now = System.nanoTime()
                // The clock advances by the real time since the previous pass, including the sleep
                // and the service work, so looper time tracks wall time.
                looper.idleFor(Duration.ofNanos(now - last))
                last = now
                runServices(app)
                Thread.sleep(10)
            }
        }

        @Suppress("UNCHECKED_CAST")
        private fun runServices(app: Application) {
            val shadow = shadowOf(app)
            while (true) {
                // Drains every recorded start request. The first request for a class creates the
                // service with that intent. Every request delivers onStartCommand with flags 0 and
                // the number of live controllers as the start id.
                val intent = shadow.nextStartedService ?: break
                // Only explicit intents work here; an intent without a component throws.
                val cls = Class.forName(intent.component!!.className) as Class<Service>
                val controller = services.getOrPut(cls) { Robolectric.buildService(cls, intent).create() }
                controller.withIntent(intent).startCommand(0, services.size)
            }
            while (true) {
                val intent = shadow.nextStoppedService ?: break
                // A stop destroys and forgets the controller, so a later start builds a new
                // instance; a stop for a class never started does nothing.
                services.remove(Class.forName(intent.component!!.className))?.destroy()
            }
        }
    }
}
