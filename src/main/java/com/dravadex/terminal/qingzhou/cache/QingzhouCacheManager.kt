/*
 * Keeps device-side caches of users, face features, guard rules, leaves, blacklisted group ids and
 * sync logs in memory, each backed by one JSON string under a fixed key in an ACache store. init
 * reads every key from disk once. The replace methods swap a whole collection and write it back,
 * while the upsert and remove methods change single entries and write only when something changed.
 * Maps are concurrent hash maps, and the face list and blacklist set are volatile references that
 * are replaced whole, so readers get either the old or the new collection; only sync logs use a
 * lock. A new instance is empty until init runs.
 */
package com.dravadex.terminal.qingzhou.cache

import android.content.Context
import android.util.Log
import com.dravadex.terminal.qingzhou.dto.FaceFeatureCache
import com.dravadex.terminal.qingzhou.dto.GuardRuleCache
import com.dravadex.terminal.qingzhou.dto.LeaveInfoCache
import com.dravadex.terminal.qingzhou.dto.Nz
import com.dravadex.terminal.qingzhou.dto.SyncLogCache
import com.dravadex.terminal.qingzhou.dto.UserInfoCache
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.ConcurrentHashMap

/**
 * 轻舟云端设备端本地缓存管理器。
 *
 * - 启动时从 ACache（磁盘文件）加载到内存（ConcurrentHashMap + 列表）
 * - 更新后写回 ACache
 */
class QingzhouCacheManager(context: Context) {

    companion object {
        private const val TAG = "QingzhouCacheManager"

        /**
         * Entry names inside the ACache store; each collection is saved as one JSON string under
         * its key.
         */
        const val KEY_USER = "user"
        const val KEY_FACE = "face"
        const val KEY_GUARD_RULES = "guard_rules"
        const val KEY_LEAVE = "leave"
        const val KEY_SYNC_LOG = "sync_log"
        const val KEY_BLACK_LIST = "black_list"

        /**
         * The TypeTokens keep each list's element type at runtime so Gson builds the real element
         * classes instead of generic maps.
         */
        private val USER_LIST_TYPE = object : TypeToken<List<UserInfoCache>>() {}.type
        private val FACE_LIST_TYPE = object : TypeToken<List<FaceFeatureCache>>() {}.type
        private val RULE_LIST_TYPE = object : TypeToken<List<GuardRuleCache>>() {}.type
        private val LEAVE_LIST_TYPE = object : TypeToken<List<LeaveInfoCache>>() {}.type
        private val LONG_LIST_TYPE = object : TypeToken<List<Long>>() {}.type
        private val SYNC_LOG_LIST_TYPE = object : TypeToken<List<SyncLogCache>>() {}.type

        /** 最多保留 20 条同步日志 */
        private const val MAX_SYNC_LOGS = 20
    }

    private val aCache: ACache = ACache.get(context, "qingzhou_cache")
    private val gson = Gson()
    /**
     * Keyed by user id, so when ids repeat the last user in a list wins.
     */
    private val users = ConcurrentHashMap<Long, UserInfoCache>()
    /**
     * Keyed by schoolPeroidId; when several rules share a period id, only the last is kept.
     */
    private val rules = ConcurrentHashMap<Int, GuardRuleCache>()
    private val leaves = ConcurrentHashMap<Long, LeaveInfoCache>()

    /**
     * The list is never changed in place: every change builds a new list and swaps the reference,
     * so a list a caller already holds stays stable.
     */
    @Volatile
    private var faceCache: List<FaceFeatureCache> = emptyList()

    @Volatile
    private var blacklistGroupIds: Set<Long> = emptySet()

    private val syncLogsLock = Any()
    /**
     * Ordered newest first and capped at MAX_SYNC_LOGS; read or changed only inside syncLogsLock.
     */
    private val syncLogs = mutableListOf<SyncLogCache>()

    // ==================== Init ====================

    fun init() {
        // The loaders are independent, so a bad entry for one key only logs an error and leaves
        // that collection empty.
        val t0 = System.currentTimeMillis()
        loadUsers()
        loadFaces()
        loadRules()
        loadLeaves()
        loadBlacklist()
        loadSyncLogs()
        Log.i(TAG, "Cache loaded in ${System.currentTimeMillis() - t0}ms: " +
                "users=${users.size}, faces=${faceCache.size}, rules=${rules.size}, " +
                "leaves=${leaves.size}, blacklistGroups=${blacklistGroupIds.size}")
    }

