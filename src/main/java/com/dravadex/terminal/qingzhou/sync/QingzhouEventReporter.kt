/*
 * Keeps entry records in a local outbox table and reports them in batches from one background
 * thread, keeping any record whose report fails so a later round retries it. start() must run
 * before anything is sent: it creates the scheduler, which runs a flush and the periodic-sync
 * check 3 seconds after each run ends, and it registers a network callback that asks for an extra
 * flush when connectivity returns. enqueue() writes a row and asks for a flush. Each flush uploads
 * pending photos, sends the ready rows in one report_record call, then either deletes them or
 * records the failure on them. The running flag is read on every path, so work stops once stop()
 * clears it.
 */
package com.dravadex.terminal.qingzhou.sync

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.util.Log

import com.dravadex.terminal.connector.ConnectorManager
import com.dravadex.terminal.data.AppDatabase
import com.dravadex.terminal.data.entity.QingzhouEntryOutboxEntity
import com.dravadex.terminal.qingzhou.QingzhouConnector
import com.google.gson.JsonObject

import java.io.File
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

/**
 * 晴舟进出记录异步上报器：
 *  定时批量拉取 Outbox → 上传照片 → 汇总 report_record
 *  离线不丢：上报失败保留，下次重试
 */
class QingzhouEventReporter(
    private val connector: QingzhouConnector,
    private val context: Context
) {
    companion object {
        private const val TAG = "QzEventReporter"
        private const val FLUSH_INTERVAL_SEC = 3L
        /**
         * Upper bound on outbox rows read per flush; a larger backlog drains over several rounds.
         */
        private const val BATCH_SIZE = 50
    }

    private val db = AppDatabase.getInstance(context)
    private val outboxDao = db.qingzhouEntryOutboxDao()
    /**
     * Read by the scheduler thread and the network callback thread, hence volatile; tasks already
     * queued check it and return without work after stop().
     */
    @Volatile private var running = false
    /**
     * Null before start() and after stop(); enqueue and onNetworkAvailable use ?. so calls at
     * those times only store the row or do nothing.
     */
    private var scheduler: ScheduledExecutorService? = null
    private var flushFuture: ScheduledFuture<*>? = null
    private var networkCallback: ConnectivityManager.NetworkCallback? = null
    /**
     * Set while a flush runs; flushSafe returns at once instead of starting a second flush
     * alongside it.
     */
    private val flushing = AtomicBoolean(false)

    fun start() {
        // A second start() while running is ignored, so only one scheduler and one network
        // callback exist.
        if (running) return
        running = true
        scheduler = Executors.newSingleThreadScheduledExecutor { r ->
            Thread(r, "qz-event-reporter").apply { isDaemon = true }
        }
        // The delay counts from the end of the previous run, so a slow batch never stacks runs.
        // The same loop starts the periodic full sync once sync_interval_minutes has passed.
        flushFuture = scheduler!!.scheduleWithFixedDelay(
            { flushSafe(); periodicSync() }, FLUSH_INTERVAL_SEC, FLUSH_INTERVAL_SEC, TimeUnit.SECONDS
        )
        registerNetworkCallback()
        Log.i(TAG, "Event reporter started (interval=${FLUSH_INTERVAL_SEC}s)")
        // Runs one flush right away, so rows left from before start go out without waiting the
        // first 3 seconds.
        scheduler!!.execute { flushSafe() }
    }

    fun stop() {
        running = false
        unregisterNetworkCallback()
        // cancel(false) lets a run already in progress continue; shutdownNow then drops queued
        // tasks and interrupts the worker thread.
        flushFuture?.cancel(false)
        flushFuture = null
        scheduler?.shutdownNow()
        scheduler = null
        Log.i(TAG, "Event reporter stopped")
    }

    /**
     * 写入 Outbox，由异步线程上报
     */
    fun enqueue(userId: Long, entryTimeMillis: Long, localPhotoPath: String?) {
        // The device id must parse as a positive Long; a sanitized id that is empty or non-numeric
        // gives null, and the entry is dropped with a warning.
        val dev = connector.sanitizeDeviceId(connector.deviceId).toLongOrNull()
        if (dev == null || dev <= 0) {
            Log.w(TAG, "Skip enqueue: invalid platform deviceId=${connector.deviceId}")
            return
        }
        if (userId <= 0) {
            Log.w(TAG, "Skip enqueue: invalid userId=$userId")
            return
        }
        try {
            // attempts starts at 0 and faceImgUrl is null, so the first flush that sees this row
            // tries the photo upload.
            val id = outboxDao.insert(
                QingzhouEntryOutboxEntity(
                    userId = userId,
                    deviceId = dev,
                    entryTime = entryTimeMillis,
                    localPhotoPath = localPhotoPath,
                    faceImgUrl = null,
                    attempts = 0,
                    createdAt = System.currentTimeMillis()
                )
            )
            Log.i(TAG, "Enqueued entry id=$id userId=$userId photo=${localPhotoPath != null}")
            // Asks for a flush now; before start() or after stop() the row just waits in the
            // outbox for a started reporter.
            scheduler?.execute { flushSafe() }
        } catch (e: Exception) {
            // On a database error the entry is not stored and the caller is not told; only the log
            // records it.
            Log.e(TAG, "enqueue failed", e)
        }
    }

    /**
     * Returns 0 when the count query throws, so 0 can also mean the count could not be read.
     */
    fun pendingCount(): Int = try { outboxDao.getCount() } catch (_: Exception) { 0 }

    // ── 网络恢复 ──────────────────────────────────────────────

    fun onNetworkAvailable() {
        // Called from the connectivity callback thread; the work itself is handed to the scheduler
        // thread.
        if (!running) return
        Log.i(TAG, "Network available, triggering flush")
        scheduler?.execute { flushSafe() }
    }

    private fun periodicSync() {
        // isSyncing() != false also returns when there is no sync engine, so a sync is only
        // considered when an engine exists and is idle.
        if (!running || connector.getSyncEngine()?.isSyncing() != false) return
        if (connector.shouldPeriodicSync()) connector.triggerSync()
    }

    // ── 核心 flush ────────────────────────────────────────────

    private fun flushSafe() {
        if (!running) return
        // Only the caller that flips the flag from false to true runs flush; any other caller
        // returns.
        if (!flushing.compareAndSet(false, true)) return
        try {
            flush()
        } catch (e: Exception) {
            Log.e(TAG, "flush error", e)
        } finally {
            flushing.set(false)
        }
    }

    private fun flush() {
        if (!isNetworkAvailable()) {
            // Rows stay in the outbox while offline; the network callback or the next tick
            // retries.
            Log.d(TAG, "Offline, skip flush (pending=${outboxDao.getCount()})")
            return
        }

        val batch = outboxDao.getBatch(BATCH_SIZE)
        if (batch.isEmpty()) return

        // Without a platform device id there is no client, so the whole batch waits for a later
        // round.
        val client = buildHttpClient() ?: return

        // 1) 上传待上传的抓拍照片
        for (item in batch) {
            // Each upload result is written to its row at once, so a URL gained here is kept even
            // if the report below fails.
            ensurePhotoUploaded(client, item)
        }

        // 2) 找出可上报的记录（imgUrl 已就绪、无照片或照片文件丢失）
        val toReport = batch.filter { isReadyToReport(it) }
        if (toReport.isEmpty()) {
            Log.d(TAG, "No ready records this round (batch=${batch.size})")
            return
        }

        val reqs = toReport.map { e ->
            val comment = if (!e.faceImgUrl.isNullOrBlank()) {
                // comment is a JSON object holding the uploaded photo URL under liveFace, or null
                // when the row has no URL.
                JsonObject().apply { addProperty("liveFace", e.faceImgUrl) }.toString()
            } else null
            // Mixes entry time, userId shifted 8 bits and row id, then keeps the low 28 bits; e.g.
            // entryTime=1000, userId=1, id=5 gives 1000 xor 256 = 744, then 744 xor 5 = 749. A
            // result of 0 becomes id+1.
            val msgId = ((e.entryTime xor (e.userId shl 8) xor e.id) and 0x0FFFFFFFL)
                .let { if (it == 0L) e.id + 1 else it }
            EntryRecordReq(
                userId = e.userId,
                deviceId = e.deviceId,
                tsMillis = e.entryTime,
                msgId = msgId,
                comment = comment
            )
        }

        // All ready rows go in one call, so success or failure applies to the whole group.
        if (client.reportRecords(reqs)) {
            outboxDao.deleteByIds(toReport.map { it.id })
            Log.i(TAG, "Reported and cleared ${toReport.size} entries, remaining=${outboxDao.getCount()}")
        } else {
            // Each row gets attempts+1 and stays for the next round; rows not ready this round are
            // not touched here.
            for (e in toReport) {
                e.attempts++
                e.lastError = "report_record failed"
                outboxDao.update(e)
            }
            Log.w(TAG, "report_record failed, will retry (${toReport.size} kept)")
        }
    }

    private fun ensurePhotoUploaded(client: QingzhouHttpClient, item: QingzhouEntryOutboxEntity) {
        // Rows that already have a URL, or have no photo path, need no upload.
        if (!item.faceImgUrl.isNullOrBlank()) return
        val path = item.localPhotoPath ?: return
        val f = File(path)
        // A missing file is only marked here; isReadyToReport then lets the row be reported
        // without a photo in this same flush.
        if (!f.exists()) {
            Log.w(TAG, "Capture missing for outbox id=${item.id}: $path — will report without photo")
            item.lastError = "photo_missing"
            outboxDao.update(item)
            return
        }
        val url = client.uploadImageTmp(f)
        if (!url.isNullOrBlank()) {
            item.faceImgUrl = url
            item.lastError = null
            outboxDao.update(item)
            Log.i(TAG, "Photo uploaded for outbox id=${item.id}")
        } else {
            // The row keeps its path and has no URL, so isReadyToReport holds it back and the next
            // flush tries the upload again.
            item.attempts++
            item.lastError = "uploadimgTmp failed"
            outboxDao.update(item)
            Log.w(TAG, "Photo upload failed for outbox id=${item.id}, will retry")
        }
    }

    /**
     * 是否可上报：无本地照片 → 直接上报；有照片 → 需已有 faceImgUrl；若捕获文件丢失也放行（无照上报）
     */
    private fun isReadyToReport(item: QingzhouEntryOutboxEntity): Boolean {
        val path = item.localPhotoPath
        if (path.isNullOrBlank()) return true
        if (!item.faceImgUrl.isNullOrBlank()) return true
        // A photo whose file still exists but has no URL yet is not ready, so the row waits for a
        // successful upload.
        return !File(path).exists()  // 丢失则无照上报
    }

    // ── HTTP client ───────────────────────────────────────────

    private fun buildHttpClient(): QingzhouHttpClient? {
        // Uses the sanitized id string as is, without the numeric check done in enqueue.
        val rawDevId = connector.sanitizeDeviceId(connector.deviceId)
        if (rawDevId.isEmpty()) {
            Log.w(TAG, "Cannot flush: no platform deviceId")
            return null
        }
        val mac = ConnectorManager.getDeviceMac()
        // A new client is built for every flush from the current server URL, MAC and device id.
        return QingzhouHttpClient(connector.serverUrl, mac, rawDevId)
    }

    // ── 网络检测 ──────────────────────────────────────────────

    private fun isNetworkAvailable(): Boolean {
        return try {
            val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
                ?: return true
            val net = cm.activeNetwork ?: return false
            val cap = cm.getNetworkCapabilities(net) ?: return false
            cap.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        } catch (_: Exception) { true }
    }

    private fun registerNetworkCallback() {
        try {
            val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
                ?: return
            val cb = object : ConnectivityManager.NetworkCallback() {
                override fun onAvailable(network: Network) = onNetworkAvailable()
                // Capability changes can fire many times; each one just queues a flush, which
                // finds nothing to do when the outbox is empty.
                override fun onCapabilitiesChanged(network: Network, capabilities: NetworkCapabilities) {
                    if (capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) {
                        onNetworkAvailable()
                    }
                }
            }
            val req = NetworkRequest.Builder()
                .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                .build()
            cm.registerNetworkCallback(req, cb)
            // Stored only after registration succeeds, so unregister has nothing to undo when
            // registration failed.
            networkCallback = cb
        } catch (e: Exception) {
            Log.w(TAG, "registerNetworkCallback failed: ${e.message}")
        }
    }

    private fun unregisterNetworkCallback() {
        val cb = networkCallback ?: return
        try {
            val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
            cm?.unregisterNetworkCallback(cb)
        } catch (e: Exception) {
            Log.w(TAG, "unregisterNetworkCallback: ${e.message}")
        }
        // Cleared even when unregistering throws, so a later start() registers a fresh callback.
        networkCallback = null
    }
}
