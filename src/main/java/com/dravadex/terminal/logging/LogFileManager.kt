/*
 * Appends text lines to a rolling set of .log files in logDir and can bundle them into a zip with
 * device details. The writer opens lazily: ensureWriter opens one on the first write, and rotate
 * closes it and clears it when the byte count reaches MAX_FILE_SIZE, so the next write starts a
 * new file. cleanup deletes the oldest files by name order. The write, flush and shutdown methods
 * synchronize on this instance because they share the writer, file, size and paused fields.
 * Constructing a manager registers it as the companion's instance.
 */
package com.dravadex.terminal.logging

import android.util.Log
import java.io.BufferedOutputStream
import java.io.BufferedWriter
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.FileWriter
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlin.jvm.JvmStatic

/**
 * Thread-safe log file manager with rotation and disk space protection.
 *
 * - Auto-rotates when file exceeds [MAX_FILE_SIZE] (100MB)
 * - Keeps at most [MAX_FILE_COUNT] (10) files total
 * - Pauses writing when disk free space < [DISK_FREE_THRESHOLD] (200MB)
 * - File naming: terminal_yyyyMMdd_HHmmss_NNN.log
 */
class LogFileManager(private val logDir: File) {

    companion object {
        private const val TAG = "LogFileManager"
        const val MAX_FILE_SIZE = 100L * 1024 * 1024 // 100 MB per file
        const val MAX_FILE_COUNT = 10
        private const val DISK_FREE_THRESHOLD = 200L * 1024 * 1024 // 200 MB
        private const val DATE_FORMAT = "yyyyMMdd_HHmmss"
        private const val WRITE_BUFFER_SIZE = 8192

        /**
         * Holds the most recently constructed manager, assigned in init; getInstance returns null
         * until one exists.
         */
        @Volatile
        private var instance: LogFileManager? = null

        @JvmStatic
        fun getInstance(): LogFileManager? = instance
    }

    private var currentWriter: BufferedWriter? = null
    private var currentFile: File? = null
    /**
     * Bytes counted for the open file. It starts from the file's length when opened and resets to
     * 0 on rotation.
     */
    private var currentFileSize = 0L
    /**
     * Set on a write error or low disk space and cleared once space recovers. It does not block
     * writes itself; only the free-space check in ensureWriter does.
     */
    private var paused = false

    init {
        logDir.mkdirs()
        // Trims files left over beyond MAX_FILE_COUNT before any new file is created.
        cleanup()
        instance = this
    }

    @Synchronized
    fun write(text: String) {
        try {
            // A null writer means free space is under the threshold, so the line is dropped.
            val writer = ensureWriter() ?: return
            writer.write(text)
            writer.newLine()
            writer.flush()
            // Counts the UTF-8 bytes plus one for the newline, so "abc" adds 4.
            currentFileSize += text.toByteArray(Charsets.UTF_8).size + 1
            // For example, at 104857599 bytes, writing "ab" adds 3 and reaches 104857602, which is
            // at least 104857600, so the file rotates.
            if (currentFileSize >= MAX_FILE_SIZE) rotate()
        } catch (e: IOException) {
            Log.e(TAG, "Failed to write log", e)
            // The next write still goes through ensureWriter, which clears this flag when space is
            // sufficient.
            paused = true
        }
    }

    /**
     * Write a structured line with system timestamp.
     */
    @Synchronized
    fun writeWithTimestamp(level: String, tag: String, message: String) {
        val ts = SimpleDateFormat("MM-dd HH:mm:ss.SSS", Locale.US)
            .format(Date())
        write("$ts $level/$tag: $message")
    }

    @Synchronized
    fun flush() {
        try {
            currentWriter?.flush()
        } catch (e: IOException) {
            Log.e(TAG, "Failed to flush", e)
        }
    }

    /**
     * Names embed yyyyMMdd_HHmmss and a three-digit suffix, so name order is creation order,
     * oldest first. A null from listFiles yields an empty list.
     */
    fun getLogFiles(): List<File> {
        return logDir.listFiles { f -> f.isFile && f.name.endsWith(".log") }
            ?.sortedBy { it.name }
            ?: emptyList()
    }

