/*
 * Tracks a state record for each message id in an access-ordered map capped at 1000 entries and
 * mirrors the whole map to a JSON file after every change. The file is read once at construction,
 * and all map access happens under one lock. shouldSkip reads a record, and it downgrades a
 * PROCESSING record older than ten minutes to FAILED. mark records a new state and rewrites the
 * file.
 */
package com.dravadex.terminal.qingzhou.mqtt

import android.util.Log
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.io.File

/**
 * MQTT message status store, persisted to a local file.
 * Prevents duplicate consumption and recovers abnormally interrupted messages.
 */
class MqttMessageStore(private val file: File) {

    enum class State { PROCESSING, SUCCESS, FAILED }

    /**
     * The state is kept as a String, so a name loaded from the file that matches no enum constant
     * still loads, and get then returns null for it.
     */
    data class Record(
        val id: String,
        val state: String,
        val topic: String,
        val at: Long,
        val error: String? = null
    )

    private val gson = Gson()
    private val lock = Any()
    /**
     * With accessOrder set to true, every get moves the entry to the tail, so reads also change
     * the map and must hold the lock. Once the size exceeds MAX, the least recently accessed
     * record is dropped, so inserting a 1001st id evicts one record.
     */
    private val map = object : LinkedHashMap<String, Record>(MAX, 0.75f, true) {
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, Record>?) = size > MAX
    }

    /**
     * This init must stay after the property declarations because load uses gson, lock and map.
     */
    init { load() }

    fun get(id: String): State? {
        val s = synchronized(lock) {
            map[id]
        } ?: return null
        return try {
            State.valueOf(s.state)
        } catch (_: Exception) {
            null
        }
    }

    /** Return true if this message should be skipped (already processed or processing within timeout) */
    fun shouldSkip(id: String): Boolean {
        // Blank ids are never skipped, and mark ignores them, so they are never tracked.
        if (id.isBlank()) return false
        synchronized(lock) {
            val rec = map[id] ?: return false
            // SUCCESS always skips. FAILED, or any unknown state, never skips, so the message can
            // be handled again.
            return when (rec.state) {
                State.SUCCESS.name -> true
                State.PROCESSING.name -> {
                    // 600_000 ms is ten minutes. A record marked PROCESSING at time t and checked
                    // at t plus eleven minutes is stale, so it becomes FAILED and false is
                    // returned.
                    val stale = System.currentTimeMillis() - rec.at > 600_000
                    if (stale) { // Time-out, treat as failure and downgrade
                        map[id] = rec.copy(state = State.FAILED.name, at = System.currentTimeMillis())
                        persistLocked()
                    }
                    !stale
                }
                else -> false
            }
        }
    }

    fun mark(id: String, state: State, topic: String, error: String? = null) {
        if (id.isBlank()) return
        synchronized(lock) {
            // Any earlier record for this id is replaced, with the current time as its timestamp.
            map[id] = Record(id, state.name, topic, System.currentTimeMillis(), error)
            persistLocked()
        }
    }

    private fun load() {
        if (!file.exists()) return
        try {
            val type = object : TypeToken<List<Record>>() {}.type
            // A file whose JSON reads as null leaves the map empty.
            val list: List<Record> = gson.fromJson(file.readText(), type) ?: return
            synchronized(lock) {
                // For duplicate ids the later entry wins, and removeEldestEntry trims anything
                // beyond MAX during the load.
                map.clear()
                list.forEach { r ->
                    if (r.id.isBlank()) return@forEach
                    // Abnormal crash: messages still in PROCESSING are marked FAILED during recovery
                    val rec = if (r.state == State.PROCESSING.name) {
                        // A recovered record keeps its original timestamp. The downgrade reaches
                        // the file only at the next persist.
                        r.copy(state = State.FAILED.name, error = r.error ?: "interrupted")
                    } else r
                    map[rec.id] = rec
                }
            }
        } catch (e: Exception) {
            Log.w(TAG, "load failed: ${e.message}")
        }
    }

    /**
     * The caller must hold the lock, since this iterates the map. Write errors are only logged, so
     * memory can run ahead of the file.
     */
    private fun persistLocked() {
        try {
            file.parentFile?.mkdirs()
            // Values are written in access order, so reloading the file restores the eviction
            // order.
            file.writeText(gson.toJson(map.values.toList()))
        } catch (e: Exception) {
            Log.w(TAG, "persist failed: ${e.message}")
        }
    }

    companion object {
        private const val TAG = "MqttMessageStore"
        private const val MAX = 1000
    }
}
