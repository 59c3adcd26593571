/*
 * Connects the door terminal to a remote platform: onStart loads a local cache, builds an
 * AccessEvaluator from it, and then starts sync and MQTT when the configuration allows. Every
 * setting is read from and written to ConfigHelper under the connector.qingzhou prefix through
 * property accessors, so the connector keeps no copy of them in fields. Once a school ID and a
 * valid positive device ID are known, startSyncEngine creates the HTTP client, sync engine and API
 * handler, restarts the event reporter, starts MQTT, pushes runtime device info and runs a full
 * sync. Access checks go to the evaluator, and door-open events are queued to the reporter on one
 * background thread. onStop, clearCache and reset tear this state down in a fixed order.
 */
package com.dravadex.terminal.qingzhou

import android.content.Context
import android.os.PowerManager
import android.util.Log
import com.dravadex.terminal.connector.AccessDecision
import com.dravadex.terminal.connector.AccessEvent
import com.dravadex.terminal.connector.Connector
import com.dravadex.terminal.connector.ConnectorConfig
import com.dravadex.terminal.connector.ConnectorManager
import com.dravadex.terminal.connector.MenuItem
import com.dravadex.terminal.hardware.DeviceInfoProvider
import com.dravadex.terminal.qingzhou.api.QingzhouApiHandler
import com.dravadex.terminal.qingzhou.cache.QingzhouCacheManager
import com.dravadex.terminal.qingzhou.evaluate.AccessEvaluator
import com.dravadex.terminal.qingzhou.mqtt.QingzhouMqttClient
import com.dravadex.terminal.qingzhou.mqtt.QingzhouMqttDispatcher
import com.dravadex.terminal.qingzhou.sync.QingzhouEventReporter
import com.dravadex.terminal.qingzhou.sync.QingzhouHttpClient
import com.dravadex.terminal.qingzhou.sync.QingzhouSyncEngine
import com.dravadex.terminal.webadmin.ConfigHelper
import com.dravadex.terminal.webadmin.WebAdminServer
import fi.iki.elonen.NanoHTTPD
import java.io.File
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

class QingzhouConnector : Connector {
    companion object {
        private const val TAG = "QingzhouConnector"
        const val TYPE_ID = "qingzhou"
        /**
         * Sent as basePackageName in every device save, both the full save and the runtime-only
         * update.
         */
        const val PLATFORM_BASE_PACKAGE = "link.qingzhou.faceguard"
        private const val DEFAULT_BASE_URL = "http://api.qingzhou.link/api3"
        /**
         * Every config key shares this prefix, so reset can remove all of them with one
         * deleteByPrefix(PREFIX) call.
         */
        const val PREFIX = "connector.qingzhou"
        const val KEY_SCHOOL_ID = "$PREFIX.school_id"
        const val KEY_SERVER_URL = "$PREFIX.server_url"
        const val KEY_SCHOOL_NAME = "$PREFIX.school_name"
        const val KEY_DEVICE_ID = "$PREFIX.device_id"
        const val KEY_LOCATION_ID = "$PREFIX.location_id"
        const val KEY_SYNC_INTERVAL = "$PREFIX.sync_interval_minutes"
        const val KEY_LAST_SYNC = "$PREFIX.last_sync_time"
        const val KEY_MQTT_ENABLED = "$PREFIX.mqtt_enabled"
        const val KEY_MQTT_DEVICE_NAME = "$PREFIX.device_name"
        const val KEY_MQTT_BROKER = "$PREFIX.mqtt_broker"
        const val KEY_MQTT_USERNAME = "$PREFIX.mqtt_username"
        const val KEY_MQTT_PASSWORD = "$PREFIX.mqtt_password"
    }

    /**
     * Holds only the application context, set in onStart and cleared in onStop.
     * startMqttIfEnabled, startEventReporter, getAppVersion and reset return early or fall back
     * while it is null.
     */
    private var context: Context? = null
    /**
     * Replaced by clearCache and reset. AccessEvaluator is built over a specific instance, so
     * every place that swaps this field also rebuilds accessEvaluator.
     */
    private var cacheManager: QingzhouCacheManager? = null
    private var syncEngine: QingzhouSyncEngine? = null
    private var accessEvaluator: AccessEvaluator? = null
    private var eventReporter: QingzhouEventReporter? = null
    private var mqttClient: QingzhouMqttClient? = null
    private var mqttDispatcher: QingzhouMqttDispatcher? = null
    private var configHelper: ConfigHelper? = null
    private var apiHandler: QingzhouApiHandler? = null

    /**
     * Written from onStart, configure, markReady, clearCache, reset and onStop, possibly on
     * different threads; the volatile makes each write visible to readers of isReady().
     */
    @Volatile
    private var isReady: Boolean = false

    /**
     * Used only through withDataLock. Being a ReentrantLock, a block may call withDataLock again
     * on the same thread without deadlocking.
     */
    private val dataLock = ReentrantLock()
    /**
     * With a single thread, enqueues run in the same order as the onDoorOpened calls that produced
     * them. The daemon flag keeps this thread from holding the process open.
     */
    private val reportExecutor: ExecutorService = Executors.newSingleThreadExecutor { r ->
        Thread(r, "qz-door-opened").apply { isDaemon = true }
    }

    override fun isReady(): Boolean = isReady
    override fun getTypeId(): String = TYPE_ID
    override fun getDisplayName(): String = "轻舟平台"
    override fun getIcon(): String = "platform"
    override fun getDescription(): String = "轻舟平台连接器 — 同步人员/规则/请假，上报开门事件，接管门禁判定"