    fun getTotalSize(): Long {
        return getLogFiles().sumOf { it.length() }
    }

    fun getFileCount(): Int = getLogFiles().size

    /**
     * Create a zip bundle of all log files.
     * Includes device_info.txt inside the zip.
     */
    @Throws(IOException::class)
    fun createZip(outputFile: File, deviceInfo: Map<String, String>): File {
        // use closes the whole stream chain even when an entry fails; IOException propagates to
        // the caller.
        ZipOutputStream(BufferedOutputStream(FileOutputStream(outputFile))).use { zos ->
            // Device info file
            zos.putNextEntry(ZipEntry("device_info.txt"))
            // Writes one "key: value" line per entry. An empty map gives an empty device_info.txt.
            val infoText = buildString {
                for ((k, v) in deviceInfo) {
                    append("$k: $v\n")
                }
            }
            zos.write(infoText.toByteArray(Charsets.UTF_8))
            zos.closeEntry()

            // Log files
            getLogFiles().forEach { file ->
                zos.putNextEntry(ZipEntry(file.name))
                FileInputStream(file).use { fis ->
                    fis.copyTo(zos, 8192)
                }
                zos.closeEntry()
            }
        }
        return outputFile
    }

    @Throws(IOException::class)
    private fun ensureWriter(): BufferedWriter? {
        val freeSpace = logDir.freeSpace
        if (freeSpace < DISK_FREE_THRESHOLD) {
            if (!paused) {
                Log.e(TAG, "Disk free space < 200MB, pausing log writes")
                paused = true
            }
            return null
        }

        // Check if we should resume
        if (paused && logDir.freeSpace >= DISK_FREE_THRESHOLD) {
            paused = false
            Log.i(TAG, "Disk space recovered, resuming log writes")
        }

        // Reuses the open writer, so a new file is created only after rotation, shutdown or first
        // use.
        currentWriter?.let { return it }

        val file = createNewFile()
        currentFile = file
        currentFileSize = file.length()
        // Append mode keeps any existing content of the file.
        currentWriter = BufferedWriter(FileWriter(file, true), WRITE_BUFFER_SIZE)
        Log.i(TAG, "Log file opened: ${currentFile?.name}")
        return currentWriter
    }

    @Throws(IOException::class)
    private fun createNewFile(): File {
        val ts = SimpleDateFormat(DATE_FORMAT, Locale.US).format(Date())
        val base = "terminal_$ts"

        // First free sequence number for this timestamp
        val suffix = (0..999).first { !File(logDir, "%s_%03d.log".format(base, it)).exists() }
        // Two files created in the same second get _000 and then _001.
        val name = "%s_%03d.log".format(base, suffix)
        val candidate = File(logDir, name)

        // Creates the empty file so it appears in getLogFiles at once.
        candidate.createNewFile()
        Log.i(TAG, "Created new log file: $name")
        return candidate
    }

    private fun rotate() {
        try {
            currentWriter?.flush()
            currentWriter?.close()
        } catch (e: IOException) {
            Log.e(TAG, "Failed to close writer during rotation", e)
        }
        // Clearing the writer makes the next write open a fresh file.
        currentWriter = null
        currentFile = null
        currentFileSize = 0

        // Runs before the next file exists, so that file is not counted here.
        cleanup()
        Log.i(TAG, "Log rotation completed")
    }

    private fun cleanup() {
        val files = getLogFiles()
        if (files.size > MAX_FILE_COUNT) {
            // With 13 files, the 3 oldest are taken.
            val toDelete = files.take(files.size - MAX_FILE_COUNT)
            toDelete.forEach {
                // A failed delete is only logged, and the file is retried at the next cleanup.
                if (it.delete()) {
                    Log.i(TAG, "Deleted old log file: ${it.name}")
                } else {
                    Log.w(TAG, "Failed to delete old log file: ${it.name}")
                }
            }
        }
    }

    @Synchronized
    fun shutdown() {
        try {
            currentWriter?.flush()
            currentWriter?.close()
        } catch (e: IOException) {
            Log.e(TAG, "Failed to close writer on shutdown", e)
        }
        // A write after shutdown opens a new file.
        currentWriter = null
        currentFile = null
    }
}
