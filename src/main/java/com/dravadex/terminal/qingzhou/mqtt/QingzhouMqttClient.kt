/*
 * Keeps one device's MQTT session with a broker. start() hands the connection to a single
 * background scheduler thread, which builds a Paho client carrying an offline last-will message
 * and retries every 5 seconds if the connect fails. Each time Paho reports connectComplete, on the
 * first connect and on every automatic reconnect, the callback subscribes to the device's topics,
 * publishes online and starts a 60 s heartbeat; connectionLost clears the connected flag and stops
 * the heartbeat. The started and connected flags gate every step, and stop() publishes offline,
 * then disconnects, closes and drops the client. Incoming messages are decoded as UTF-8 and handed
 * to the raw callback, and callers reply to thing requests through publishThingResponse.
 */
package com.dravadex.terminal.qingzhou.mqtt

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.telephony.CellInfo
import android.telephony.TelephonyManager
import android.util.Log
import com.google.gson.JsonObject
import java.util.Locale
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken
import org.eclipse.paho.client.mqttv3.MqttCallbackExtended
import org.eclipse.paho.client.mqttv3.MqttClient
import org.eclipse.paho.client.mqttv3.MqttConnectOptions
import org.eclipse.paho.client.mqttv3.MqttMessage
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence

/**
 * K12 人脸设备 MQTT 客户端（Paho 版）。
 *
 * 设计要点：
 * 1. 启动后在后台线程连接，连接失败时 5 秒后重试；
 * 2. 连接成功后订阅设备相关 topic，并按 60s 周期上报 online 心跳；
 * 3. 异常断开时由 Broker 通过遗嘱消息代发 offline 状态；
 * 4. 启动 / 停止、收发关键日志都会打到 logcat。
 */
