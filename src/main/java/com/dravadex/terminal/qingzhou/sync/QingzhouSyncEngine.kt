/*
 * Pulls a school's people, face features, access rules, leave records and blacklist group IDs from
 * the cloud client and writes each set into the cache manager. It also mirrors people, departments
 * and face photos into the local Room database and the recognition engine. The public entry points
 * hand work to one background thread, and an AtomicBoolean lets only one full or leave-only sync
 * run at a time; a second request gets an immediate failure callback. Inside the connector's data
 * lock, a full sync runs its stages in a fixed order, each in its own try block, so a failed stage
 * only adds to the error list and the later stages still run. Face registration reads the faces
 * cached by the earlier face stage, and the consistency check reads the user IDs cached by the
 * user stage, so that order matters.
 */
package com.dravadex.terminal.qingzhou.sync

import android.graphics.Bitmap
import android.os.SystemClock
import android.util.Log
import com.dravadex.terminal.data.AppDatabase
import com.dravadex.terminal.data.entity.DepartmentEntity
import com.dravadex.terminal.data.entity.PersonDepartmentCrossRef
import com.dravadex.terminal.data.entity.PersonEntity
import com.dravadex.terminal.faceengine.RecognitionController
import com.dravadex.terminal.qingzhou.QingzhouConnector
import com.dravadex.terminal.qingzhou.cache.QingzhouCacheManager
import com.dravadex.terminal.qingzhou.dto.FaceFeatureCache
import com.dravadex.terminal.qingzhou.dto.GuardRuleCache
import com.dravadex.terminal.qingzhou.dto.LeaveInfoCache
import com.dravadex.terminal.qingzhou.dto.SyncLogCache
import com.dravadex.terminal.qingzhou.dto.UserInfoCache
import com.dravadex.terminal.webadmin.ConfigHelper
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.io.File
import java.io.FileOutputStream
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.runBlocking

/**
 * 通用同步引擎 — 从云端拉取数据并写入本地缓存。
 * 支持全量同步和手动同步。
 */
