package com.dravadex.terminal.logging

import android.util.Log
import java.io.BufferedReader
import java.io.InputStreamReader

/**
 * Captures logcat output filtered to THIS process's PID for current app logs.
 * Runs in a background thread with automatic retry on failure.
 */
class LogcatCapture(private val logManager: LogFileManager) : Runnable {

    companion object {
        private const val TAG = "LogcatCapture"
        private const val MAX_RETRIES = 3
        private const val RETRY_DELAY_MS = 5000L
        private const val LOG_FORMAT = "threadtime"
    }

    @Volatile
    private var running = true

    @Volatile
    var isCapturing = false
        private set

    private var currentProcess: Process? = null

    override fun run() {
        var retryCount = 0

        while (running) {
            try {
                val pid = android.os.Process.myPid()

                // Build logcat command with PID filter for current process
                val cmd = arrayOf(
                    "logcat",
                    "-v", LOG_FORMAT,       // human-readable format with threadtime
                    "--pid=$pid",           // filter to current process only
                    "-v", "uid",            // include UID
                    "*:V"                   // all levels from verbose up
                )

                Log.i(TAG, "Starting logcat capture for PID=$pid")

                // The PID is read on every attempt, and the filter limits output to this process.
                val process = Runtime.getRuntime().exec(cmd)
                currentProcess = process
                isCapturing = true
                // The retry budget resets after each successful exec, so only consecutive failed
                // starts use it up.
                retryCount = 0

                BufferedReader(InputStreamReader(process.inputStream)).use { reader ->
                    var line: String? = reader.readLine()
                    // stop() destroys the process, which ends or breaks the blocking readLine.
                    while (running && line != null) {
                        logManager.write(line)
                        line = reader.readLine()
                    }
                }
            } catch (e: Exception) {
                // Errors after stop() come from destroying the process, so they are not logged.
                if (running) {
                    Log.e(TAG, "Logcat capture error", e)
                }
            } finally {
                isCapturing = false
                try {
                    currentProcess?.destroy()
                } catch (_: Exception) {}
                currentProcess = null
            }

            // A stream that ends normally also leads to a restart.
            if (!running) break

            // Retry logic: up to 3 times with 5s delay
            retryCount++
            if (retryCount > MAX_RETRIES) {
                Log.e(TAG, "Logcat capture failed after $MAX_RETRIES retries, giving up")
                break
            }

            Log.w(TAG, "Logcat capture died, retry $retryCount/$MAX_RETRIES in ${RETRY_DELAY_MS}ms")
            try {
                Thread.sleep(RETRY_DELAY_MS)
            } catch (e: InterruptedException) {
                // An interrupt during the delay ends capture for good.
                break
            }
        }

        Log.i(TAG, "Logcat capture stopped")
    }

    fun stop() {
        // Clears the flag before destroying the process, so the reader loop exits instead of
        // retrying.
        running = false
        try {
            currentProcess?.destroy()
        } catch (_: Exception) {}
    }
}