    fun withDataLock(block: () -> Unit) {
        dataLock.withLock { block() }
    }

    /**
     * When configHelper is null (before onStart or after onStop), every property getter returns
     * its default and setCfg does nothing.
     */
    private fun getCfgStr(key: String, default: String = ""): String =
        configHelper?.getString(key, default) ?: default

    private fun getCfgInt(key: String, default: Int = 0): Int =
        configHelper?.getInt(key, default) ?: default

    private fun setCfg(key: String, value: Any) {
        configHelper?.set(key, value, "connector", "")
    }

    var schoolId: String
        get() = getCfgStr(KEY_SCHOOL_ID)
        set(v) = setCfg(KEY_SCHOOL_ID, v)

    var serverUrl: String
        get() = getCfgStr(KEY_SERVER_URL, DEFAULT_BASE_URL)
        set(v) = setCfg(KEY_SERVER_URL, v)

    var schoolName: String
        get() = getCfgStr(KEY_SCHOOL_NAME)
        set(v) = setCfg(KEY_SCHOOL_NAME, v)

    /**
     * The rebuild depends on cacheManager. If no cache exists yet, accessEvaluator becomes null
     * and evaluateAccess denies every event.
     */
    var deviceId: String
        get() = getCfgStr(KEY_DEVICE_ID)
        set(v) {
            setCfg(KEY_DEVICE_ID, v)
            // 设备 ID 变化后按新 ID 重建门禁判定器
            accessEvaluator = cacheManager?.let { AccessEvaluator(it, v) }
        }

    var locationId: String
        get() = getCfgStr(KEY_LOCATION_ID)
        set(v) = setCfg(KEY_LOCATION_ID, v)

    /**
     * The default of 1440 minutes is one day between periodic syncs.
     */
    var syncIntervalMinutes: Int
        get() = getCfgInt(KEY_SYNC_INTERVAL, 1440)
        set(v) = setCfg(KEY_SYNC_INTERVAL, v)

    /**
     * Stored as a Long but read back as a string and parsed. A missing or unparsable value becomes
     * 0, which the sync checks treat as never synced.
     */
    var lastSyncTime: Long
        get() = getCfgStr(KEY_LAST_SYNC, "0").toLongOrNull() ?: 0L
        set(v) = setCfg(KEY_LAST_SYNC, v)

    /** 默认开启，仅当配置为 "false" 时关闭。 */
    var mqttEnabled: Boolean
        get() = getCfgStr(KEY_MQTT_ENABLED, "true") != "false"
        set(v) = setCfg(KEY_MQTT_ENABLED, if (v) "true" else "false")

    /**
     * Returns false both when no client exists and when the client reports it is disconnected.
     */
    fun isMqttConnected(): Boolean = mqttClient?.isConnected() == true

    /**
     * Forwards to the MQTT client. The call is silently dropped when MQTT was never started or has
     * been stopped.
     */
    fun publishThingResponse(
        requestTopic: String,
        id: String,
        code: Int = 200,
        data: String = "设备连接成功",
        messageId: String? = null
    ) {
        mqttClient?.publishThingResponse(requestTopic, id, code, data, messageId)
    }

    fun rebootDevice() {
        Log.i(TAG, "reboot requested")
        // Tries the root reboot first and then the plain command. Each exec blocks on waitFor, and
        // the method returns at the first exit code of 0. A non-zero exit or an exception moves on
        // to the next attempt.
        val cmds = listOf(arrayOf("su", "-c", "reboot"), arrayOf("reboot"))
        for (cmd in cmds) {
            try {
                val exit = Runtime.getRuntime().exec(cmd).waitFor()
                Log.i(TAG, "reboot cmd=${cmd.joinToString(" ")} exit=$exit")
                if (exit == 0) return
            } catch (e: Exception) {
                Log.w(TAG, "reboot cmd=${cmd.joinToString(" ")} failed: ${e.message}")
            }
        }
        try {
            // PowerManager is the last fallback. Any exception it throws is logged, and control
            // falls through to the final error log.
            val pm = context?.getSystemService(Context.POWER_SERVICE) as? PowerManager
            if (pm != null) {
                pm.reboot(null)
                return
            }
        } catch (e: Exception) {
            Log.w(TAG, "PowerManager.reboot failed: ${e.message}")
        }
        Log.e(TAG, "all reboot methods failed")
    }

    /**
     * Example: with the default 1440 minutes the threshold is 86,400,000 ms, so a last sync 25
     * hours ago returns true and one 23 hours ago returns false. A stored 0 always returns true.
     */
    fun shouldPeriodicSync(): Boolean {
        val lastSync = lastSyncTime
        if (lastSync == 0L) return true
        val elapsed = System.currentTimeMillis() - lastSync
        // The Long literal makes the multiplication Long, so a large interval in minutes cannot
        // overflow Int.
        return elapsed >= syncIntervalMinutes * 60_000L
    }

    /**
     * Five-minute guard against repeated syncs. A stored 0 returns false, so the first sync is
     * never blocked. A sync 3 minutes ago returns true, and one 6 minutes ago returns false.
     */
    fun isWithinMinSyncInterval(): Boolean {
        val lastSync = lastSyncTime
        if (lastSync == 0L) return false
        // A stored time later than the current clock gives a negative difference, which also
        // returns true.
        return (System.currentTimeMillis() - lastSync) < 5 * 60 * 1000
    }

