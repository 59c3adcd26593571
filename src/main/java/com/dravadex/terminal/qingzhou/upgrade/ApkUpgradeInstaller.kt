/*
 * Downloads an APK from a URL into app-private storage, installs it without user interaction, then
 * deletes the file. startUpgrade queues work on one daemon thread, where runUpgrade calls
 * downloadApk and then silentInstall. Installing first tries Manager.installPackage and, if that
 * returns false or throws, falls back to installByShell, which tries three pm install commands
 * until one reports success. installApk runs the same install chain for a local file and returns
 * the outcome, while the upgrade path only logs it.
 */
package com.dravadex.terminal.qingzhou.upgrade

import android.content.Context
import android.util.Log
import com.gt.Manager
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

object ApkUpgradeInstaller {
    private const val TAG = "ApkUpgradeInstaller"
    private const val CONNECT_TIMEOUT_MS = 30_000
    private const val READ_TIMEOUT_MS = 600_000
    /**
     * The 512 MiB cap is checked against both the declared Content-Length and the bytes actually
     * read, so a server that omits or understates the length is still bounded.
     */
    private const val MAX_BYTES = 512L * 1024 * 1024

    /**
     * A single thread runs upgrades one after another, and as a daemon it does not keep the
     * process alive.
     */
    private val worker = Executors.newSingleThreadExecutor { r ->
        Thread(r, "apk-upgrade").apply { isDaemon = true }
    }
    private val running = AtomicBoolean(false)

    fun startUpgrade(context: Context, url: String, taskId: String) {
        // A blank URL is rejected before anything is queued.
        if (url.isBlank()) {
            Log.w(TAG, "empty upgrade url taskId=$taskId"); return
        }
        worker.execute {
            if (!running.compareAndSet(false, true)) {
                Log.w(TAG, "upgrade already running, skip taskId=$taskId url=$url"); return@execute
            }
            try {
                // The application context is passed so the background task holds no short-lived
                // context such as an Activity.
                runUpgrade(context.applicationContext, url, taskId)
            } finally {
                // The flag is cleared in finally so an exception in runUpgrade does not block
                // later upgrades.
                running.set(false)
            }
        }
    }

    private fun runUpgrade(context: Context, url: String, taskId: String) {
        Log.i(TAG, "upgrade start taskId=$taskId url=$url")
        // Null means the download failed and was already logged, so there is nothing to install or
        // delete.
        val apkFile = downloadApk(context, url, taskId) ?: return
        try {
            silentInstall(context, apkFile.absolutePath, taskId)
        } finally {
            // Deletion runs whether the install succeeds, fails or throws, so APKs do not pile up
            // in the upgrade directory.
            if (apkFile.exists() && !apkFile.delete()) {
                Log.w(TAG, "failed to delete apk taskId=$taskId path=${apkFile.absolutePath}")
            }
        }
    }

    private fun downloadApk(context: Context, url: String, taskId: String): File? {
        val fileName = resolveFileName(url)
        // App-private storage: no other app can replace the APK before it is installed.
        val dir = File(context.filesDir, "upgrade")
        if (!dir.exists() && !dir.mkdirs()) {
            Log.e(TAG, "download dir unavailable taskId=$taskId"); return null
        }
        val dest = File(dir, fileName)
        // outputStream() truncates the file anyway, so a failed delete still leaves no stale
        // bytes.
        if (dest.exists() && !dest.delete()) {
            Log.w(TAG, "failed to remove old apk taskId=$taskId path=${dest.absolutePath}")
        }
        try {
            val conn = (URL(url).openConnection() as HttpURLConnection).apply {
                connectTimeout = CONNECT_TIMEOUT_MS
                readTimeout = READ_TIMEOUT_MS
                requestMethod = "GET"
                instanceFollowRedirects = true
                doInput = true
            }
            val code = conn.responseCode
            if (code !in 200..299) {
                Log.e(TAG, "download HTTP $code taskId=$taskId url=$url")
                conn.disconnect(); return null
            }
            // contentLengthLong is -1 when the server sends no length, which passes this check;
            // the read loop still enforces the limit.
            conn.contentLengthLong.let {
                if (it > MAX_BYTES) {
                    Log.e(TAG, "apk too large taskId=$taskId bytes=$it"); conn.disconnect(); return null
                }
            }
            conn.inputStream.use { input ->
                dest.outputStream().use { output ->
                    val buf = ByteArray(8192)
                    var total = 0L
                    while (true) {
                        // read returns -1 at end of stream.
                        val read = input.read(buf); if (read <= 0) break
                        total += read
                        if (total > MAX_BYTES) {
                            Log.e(TAG, "apk exceeds limit taskId=$taskId bytes=$total")
                            dest.delete(); return null
                        }
                        output.write(buf, 0, read)
                    }
                    output.flush()
                }
            }
            conn.disconnect()
            // A zero-byte body counts as a failure.
            if (dest.exists() && dest.length() > 0L) {
                Log.i(TAG, "download ok taskId=$taskId path=${dest.absolutePath} bytes=${dest.length()}")
                return dest
            }
            Log.e(TAG, "downloaded apk empty taskId=$taskId"); return null
        } catch (e: Exception) {
            Log.e(TAG, "download failed taskId=$taskId: ${e.message}", e)
            // Any exception, such as a malformed URL, a timeout or an IO error, removes the
            // partial file.
            if (dest.exists()) dest.delete(); return null
        }
    }

