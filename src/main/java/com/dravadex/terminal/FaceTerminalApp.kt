/*
 * Brings up the terminal's process-wide services when Android creates the application, and shuts
 * them down again in onTerminate. onCreate first publishes the static instance. It then
 * initialises device info, the GT indicator light and door controller, file logging, fill light,
 * screen-off, TTS, connectors, recognition and the web admin server, in that order, logging the
 * elapsed milliseconds after each step. The fill light, screen-off controller, connector state
 * restore and web server start on their own threads, so their fields may still be null when
 * onCreate returns. The hardware, TTS, logging and recognition objects are exposed as properties
 * with private setters, except recognitionController.
 */
package com.dravadex.terminal

import android.app.Application
import android.os.Build
import android.os.SystemClock
import android.util.Log
import com.dravadex.terminal.audio.SoundPlayer
import com.dravadex.terminal.connector.ConnectorManager
import com.dravadex.terminal.data.AppDatabase
import com.dravadex.terminal.faceengine.RecognitionController
import com.dravadex.terminal.faceengine.TtsManager
import com.dravadex.terminal.hardware.DeviceInfoProvider
import com.dravadex.terminal.hardware.DoorController
import com.dravadex.terminal.hardware.FillLightController
import com.dravadex.terminal.hardware.GtDoorController
import com.dravadex.terminal.hardware.GtIndicatorLight
import com.dravadex.terminal.hardware.IndicatorLight
import com.dravadex.terminal.hardware.NetworkInfoProvider
import com.dravadex.terminal.hardware.ScreenOffController
import com.dravadex.terminal.logging.LogFileManager
import com.dravadex.terminal.logging.LogcatCapture
import com.dravadex.terminal.qingzhou.QingzhouConnector
import com.dravadex.terminal.webadmin.ConfigHelper
import com.dravadex.terminal.webadmin.DatabaseSeeder
import com.dravadex.terminal.webadmin.WebAdminServer
import java.io.File
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class FaceTerminalApp : Application() {

    companion object {
        private const val TAG = "FaceTerminalApp"
        
        /**
         * Assigned once, at the top of onCreate. Reading it before then throws, because it is
         * lateinit.
         */
        @JvmStatic
        lateinit var instance: FaceTerminalApp
            private set
    }

    lateinit var indicatorLight: IndicatorLight
        private set
    lateinit var doorController: DoorController
        private set
    /**
     * Stays null until the background thread in initFillLightController finishes, and stays null
     * for good if that thread's setup throws.
     */
    var fillLightController: FillLightController? = null
        private set
    /**
     * Set from a background thread just like fillLightController, so it is null until that thread
     * finishes or if its setup fails.
     */
    var screenOffController: ScreenOffController? = null
        private set
    lateinit var ttsManager: TtsManager
        private set
    /**
     * This is the only service field with a public setter. It is null if initRecognitionController
     * catches an exception.
     */
    var recognitionController: RecognitionController? = null
    var logFileManager: LogFileManager? = null
        private set
    /**
     * Kept only so that onTerminate can stop the capture loop running on the "logcat-capture"
     * thread.
     */
    private var logcatCapture: LogcatCapture? = null
    var webAdminServer: WebAdminServer? = null
        private set

    fun getDeviceSn(): String = DeviceInfoProvider.deviceSn

    fun getDeviceModel(): String = DeviceInfoProvider.deviceModel

    fun getFirmwareVersion(): String = DeviceInfoProvider.firmwareVersion

    /** App version name */
    fun getAppVersionName(): String = BuildConfig.VERSION_NAME

    /** 以太网 MAC */
    fun getEthMac(): String = DeviceInfoProvider.ethMac

    /** 以太网 IP — 低于 API 26 返回 0.0.0.0 */
    fun getEthernetIp(): String {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NetworkInfoProvider.getEthernetIp(this) ?: "0.0.0.0"
        } else {
            "0.0.0.0"
        }
    }

    /** Build date — from config, falling back to the package's last update time */
    val buildDate: String
        get() {
            // Recomputed on every read. A non-empty system.build_date config value wins. Otherwise
            // the package's lastUpdateTime is formatted, giving for example "2024-05-01 08:30:00".
            // Any exception from the database or the package lookup yields an empty string.
            try {
                val db = AppDatabase.getInstance(this)
                val helper = ConfigHelper(db)
                val configured = helper.getString("system.build_date", "")
                if (configured.isNotEmpty()) return configured
                val pi = packageManager.getPackageInfo(packageName, 0)
                val sdf = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA)
                return sdf.format(Date(pi.lastUpdateTime))
            } catch (e: Exception) {
                return ""
            }
        }

    override fun onCreate() {
        super.onCreate()

        val t0 = SystemClock.elapsedRealtime()
        Log.i("StartupTrace", "[0ms] FaceTerminalApp.onCreate() start")

        // Set before every other step, so that anything those steps run can already use instance.
        instance = this

        DeviceInfoProvider.init(this)
        Log.i("StartupTrace", "[${SystemClock.elapsedRealtime() - t0}ms] DeviceInfoProvider.init done")

        // Initialize GT hardware controllers
        indicatorLight = GtIndicatorLight(this)
        // indicatorLight must be assigned before initFillLightController runs, because the fill
        // light thread casts it to GtIndicatorLight.
        doorController = GtDoorController(this)
        Log.i("StartupTrace", "[${SystemClock.elapsedRealtime() - t0}ms] GtIndicatorLight + GtDoorController done")

        // Initialize file logging
        initFileLogging()
        Log.i("StartupTrace", "[${SystemClock.elapsedRealtime() - t0}ms] initFileLogging done")

        // Initialize fill light controller
        initFillLightController()
        Log.i("StartupTrace", "[${SystemClock.elapsedRealtime() - t0}ms] initFillLightController done")

        // Initialize screen-off controller
        initScreenOffController()
        Log.i("StartupTrace", "[${SystemClock.elapsedRealtime() - t0}ms] initScreenOffController done")

        // Initialize TTS at app level
        initTts()
        Log.i("StartupTrace", "[${SystemClock.elapsedRealtime() - t0}ms] initTts done")

        // Initialize connector manager and restore its state
        initConnectorManager()
        Log.i("StartupTrace", "[${SystemClock.elapsedRealtime() - t0}ms] initConnectorManager done")

        // Initialize recognition controller at Application scope
        initRecognitionController()
        Log.i("StartupTrace", "[${SystemClock.elapsedRealtime() - t0}ms] initRecognitionController done")

        // Start Web admin server
        startWebServer()
        Log.i("StartupTrace", "[${SystemClock.elapsedRealtime() - t0}ms] FaceTerminalApp.onCreate() end")
    }

    private fun initFileLogging() {
        try {
            val logDir = File(filesDir, "logs")
            logFileManager = LogFileManager(logDir)

            // The !! cannot fail, because the field was assigned on the line above. If either
            // constructor throws, the catch logs the error and onCreate carries on without file
            // logging.
            logcatCapture = LogcatCapture(logFileManager!!)
            Thread(logcatCapture, "logcat-capture").start()

            Log.i(TAG, "File logging started, dir: ${logDir.absolutePath}")
        } catch (e: Exception) {
            Log.e(TAG, "Failed to start file logging", e)
        }
    }

    private fun initFillLightController() {
        Thread {
            try {
                val db = AppDatabase.getInstance(this)
                // The defaults are in place before the fill light reads its mode; an unseeded
                // database would send it down the legacy migration path and turn the light on.
                DatabaseSeeder.seed(db)
                val configHelper = ConfigHelper(db)
                // The cast holds because onCreate always assigns a GtIndicatorLight. If it did
                // not, the ClassCastException would land in the catch below.
                fillLightController = FillLightController(this, indicatorLight as GtIndicatorLight, configHelper)
                fillLightController?.start()
                Log.i(TAG, "Fill light controller started")
            } catch (e: Exception) {
                Log.e(TAG, "Failed to start fill light controller", e)
            }
        }.start()
    }

    private fun initScreenOffController() {
        Thread {
            try {
                // This thread does no seeding, unlike the fill light thread, and the two may run
                // at the same time.
                val db = AppDatabase.getInstance(this)
                val configHelper = ConfigHelper(db)
                screenOffController = ScreenOffController(this, configHelper)
                screenOffController?.start()
                Log.i(TAG, "Screen-off controller started")
            } catch (e: Exception) {
                Log.e(TAG, "Failed to start screen-off controller", e)
            }
        }.start()
    }

    private fun initTts() {
        ttsManager = TtsManager(this)
        ttsManager.setSoundPlayer(SoundPlayer(this))
        // onCreate does not wait for the result. The callback only logs whether initialisation
        // succeeded.
        ttsManager.initAsync { success ->
            if (success) {
                Log.i(TAG, "App-level TTS initialized")
            } else {
                Log.e(TAG, "App-level TTS initialization failed")
            }
        }
    }

    private fun initConnectorManager() {
        ConnectorManager.init(this)
        // The connector is registered on the main thread before the restore thread starts, so
        // restoreState already sees it.
        ConnectorManager.register(QingzhouConnector())
        // Restore state off the main thread
        Thread { ConnectorManager.restoreState() }.start()
    }

    private fun initRecognitionController() {
        try {
            // Runs synchronously on the main thread, and initialize(null) is called as soon as the
            // controller is built. Any exception leaves recognitionController null.
            val db = AppDatabase.getInstance(this)
            val configHelper = ConfigHelper(db)
            recognitionController = RecognitionController(this, db, configHelper)
                .also { it.initialize(null) }
            Log.i(TAG, "RecognitionController created at Application scope")
        } catch (e: Exception) {
            Log.e(TAG, "Failed to init RecognitionController", e)
        }
    }

    private fun startWebServer() {
        // Run off the main thread
        Thread {
        try {
            webAdminServer = WebAdminServer(this, WebAdminServer.DEFAULT_PORT)
            // Connector routes are added before start, so they exist from the moment the server
            // begins serving.
            webAdminServer?.let { server ->
                ConnectorManager.registerHttpRoutes(server)
            }
            webAdminServer?.start()
            Log.i(TAG, "Web admin server started on port 8080")
        } catch (e: IOException) {
            Log.e(TAG, "Failed to start web admin server", e)
        }
        }.start()
    }

    /**
     * The logcat capture stops before the LogFileManager it writes to is shut down. Safe calls
     * skip any component whose startup failed or has not finished. ttsManager is always assigned
     * in onCreate. Android invokes onTerminate only in emulated processes.
     */
    override fun onTerminate() {
        super.onTerminate()
        logcatCapture?.stop()

        logFileManager?.shutdown()

        fillLightController?.shutdown()
        screenOffController?.shutdown()
        ttsManager.shutdown()
        webAdminServer?.stop()
    }
}