    fun updateLastSyncTime() {
        lastSyncTime = System.currentTimeMillis()
    }

    override fun onStart(context: Context) {
        val t0 = android.os.SystemClock.elapsedRealtime()
        Log.i("StartupTrace", "[${android.os.SystemClock.elapsedRealtime() - t0}ms] QingzhouConnector.onStart() begin")
        // Assigned first, because startEventReporter and startMqttIfEnabled, both reached later in
        // onStart, return early without a context.
        this.context = context.applicationContext
        Log.i(TAG, "Qingzhou connector starting...")

        try {
            cacheManager = QingzhouCacheManager(context.applicationContext)
            // Must be set before any property is read. deviceId, schoolId and mqttEnabled below
            // would otherwise all read their defaults.
            configHelper = ConnectorManager.getConfigHelper()

            // 0. 初始化轻量缓存
            cacheManager!!.init()
            // Each count call reads the freshly initialised cache; the log records timing relative
            // to t0.
            Log.i("StartupTrace", "[${android.os.SystemClock.elapsedRealtime() - t0}ms] QingzhouCacheManager.init done: " +
                "users=${cacheManager!!.userCount()}, rules=${cacheManager!!.ruleCount()}, " +
                "leaves=${cacheManager!!.leaveCount()}, faces=${cacheManager!!.faceCount()}, " +
                "blacklistGroups=${cacheManager!!.blacklistGroupCount()}")

            // 2. 初始化门禁判定器
            accessEvaluator = AccessEvaluator(cacheManager!!, deviceId)

            // 3. 如果有缓存人员数据，标记为准备好
            if (cacheManager!!.userCount() > 0) {
                // With cached users the connector can make access decisions offline before any
                // sync finishes. Otherwise isReady stays false until markReady or another path
                // sets it.
                isReady = true
                Log.i("StartupTrace", "[${android.os.SystemClock.elapsedRealtime() - t0}ms] QingzhouConnector ready from cache (users=${cacheManager!!.userCount()})")
            } else {
                Log.i("StartupTrace", "[${android.os.SystemClock.elapsedRealtime() - t0}ms] QingzhouConnector not ready (no cached data)")
            }

            // 4. 如果已配置学校ID和设备 ID，启动同步
            tryAutoStartSync()

            // 5. 启动 MQTT 长连接（接收平台下发消息）
            startMqttIfEnabled()

            Log.i("StartupTrace", "[${android.os.SystemClock.elapsedRealtime() - t0}ms] QingzhouConnector.onStart() end")
        } catch (e: Exception) {
            // Fields assigned before the failure stay in place; only the ready flag is forced off.
            Log.e(TAG, "Failed to start Qingzhou connector", e)
            isReady = false
        }
    }

    /**
     * Starts sync only from stored configuration, and only when both IDs are present and valid.
     */
    private fun tryAutoStartSync() {
        val sid = schoolId
        val did = sanitizeDeviceId(deviceId)
        // A stored but invalid ID, such as one containing ':', is wiped. Through the setter this
        // also rebuilds the evaluator with an empty ID.
        if (deviceId.isNotEmpty() && did.isEmpty()) {
            Log.w(TAG, "Clearing invalid stored device_id before auto-sync: $deviceId")
            deviceId = ""
        }
        // The sanitized value is what the sync engine receives, not the raw stored string.
        if (sid.isNotEmpty() && did.isNotEmpty()) {
            startSyncEngine(sid, did)
        } else {
            Log.i(TAG, "School ID or platform device ID not configured, skipping auto-sync")
        }
    }

    /**
     * Persists both IDs before starting. The deviceId setter rebuilds the evaluator, so it already
     * uses the new ID when sync begins.
     */
    fun configureAndStart(schoolId: String, deviceId: String) {
        // 持久化配置
        this.schoolId = schoolId
        this.deviceId = deviceId
        Log.i(TAG, "Configuring connector: schoolId=$schoolId, deviceId=$deviceId")
        startSyncEngine(schoolId, deviceId)
    }

    /**
     * Each call builds a fresh HTTP client, sync engine and API handler and drops the references
     * to the previous ones. It does nothing at all when configHelper is null.
     */
    private fun startSyncEngine(schoolId: String, deviceId: String) {
        val cfg = configHelper ?: return

        val mac = ConnectorManager.getDeviceMac()
        // The client is created with the server URL stored at this moment, together with the MAC
        // and the given device ID.
        val httpClient = QingzhouHttpClient(serverUrl, mac, deviceId)
        syncEngine = QingzhouSyncEngine(this, httpClient, cfg)
        apiHandler = QingzhouApiHandler(this, syncEngine)

        // 把 WebAdmin 的连接器 API 重新绑定到带引擎的 handler。
        try {
            // Any failure to reach the running server is only logged, so the sync still starts.
            com.dravadex.terminal.FaceTerminalApp.instance.webAdminServer
                ?.setConnectorApiHandler(apiHandler)
        } catch (e: Exception) {
            Log.w(TAG, "Failed to rebind connector API handler: ${e.message}")
        }

        startEventReporter()
        // Does nothing if an MQTT client already exists, so repeated engine starts do not open a
        // second connection.
        startMqttIfEnabled()

        // Runs on its own daemon thread, so the possible 5 s wait for an IP does not delay the
        // full sync below.
        scheduleStartupDeviceInfoUpdate()

        Log.i(TAG, "Starting initial full sync (schoolId=$schoolId, deviceId=$deviceId, mac=$mac)...")
        // The callback only logs. Completion, failure and progress have no other effect in this
        // class.
        syncEngine!!.startFullSync(object : QingzhouSyncEngine.SyncCallback {
            override fun onSyncStart() {
                Log.i(TAG, "Initial sync started")
            }

            override fun onSyncProgress(stage: String, message: String) {
                Log.d(TAG, "Sync progress: $stage - $message")
            }

            override fun onSyncComplete(success: Boolean, summary: String) {
                Log.i(TAG, "Initial sync complete: success=$success, $summary")
            }
        }, "启动同步")
    }

