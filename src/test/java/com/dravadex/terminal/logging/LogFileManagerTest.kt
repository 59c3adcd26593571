/*
 * Builds a temporary folder with twelve old log files and one unrelated file. It then checks what
 * a new LogFileManager keeps, where written lines go and what the ZIP export holds. The test runs
 * with a plain Application, so the terminal's own start-up does not run.
 */
package com.dravadex.terminal.logging

import android.app.Application
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.io.File
import java.nio.file.Files
import java.util.zip.ZipFile

/** R7: the log folder keeps the newest files; lines go to a new file; the ZIP export holds them all. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class LogFileManagerTest {

    @Test
    fun startKeepsNewestFilesWritesANewOneAndZipsThem() {
        val dir = Files.createTempDirectory("logs").toFile()
        // The names differ only in the two-digit field, so name order is age order, with 01 the
        // oldest.
        for (i in 1..12) File(dir, "terminal_20250101_0000%02d_000.log".format(i)).writeText("old $i\n")
        File(dir, "notes.txt").writeText("kept")

        val logs = LogFileManager(dir)
        // The two oldest files, 01 and 02, are gone; ten remain, listed oldest first.
        assertEquals((3..12).map { "terminal_20250101_0000%02d_000.log".format(it) }, logs.getLogFiles().map { it.name })
        logs.writeWithTimestamp("I", "Door", "opened")
        logs.write("next")

        val files = logs.getLogFiles()
        // The ten kept files plus one new file, last in the list, which holds both written lines.
        assertEquals(11, files.size)
        val lines = files.last().readLines()
        assertEquals(listOf(true, "next"), listOf(lines[0].endsWith(" I/Door: opened"), lines[1]))
        // The ZIP entries are device_info.txt first, holding each map entry as "key: value", then
        // the log files in list order.
        val zip = logs.createZip(File(dir, "export.zip"), mapOf("SN" to "T1"))
        ZipFile(zip).use { z ->
            assertEquals(listOf("device_info.txt") + files.map { it.name }, z.entries().toList().map { it.name })
            assertEquals("SN: T1\n", z.getInputStream(z.getEntry("device_info.txt")).reader().readText())
        }
        assertEquals("kept", File(dir, "notes.txt").readText())
    }
}
