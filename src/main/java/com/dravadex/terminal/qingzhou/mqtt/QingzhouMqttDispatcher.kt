/*
 * Receives MQTT messages for this device, queues them, and processes them one at a time on a
 * single background thread. offer() only enqueues, into a bounded queue that keeps /thing messages
 * when it is full. The worker loop that start() launches drains the queue and splits topics into
 * two paths: /thing commands, which get replies over connector.publishThingResponse, and business
 * topics, which trigger incremental sync under connector.withDataLock. Both paths use the message
 * id to drop duplicates in MqttMessageStore and record PROCESSING, then SUCCESS or FAILED.
 * Messages offered before start() wait in the queue, and stop() ends the worker.
 */
package com.dravadex.terminal.qingzhou.mqtt

import android.util.Log
import com.dravadex.terminal.qingzhou.QingzhouConnector
import com.dravadex.terminal.qingzhou.frp.FrpManager
import com.dravadex.terminal.qingzhou.sync.QingzhouIncrementalSync
import com.dravadex.terminal.qingzhou.upgrade.ApkUpgradeInstaller
import com.google.gson.JsonObject
import java.io.File
import java.util.Locale
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

/**
 * MQTT 后台入队 + 单线程增量补拉。
 */
class QingzhouMqttDispatcher(
    private val connector: QingzhouConnector,
    private val deviceName: String
) {
    private val incremental = QingzhouIncrementalSync(connector)
    /**
     * Processed message ids are persisted under the app's filesDir; checkNotNull makes
     * construction throw IllegalStateException when the connector has no context.
     */
    private val store = MqttMessageStore(
        File(checkNotNull(connector.getContext()?.filesDir) { "QingzhouMqttDispatcher: context is null" }, "qingzhou_mqtt_ids.json")
    )
    private val queue = ArrayBlockingQueue<MqttWork>(QUEUE_CAP)
    /**
     * A single thread means that, once it has started, work runs strictly one item at a time in
     * dequeue order. Being a daemon, it does not keep the process alive.
     */
    private val worker: ExecutorService = Executors.newSingleThreadExecutor { r ->
        Thread(r, "qz-mqtt-incr").apply { isDaemon = true }
    }
    /**
     * Gates both start() idempotence and the worker loop's exit condition.
     */
    private val started = AtomicBoolean(false)

    data class MqttWork(
        val topic: String,
        val payload: String,
        val isThing: Boolean
    )

    fun start() {
        // compareAndSet makes a second start() while running a no-op, so only one loop is ever
        // submitted.
        if (!started.compareAndSet(false, true)) return
        worker.execute { loop() }
        Log.i(TAG, "dispatcher started device_name=$deviceName")
    }

    fun stop() {
        started.set(false)
        // shutdownNow interrupts the worker, which ends a blocked poll through
        // InterruptedException.
        worker.shutdownNow()
        Log.i(TAG, "dispatcher stopped")
    }

    /** 仅入队，不做 HTTP；队列满时优先保留 /thing 消息 */
    fun offer(topic: String, payload: String) {
        val work = MqttWork(topic, payload, topic.endsWith("/thing"))
        if (queue.offer(work)) return
        // On a full queue the oldest item is removed. If it is a /thing message and the new one is
        // not, the /thing item is re-offered at the tail and the new business message is lost.
        // Otherwise the oldest is lost and the new item takes its place.
        val dropped = queue.poll()
        if (dropped != null && dropped.isThing && !work.isThing) {
            queue.offer(dropped)
            Log.w(TAG, "queue full, drop incremental topic=$topic")
        } else {
            if (dropped != null) Log.w(TAG, "queue full, drop oldest topic=${dropped.topic}")
            // This offer can still fail if another producer filled the freed slot first.
            if (!queue.offer(work)) Log.w(TAG, "queue full, drop new topic=$topic")
        }
    }

    private fun loop() {
        // The one-second poll timeout makes the loop recheck started at least once per second,
        // even when idle.
        while (started.get() && !Thread.currentThread().isInterrupted) {
            val work = try {
                queue.poll(1, TimeUnit.SECONDS)
            } catch (e: InterruptedException) {
                return
            } ?: continue
            // Catching here keeps one bad message from killing the only worker thread.
            try {
                process(work)
            } catch (e: Exception) {
                Log.e(TAG, "process failed topic=${work.topic}: ${e.message}", e)
            }
        }
    }

    private fun process(work: MqttWork) {
        val topic = work.topic
        val payload = work.payload
        if (!topicContainsDevice(topic)) {
            Log.w(TAG, "ignore topic for other device: $topic")
            return
        }
        if (topic.endsWith("/thing")) {
            handleThing(topic, payload)
            return
        }
        handleBusiness(topic, payload)
    }

    private fun handleBusiness(topic: String, payload: String) {
        val root = MqttEnvelope.parseObject(payload)
        if (root == null) {
            Log.w(TAG, "invalid json payload")
            return
        }
        val id = str(root, "id")
        val type = str(root, "type")
        val dn = str(root, "dn")
        val bizTopic = str(root, "topic")
        // A missing or blank encoding falls back to "raw" before decodeData.
        val encoding = str(root, "encoding").ifBlank { "raw" }
        val data = jsonDataString(root)

        if (id.isBlank()) {
            Log.w(TAG, "missing message id")
            return
        }
        // Blank type, dn and topic fields are tolerated; only present, non-matching values reject
        // the message.
        if (type.isNotBlank() && type != "msg") {
            Log.w(TAG, "ignore type=$type")
            return
        }
        if (dn.isNotBlank() && !dn.equals(deviceName, ignoreCase = true)) {
            Log.w(TAG, "dn mismatch dn=$dn local=$deviceName")
            return
        }
        val suffix = MqttEnvelope.mqttSuffix(topic)
        // Accepts an exact match or a suffix ending with the payload's topic, so a short bizTopic
        // such as "/user/user" passes against a longer MQTT suffix.
        if (bizTopic.isNotBlank() && suffix != bizTopic && !suffix.endsWith(bizTopic)) {
            Log.w(TAG, "topic mismatch mqtt=$suffix payload=$bizTopic")
            return
        }
        // Ids that the store reports as skippable are dropped before any work or state change.
        if (store.shouldSkip(id)) {
            Log.i(TAG, "skip duplicate id=$id")
            return
        }

        // PROCESSING is recorded before the handler runs. SUCCESS is written only after
        // withDataLock returns, and any exception records FAILED with its message.
        store.mark(id, MqttMessageStore.State.PROCESSING, suffix)
        try {
            connector.withDataLock {
                when {
                    // Only user and face topics decode the data into ids. Leave and acr topics
                    // trigger a sync with no payload. An unhandled suffix is still marked SUCCESS.
                    suffix.endsWith("/user/user") -> {
                        val ids = MqttEnvelope.parseUserIds(MqttEnvelope.decodeData(encoding, data))
                        incremental.handleUsers(ids)
                    }
                    suffix.endsWith("/user/face") -> {
                        val ids = MqttEnvelope.parseUserIds(MqttEnvelope.decodeData(encoding, data))
                        incremental.handleFaces(ids)
                    }
                    suffix.endsWith("/user/leave") -> incremental.handleLeaves()
                    suffix.endsWith("/user/acr") -> incremental.handleRules()
                    else -> Log.w(TAG, "unhandled suffix=$suffix")
                }
            }
            store.mark(id, MqttMessageStore.State.SUCCESS, suffix)
            Log.i(TAG, "done id=$id suffix=$suffix")
        } catch (e: Exception) {
            store.mark(id, MqttMessageStore.State.FAILED, suffix, e.message)
            Log.e(TAG, "failed id=$id: ${e.message}", e)
        }
    }

    private fun handleThing(topic: String, payload: String) {
        val root = MqttEnvelope.parseObject(payload)
        if (root == null) {
            Log.w(TAG, "invalid thing payload")
            return
        }
        val id = str(root, "id")
        if (id.isBlank()) {
            Log.w(TAG, "thing missing id")
            return
        }
        val data = jsonDataString(root)
        val inner = MqttEnvelope.decodeThingInner(data)
        // The command is empty when the inner data cannot be decoded, which routes to the
        // "advanced config ignored" branch.
        val command = inner?.let { str(it, "command") }.orEmpty()

        // A duplicate still gets the standard success reply for these commands. For reboot and
        // unknown commands a duplicate is silently dropped.
        if (store.shouldSkip(id)) {
            Log.i(TAG, "skip duplicate thing id=$id")
            when (command) {
                "start_frp", "frp" -> replyThing(topic, id, "启动frp服务成功")
                "stopFrp", "stop_frp" -> replyThing(topic, id, "停止frp服务成功")
                "ping" -> replyThing(topic, id, "设备连接成功")
                "device_upgrade" -> replyThing(topic, id, "下发成功")
                "sync_all" -> replyThing(topic, id, "全量同步已启动")
            }
            return
        }
        store.mark(id, MqttMessageStore.State.PROCESSING, "/thing")
        try {
            when (command) {
                "start_frp", "frp" -> {
                    val ctx = connector.getContext()
                    if (ctx == null) {
                        Log.w(TAG, "frp ignored: context null id=$id")
                        replyThing(topic, id, "启动frp服务失败: context null")
                    } else if (FrpManager.isRunning) {
                        replyThing(topic, id, "frp服务正在运行,请先停止")
                    } else {
                        // The frp start parameters come from the inner object's "data" field read
                        // as a string. A null result means required configuration is missing.
                        val params = FrpManager.parseStartParams(inner?.let { str(it, "data") }.orEmpty())
                        if (params == null) {
                            replyThing(topic, id, "启动frp服务失败: data缺少配置")
                        } else {
                            val ok = FrpManager.start(ctx, params)
                            replyThing(
                                topic,
                                id,
                                if (ok) "启动frp服务成功" else "启动frp服务失败"
                            )
                        }
                    }
                }
                "stopFrp", "stop_frp" -> {
                    val ctx = connector.getContext()
                    if (ctx == null) {
                        Log.w(TAG, "stop frp ignored: context null id=$id")
                        replyThing(topic, id, "停止frp服务失败: context null")
                    } else {
                        FrpManager.stop(ctx)
                        // Success is judged by FrpManager.isRunning after stop returns, not by a
                        // return value.
                        val ok = !FrpManager.isRunning
                        replyThing(
                            topic,
                            id,
                            if (ok) "停止frp服务成功" else "停止frp服务失败"
                        )
                    }
                }
                "reboot" -> {
                    // The reply is sent and SUCCESS recorded before the reboot, so a redelivered
                    // command is skipped afterwards. The 1.5-second sleep leaves time for the
                    // reply to go out, and return skips the final mark.
                    Log.i(TAG, "thing reboot id=$id")
                    replyThing(topic, id, "设备即将重启")
                    store.mark(id, MqttMessageStore.State.SUCCESS, "/thing")
                    Thread.sleep(1500)
                    connector.rebootDevice()
                    return
                }
                "" -> Log.i(TAG, "thing advanced config ignored id=$id")
                "ping" -> {
                    Log.i(TAG, "thing ping id=$id")
                    replyThing(topic, id, "设备连接成功")
                }
                "sync_all" -> {
                    Log.i(TAG, "thing sync_all id=$id")
                    // The acknowledgement is sent before the engine is checked, so it goes out
                    // even when no sync actually starts.
                    replyThing(topic, id, "全量同步已启动")
                    val engine = connector.getSyncEngine()
                    if (engine == null) {
                        Log.w(TAG, "sync_all ignored: sync engine not ready")
                    } else if (engine.isSyncing()) {
                        Log.i(TAG, "sync_all already syncing, skip start")
                    } else {
                        engine.syncManual(null, "远程同步")
                        Log.i(TAG, "sync_all started id=$id")
                    }
                }
                "device_upgrade" -> {
                    // The same reply is sent whether or not a URL is found. The installer is
                    // started only when a URL and a context both exist.
                    val upgradeUrl = parseUpgradeUrl(inner)
                    if (upgradeUrl.isNullOrBlank()) {
                        Log.w(TAG, "device_upgrade missing url id=$id")
                        replyThing(topic, id, "下发成功")
                    } else {
                        Log.i(TAG, "device_upgrade id=$id url=$upgradeUrl")
                        replyThing(topic, id, "下发成功")
                        val ctx = connector.getContext()
                        if (ctx == null) {
                            Log.w(TAG, "device_upgrade ignored: context null id=$id")
                        } else {
                            ApkUpgradeInstaller.startUpgrade(ctx, upgradeUrl, id)
                        }
                    }
                }
                else -> Log.i(TAG, "unknown thing command=$command id=$id")
            }
            // Unknown and empty commands also reach this point and are recorded as SUCCESS.
            store.mark(id, MqttMessageStore.State.SUCCESS, "/thing")
        } catch (e: Exception) {
            store.mark(id, MqttMessageStore.State.FAILED, "/thing", e.message)
            Log.e(TAG, "thing failed id=$id: ${e.message}", e)
        }
    }

    /**
     * Replies always carry status 200. A publish failure is logged and swallowed so that the
     * caller's state marking still happens.
     */
    private fun replyThing(topic: String, id: String, data: String) {
        try {
            connector.publishThingResponse(topic, id, 200, data)
            Log.i(TAG, "thing resp ok id=$id data=$data")
        } catch (e: Exception) {
            Log.w(TAG, "thing resp failed id=$id: ${e.message}")
        }
    }

    /**
     * Matches "/deviceName/" anywhere in the topic, case-insensitively. For example, device "Dev1"
     * matches "a/dev1/user/user" but not "a/dev12/user".
     */
    private fun topicContainsDevice(topic: String): Boolean {
        val marker = "/$deviceName/"
        val markerLower = "/${deviceName.lowercase(Locale.ROOT)}/"
        return topic.contains(marker, ignoreCase = true) ||
            topic.contains(markerLower, ignoreCase = true) ||
            topic.endsWith("/$deviceName/thing", ignoreCase = true)
    }

    private fun str(root: JsonObject, key: String): String {
        // Primitives yield their string value. asString throws for objects and arrays, so the
        // fallback serializes them and trims surrounding quotes. A missing or JSON-null key gives
        // "".
        return runCatching { root.get(key)?.takeIf { !it.isJsonNull }?.asString.orEmpty() }
            .getOrElse {
                root.get(key)?.takeIf { !it.isJsonNull }?.toString()?.trim('"').orEmpty()
            }
    }

    private fun parseUpgradeUrl(inner: JsonObject?): String? {
        if (inner == null) return null
        val dataEl = inner.get("data") ?: return null
        return runCatching {
            when {
                dataEl.isJsonObject -> str(dataEl.asJsonObject, "url").takeIf { it.isNotBlank() }
                dataEl.isJsonPrimitive -> {
                    val raw = dataEl.asString.trim()
                    if (raw.startsWith("http://") || raw.startsWith("https://")) {
                        raw
                    } else {
                        MqttEnvelope.parseObject(raw)?.let { str(it, "url").takeIf { u -> u.isNotBlank() } }
                    }
                }
                else -> null
            }
        }.getOrNull()
    }

    /**
     * A primitive gives its raw string, an object or array gives its JSON text, and a missing or
     * null field gives "".
     */
    private fun jsonDataString(root: JsonObject): String {
        val el = root.get("data") ?: return ""
        if (el.isJsonNull) return ""
        return runCatching {
            if (el.isJsonPrimitive) el.asString else el.toString()
        }.getOrElse { el.toString() }
    }

    companion object {
        private const val TAG = "QingzhouMqttDisp"
        /**
         * Bounds the number of pending messages. Beyond this, offer() starts dropping items as
         * described above.
         */
        private const val QUEUE_CAP = 256
    }
}