    /**
     * Synchronized on the connector instance, together with stopMqtt, so a start and a stop can
     * never interleave on the two MQTT fields.
     */
    @Synchronized
    fun startMqttIfEnabled() {
        val ctx = context ?: return
        if (!mqttEnabled) {
            Log.i(TAG, "MQTT disabled by config")
            return
        }
        // An existing client blocks a restart even when it is disconnected. Changing broker or
        // credentials takes a stopMqtt call first.
        if (mqttClient != null) {
            Log.i(TAG, "MQTT client already present (connected=${mqttClient?.isConnected()})")
            return
        }
        try {
            val override = getCfgStr(KEY_MQTT_DEVICE_NAME)
            val mac = ConnectorManager.getDeviceMac()
            // A blank device_name override falls back to the device MAC before normalisation.
            val rawName = override.ifBlank { mac }
            val deviceName = QingzhouMqttClient.normalizeDeviceName(rawName)
            // ifBlank also replaces a stored blank value with the same default; the username and
            // password lines below follow the same pattern.
            val broker = getCfgStr(KEY_MQTT_BROKER, "tcp://mqtt.qingzhou.link:1883").ifBlank { "tcp://mqtt.qingzhou.link:1883" }
            val user = getCfgStr(KEY_MQTT_USERNAME, QingzhouMqttClient.DEFAULT_USERNAME).ifBlank { QingzhouMqttClient.DEFAULT_USERNAME }
            val pass = getCfgStr(KEY_MQTT_PASSWORD, "MQTT_PASSWORD_PLACEHOLDER").ifBlank { "MQTT_PASSWORD_PLACEHOLDER" }

            // 先启 dispatcher 再启 client，防止 client 立即上线回调时 dispatcher 还空
            val dispatcher = QingzhouMqttDispatcher(this, deviceName)
            // Assigned before the client is built, so the downlink callback below finds a
            // dispatcher even for messages that arrive while start() is still running.
            mqttDispatcher = dispatcher
            dispatcher.start()

            val client = QingzhouMqttClient(
                ctx.applicationContext,
                deviceName,
                broker,
                user,
                pass,
                {
                    // Reports the app version with a leading "v". Examples: "" gives "v1.0.0",
                    // "2.3" gives "v2.3", and "V2.3" is kept as it is.
                    getAppVersion().let { v ->
                        when {
                            v.isBlank() -> "v1.0.0"
                            v.startsWith("v") || v.startsWith("V") -> v
                            else -> "v$v"
                        }
                    }
                },
                {
                    try {
                        com.dravadex.terminal.FaceTerminalApp.instance.getEthernetIp()
                    } catch (_: Exception) { "0.0.0.0" }
                },
                { topic, message ->
                    Log.i(TAG, "IoT downlink topic=$topic len=${message.length}")
                    // Reads the field at delivery time, so messages arriving after stopMqtt
                    // cleared the dispatcher are dropped.
                    mqttDispatcher?.offer(topic, message)
                }
            )
            // mqttClient is assigned only after start() returns. If start throws, the catch stops
            // the dispatcher and leaves both fields null, so a later call can retry from scratch.
            client.start()
            mqttClient = client
            Log.i(TAG, "MQTT client started for device_name=$deviceName")
        } catch (e: Exception) {
            Log.e(TAG, "Failed to start MQTT", e)
            try { mqttDispatcher?.stop() } catch (_: Exception) {}
            mqttDispatcher = null
            mqttClient = null
        }
    }

    /**
     * The dispatcher is stopped before the client, and each stop sits in its own try, so a failure
     * in one never skips the other. Both fields end up null either way.
     */
    @Synchronized
    fun stopMqtt() {
        try { mqttDispatcher?.stop() } catch (e: Exception) { Log.w(TAG, "stopMqtt dispatcher: ${e.message}") }
        mqttDispatcher = null
        try { mqttClient?.stop() } catch (e: Exception) { Log.w(TAG, "stopMqtt: ${e.message}") }
        mqttClient = null
    }

    /**
     * Stops any existing reporter before creating the new one, so only one reporter is ever
     * referenced.
     */
    private fun startEventReporter() {
        val ctx = context ?: return
        eventReporter?.stop()
        eventReporter = QingzhouEventReporter(this, ctx).also {
            it.start()
            Log.i(TAG, "Event reporter started")
        }
    }

    /**
     * Uses the given URL rather than the stored one, with an empty device ID. Nothing is
     * persisted, and the result is a display string that includes the server message or the
     * exception text.
     */
    fun testConnection(serverUrl: String): String {
        return try {
            val mac = ConnectorManager.getDeviceMac()
            val client = QingzhouHttpClient(serverUrl, mac, "")
            val resp = client.ping()
            if (resp.isSuccess) "连接成功" else "连接失败: ${resp.msg}"
        } catch (e: Exception) {
            "连接失败: ${e.message}"
        }
    }