    private fun resolveFileName(url: String): String {
        val base = url.substringBefore('?').substringAfterLast('/').trim()
        val safe = base.filter { it.isLetterOrDigit() || it in "._-" }
        return when {
            safe.endsWith(".apk", ignoreCase = true) -> safe
            // "download" becomes "download.apk". A URL ending in '/' leaves an empty name and
            // falls through to the timestamped one.
            safe.isNotBlank() -> "$safe.apk"
            else -> "faceguard_upgrade_${System.currentTimeMillis()}.apk"
        }
    }

    private fun silentInstall(context: Context, path: String, taskId: String) {
        try {
            val ok = Manager.installPackage(context, path, true)
            Log.i(TAG, "GT-8 silent install taskId=$taskId path=$path result=$ok")
            if (ok) return
        } catch (e: Exception) {
            Log.w(TAG, "GT-8 silent install failed taskId=$taskId: ${e.message}")
        }
        // Reached when Manager returns false or throws.
        val ok = installByShell(path)
        Log.i(TAG, "shell install taskId=$taskId path=$path result=$ok")
    }

    fun installApk(context: Context, path: String): Boolean {
        return try {
            val ok = Manager.installPackage(context, path, true)
            Log.i(TAG, "GT-8 silent install path=$path result=$ok")
            if (ok) return true
            Log.w(TAG, "GT-8 install returned false, falling back to shell")
            installByShell(path)
        } catch (e: Exception) {
            Log.w(TAG, "GT-8 install exception, falling back to shell: ${e.message}")
            installByShell(path)
        }
    }

    private fun installByShell(path: String): Boolean {
        // Single-quoting every path keeps names with spaces or quotes as one argument under sh -c.
        val q = shellQuote(path)
        val staged = "/data/local/tmp/webadmin_upgrade.apk"
        val stagedQ = shellQuote(staged)
        // Tried in order: root install from a staged copy, root install in place, plain shell install.
        val attempts = arrayOf(
            arrayOf("su","-c","cp $q $stagedQ && chmod 644 $stagedQ && pm install -r -t $stagedQ"),
            arrayOf("su","-c","pm install -r -t $q"),
            arrayOf("sh","-c","pm install -r -t $q")
        )
        for (cmd in attempts) {
            try {
                // stderr is merged so pm's error text appears in the captured output.
                val p = ProcessBuilder(*cmd).redirectErrorStream(true).start()
                val output = StringBuilder()
                val reader = p.inputStream.bufferedReader()
                var line = reader.readLine()
                // The output is read to the end before waitFor, so a full pipe cannot stall the
                // child, and the 180-second timeout only starts after the stream closes.
                while (line != null) { output.append(line).append('\n'); line = reader.readLine() }
                reader.close()
                val finished = p.waitFor(180L, TimeUnit.SECONDS)
                val outStr = output.toString().trim()
                Log.i(TAG, "shell install cmd=${cmd.joinToString(" ")} finished=$finished exit=${if (finished) p.exitValue() else -1} output=$outStr")
                // An exit code of 0 or the word "Success", which pm install prints when it works,
                // counts as installed.
                if (finished && (p.exitValue() == 0 || outStr.contains("Success", ignoreCase = true))) return true
                // A process still running after the timeout is killed before the next attempt
                // starts.
                if (!finished) p.destroyForcibly()
            } catch (e: Exception) {
                Log.w(TAG, "shell install cmd=${cmd.joinToString(" ")} failed: ${e.message}")
            }
        }
        return false
    }

    private fun shellQuote(s: String): String =
        "'" + s.replace("'", "'\\''") + "'"
}
