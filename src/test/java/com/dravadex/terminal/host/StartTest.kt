package com.dravadex.terminal.host

import android.widget.TextView
import com.dravadex.terminal.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.net.HttpURLConnection
import java.net.URL

/** S1: the terminal started as the launcher starts it shows standby and answers on 8080. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartTest {

    @Test
    fun startShowsStandbyWithSnAndWebAdminAnswers() {
        val activity = TerminalLauncher.start()
        var status = ""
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
        val sn = activity.findViewById<TextView>(R.id.tv_device_sn).text.toString()
        assertEquals("SN " + Host.gt().asService().deviceSN, sn)
    }
}