    /**
     * Looks the device up by MAC, reads the school name, and then saves URL, school ID, device ID
     * and school name. Success only means no exception escaped; the device ID may be empty when
     * the platform has no record, and then auto-sync will skip.
     */
    fun registerDevice(serverUrl: String, schoolId: String): DeviceRegisterResult {
        return try {
            val mac = ConnectorManager.getDeviceMac()
            val client = QingzhouHttpClient(serverUrl, mac, "")

            // 通过 MAC 获取设备信息，获取平台分配的真实 device_id
            var deviceId = ""
            var deviceName = ""
            val deviceResp = client.getDevice()
            val deviceData = deviceResp.data
            // Both a missing body and the literal text "null" count as no device.
            if (deviceResp.isSuccess && deviceData != null && deviceData != "null") {
                try {
                    val deviceJson = com.google.gson.JsonParser.parseString(deviceData).asJsonObject
                    deviceId = parsePlatformDeviceId(deviceJson)
                    deviceName = jsonStringOrEmpty(deviceJson, "name")
                    if (deviceId.isEmpty()) {
                        Log.w(TAG, "Device found on platform but id missing/invalid: $deviceData")
                    }
                } catch (e: Exception) {
                    Log.w(TAG, "Failed to parse device info: ${e.message}")
                }
            } else {
                Log.i(TAG, "Device not registered on platform yet (mac=$mac)")
            }

            // 获取学校信息
            var schoolName = ""
            try {
                // A non-numeric schoolId throws here; the inner catch logs it, and schoolName
                // stays empty.
                val schoolResp = client.getSchoolInfo(schoolId.toInt())
                val schoolData = schoolResp.data
                if (schoolResp.isSuccess && schoolData != null && schoolData != "null") {
                    val schoolJson = com.google.gson.JsonParser.parseString(schoolData).asJsonObject
                    schoolName = jsonStringOrEmpty(schoolJson, "deptName")
                }
            } catch (e: Exception) {
                Log.w(TAG, "Failed to get school info: ${e.message}")
            }

            // 保存配置
            this.serverUrl = serverUrl
            this.schoolId = schoolId
            this.deviceId = deviceId
            this.schoolName = schoolName

            DeviceRegisterResult(true, deviceId, deviceName, schoolName)
        } catch (e: Exception) {
            Log.e(TAG, "Device registration failed", e)
            DeviceRegisterResult(false, errorMessage = "注册失败: ${e.message}")
        }
    }

    /**
     * Does nothing when the sync engine has not been started.
     */
    fun triggerSync() {
        syncEngine?.syncManual(null)
    }

    /** 向平台注册/更新设备信息，保存成功后用平台分配的 ID 更新本地 */
    fun saveDeviceToPlatform() {
        // Requires a school ID and a MAC. The save creates or updates the platform record, and the
        // read-back afterwards picks up the ID the platform assigned.
        val sid = schoolId
        val mac = ConnectorManager.getDeviceMac()
        if (sid.isEmpty() || mac.isEmpty()) {
            Log.w(TAG, "saveDeviceToPlatform: schoolId or MAC not available, skipping")
            return
        }
        try {
            val client = QingzhouHttpClient(serverUrl, mac, deviceId)
            val deviceData = com.google.gson.JsonObject().apply {
                // 仅在本地已有合法 id 时带上 id
                val existingId = deviceId.toIntOrNull()
                // The id goes in only when the stored ID parses as a positive Int. "" or "aa:bb"
                // sends no id, and "17" sends 17.
                if (existingId != null && existingId > 0) {
                    addProperty("id", existingId)
                }
                addProperty("mac", mac)
                addProperty("sn", DeviceInfoProvider.deviceSn)
                addProperty("ip", com.dravadex.terminal.FaceTerminalApp.instance.getEthernetIp())
                addProperty("manufacture", android.os.Build.MANUFACTURER)
                addProperty("model", android.os.Build.MODEL)
                addProperty("basePackageName", PLATFORM_BASE_PACKAGE)
                addProperty("basePackageVersion", getAppVersion())
                // A missing or non-numeric location ID is sent as 0.
                addProperty("locationCodeId", locationId.toIntOrNull() ?: 0)
                addProperty("installTime", java.util.Date().time)
            }
            // A non-numeric school ID throws here, and the outer catch logs it and skips the save.
            val saveResp = client.saveDevice(sid.toInt(), deviceData)
            if (saveResp.isSuccess) {
                Log.i(TAG, "Device registered/updated on platform successfully")
                // 回读 API 以获取平台分配的 device_id
                try {
                    val deviceResp = client.getDevice()
                    val deviceStr = deviceResp.data
                    if (deviceResp.isSuccess && deviceStr != null && deviceStr != "null") {
                        val deviceJson = com.google.gson.JsonParser.parseString(deviceStr).asJsonObject
                        val newId = parsePlatformDeviceId(deviceJson)
                        // The ID is replaced only when it is non-empty and differs, so the setter
                        // and its evaluator rebuild run only on a real change.
                        if (newId.isNotEmpty() && newId != deviceId) {
                            deviceId = newId
                            Log.i(TAG, "Updated device ID to platform-assigned: $newId")
                        }
                    }
                } catch (e: Exception) {
                    Log.w(TAG, "Failed to refresh device ID after registration: ${e.message}")
                }
            } else {
                Log.w(TAG, "Device save to platform returned code=${saveResp.code}: ${saveResp.msg}")
            }
        } catch (e: Exception) {
            Log.w(TAG, "Device save to platform failed: ${e.message}")
        }
    }