    // ==================== Users ====================

    private fun loadUsers() {
        val json = aCache.getAsString(KEY_USER)
        // A missing or empty entry leaves the map as it is; if parsing throws, clear is never
        // reached and the map is also kept.
        if (!json.isNullOrEmpty()) {
            try {
                val list = gson.fromJson<List<UserInfoCache>>(json, USER_LIST_TYPE)
                users.clear()
                list.forEach { user -> users[user.id] = sanitizeUser(user) }
            } catch (e: Exception) {
                Log.e(TAG, "Failed to parse user cache", e)
            }
        }
    }

    /**
     * Unlike upsertUsers, this keeps users whose id is zero or negative.
     */
    fun replaceUsers(list: List<UserInfoCache>) {
        users.clear()
        list.forEach { user -> users[user.id] = sanitizeUser(user) }
        // Saves the sanitized, de-duplicated map values rather than the input, so disk matches
        // memory.
        aCache.put(KEY_USER, gson.toJson(users.values.toList()))
    }

    fun getUser(userId: Long): UserInfoCache? = users[userId]
    /**
     * A snapshot copy whose order follows the hash map, not insertion.
     */
    fun getAllUsers(): List<UserInfoCache> = users.values.toList()
    fun userCount(): Int = users.size

    /**
     * 获取所有本地用户 ID 集合
     */
    fun getUserIds(): Set<Long> = users.keys.toSet()

    // ==================== Faces ====================

    private fun loadFaces() {
        val json = aCache.getAsString(KEY_FACE)
        if (!json.isNullOrEmpty()) {
            try {
                // Gson returns null for the JSON text null, which becomes an empty list here.
                faceCache = gson.fromJson<List<FaceFeatureCache>>(json, FACE_LIST_TYPE) ?: emptyList()
            } catch (e: Exception) {
                Log.e(TAG, "Failed to parse face cache", e)
            }
        }
    }

    fun replaceFaces(list: List<FaceFeatureCache>) {
        // Keeps the caller's list reference itself as the cache.
        faceCache = list
        aCache.put(KEY_FACE, gson.toJson(list))
    }

    fun getFaces(): List<FaceFeatureCache> = faceCache
    fun faceCount(): Int = faceCache.size

    // ==================== Rules ====================

    private fun loadRules() {
        val json = aCache.getAsString(KEY_GUARD_RULES)
        if (!json.isNullOrEmpty()) {
            try {
                val list = gson.fromJson<List<GuardRuleCache>>(json, RULE_LIST_TYPE)
                rules.clear()
                list.forEach { rule -> rules[rule.schoolPeroidId] = rule }
            } catch (e: Exception) {
                Log.e(TAG, "Failed to parse rule cache", e)
            }
        }
    }

    fun replaceRules(list: List<GuardRuleCache>) {
        rules.clear()
        list.forEach { rule -> rules[rule.schoolPeroidId] = rule }
        // Writes the raw input, duplicates included; on reload the last duplicate wins again, so
        // memory comes out the same.
        aCache.put(KEY_GUARD_RULES, gson.toJson(list))
    }

    fun getAllRules(): List<GuardRuleCache> = rules.values.toList()
    fun ruleCount(): Int = rules.size

    // ==================== Leaves ====================

    private fun loadLeaves() {
        val json = aCache.getAsString(KEY_LEAVE)
        if (!json.isNullOrEmpty()) {
            try {
                val list = gson.fromJson<List<LeaveInfoCache>>(json, LEAVE_LIST_TYPE)
                leaves.clear()
                list.forEach { leave -> leaves[leave.id] = leave }
            } catch (e: Exception) {
                Log.e(TAG, "Failed to parse leave cache", e)
            }
        }
    }

    fun replaceLeaves(list: List<LeaveInfoCache>) {
        leaves.clear()
        list.forEach { leave -> leaves[leave.id] = leave }
        aCache.put(KEY_LEAVE, gson.toJson(list))
    }

