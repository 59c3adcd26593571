/*
 * Starts the whole terminal through TerminalLauncher and polls the web admin's auth status on port
 * 8080 while the main looper runs. It then checks the standby screen's serial, IP and version
 * labels. The class uses native graphics so the labels are laid out with measured text, which the
 * ellipsis check relies on.
 */
package com.dravadex.terminal.host

import android.widget.TextView
import com.dravadex.terminal.FaceTerminalApp
import com.dravadex.terminal.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.net.HttpURLConnection
import java.net.URL

/** S1: the terminal started as the launcher starts it shows standby, whole on its display, and answers on 8080. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartTest {

    @Test
    fun startShowsStandbyWithSnAndWebAdminAnswers() {
        val activity = TerminalLauncher.start()
        var status = ""
        // Up to 100 rounds of 100 ms of looper time, about 10 s; a refused connection or failed
        // read counts as not yet answering.
        for (i in 0 until 100) {
            TerminalLauncher.runFor(100)
            status = try {
                val conn = URL("http://127.0.0.1:8080/api/auth/status").openConnection() as HttpURLConnection
                conn.inputStream.bufferedReader().readText().also { conn.disconnect() }
            } catch (e: Exception) {
                ""
            }
            if (status.isNotEmpty()) break
        }
        assertTrue(status, status.contains("\"authenticated\":false"))
        val sn = activity.findViewById<TextView>(R.id.tv_device_sn)
        val ip = activity.findViewById<TextView>(R.id.tv_device_ip)
        // The serial comes from the same host device that the app reaches through
        // getSystemService.
        assertEquals("SN " + Host.gt().asService().deviceSN, sn.text.toString())
        assertEquals("IP " + FaceTerminalApp.instance.getEthernetIp(), ip.text.toString())
        assertEquals("v1.0.202608201203", activity.findViewById<TextView>(R.id.tv_app_version).text.toString())
        // The terminal's 1080×1920 portrait display (robolectric.properties) shows both whole.
        assertEquals(listOf(0, 0), listOf(sn, ip).map { it.layout.getEllipsisCount(0) })
    }
}