    /**
     * 连接器启动时自动上报运行时信息（IP、应用版本）到平台，不阻塞主流程。
     * IP 若尚未就绪会短暂等待再采集。
     */
    private fun scheduleStartupDeviceInfoUpdate() {
        // Waits at most once, for 5 s, when the IP looks unset. After that the update runs
        // whatever the IP is.
        Thread({
            try {
                val ip = currentEthernetIp()
                if (ip.isEmpty() || ip == "0.0.0.0") {
                    Log.i(TAG, "Ethernet IP not ready, retry device info update in 5s")
                    Thread.sleep(5_000)
                }
                updateRuntimeInfoToPlatform()
            } catch (e: InterruptedException) {
                // Restores the interrupt flag that catching InterruptedException cleared.
                Thread.currentThread().interrupt()
            } catch (e: Exception) {
                Log.w(TAG, "Startup device info update failed: ${e.message}")
            }
        }, "qz-device-info").apply { isDaemon = true }.start()
    }

    /** 仅上报 IP 与应用版本，不覆盖其他设备字段。 */
    fun updateRuntimeInfoToPlatform() {
        // Needs a numeric school ID, a valid positive device ID that also fits in an Int, and a
        // MAC. Otherwise it only logs.
        val sid = schoolId.toIntOrNull()
        val did = sanitizeDeviceId(deviceId).toIntOrNull()
        val mac = ConnectorManager.getDeviceMac()
        if (sid == null || did == null || mac.isEmpty()) {
            Log.w(TAG, "updateRuntimeInfoToPlatform skip: schoolId=$schoolId deviceId=$deviceId")
            return
        }
        try {
            val ip = currentEthernetIp()
            val version = getAppVersion()
            val client = QingzhouHttpClient(serverUrl, mac, deviceId)
            val deviceData = com.google.gson.JsonObject().apply {
                // Sends only id, ip and the package fields, so other platform fields such as sn or
                // location are not part of this request.
                addProperty("id", did)
                addProperty("ip", ip)
                addProperty("basePackageName", PLATFORM_BASE_PACKAGE)
                addProperty("basePackageVersion", version)
            }
            val saveResp = client.saveDevice(sid, deviceData)
            if (saveResp.isSuccess) {
                Log.i(TAG, "Runtime device info updated: ip=$ip version=$version")
            } else {
                Log.w(TAG, "Runtime device info update returned code=${saveResp.code}: ${saveResp.msg}")
            }
        } catch (e: Exception) {
            Log.w(TAG, "Runtime device info update failed: ${e.message}")
        }
    }

    private fun currentEthernetIp(): String =
        try {
            com.dravadex.terminal.FaceTerminalApp.instance.getEthernetIp()
        } catch (_: Exception) {
            "0.0.0.0"
        }

    /**
     * Only non-empty incoming values overwrite stored ones, so an empty field keeps the saved
     * setting.
     */
    override fun configure(config: ConnectorConfig) {
        if (config.serverUrl.isNotEmpty()) {
            this.serverUrl = config.serverUrl
        }
        if (config.schoolId.isNotEmpty()) {
            this.schoolId = config.schoolId
        }
        if (config.locationId.isNotEmpty()) {
            this.locationId = config.locationId
        }
        // 停用时停止事件上报并丢弃同步引擎
        if (!config.enabled) {
            // The disabled path returns here, before any device ID cleanup or sync start.
            eventReporter?.stop()
            eventReporter = null
            syncEngine = null
            isReady = false
            return
        }
        // 传入的 schoolId 为空时使用已保存的值
        val effectiveSchoolId = if (config.schoolId.isNotEmpty()) config.schoolId else this.schoolId
        // Persists the sanitized ID when it differs, so a bad stored value such as a MAC is
        // replaced with "".
        val did = sanitizeDeviceId(deviceId)
        if (did != deviceId) {
            deviceId = did
        }
        // configureAndStart saves both values again and starts a fresh sync engine.
        if (effectiveSchoolId.isNotEmpty() && did.isNotEmpty()) {
            configureAndStart(effectiveSchoolId, did)
        } else {
            Log.w(TAG, "Skip sync start: schoolId or platform deviceId missing")
        }
    }

    /**
     * Clears the ready flag first and stops MQTT before the reporter. The fields are then nulled,
     * so later calls become no-ops and the property getters fall back to their defaults.
     */
    override fun onStop() {
        Log.i(TAG, "Qingzhou connector stopping...")
        isReady = false
        // 先停止 MQTT
        stopMqtt()
        eventReporter?.stop()
        eventReporter = null
        syncEngine = null
        apiHandler = null
        configHelper = null
        accessEvaluator = null
        cacheManager = null
        context = null
        Log.i(TAG, "Qingzhou connector stopped")
    }

    /**
     * The fourth argument orders the entries; settings uses 99 so it sorts last.
     */
    override fun getMenuItems(): List<MenuItem> = listOf(
        MenuItem("dashboard", "数据概览", "dashboard", 1),
        MenuItem("persons", "人员列表", "people", 2),
        MenuItem("rules", "门禁规则", "rule", 3),
        MenuItem("leaves", "请假记录", "event_busy", 4),
        MenuItem("settings", "平台设置", "settings", 99)
    )