    fun getAllLeaves(): List<LeaveInfoCache> = leaves.values.toList()
    fun leaveCount(): Int = leaves.size

    /**
     * True only if the user has an approved leave whose window covers nowMillis; a leave whose
     * times fail to parse never counts.
     */
    fun isOnLeave(userId: Long, nowMillis: Long): Boolean {
        return leaves.values.any { leave ->
            leave.leaveerId == userId &&
                    leave.leaveState == LeaveInfoCache.APPROVED &&
                    isActive(leave, nowMillis)
        }
    }

    fun getActiveLeaves(nowMillis: Long): List<LeaveInfoCache> {
        return leaves.values.filter { leave ->
            leave.leaveState == LeaveInfoCache.APPROVED && isActive(leave, nowMillis)
        }
    }

    private fun isActive(leave: LeaveInfoCache, nowMillis: Long): Boolean {
        val start = parseIso8601(leave.startTime) ?: return false
        val end = parseIso8601(leave.endTime) ?: return false
        // Both ends count: with start 08:00:00 and end 12:00:00, a nowMillis of exactly 12:00:00
        // is active.
        return nowMillis in start..end
    }

    /**
     * A new SimpleDateFormat is made on each call because the class is not thread-safe. The first
     * pattern reads the text as UTC. DateFormat.parse ignores trailing text, so a
     * fractional-seconds or zone suffix is dropped and the value is still taken as UTC.
     */
    private fun parseIso8601(iso: String): Long? {
        return try {
            val sdf = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US).apply {
                timeZone = TimeZone.getTimeZone("UTC")
            }
            sdf.parse(iso)?.time
        } catch (e: Exception) {
            try {
                // This fallback, for a space instead of T, uses the device's default time zone,
                // not UTC, so the two shapes of the same text can differ by the zone offset.
                val sdf = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
                sdf.parse(iso)?.time
            } catch (ignored: Exception) {
                null
            }
        }
    }

    // ==================== Blacklist ====================

    private fun loadBlacklist() {
        val json = aCache.getAsString(KEY_BLACK_LIST)
        if (!json.isNullOrEmpty()) {
            try {
                val ids = gson.fromJson<List<Long>>(json, LONG_LIST_TYPE)
                // Turning the list into a set removes duplicate group ids.
                blacklistGroupIds = ids.toSet()
            } catch (e: Exception) {
                Log.e(TAG, "Failed to parse blacklist cache", e)
            }
        }
    }

    fun replaceBlacklist(ids: List<Long>) {
        blacklistGroupIds = ids.toSet()
        aCache.put(KEY_BLACK_LIST, gson.toJson(ids))
    }

    fun isBlacklisted(user: UserInfoCache): Boolean {
        // With no blacklisted groups the user's groups are not read at all.
        if (blacklistGroupIds.isEmpty()) return false
        val groups = Nz.list(user.groups)
        return groups.any { blacklistGroupIds.contains(it.id) }
    }

    fun getBlacklistGroupIds(): Set<Long> = blacklistGroupIds
    fun blacklistGroupCount(): Int = blacklistGroupIds.size

    // ==================== Sync Logs ====================

    private fun loadSyncLogs() {
        val json = aCache.getAsString(KEY_SYNC_LOG)
        if (!json.isNullOrEmpty()) {
            try {
                val list = gson.fromJson<List<SyncLogCache>>(json, SYNC_LOG_LIST_TYPE) ?: emptyList()
                synchronized(syncLogsLock) {
                    syncLogs.clear()
                    // The stored list is newest first, so take keeps the newest MAX_SYNC_LOGS
                    // entries.
                    syncLogs.addAll(list.take(MAX_SYNC_LOGS))
                }
            } catch (e: Exception) {
                Log.e(TAG, "Failed to parse sync log cache", e)
            }
        }
    }

    fun appendSyncLog(log: SyncLogCache) {
        synchronized(syncLogsLock) {
            // Inserting at index 0 keeps newest first; with 20 logs, adding one makes 21 and the
            // loop removes the one at index 20, the oldest.
            syncLogs.add(0, log)
            while (syncLogs.size > MAX_SYNC_LOGS) {
                syncLogs.removeAt(syncLogs.lastIndex)
            }
            // Written inside the lock so two appends cannot save lists in the wrong order.
            aCache.put(KEY_SYNC_LOG, gson.toJson(syncLogs))
        }
    }

    fun getRecentSyncLogs(limit: Int = 5): List<SyncLogCache> {
        synchronized(syncLogsLock) {
            // take returns a new list, so later appends do not show in it; a limit above the size
            // returns all logs, and a negative limit throws IllegalArgumentException.
            return syncLogs.take(limit)
        }
    }

    // ==================== Partial Updates ====================

    fun upsertUser(user: UserInfoCache) {
        upsertUsers(listOf(user))
    }

    /**
     * Each user is sanitized before the id check. Ids of zero or below are skipped, and the batch
     * is written to disk once at most.
     */
    fun upsertUsers(list: List<UserInfoCache>) {
        var changed = false
        list.forEach { user ->
            val safe = sanitizeUser(user)
            if (safe.id <= 0L) {
                return@forEach
            }
            users[safe.id] = safe
            changed = true
        }
        if (changed) {
            persistUsers()
        }
    }

    fun removeUser(userId: Long) {
        // Disk is written only if the id was present.
        if (users.remove(userId) != null) {
            persistUsers()
        }
    }

    fun replaceFacesForUser(userId: Long, faces: List<FaceFeatureCache>) {
        // Drops all of this user's faces, then appends the new ones; an empty list removes them
        // but still writes to disk.
        faceCache = faceCache.filterNot { it.userId == userId } + faces
        persistFaces()
    }

    fun removeFacesForUser(userId: Long) {
        val next = faceCache.filterNot { it.userId == userId }
        // Comparing sizes finds whether anything was removed, so no unchanged list is written.
        if (next.size != faceCache.size) {
            faceCache = next
            persistFaces()
        }
    }

    fun getFacesByUserId(userId: Long): List<FaceFeatureCache> {
        return faceCache.filter { it.userId == userId }
    }

    private fun persistUsers() {
        aCache.put(KEY_USER, gson.toJson(users.values.toList()))
    }

    private fun persistFaces() {
        aCache.put(KEY_FACE, gson.toJson(faceCache))
    }

    private fun sanitizeUser(user: UserInfoCache): UserInfoCache {
        // copy gives a new object, and every string and list field is passed through Nz before it
        // enters the cache or the disk.
        return user.copy(
            name = Nz.s(user.name),
            schoolCardNum = Nz.s(user.schoolCardNum),
            studentOrTeacherCode = Nz.s(user.studentOrTeacherCode),
            avatarUrl = Nz.s(user.avatarUrl),
            telephone = Nz.s(user.telephone),
            depts = Nz.list(user.depts),
            roles = Nz.list(user.roles),
            groups = Nz.list(user.groups),
            deviceIds = Nz.list(user.deviceIds)
        )
    }

    // ==================== Users by Group ====================

    fun getUsersByGroupId(groupId: Long): List<UserInfoCache> {
        // Scans every cached user on each call.
        return users.values.filter { user ->
            Nz.list(user.groups).any { it.id == groupId }
        }
    }

    /**
     * Matches against the ids passed in, not the stored blacklist. List.contains is linear, so the
     * cost grows with users times groups times ids.
     */
    fun getUsersAffectedByBlacklist(groupIds: List<Long>): List<UserInfoCache> {
        return users.values.filter { user ->
            Nz.list(user.groups).any { groupIds.contains(it.id) }
        }
    }

    // ==================== Clear ====================

    fun clearAll() {
        // 清内存
        users.clear()
        // Memory is cleared first, so a disk failure below still leaves the in-memory caches
        // empty.
        rules.clear()
        leaves.clear()
        faceCache = emptyList()
        blacklistGroupIds = emptySet()
        // The lock keeps an append from running in the middle of the clear.
        synchronized(syncLogsLock) { syncLogs.clear() }
        // 清磁盘
        try {
            aCache.clear()
        } catch (e: Exception) {
            Log.e(TAG, "Failed to clear ACache disk", e)
        }
        Log.i(TAG, "Qingzhou cache cleared (memory + disk)")
    }
}