class QingzhouSyncEngine(
    private val connector: QingzhouConnector,
    private val httpClient: QingzhouHttpClient,
    private val configHelper: ConfigHelper
) {

    /**
     * One Gson instance is shared by every parse step; each step builds a TypeToken because a
     * plain List class loses its element type at runtime.
     */
    private val gson = Gson()
    /**
     * With a single worker thread, accepted sync jobs run one after another and never overlap.
     */
    private val syncExecutor: ExecutorService = Executors.newSingleThreadExecutor()
    /**
     * Set from the moment a sync is accepted until its finally block clears it; full and
     * leave-only syncs share it, so either one blocks the other.
     */
    private val syncing = AtomicBoolean(false)

    /**
     * onSyncStart, onSyncProgress and normal completion are called on the sync worker thread,
     * while a rejected request gets onSyncComplete on the caller's thread, so UI work in an
     * implementation needs its own thread switch.
     */
    interface SyncCallback {
        fun onSyncComplete(success: Boolean, summary: String)
        fun onSyncProgress(stage: String, message: String)
        fun onSyncStart()
    }

    /**
     * 全量同步：在后台线程拉取所有数据并写入缓存。
     */
    fun startFullSync(callback: SyncCallback? = null, syncType: String = "全量同步") {
        val t0 = SystemClock.elapsedRealtime()
        Log.i("StartupTrace", "[${SystemClock.elapsedRealtime() - t0}ms] QingzhouSyncEngine.startFullSync() called")
        // getAndSet checks and claims the flag in one atomic step, so two racing callers cannot
        // both start; the loser gets onSyncComplete(false) and nothing is queued.
        if (syncing.getAndSet(true)) {
            Log.w(TAG, "Sync already in progress, skipping")
            callback?.onSyncComplete(false, "同步已在进行中")
            return
        }
        syncExecutor.execute {
            try {
                callback?.onSyncStart()
                // The data lock is held across every stage, so other code that takes the same lock
                // waits until the whole sync ends.
                connector.withDataLock { performFullSync(callback, syncType) }
            } catch (e: Exception) {
                // Only exceptions that escape performFullSync arrive here; each stage catches its
                // own failures, so this path mostly covers the callback or the final bookkeeping
                // throwing.
                Log.e(TAG, "Full sync failed", e)
                // The failure entry carries all-zero counts, because the counts gathered inside
                // performFullSync are not visible here.
                recordSyncLog(syncType, "fail", 0, 0, 0, 0, 0, e.message ?: "同步失败")
                callback?.onSyncComplete(false, "同步失败: ${e.message}")
            } finally {
                // Runs even when a callback throws, so a bad callback cannot block every later
                // sync.
                syncing.set(false)
            }
        }
    }

    /**
     * Each failed stage adds a "label: message" entry and sets hasError. For example, if only the
     * leave stage throws, its count stays 0, the log status is "partial" and onSyncComplete
     * receives false together with the summary.
     */
    private fun performFullSync(callback: SyncCallback?, syncType: String) {
        val t0 = SystemClock.elapsedRealtime()
        Log.i("StartupTrace", "[${SystemClock.elapsedRealtime() - t0}ms] performFullSync() begin")
        val schoolIdStr = configHelper.getString(QingzhouConnector.KEY_SCHOOL_ID, "")
        // A blank or non-numeric setting such as "" or "12a" becomes null and ends the sync before
        // any network call, with a "fail" log entry.
        val schoolId = schoolIdStr.toIntOrNull()
        if (schoolId == null) {
            Log.e(TAG, "School ID not configured")
            recordSyncLog(syncType, "fail", 0, 0, 0, 0, 0, "未配置学校 ID")
            callback?.onSyncComplete(false, "未配置学校 ID")
            return
        }

        // No sync log entry is written on this path, since recordSyncLog reaches the log through
        // this same missing cache manager.
        val cache = connector.getCacheManager() ?: run {
            callback?.onSyncComplete(false, "缓存未初始化")
            return
        }

        // A counter stays 0 when its stage throws or returns early, and the summary shows that 0.
        var userCount = 0
        var faceCount = 0
        var faceRegisteredCount = 0
        var ruleCount = 0
        var leaveCount = 0
        var blacklistCount = 0
        var hasError = false
        val errors = mutableListOf<String>()

        // 1. 拉取人员数据
        try {
            callback?.onSyncProgress("users", "正在同步人员数据...")
            Log.i("StartupTrace", "[${SystemClock.elapsedRealtime() - t0}ms] syncUsers start")
            userCount = syncUsers(schoolId, cache)
            Log.i("StartupTrace", "[${SystemClock.elapsedRealtime() - t0}ms] syncUsers done, count=$userCount")
        } catch (e: Exception) {
            Log.e(TAG, "User sync failed", e)
            Log.i("StartupTrace", "[${SystemClock.elapsedRealtime() - t0}ms] syncUsers FAILED: ${e.message}")
            errors.add("人员: ${e.message}")
            hasError = true
        }

        // 2. 拉取人脸数据
        try {
            callback?.onSyncProgress("faces", "正在同步人脸数据...")
            Log.i("StartupTrace", "[${SystemClock.elapsedRealtime() - t0}ms] syncFaces start")
            faceCount = syncFaces(schoolId, cache)
            Log.i("StartupTrace", "[${SystemClock.elapsedRealtime() - t0}ms] syncFaces done, count=$faceCount")
        } catch (e: Exception) {
            Log.e(TAG, "Face sync failed", e)
            Log.i("StartupTrace", "[${SystemClock.elapsedRealtime() - t0}ms] syncFaces FAILED: ${e.message}")
            errors.add("人脸: ${e.message}")
            hasError = true
        }

        // 3. 下载人脸图片并注册到引擎缓存
        try {
            callback?.onSyncProgress("face_registration", "正在下载并注册人脸...")
            Log.i("StartupTrace", "[${SystemClock.elapsedRealtime() - t0}ms] syncFaceRegistration start")
            // Reads the cache, not the fresh response. If the face stage above threw, registration
            // works from whatever face list the cache already held.
            faceRegisteredCount = syncFaceRegistration(cache)
            Log.i("StartupTrace", "[${SystemClock.elapsedRealtime() - t0}ms] syncFaceRegistration done, registered=$faceRegisteredCount")
        } catch (e: Exception) {
            Log.e(TAG, "Face registration failed", e)
            Log.i("StartupTrace", "[${SystemClock.elapsedRealtime() - t0}ms] syncFaceRegistration FAILED: ${e.message}")
            errors.add("人脸注册: ${e.message}")
            hasError = true
        }

        // 4. 拉取门禁规则
        try {
            callback?.onSyncProgress("rules", "正在同步门禁规则...")
            Log.i("StartupTrace", "[${SystemClock.elapsedRealtime() - t0}ms] syncRules start")
            // Rules, leaves and blacklist do not depend on earlier stages; a failure in one does
            // not keep the others from running.
            ruleCount = syncRules(schoolId, cache)
            Log.i("StartupTrace", "[${SystemClock.elapsedRealtime() - t0}ms] syncRules done, count=$ruleCount")
        } catch (e: Exception) {
            Log.e(TAG, "Rule sync failed", e)
            Log.i("StartupTrace", "[${SystemClock.elapsedRealtime() - t0}ms] syncRules FAILED: ${e.message}")
            errors.add("规则: ${e.message}")
            hasError = true
        }

        // 5. 拉取请假数据
        try {
            callback?.onSyncProgress("leaves", "正在同步请假记录...")
            Log.i("StartupTrace", "[${SystemClock.elapsedRealtime() - t0}ms] syncLeaves start")
            leaveCount = syncLeaves(schoolId, cache)
            Log.i("StartupTrace", "[${SystemClock.elapsedRealtime() - t0}ms] syncLeaves done, count=$leaveCount")
        } catch (e: Exception) {
            Log.e(TAG, "Leave sync failed", e)
            Log.i("StartupTrace", "[${SystemClock.elapsedRealtime() - t0}ms] syncLeaves FAILED: ${e.message}")
            errors.add("请假: ${e.message}")
            hasError = true
        }

        // 6. 拉取黑名单
        try {
            callback?.onSyncProgress("blacklist", "正在同步黑名单...")
            Log.i("StartupTrace", "[${SystemClock.elapsedRealtime() - t0}ms] syncBlacklist start")
            blacklistCount = syncBlacklist(schoolId, cache)
            Log.i("StartupTrace", "[${SystemClock.elapsedRealtime() - t0}ms] syncBlacklist done, count=$blacklistCount")
        } catch (e: Exception) {
            Log.e(TAG, "Blacklist sync failed", e)
            Log.i("StartupTrace", "[${SystemClock.elapsedRealtime() - t0}ms] syncBlacklist FAILED: ${e.message}")
            errors.add("黑名单: ${e.message}")
            hasError = true
        }

        // 7. 数据一致性校验：对比已注册人员与云端白名单，删除孤立数据
        try {
            // Unlike the other stages, a failure here adds to the error text but does not set
            // hasError, so the status can still be "success" with an error message attached.
            callback?.onSyncProgress("consistency", "正在进行数据一致性校验...")
            Log.i("StartupTrace", "[${SystemClock.elapsedRealtime() - t0}ms] performConsistencyCheck start")
            performConsistencyCheck(cache)
            Log.i("StartupTrace", "[${SystemClock.elapsedRealtime() - t0}ms] performConsistencyCheck done")
        } catch (e: Exception) {
            Log.e(TAG, "Consistency check failed", e)
            Log.i("StartupTrace", "[${SystemClock.elapsedRealtime() - t0}ms] performConsistencyCheck FAILED: ${e.message}")
            errors.add("一致性校验: ${e.message}")
        }

        // 完成
        connector.updateLastSyncTime()
        connector.markReady()

        // For example, 120 users, 118 faces, 3 newly registered faces, 4 rules, 2 leaves and 1
        // blacklist group give "人员:120 人脸:118 注册:3 规则:4 请假:2 黑名单:1".
        val summary = "人员:$userCount 人脸:$faceCount 注册:$faceRegisteredCount 规则:$ruleCount 请假:$leaveCount 黑名单:$blacklistCount"
        val status = if (hasError) "partial" else "success"
        // The log entry has no field for the registration count, so only the summary carries it;
        // when errors is empty, the joined message is an empty string.
        recordSyncLog(syncType, status, userCount, faceCount, ruleCount, leaveCount, blacklistCount, errors.joinToString("; "))
        callback?.onSyncComplete(!hasError, summary)
        Log.i(TAG, "Full sync completed: $summary")
        Log.i("StartupTrace", "[${SystemClock.elapsedRealtime() - t0}ms] performFullSync() end, $summary")
    }

    /**
     * Any failure while appending is logged as a warning and swallowed, so writing the log can
     * never fail a sync; with no cache manager, nothing is written.
     */
    private fun recordSyncLog(
        syncType: String,
        status: String,
        userCount: Int,
        faceCount: Int,
        ruleCount: Int,
        leaveCount: Int,
        blacklistCount: Int,
        errorMessage: String = ""
    ) {
        try {
            connector.getCacheManager()?.appendSyncLog(
                SyncLogCache(
                    System.currentTimeMillis(), syncType, status, userCount,
                    faceCount, ruleCount, leaveCount, blacklistCount, errorMessage
                )
            )
        } catch (e: Exception) {
            Log.w(TAG, "Failed to write sync log: ${e.message}")
        }
    }

    /**
     * A non-success response throws, which marks the stage failed. Null or empty data returns 0
     * without touching the cache or the database, so the cached users and local persons stay as
     * they were.
     */
    private fun syncUsers(schoolId: Int, cache: QingzhouCacheManager): Int {
        val resp = httpClient.getUserInfos(schoolId)
        if (!resp.isSuccess) throw Exception("getUserInfos API 错误: code=${resp.code}, msg=${resp.msg}")
        if (resp.data.isNullOrEmpty()) {
            Log.w(TAG, "getUserInfos returned empty data")
            return 0
        }
        val type = object : TypeToken<List<UserInfoCache>>() {}.type
        val users: List<UserInfoCache> = gson.fromJson(resp.data, type)
        cache.replaceUsers(users)

        // 同步云端人员数据到 FaceEngine 端的 PersonEntity
        val context = connector.getContext()!!
        // The context lookup just above throws on null, which fails the user stage after
        // cache.replaceUsers has already run.
        val appDb = AppDatabase.getInstance(context)
        syncPersonsToFaceEngine(users, appDb)

        return users.size
    }

    /**
     * 将云端人员数据同步到 FaceEngine 端的 PersonEntity。
     * 新增云端有但本地没有的人员，移除云端没有但本地有的人员的人脸，更新信息有变化的人员。
     */
    private fun syncPersonsToFaceEngine(cloudUsers: List<UserInfoCache>, appDb: AppDatabase) {
        // When the controller is null, every engine call below is skipped through the safe calls,
        // but database inserts and updates still happen.
        val rc = RecognitionController.getFromApp()
        // Cloud IDs are compared as strings against PersonEntity.personId; for example, cloud id
        // 1024 matches a local personId of "1024".
        val cloudUserIds = cloudUsers.map { it.id.toString() }.toSet()

        // 获取本地所有人员
        val localPersons = appDb.personDao().getAll()
        val localPersonIds = localPersons.map { it.personId }.toSet()

        // 新增：云端有但本地没有的人员
        val toAdd = cloudUsers.filter { user ->
            user.id.toString() !in localPersonIds
        }
        // The value returned by insert is used as the key for the cross-ref rows, which link to
        // the local row and not to the cloud id.
        for (user in toAdd) {
            val person = PersonEntity().apply {
                personId = user.id.toString()
                name = user.name
                employeeNo = user.studentOrTeacherCode
                userType = "normal" // 下载到本地即为普通用户
                phone = user.telephone
                createdAt = System.currentTimeMillis()
                updatedAt = System.currentTimeMillis()
            }
            val dbId = appDb.personDao().insert(person)
            // 创建 person_department 关系
            syncPersonDepartments(user, dbId, appDb)
            Log.d(TAG, "Created PersonEntity: ${user.name}(${user.id})")
        }

        // 删除：本地有但云端没有的人员（管理员和 p_ 前缀的本地人员除外，与一致性校验相同）
        val toRemove = localPersons.filter { person ->
            person.personId !in cloudUserIds && person.userType != "admin" && !person.personId.startsWith("p_")
        }
        // Removed persons keep their PersonEntity row; only the cached entry and face record go.
        for (person in toRemove) {
            // The consistency check later runs the same removal again for these people, using the
            // cached ID list.
            Log.d(TAG, "Removing person not in cloud: ${person.name}(${person.personId})")
            // 从内存缓存中移除
            rc?.removePersonFromCache(person.personId)
            // 删除人脸记录
            rc?.deleteFace(person.personId)
        }

        // 更新：已存在且人员信息有变化的人员
        for (user in cloudUsers) {
            // People added above are not in localPersons, so this loop skips them; their
            // departments were already set when they were inserted.
            val localPerson = localPersons.find { it.personId == user.id.toString() }
            if (localPerson != null) {
                var changed = false
                if (localPerson.name != user.name) {
                    localPerson.name = user.name
                    changed = true
                }
                if (localPerson.employeeNo != user.studentOrTeacherCode) {
                    localPerson.employeeNo = user.studentOrTeacherCode
                    changed = true
                }
                // Phone is only overwritten with a non-empty cloud value, so a blank cloud phone
                // keeps the local one, while name and employeeNo are copied even when blank.
                if (localPerson.phone != user.telephone && user.telephone.isNotEmpty()) {
                    localPerson.phone = user.telephone
                    changed = true
                }
                if (changed) {
                    localPerson.updatedAt = System.currentTimeMillis()
                    // The database row is updated first and the engine cache is refreshed after
                    // it, so the refresh can read the new values.
                    appDb.personDao().update(localPerson)
                    // 刷新该人员在引擎内存缓存中的数据
                    rc?.refreshPersonInCache(localPerson.personId)
                    Log.d(TAG, "Updated person: ${localPerson.name}(${localPerson.personId})")
                }
                // 同步部门关系
                syncPersonDepartments(user, localPerson.id, appDb)
            }
        }

        Log.i(TAG, "FaceEngine sync: add=${toAdd.size}, remove=${toRemove.size}")
    }

    /**
     * 同步人员的部门关系。
     * 删除旧关系，重建新关系。
     */
    private fun syncPersonDepartments(user: UserInfoCache, personDbId: Long, appDb: AppDatabase) {
        // 删除旧关系
        appDb.personDepartmentDao().deleteByPersonId(personDbId)

        // Old links are deleted before this check, so a user whose cloud dept list is empty ends
        // up with no department links at all.
        if (user.depts.isEmpty()) return

        val now = System.currentTimeMillis()
        // 确保部门存在并建立关系
        for (dept in user.depts) {
            // The "qz_" prefix keeps cloud department IDs apart from other deptId values; cloud
            // dept 7 is stored as "qz_7".
            val deptKey = "qz_${dept.id}"
            val existingDept = appDb.departmentDao().getByDeptId(deptKey)
            // An existing department is reused by its row id and renamed only when the cloud name
            // differs; otherwise a new row is inserted and its returned id is used.
            val deptDbId = if (existingDept != null) {
                if (existingDept.name != dept.name) {
                    existingDept.name = dept.name
                    appDb.departmentDao().update(existingDept)
                }
                existingDept.id
            } else {
                val newDept = DepartmentEntity().apply {
                    this.deptId = deptKey
                    this.name = dept.name
                    createdAt = now
                }
                appDb.departmentDao().insert(newDept)
            }
            // 建立关系
            appDb.personDepartmentDao().insert(PersonDepartmentCrossRef().apply {
                personId = personDbId
                departmentId = deptDbId
            })
        }
    }

    /**
     * 下载人脸图片并注册到本地人脸识别引擎。
     * 同时更新 PersonEntity 的 photoPath 字段。
     */
    private fun syncFaceRegistration(cache: QingzhouCacheManager): Int {
        // A missing context, a missing controller or an uninitialized engine returns 0 without
        // error, so the stage still counts as successful.
        val context = connector.getContext() ?: return 0
        val appDb = AppDatabase.getInstance(context)
        val rc = RecognitionController.getFromApp() ?: return 0
        if (!rc.isInitialized) return 0

        val faces = cache.getFaces()
        var registered = 0
        var skipped = 0

        for (face in faces) {
            // Faces with no image URL are skipped entirely and are not counted as skipped.
            if (face.userFaceImg.isNullOrBlank()) continue

            try {
                // 查找本地人员（按 personId 匹配）
                val person = appDb.personDao().getByPersonId(face.userId.toString())
                // A face whose user has no local PersonEntity, for example because the user stage
                // failed, is skipped with a warning.
                if (person == null) {
                    Log.w(TAG, "Skip face registration for unknown userId=${face.userId}: person not found")
                    continue
                }

                // Falls back to the face record id, so a null token on record 55 compares as "55".
                val faceToken = face.faceToken ?: face.id.toString()

                // 检查是否已注册（按 personId 查询 FaceLibraryEntity）
                val existingFace = runBlocking {
                    // runBlocking waits for the DAO call on the worker thread, which is already
                    // off the main thread.
                    appDb.faceLibraryDao().getByPersonId(face.userId.toString())
                }
                // The skip needs both a stored face and an equal token; a changed token goes on to
                // download and register the face again.
                if (existingFace != null && existingFace.faceToken == faceToken) {
                    // 确保 photoPath 已更新
                    if (person.photoPath.isNullOrBlank()) {
                        // Fills in a missing photoPath from a photo saved on an earlier run,
                        // without downloading again.
                        val photoDir = File(context.filesDir, "photos")
                        val photoFile = File(photoDir, "${face.userId}.jpg")
                        if (photoFile.exists()) {
                            person.photoPath = photoFile.absolutePath
                            person.updatedAt = System.currentTimeMillis()
                            appDb.personDao().update(person)
                        }
                    }
                    skipped++
                    continue // 已注册且 token 未变，跳过
                }

                // 下载图片
                val bitmap = httpClient.downloadImage(face.userFaceImg!!)
                // A failed download is skipped silently; it adds neither to the count nor to the
                // errors.
                if (bitmap == null) continue

                // 保存到本地文件
                val photoDir = File(context.filesDir, "photos")
                // mkdirs does nothing when the directory already exists.
                photoDir.mkdirs()
                val photoFile = File(photoDir, "${face.userId}.jpg")
                // Writes JPEG at quality 90 to a file named after the user id, overwriting any
                // earlier photo for that user.
                FileOutputStream(photoFile.absolutePath).use { out ->
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out)
                }

                // 更新 PersonEntity 的 photoPath
                person.photoPath = photoFile.absolutePath
                person.updatedAt = System.currentTimeMillis()
                // photoPath is saved before registration, so it points at the new file even if
                // registerFace then returns false.
                appDb.personDao().update(person)

                // 注册到引擎
                val ok = rc.registerFace(
                    personId = face.userId.toString(),
                    bitmap = bitmap,
                    faceToken = faceToken
                )
                // The bitmap is recycled once registration returns and must not be used after this
                // line.
                bitmap.recycle()

                if (ok) registered++
            } catch (e: Exception) {
                // A per-face failure is only logged; the loop continues and the stage is not
                // marked failed.
                Log.e(TAG, "Face registration failed: userId=${face.userId}", e)
            }
        }

        if (skipped > 0) {
            Log.i(TAG, "Face registration: $registered new, $skipped skipped (token unchanged)")
        }

        // Counts only faces newly registered on this pass; faces skipped because their token was
        // unchanged are left out.
        return registered
    }

    /**
     * Follows the same pattern as the other list stages: a non-success response throws, null or
     * empty data returns 0 and keeps the old cache, otherwise the parsed list replaces the cached
     * one whole.
     */
    private fun syncFaces(schoolId: Int, cache: QingzhouCacheManager): Int {
        val resp = httpClient.getFaceFeatures(schoolId)
        if (!resp.isSuccess) {
            throw Exception("getFaceFeatures API 错误: code=${resp.code}, msg=${resp.msg}")
        }
        if (resp.data.isNullOrEmpty()) {
            Log.w(TAG, "getFaceFeatures returned empty data")
            return 0
        }
        val type = object : TypeToken<List<FaceFeatureCache>>() {}.type
        val faces: List<FaceFeatureCache> = gson.fromJson(resp.data, type)
        cache.replaceFaces(faces)
        return faces.size
    }

    /**
     * Rules are replaced as a full list; the count returned is the number of parsed rules.
     */
    private fun syncRules(schoolId: Int, cache: QingzhouCacheManager): Int {
        val resp = httpClient.getAccessControlConfigs(schoolId)
        if (!resp.isSuccess) {
            throw Exception("getAccessControlConfigs API 错误: code=${resp.code}, msg=${resp.msg}")
        }
        if (resp.data.isNullOrEmpty()) {
            Log.w(TAG, "getAccessControlConfigs returned empty data")
            return 0
        }
        val type = object : TypeToken<List<GuardRuleCache>>() {}.type
        val rules: List<GuardRuleCache> = gson.fromJson(resp.data, type)
        cache.replaceRules(rules)
        return rules.size
    }

    /**
     * Also used by the leave-only sync, where an exception from here reaches that method's catch
     * block.
     */
    private fun syncLeaves(schoolId: Int, cache: QingzhouCacheManager): Int {
        val resp = httpClient.getLeaveInfos(schoolId)
        if (!resp.isSuccess) {
            throw Exception("getLeaveInfos API 错误: code=${resp.code}, msg=${resp.msg}")
        }
        if (resp.data.isNullOrEmpty()) {
            Log.w(TAG, "getLeaveInfos returned empty data")
            return 0
        }
        val type = object : TypeToken<List<LeaveInfoCache>>() {}.type
        val leaves: List<LeaveInfoCache> = gson.fromJson(resp.data, type)
        cache.replaceLeaves(leaves)
        return leaves.size
    }

    /**
     * The payload is a JSON array of numeric group IDs, parsed as Long.
     */
    private fun syncBlacklist(schoolId: Int, cache: QingzhouCacheManager): Int {
        val resp = httpClient.getBlacklistGroupIds(schoolId)
        if (!resp.isSuccess) {
            throw Exception("getBlacklistGroupIds API 错误: code=${resp.code}, msg=${resp.msg}")
        }
        if (resp.data.isNullOrEmpty()) {
            Log.w(TAG, "getBlacklistGroupIds returned empty data")
            return 0
        }
        val type = object : TypeToken<List<Long>>() {}.type
        val groupIds: List<Long> = gson.fromJson(resp.data, type)
        cache.replaceBlacklist(groupIds)
        return groupIds.size
    }

    /**
     * 数据一致性校验：对比云端白名单和本地已注册人员，删除孤立数据。
     */
    private fun performConsistencyCheck(cache: QingzhouCacheManager) {
        // A null context throws here; the full sync records that as a consistency error without
        // setting hasError.
        val context = connector.getContext()!!
        val appDb = AppDatabase.getInstance(context)
        // Without a controller the check returns right away and removes nothing.
        val rc = RecognitionController.getFromApp() ?: return

        // 获取云端白名单中的人员 ID
        val cloudUserIds = cache.getUserIds().map { it.toString() }.toSet()

        // 获取本地已注册人员（排除 p_ 前缀人员和管理员人员）
        val localPersons = appDb.personDao().getAll()
        // Counts only people removed in this pass, for the log line at the end.
        var removedCount = 0

        for (person in localPersons) {
            // 跳过管理员人员
            if (person.userType == "admin") continue

            // Local people whose personId starts with "p_" are never removed by this check.
            if (person.personId.startsWith("p_")) {
                // 跳过 p_ 前缀的本地人员
                continue
            }
            // If the cached ID set is empty, every person not exempted above has their face
            // deleted.
            if (person.personId !in cloudUserIds) {
                // 孤立数据：本地有但云端白名单没有
                Log.d(TAG, "Consistency: removing stale person ${person.name}(${person.personId})")
                // Only the face record and the engine cache entry are removed; the PersonEntity
                // row stays.
                rc.deleteFace(person.personId)
                rc.removePersonFromCache(person.personId)
                removedCount++
            }
        }

        if (removedCount > 0) {
            Log.i(TAG, "Consistency check: removed $removedCount stale persons")
        }
    }

    /**
     * 网络恢复后触发自动同步（检查间隔）。
     */
    fun syncOnNetworkRecovery(callback: SyncCallback? = null) {
        // Reports success without syncing when the connector says the last sync was too recent;
        // the callback runs on the caller's thread.
        if (connector.isWithinMinSyncInterval()) {
            Log.i(TAG, "Network recovery sync skipped: within 5min of last sync")
            callback?.onSyncComplete(true, "距上次同步不足5分钟，跳过")
            return
        }
        startFullSync(callback, "网络恢复")
    }

    /**
     * 手动触发同步。
     */
    fun syncManual(callback: SyncCallback? = null, syncType: String = "手动同步") {
        // Differs from startFullSync only in its default log label.
        startFullSync(callback, syncType)
    }

    /**
     * A snapshot only; a sync may start or finish right after this returns.
     */
    fun isSyncing(): Boolean = syncing.get()

    /**
     * 仅同步请假/放假数据。
     */
    fun syncLeavesOnly(callback: SyncCallback? = null) {
        // Uses the same flag as the full sync, so a leave-only request is refused while a full
        // sync runs, and the reverse.
        if (syncing.getAndSet(true)) {
            Log.w(TAG, "Sync already in progress, cannot start leave-only sync")
            callback?.onSyncComplete(false, "同步正在运行中，请稍后重试")
            return
        }
        syncExecutor.execute {
            try {
                callback?.onSyncStart()
                // Runs only the leave stage: no sync log entry is written and markReady is not
                // called, but updateLastSyncTime is.
                connector.withDataLock {
                    val schoolIdStr = configHelper.getString(QingzhouConnector.KEY_SCHOOL_ID, "")
                    val schoolId = schoolIdStr.toIntOrNull()
                    if (schoolId == null) {
                        callback?.onSyncComplete(false, "未配置学校 ID")
                        // Returns from the lambda only; the finally block below still clears the
                        // syncing flag.
                        return@withDataLock
                    }

                    val cache = connector.getCacheManager() ?: run {
                        callback?.onSyncComplete(false, "缓存未初始化")
                        return@withDataLock
                    }

                    callback?.onSyncProgress("leaves", "正在同步请假记录...")
                    // Empty leave data gives a count of 0 and still reports success; an exception
                    // goes to the catch below.
                    val count = syncLeaves(schoolId, cache)
                    connector.updateLastSyncTime()
                    callback?.onSyncComplete(true, "同步完成，共 $count 条请假记录")
                    Log.i(TAG, "Leave-only sync completed: $count records")
                }
            } catch (e: Exception) {
                Log.e(TAG, "Leave-only sync failed", e)
                callback?.onSyncComplete(false, "同步失败: ${e.message}")
            } finally {
                syncing.set(false)
            }
        }
    }

    companion object {
        private const val TAG = "QingzhouSyncEngine"
    }
}