    /**
     * Only a WebAdminServer receives a handler; for other NanoHTTPD servers this only logs.
     */
    override fun registerHttpRoutes(server: NanoHTTPD) {
        if (apiHandler != null) {
            if (server is WebAdminServer) {
                server.setConnectorApiHandler(apiHandler)
            }
            Log.i(TAG, "HTTP API routes registered for qingzhou connector")
        } else {
            // 同步引擎未启动时，也注册一个不带引擎的基础 handler
            val basicHandler = QingzhouApiHandler(this, null)
            if (server is WebAdminServer) {
                server.setConnectorApiHandler(basicHandler)
            }
            Log.i(TAG, "HTTP API routes registered (basic mode, no sync engine)")
        }
    }

    /**
     * Without an evaluator every event is denied with the not-ready reason instead of throwing.
     */
    override fun evaluateAccess(event: AccessEvent): AccessDecision {
        val evaluator = accessEvaluator
        if (evaluator == null) {
            return AccessDecision("deny", "连接器未就绪")
        }
        return evaluator.evaluate(event)
    }

    override fun onDoorOpened(event: AccessEvent) {
        // personId must parse to a positive Long. "0", "-3", "abc" and null are all skipped.
        val pid = event.personId?.toLongOrNull()
        if (pid == null || pid <= 0) {
            Log.w(TAG, "onDoorOpened: skip, invalid personId=${event.personId}")
            return
        }
        // A blank capture path is passed on as null.
        val localPath = event.captureImagePath.takeIf { it.isNotBlank() }
        // 在后台线程入队上报，不阻塞调用方。
        reportExecutor.execute {
            try {
                // Runs on the report thread and recreates a missing reporter when a context still
                // exists. After onStop the context is null, so events are only logged.
                if (eventReporter == null && context != null) {
                    startEventReporter()
                }
                val reporter = eventReporter
                if (reporter == null) {
                    Log.w(TAG, "onDoorOpened: eventReporter unavailable")
                    return@execute
                }
                reporter.enqueue(pid, event.timestamp, localPath)
            } catch (e: Exception) {
                Log.e(TAG, "onDoorOpened enqueue failed", e)
            }
        }
    }

    fun getCacheManager(): QingzhouCacheManager? = cacheManager
    fun getSyncEngine(): QingzhouSyncEngine? = syncEngine
    fun getEventReporter(): QingzhouEventReporter? = eventReporter
    fun getConfigHelper(): ConfigHelper? = configHelper
    fun getContext(): Context? = context

    /**
     * Sets readiness with no check on cache contents; the trace line uses a fixed 0ms.
     */
    fun markReady() {
        isReady = true
        Log.i("StartupTrace", "[0ms] QingzhouConnector.markReady() — connector ready for access decisions")
        Log.i(TAG, "Qingzhou connector marked ready")
    }

    /** 从 PackageManager 读取当前 App 的 versionName */
    private fun getAppVersion(): String {
        // Returns "" when there is no context, no versionName or any lookup error; callers then
        // use their own fallback, such as "v1.0.0".
        return try {
            val ctx = context ?: return ""
            val pi = ctx.packageManager.getPackageInfo(ctx.packageName, 0)
            pi.versionName ?: ""
        } catch (_: Exception) {
            ""
        }
    }

    /**
     * 平台设备 ID：须为正整数。
     * 含 ':' 的 MAC 等杂值视为无效，返回空串。
     */
    fun sanitizeDeviceId(raw: String): String {
        // Examples: " 42 " returns "42", while "0", "-5", "12a" and anything containing ':' return
        // "".
        val trimmed = raw.trim()
        if (trimmed.isEmpty()) return ""
        if (trimmed.contains(":")) return ""
        // Parsing as a Long also rejects decimal or hex text such as "1.5".
        val numeric = trimmed.toLongOrNull() ?: return ""
        if (numeric <= 0) return ""
        return trimmed
    }

    /** 仅返回合法的平台设备 ID，并清理本地库内的脏数据 */
    fun displayDeviceId(): String {
        // Reading this has a side effect: a stored invalid ID is cleared through the setter, which
        // also rebuilds the evaluator.
        val valid = sanitizeDeviceId(deviceId)
        if (deviceId.isNotEmpty() && valid.isEmpty()) {
            Log.w(TAG, "Clearing invalid stored device_id (was MAC/fallback): $deviceId")
            deviceId = ""
        }
        return valid
    }

    /** 从设备信息 JSON 解析平台 id（支持数字或字符串 id） */
    private fun parsePlatformDeviceId(deviceJson: com.google.gson.JsonObject): String {
        // A numeric id is accepted only when it is positive, so 15 gives "15" and 0 gives "". A
        // string id goes through sanitizeDeviceId, and objects, arrays or a missing id give "".
        val idEl = deviceJson.get("id") ?: return ""
        if (idEl.isJsonNull) return ""
        return try {
            when {
                idEl.isJsonPrimitive && idEl.asJsonPrimitive.isNumber -> {
                    val n = idEl.asLong
                    if (n > 0) n.toString() else ""
                }
                idEl.isJsonPrimitive && idEl.asJsonPrimitive.isString ->
                    sanitizeDeviceId(idEl.asString)
                else -> ""
            }
        } catch (e: Exception) {
            Log.w(TAG, "parsePlatformDeviceId failed: ${e.message}")
            ""
        }
    }