class QingzhouMqttClient(
    private val appContext: Context,
    private val deviceName: String,
    private val brokerUri: String,
    private val username: String,
    private val password: String,
    private val versionProvider: () -> String,
    private val ipProvider: () -> String,
    /** 收到任意一条云平台下发消息时的原始回调，便于上层按需解析。 */
    private val onRawMessage: ((topic: String, payload: String) -> Unit)? = null
) {
    companion object {
        const val DEFAULT_BROKER = "tcp://mqtt.broker.example:1883"
        const val DEFAULT_USERNAME = "face"
        const val DEFAULT_PASSWORD = "<MQTT_PASSWORD>"
        private const val TOPIC_PREFIX = "k12/iot/v1"
        private const val HEARTBEAT_SEC = 60L
        private const val TAG = "QingzhouMqtt"
        private const val CONNECT_TIMEOUT_SEC = 30
        private const val KEEP_ALIVE_SEC = 60

        /**
         * Trims and upper-cases with the root locale, so " aa:bb:cc:dd:ee:ff " becomes
         * "AA:BB:CC:DD:EE:FF" whatever the device language.
         */
        fun normalizeDeviceName(mac: String): String = mac.trim().uppercase(Locale.ROOT)

        /**
         * Strips colons, so "AA:BB:CC:DD:EE:FF" gives "k12-device-AABBCCDDEEFF". Because the
         * session is not clean, the broker keys stored subscriptions on this id, so the id must
         * stay stable for a device.
         */
        fun clientIdFor(deviceName: String): String = "k12-device-${deviceName.replace(":", "")}"
    }

    /**
     * Volatile because connectInternal writes it on the scheduler thread, while stop and the
     * publish methods read it from caller threads.
     */
    @Volatile
    private var client: MqttClient? = null

    private val clientId = clientIdFor(deviceName)
    private val deviceNameLower = deviceName.lowercase(Locale.ROOT)
    private val statusTopic = "$TOPIC_PREFIX/$deviceName/status"

    /**
     * Builds five topics per name form: user, face, leave and acr under msg, plus thing. If
     * lower-casing changes the name, five lower-case variants are added, for ten in total, so
     * messages addressed in either case arrive. A name made only of digits and colons gives five.
     */
    private val subscribeTopics: Array<String> = buildList {
        val upperTopic = "$TOPIC_PREFIX/msg/$deviceName/user/"
        add("${upperTopic}user")
        add("${upperTopic}face")
        add("${upperTopic}leave")
        add("${upperTopic}acr")
        add("$TOPIC_PREFIX/$deviceName/thing")
        if (deviceNameLower != deviceName) {
            val lowerTopic = "$TOPIC_PREFIX/msg/$deviceNameLower/user/"
            add("${lowerTopic}user")
            add("${lowerTopic}face")
            add("${lowerTopic}leave")
            add("${lowerTopic}acr")
            add("$TOPIC_PREFIX/$deviceNameLower/thing")
        }
    }.toTypedArray()

    private var heartbeatFuture: ScheduledFuture<*>? = null
    /**
     * started records whether the caller wants a session, and retries and heartbeats exit once it
     * is false; connected mirrors the link state that the callback reports.
     */
    private val started = AtomicBoolean(false)
    private val connected = AtomicBoolean(false)
    /**
     * A single thread makes connect attempts, retries and heartbeat ticks run one at a time; the
     * daemon flag keeps it from holding the process alive.
     */
    private val scheduler: ScheduledExecutorService = Executors.newSingleThreadScheduledExecutor { r ->
        Thread(r, "qz-mqtt-heartbeat").apply { isDaemon = true }
    }

    fun isConnected(): Boolean = connected.get()

    fun start() {
        // A second start() is only logged until stop() resets the flag.
        if (!started.compareAndSet(false, true)) {
            Log.i(TAG, "MQTT already started")
            return
        }
        // Refuses a blank or all-zero name and clears started, so a later start() call can try
        // again.
        if (deviceName.isBlank() || deviceName == "00:00:00:00:00:00") {
            Log.e(TAG, "Invalid device_name=$deviceName, refuse to start MQTT")
            started.set(false)
            return
        }
        Log.i(TAG, "Starting MQTT: broker=$brokerUri device_name=$deviceName clientId=$clientId")
        // 在后台线程中连接。
        scheduler.execute { connectInternal(isRetry = false) }
    }

    fun stop() {
        // getAndSet makes repeated stop() calls no-ops, and clearing the flag first makes pending
        // retries and heartbeat ticks return early.
        if (!started.getAndSet(false)) return
        Log.i(TAG, "Stopping MQTT...")
        stopHeartbeat()
        try {
            // Sent before disconnect because publishStatus skips once the client is not connected;
            // a normal disconnect does not fire the will, so this is the only offline notice on a
            // planned stop.
            publishStatus("offline")
        } catch (e: Exception) {
            Log.w(TAG, "offline publish failed: ${e.message}")
        }
        try {
            client?.disconnect(1_000)
        } catch (e: Exception) {
            Log.w(TAG, "disconnect: ${e.message}")
        }
        try {
            client?.close()
        } catch (e: Exception) {
            Log.w(TAG, "close: ${e.message}")
        }
        client = null
        connected.set(false)
        Log.i(TAG, "MQTT stopped")
    }

    private fun connectInternal(isRetry: Boolean) {
        if (!started.get()) return
        try {
            // 先清理可能残留的旧句柄。
            client?.let {
                try {
                    if (it.isConnected) it.disconnect(500)
                    it.close()
                } catch (_: Exception) {
                }
                client = null
            }

            val mqtt = MqttClient(brokerUri, clientId, MemoryPersistence())
            mqtt.setCallback(callback)
            val options = MqttConnectOptions().apply {
                userName = username
                setPassword(this@QingzhouMqttClient.password.toCharArray())
                // After the first successful connect, Paho reconnects by itself with its delay
                // capped at 30 000 ms, so the 5-second retry in the catch only covers connect()
                // itself failing.
                isAutomaticReconnect = true
                isCleanSession = false
                keepAliveInterval = KEEP_ALIVE_SEC
                connectionTimeout = CONNECT_TIMEOUT_SEC
                maxReconnectDelay = 30_000
                // 遗嘱：断开时 Broker 代为上报 offline。
                setWill(statusTopic, buildStatusPayload("offline").toByteArray(), 1, false)
            }
            // Assigned before the blocking connect so stop() can still close an attempt that is in
            // progress.
            client = mqtt
            Log.i(TAG, "Connecting... (retry=$isRetry)")
            // Blocks for up to 30 s; setup happens in connectComplete, not here.
            mqtt.connect(options)
        } catch (e: Exception) {
            connected.set(false)
            Log.e(TAG, "MQTT connect failed: ${e.message}", e)
            if (started.get()) {
                // 5 秒后再次尝试。
                scheduler.schedule({ connectInternal(isRetry = true) }, 5, TimeUnit.SECONDS)
            }
        }
    }

    private fun subscribeAll() {
        val c = client ?: return
        // Paho takes one QoS per topic, so the array matches the topic count and uses QoS 1 for
        // each.
        val qos = IntArray(subscribeTopics.size) { 1 }
        c.subscribe(subscribeTopics, qos)
        Log.i(TAG, "Subscribed: ${subscribeTopics.joinToString(" , ")}")
    }

    private val callback = object : MqttCallbackExtended {
        override fun connectComplete(reconnect: Boolean, serverURI: String?) {
            connected.set(true)
            Log.i(TAG, "MQTT connected (reconnect=$reconnect) uri=$serverURI")
            // Wrapped so a failed subscribe or publish is only logged and does not throw back into
            // Paho's callback thread.
            try {
                subscribeAll()
                publishStatus("online")
                startHeartbeat()
            } catch (e: Exception) {
                Log.e(TAG, "post-connect setup failed: ${e.message}", e)
            }
        }

        override fun connectionLost(cause: Throwable?) {
            connected.set(false)
            // No reconnect is started here; Paho's automatic reconnect will call connectComplete
            // again, which restarts the heartbeat.
            stopHeartbeat()
            Log.w(TAG, "MQTT connection lost: ${cause?.message}")
        }

        override fun messageArrived(topic: String?, message: MqttMessage?) {
            // A null topic drops the message, and a null payload is treated as an empty string.
            val t = topic ?: return
            val payload = try {
                String(message?.payload ?: ByteArray(0), Charsets.UTF_8)
            } catch (e: Exception) {
                "<decode-error:${e.message}>"
            }
            Log.i(TAG, "MQTT message topic=$t qos=${message?.qos} payload=$payload")
            try {
                // A throwing handler is caught and logged so the exception does not reach Paho's
                // callback.
                onRawMessage?.invoke(t, payload)
            } catch (e: Exception) {
                Log.e(TAG, "onRawMessage error: ${e.message}", e)
            }
        }

        override fun deliveryComplete(token: IMqttDeliveryToken?) {
            // no-op
        }
    }

    private fun startHeartbeat() {
        // Cancels any earlier task first so repeated reconnects never leave two heartbeats; the
        // first tick comes 60 s after connect, since connectComplete has just sent online.
        stopHeartbeat()
        heartbeatFuture = scheduler.scheduleAtFixedRate({
            // Ticks during a lost link skip quietly instead of logging a failure every minute.
            if (!started.get() || !connected.get()) return@scheduleAtFixedRate
            try {
                publishStatus("online")
            } catch (e: Exception) {
                Log.w(TAG, "heartbeat failed: ${e.message}")
            }
        }, HEARTBEAT_SEC, HEARTBEAT_SEC, TimeUnit.SECONDS)
    }

    private fun stopHeartbeat() {
        // cancel(false) lets a tick that is already running finish.
        heartbeatFuture?.cancel(false)
        heartbeatFuture = null
    }

    fun publishStatus(status: String) {
        val c = client
        // A missing or disconnected client is only logged; publish itself can still throw, and the
        // callers inside this class catch that.
        if (c == null || !c.isConnected) {
            Log.w(TAG, "skip status=$status (not connected)")
            return
        }
        val payload = buildStatusPayload(status)
        val message = MqttMessage(payload.toByteArray()).apply {
            qos = 1
            isRetained = false
        }
        c.publish(statusTopic, message)
        Log.i(TAG, "Published status=$status topic=$statusTopic body=$payload")
    }

    /**
     * 单独发布 thing 响应：
     *  topic: 请求 topic 以 /thing 结尾时为 {requestTopic}/resp，否则为 k12/iot/v1/{deviceName}/thing/resp
     * body: {"id":"xxx","success":true,"code":200,"data":"设备连接成功","messageId":"..."}
     */
    fun publishThingResponse(
        requestTopic: String,
        id: String,
        code: Int = 200,
        data: String = "设备连接成功",
        messageId: String? = null
    ) {
        // The suffix check ignores case, so "k12/iot/v1/aa:bb/thing" replies on
        // "k12/iot/v1/aa:bb/thing/resp", keeping the request's case. Any other topic falls back to
        // the thing/resp topic built from deviceName.
        val respTopic = if (requestTopic.endsWith("/thing", ignoreCase = true)) {
            "$requestTopic/resp"
        } else {
            "$TOPIC_PREFIX/$deviceName/thing/resp"
        }
        val payload = JsonObject().apply {
            addProperty("id", id)
            // success is true only for code 200; any other code sends false alongside it.
            addProperty("success", code == 200)
            addProperty("code", code)
            addProperty("data", data)
            addProperty("messageId", messageId ?: nextMessageId())
        }.toString()

        val c = client
        // The payload is built before this check, so a reply made while disconnected is built but
        // dropped, not queued.
        if (c == null || !c.isConnected) {
            Log.w(TAG, "skip thing resp id=$id (not connected)")
            return
        }
        c.publish(respTopic, MqttMessage(payload.toByteArray()).apply { qos = 1; isRetained = false })
        Log.i(TAG, "Published thing resp topic=$respTopic body=$payload")
    }

    /**
     * Appends three random digits to the current millis, so millis 1234 and a draw of 457 give
     * "1234457". Two ids drawn in the same millisecond can still collide.
     */
    private fun nextMessageId(): String = "${System.currentTimeMillis()}${(100..999).random()}"

    private fun buildStatusPayload(status: String): String {
        val payload = JsonObject()
        payload.addProperty("ts", System.currentTimeMillis() / 1000L)
        payload.addProperty("status", status)
        val version = versionProvider().ifBlank { "v1.0.0" }
        payload.addProperty("version", version)
        payload.add("network", JsonObject().apply {
            addProperty("rssi", resolveRssi())
            addProperty("ip", ipProvider().ifBlank { "0.0.0.0" })
        })
        return payload.toString()
    }

    /**
     * Reports a signal level only when the active network is cellular: it returns the dBm of the
     * first registered cell. Wi-Fi, no network, a missing service, no registered cell or any
     * exception, such as a denied permission for cell info, all give 0.
     */
    private fun resolveRssi(): Int {
        return try {
            val connectivity = appContext.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager ?: return 0
            val network: Network = connectivity.activeNetwork ?: return 0
            val caps = connectivity.getNetworkCapabilities(network) ?: return 0
            if (!caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) return 0
            val tm = appContext.getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager ?: return 0
            val cells: List<CellInfo> = tm.allCellInfo ?: return 0
            for (cell in cells) {
                if (!cell.isRegistered) continue
                val signal = cell.cellSignalStrength?.dbm ?: continue
                // Both extremes are treated as an unknown strength, and the loop moves on to the
                // next cell.
                if (signal == Int.MAX_VALUE || signal == Int.MIN_VALUE) continue
                return signal
            }
            0
        } catch (e: Exception) {
            Log.w(TAG, "resolveRssi failed: ${e.message}")
            0
        }
    }
}
