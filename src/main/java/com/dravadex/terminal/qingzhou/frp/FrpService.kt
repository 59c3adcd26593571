/*
 * Runs an external executable as a child process behind a foreground notification, with the live
 * Process kept in the companion object so isRunning can be read from anywhere in the app process.
 * onStartCommand checks the intent extras, creates the notification channel, enters the
 * foreground, then builds the command as "<executable> -c <config>" plus any extra arguments. On
 * success it returns START_STICKY; on bad input or a launch failure it stops itself and returns
 * START_NOT_STICKY. onDestroy destroys the child process and clears the shared field.
 */
package com.dravadex.terminal.qingzhou.frp

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.os.Build
import android.os.IBinder
import android.util.Log
import androidx.core.app.NotificationCompat
import com.dravadex.terminal.R
import java.io.File

class FrpService : Service() {

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A repeat start while the process is alive keeps that process and launches no second one.
        if (process?.isAlive == true) {
            Log.w(TAG, "frp process already running")
            return START_STICKY
        }

        // orEmpty turns a missing extra, or the null intent that a sticky restart delivers, into
        // an empty string, so the blank check below rejects it and the service stops.
        val executable = intent?.getStringExtra(EXTRA_EXECUTABLE).orEmpty()
        val configPath = intent?.getStringExtra(EXTRA_CONFIG_PATH).orEmpty()
        val extraArgs = intent?.getStringArrayExtra(EXTRA_EXTRA_ARGS) ?: emptyArray()

        if (executable.isBlank() || configPath.isBlank()) {
            Log.e(TAG, "invalid frp start params")
            stopSelf()
            return START_NOT_STICKY
        }

        return try {
            // The channel is created before startForeground because from Android O a foreground
            // notification needs an existing channel.
            ensureNotificationChannel()
            startForeground(NOTIFY_ID, buildNotification())

            val cmd = mutableListOf(executable, "-c", configPath)
            cmd.addAll(extraArgs)

            // The app files directory is the working directory. Stderr is merged into stdout and
            // both go to /dev/null, so the child never blocks on a full output pipe that nobody
            // reads.
            process = ProcessBuilder(cmd)
                .directory(filesDir)
                .redirectErrorStream(true)
                .redirectOutput(ProcessBuilder.Redirect.to(File("/dev/null")))
                .start()

            Log.i(TAG, "frp started: ${cmd.joinToString(" ")}")
            START_STICKY
        } catch (e: Exception) {
            Log.e(TAG, "failed to start frp: ${e.message}", e)
            // This clears the field so isRunning reports false after a failed launch.
            process = null
            stopSelf()
            START_NOT_STICKY
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        try {
            // destroy only asks the process to terminate and does not wait for it to exit.
            process?.destroy()
        } catch (_: Exception) {
        } finally {
            process = null
        }
        Log.i(TAG, "frp stopped")
    }

    private fun ensureNotificationChannel() {
        // Notification channels exist only from API 26, so older versions skip this step.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val channel = NotificationChannel(
            CHANNEL_ID,
            "FRP 后台服务",
            NotificationManager.IMPORTANCE_LOW
        )
        val manager: NotificationManager? = getSystemService(NotificationManager::class.java)
        manager?.createNotificationChannel(channel)
    }

    private fun buildNotification(): Notification {
        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle("FRP 后台服务")
            .setContentText("远程隧道运行中")
            .setOngoing(true)
            .build()
    }

    companion object {
        private const val TAG = "FrpService"
        private const val CHANNEL_ID = "frp_bg"
        private const val NOTIFY_ID = 2048

        const val EXTRA_EXECUTABLE = "extra_executable"
        const val EXTRA_CONFIG_PATH = "extra_config_path"
        private const val EXTRA_EXTRA_ARGS = "extra_extra_args"

        /**
         * The field is volatile because it is written from the service callbacks and may be read
         * through isRunning on other threads.
         */
        @Volatile
        private var process: Process? = null

        /**
         * isRunning is true only while a started process is still alive. A missing process, or any
         * exception thrown by the check, gives false.
         */
        val isRunning: Boolean
            get() = try {
                process?.isAlive == true
            } catch (_: Exception) {
                false
            }
    }
}