    /**
     * Any primitive is returned as text, so a numeric value such as 5 gives "5"; objects, arrays
     * and JSON null give "".
     */
    private fun jsonStringOrEmpty(obj: com.google.gson.JsonObject, key: String): String {
        val el = obj.get(key) ?: return ""
        if (el.isJsonNull) return ""
        return try {
            if (el.isJsonPrimitive) el.asString.orEmpty() else ""
        } catch (_: Exception) {
            ""
        }
    }

    /** 仅清空轻量数据缓存（人员/规则等），不影响配置和 FaceRecognition 数据库 */
    fun clearCache() {
        // Clears the cache, deletes the files in the cache directory and rebuilds an empty cache
        // and evaluator. Each step is wrapped on its own, so one failure does not stop the rest.
        try {
            cacheManager?.clearAll()
        } catch (e: Exception) {
            Log.w(TAG, "clearCache: ACache wipe failed: ${e.message}")
        }
        // 同时删除 qingzhou_cache 目录下的缓存文件
        val ctx = context
        if (ctx != null) {
            try {
                val dir = File(ctx.cacheDir, "qingzhou_cache")
                // Only the entries directly inside qingzhou_cache are deleted; the directory
                // itself is kept.
                dir.listFiles()?.forEach { it.delete() }
            } catch (e: Exception) {
                Log.w(TAG, "clearCache: delete qingzhou_cache dir failed: ${e.message}")
            }
        }
        // 以空缓存重建，后续同步可重新填充
        cacheManager = ctx?.let { QingzhouCacheManager(it.applicationContext).apply { init() } }
        accessEvaluator = cacheManager?.let { AccessEvaluator(it, deviceId) }
        // Stays not ready until data is loaded again, even when the cleared cache still had users.
        isReady = false
        Log.i(TAG, "Qingzhou connector cache cleared")
    }

    /**
     * 恢复出厂：清空人员/规则/缓存/配置 + 本地通行数据 + FaceEngine 内存人脸库，
     * 停止同步/上报引擎，然后以「全新未配置」状态继续运行（不注销连接器，等待新的平台参数）。
     */
    fun reset(): Boolean {
        Log.i(TAG, "Resetting Qingzhou connector...")
        // Returns false without touching anything when the connector has no context.
        val ctx = context ?: run {
            Log.e(TAG, "reset failed: context is null")
            return false
        }
        return try {
            // 1. 停 MQTT + 事件上报器
            stopMqtt()
            eventReporter?.stop()
            eventReporter = null
            // 2. 丢弃已有引擎，清 ready 状态（accessEvaluator/cacheManager 随后按新实例重建）
            syncEngine = null
            isReady = false
            // 3. 清本地通行事件/抓拍等数据 + FaceEngine 内存人脸库
            val db = com.dravadex.terminal.data.AppDatabase.getInstance(ctx)
            // These use the app database and face engine that the connector manager owns, not this
            // connector's cache.
            ConnectorManager.clearStandaloneData(db)
            ConnectorManager.clearFaceEngineFaces()
            // 4. 引擎停止后再清缓存
            try { cacheManager?.clearAll() } catch (e: Exception) {
                Log.w(TAG, "reset: clearAll cache failed: ${e.message}")
            }
            // 5. 重建 cache + evaluator（不带设备 ID）
            val newCacheManager = QingzhouCacheManager(ctx.applicationContext)
            cacheManager = newCacheManager
            newCacheManager.init()
            // Built with an empty device ID, because the stored ID is deleted with the rest of the
            // config just below.
            accessEvaluator = AccessEvaluator(newCacheManager, "")
            // 6. 清配置表中所有 connector.qingzhou.* 条目
            configHelper?.deleteByPrefix(PREFIX)
            // 7. 重建不带引擎的 apiHandler
            apiHandler = QingzhouApiHandler(this, null)
            // WebAdmin server rebind（避免持有旧 handler 引用）
            try {
                // Keeps the web admin from serving the old handler, which still referenced the
                // dropped sync engine.
                com.dravadex.terminal.FaceTerminalApp.instance.webAdminServer?.setConnectorApiHandler(apiHandler)
            } catch (e: Exception) {
                Log.w(TAG, "reset: rebind API handler failed: ${e.message}")
            }
            // 8. 记一条操作日志
            try {
                val entry = com.dravadex.terminal.data.entity.SystemLogEntity().apply {
                    timestamp = System.currentTimeMillis()
                    level = "WARN"
                    module = "connector"
                    content = "轻舟连接器已重置：配置与数据（含通行事件、抓拍）已清空"
                }
                // A failed log insert only logs a warning and does not fail the reset.
                db.systemLogDao().insert(entry)
            } catch (e: Exception) {
                Log.w(TAG, "reset: write system log failed: ${e.message}")
            }
            // 9. 以空配置重启 MQTT（此时 deviceName 取默认 MAC）
            startMqttIfEnabled()
            // The mqtt_enabled key was deleted, so mqttEnabled reads its default of true, and the
            // call just before starts a new client named after the MAC.
            Log.i(TAG, "Qingzhou connector reset complete (still active, awaiting new config)")
            true
        } catch (e: Exception) {
            // Steps completed before the exception stay done; the caller only sees false.
            Log.e(TAG, "Qingzhou connector reset failed", e)
            false
        }
    }
}
