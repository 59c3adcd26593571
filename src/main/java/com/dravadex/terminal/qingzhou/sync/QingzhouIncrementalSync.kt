/*
 * Applies server-side changes for given user ids (or, for leaves and rules, the full list) to the
 * local cache, the person table and the face engine. Each handler builds a fresh HTTP client from
 * the connector's current settings, fetches the data and then writes it into the cache manager.
 * User and face data is also mirrored into PersonEntity rows and into face registrations. The
 * connector supplies the shared school id, cache and Android context. Without a context, the
 * database and photo steps are skipped silently. In handleFaces, users missing from the cache get
 * a cache entry and a person row before faces are registered, because registration skips faces
 * whose person row cannot be found.
 */
package com.dravadex.terminal.qingzhou.sync

import android.graphics.Bitmap
import android.util.Log
import com.dravadex.terminal.connector.ConnectorManager
import com.dravadex.terminal.data.AppDatabase
import com.dravadex.terminal.data.entity.PersonEntity
import com.dravadex.terminal.faceengine.RecognitionController
import com.dravadex.terminal.qingzhou.QingzhouConnector
import com.dravadex.terminal.qingzhou.cache.QingzhouCacheManager
import com.dravadex.terminal.qingzhou.dto.FaceFeatureCache
import com.dravadex.terminal.qingzhou.dto.GuardRuleCache
import com.dravadex.terminal.qingzhou.dto.LeaveInfoCache
import com.dravadex.terminal.qingzhou.dto.UserInfoCache
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.io.File
import kotlinx.coroutines.runBlocking

/**
 * 增量同步处理器。
 *
 * 按 id 列表重新拉取并应用到本地缓存、人员表和人脸库。
 */
class QingzhouIncrementalSync(private val connector: QingzhouConnector) {

    companion object {
        private const val TAG = "QingzhouIncrSync"
    }

    /**
     * One Gson instance is reused to parse the JSON strings carried in the `data` field of the
     * leave, rule and blacklist responses.
     */
    private val gson: Gson = Gson()

    // ========== 用户 ==========

    fun handleUsers(ids: List<Long>) {
        if (ids.isEmpty()) return
        val schoolId = schoolIdOrThrow()
        val cache = cacheOrThrow()
        val http = httpClient()

        // Any requested id the server does not return is treated as deleted. For example, ids
        // [1,2,3] with users 1 and 3 returned gives upsert=2 and deletes user 2 locally.
        val users = http.findUsersByIds(schoolId, ids)
        val foundIds = users.map { it.id }.toSet()
        val missing = ids.filter { it !in foundIds }

        cache.upsertUsers(users)
        users.forEach { ensurePersonRow(it, it.id) }
        missing.forEach { deleteLocalUser(cache, it) }

        // 本地名册非空时立即 ready
        if (cache.userCount() > 0) connector.markReady()
        Log.i(TAG, "handleUsers ids=${ids.size} upsert=${users.size} delete=${missing.size}")
    }

    // ========== 人脸 ==========

    fun handleFaces(ids: List<Long>) {
        if (ids.isEmpty()) return
        val cache = cacheOrThrow()
        val http = httpClient()

        // 本地缺失的用户先补拉，不做删除
        val strangerIds = ids.filter { cache.getUser(it) == null }
        if (strangerIds.isNotEmpty()) {
            prefetchUsersWithoutDelete(cache, strangerIds)
        }

        // All ids are fetched in one request and grouped per user. An id with no faces removes
        // only that user's cached faces, face registration and photo; the user entry and person
        // row stay.
        val allFaces = http.getFaceFeaturesByUserIds(ids)
        val byUser = allFaces.groupBy { it.userId }

        for (uid in ids) {
            val faces = byUser[uid].orEmpty()
            if (faces.isEmpty()) {
                cache.removeFacesForUser(uid)
                unregisterFace(uid)
                Log.i(TAG, "handleFaces userId=$uid deleted")
                continue
            }
            cache.replaceFacesForUser(uid, faces)
            // After prefetchUsersWithoutDelete this is usually a no-op. It guarantees
            // cache.getUser(uid) is non-null for the person-row step.
            ensureUserPlaceholder(cache, uid)
            ensurePersonRow(cache.getUser(uid), uid)
            // This must run after ensurePersonRow, because registerFaces skips any face whose
            // PersonEntity does not exist.
            registerFaces(faces)
            Log.i(TAG, "handleFaces userId=$uid count=${faces.size}")
        }
    }

    // ========== 请假信息 ==========

    fun handleLeaves() {
        val schoolId = schoolIdOrThrow()
        val cache = cacheOrThrow()
        val http = httpClient()

        // A failed response throws before the cache is touched, so the old leaves survive.
        val resp = http.getLeaveInfos(schoolId)
        if (!resp.isSuccess) throw IllegalStateException("getLeaveInfos: code=${resp.code} msg=${resp.msg}")
        // A blank or literal "null" payload yields an empty list, which still replaces and
        // therefore clears all cached leaves.
        val leaves: List<LeaveInfoCache> = if (!resp.data.isNullOrBlank() && resp.data != "null") {
            val type = object : TypeToken<List<LeaveInfoCache>>() {}.type
            gson.fromJson(resp.data, type) ?: emptyList()
        } else emptyList<LeaveInfoCache>()
        cache.replaceLeaves(leaves)
        Log.i(TAG, "handleLeaves count=${leaves.size}")
    }

    // ========== 门禁规则 ==========

    fun handleRules() {
        val schoolId = schoolIdOrThrow()
        val cache = cacheOrThrow()
        val http = httpClient()

        val r = http.getAccessControlConfigs(schoolId)
        if (!r.isSuccess) throw IllegalStateException("getAccessControlConfigs: code=${r.code} msg=${r.msg}")
        val rules: List<GuardRuleCache> = if (!r.data.isNullOrBlank() && r.data != "null") {
            val type = object : TypeToken<List<GuardRuleCache>>() {}.type
            gson.fromJson(r.data, type) ?: emptyList()
        } else emptyList<GuardRuleCache>()
        // Rules are already replaced when the blacklist refresh starts. A blacklist failure is
        // only logged, and an unsuccessful response keeps the previous blacklist.
        cache.replaceRules(rules)

        // 一并刷黑名单
        try {
            val b = http.getBlacklistGroupIds(schoolId)
            if (b.isSuccess) {
                val ids: List<Long> = if (!b.data.isNullOrBlank() && b.data != "null") {
                    val type = object : TypeToken<List<Long>>() {}.type
                    gson.fromJson(b.data, type) ?: emptyList()
                } else emptyList<Long>()
                cache.replaceBlacklist(ids)
            }
        } catch (e: Exception) { Log.w(TAG, "refresh blacklist with rules failed: ${e.message}") }

        Log.i(TAG, "handleRules count=${rules.size}")
    }

    // ========== 辅助 ==========

    /** 人脸先到时补拉本地 user，不做删除 */
    private fun prefetchUsersWithoutDelete(cache: QingzhouCacheManager, ids: List<Long>) {
        // If the fetch fails, the exception is logged instead of aborting face handling.
        try {
            val users = httpClient().findUsersByIds(schoolIdOrThrow(), ids)
            if (users.isNotEmpty()) {
                cache.upsertUsers(users)
                users.forEach { ensurePersonRow(it, it.id) }
            }
        } catch (e: Exception) {
            Log.w(TAG, "prefetch users before face failed: ${e.message}")
        }
        // Every id still absent after the fetch, including all ids when the fetch failed, gets a
        // placeholder so its faces can be attached.
        ids.forEach { ensureUserPlaceholder(cache, it) }
    }

    /** 本地无 user 时写入占位缓存，并补建 PersonEntity */
    private fun ensureUserPlaceholder(cache: QingzhouCacheManager, userId: Long) {
        if (cache.getUser(userId) != null) return
        // The placeholder carries only the id and a generated name. ensurePersonRow later replaces
        // that name only when a user object with a non-blank name arrives.
        val u = UserInfoCache(id = userId, name = "用户$userId")
        cache.upsertUser(u)
        ensurePersonRow(u, userId)
        Log.i(TAG, "placeholder user $userId")
    }

    /** 真正删除用户及人脸 */
    private fun deleteLocalUser(cache: QingzhouCacheManager, userId: Long) {
        // Cache and face-engine cleanup happen before the context check, so they run even when the
        // database and photo steps cannot.
        cache.removeUser(userId)
        cache.removeFacesForUser(userId)
        unregisterFace(userId)
        val ctx = connector.getContext() ?: return
        val db = AppDatabase.getInstance(ctx)
        val person = db.personDao().getByPersonId(userId.toString())
        // Rows whose userType is "admin" are kept even when the server no longer lists the user.
        if (person != null && person.userType != "admin") {
            db.personDao().deleteById(person.id)
        }
        RecognitionController.getFromApp()?.removePersonFromCache(userId.toString())
        deletePhotoFile(userId)
    }

    /**
     * Creates the PersonEntity for a user, or refreshes its name, card and phone from the user
     * object.
     */
    private fun ensurePersonRow(user: UserInfoCache?, userId: Long) {
        val ctx = connector.getContext() ?: return
        val db = AppDatabase.getInstance(ctx)
        val dao = db.personDao()
        val existing = dao.getByPersonId(userId.toString())
        // The name is chosen in this order: the user's non-blank name, then the existing row's
        // name, then "用户<id>".
        val name = user?.name?.takeIf { it.isNotBlank() } ?: existing?.name ?: "用户$userId"
        val card = user?.studentOrTeacherCode ?: ""
        val phone = user?.telephone ?: ""
        val now = System.currentTimeMillis()
        if (existing == null) {
            val p = PersonEntity().apply {
                personId = userId.toString()
                this.name = name
                employeeNo = card
                userType = "normal"
                this.phone = phone
                createdAt = now
                updatedAt = now
            }
            dao.insert(p)
            Log.d(TAG, "Created PersonEntity $name($userId)")
        } else {
            var changed = false
            // Updates happen only when a user object is given. Empty card or phone values never
            // overwrite stored ones; for example, a stored phone "123" with a null server phone
            // stays "123".
            if (user != null && existing.name != name && name.isNotBlank()) {
                existing.name = name; changed = true
            }
            if (user != null && card.isNotEmpty() && existing.employeeNo != card) {
                existing.employeeNo = card; changed = true
            }
            if (user != null && phone.isNotEmpty() && existing.phone != phone) {
                existing.phone = phone; changed = true
            }
            if (changed) {
                existing.updatedAt = now
                dao.update(existing)
            }
        }
    }

    /**
     * Downloads each face image, saves it as photos/<userId>.jpg and registers it with the
     * recognition engine under the person id.
     */
    private fun registerFaces(faces: List<FaceFeatureCache>) {
        val ctx = connector.getContext() ?: return
        val db = AppDatabase.getInstance(ctx)
        val rc = RecognitionController.getFromApp() ?: return
        if (!rc.isInitialized) {
            Log.w(TAG, "FaceEngine not ready, skip register")
            return
        }
        val http = httpClient()
        for (f in faces) {
            if (f.userFaceImg.isNullOrBlank()) continue
            try {
                val person = db.personDao().getByPersonId(f.userId.toString()) ?: continue
                // The change token is imgMd5, then faceToken, then the face id. A matching stored
                // token skips the download entirely.
                val newToken = f.imgMd5 ?: f.faceToken ?: f.id.toString()
                // runBlocking bridges to the face library DAO from this blocking code, so callers
                // must not be on the main thread.
                val existingFace = runBlocking {
                    db.faceLibraryDao().getByPersonId(f.userId.toString())
                }
                if (existingFace != null && existingFace.faceToken == newToken) {
                    // When the face is unchanged, the method only back-fills a missing photoPath
                    // from an existing file on disk.
                    if (person.photoPath.isNullOrBlank()) {
                        val old = File(File(ctx.filesDir, "photos"), "${f.userId}.jpg")
                        if (old.exists()) {
                            person.photoPath = old.absolutePath
                            person.updatedAt = System.currentTimeMillis()
                            db.personDao().update(person)
                        }
                    }
                    continue
                }
                // A failed download skips just this face.
                val bitmap = http.downloadImage(f.userFaceImg) ?: continue
                try {
                    val photoDir = File(ctx.filesDir, "photos")
                    photoDir.mkdirs()
                    val photoFile = File(photoDir, "${f.userId}.jpg")
                    photoFile.outputStream().use { bitmap.compress(Bitmap.CompressFormat.JPEG, 90, it) }
                    person.photoPath = photoFile.absolutePath
                    person.updatedAt = System.currentTimeMillis()
                    db.personDao().update(person)
                    // The bitmap is recycled in finally only after registerFace has used it.
                    rc.registerFace(f.userId.toString(), bitmap, newToken)
                } finally {
                    bitmap.recycle()
                }
            } catch (e: Exception) {
                // Errors are caught per face, so one bad face does not stop the remaining ones.
                Log.e(TAG, "Face registration failed: userId=${f.userId}", e)
            }
        }
    }

    /**
     * Removes the engine registration first, then clears photoPath on the person row and deletes
     * the photo file. The row itself is kept.
     */
    private fun unregisterFace(userId: Long) {
        RecognitionController.getFromApp()?.deleteFace(userId.toString())
        val ctx = connector.getContext() ?: return
        val db = AppDatabase.getInstance(ctx)
        val p = db.personDao().getByPersonId(userId.toString())
        if (p != null && !p.photoPath.isNullOrBlank()) {
            p.photoPath = null
            p.updatedAt = System.currentTimeMillis()
            db.personDao().update(p)
        }
        deletePhotoFile(userId)
    }

    private fun deletePhotoFile(userId: Long) {
        val ctx = connector.getContext() ?: return
        try {
            // The boolean result of delete is ignored. A missing file is not treated as an error.
            File(File(ctx.filesDir, "photos"), "$userId.jpg").delete()
        } catch (_: Exception) {}
    }

    private fun schoolIdOrThrow(): Int {
        // The connector's schoolId is a string. A non-numeric or empty value throws, which aborts
        // the handler before any change.
        return connector.schoolId.toIntOrNull()
            ?: throw IllegalStateException("schoolId not configured")
    }

    private fun cacheOrThrow(): QingzhouCacheManager {
        return connector.getCacheManager()
            ?: throw IllegalStateException("cache not ready")
    }

    private fun httpClient(): QingzhouHttpClient {
        // A client is built per call, so changes to the server URL or device id take effect on the
        // next handler call.
        val deviceMac = ConnectorManager.getDeviceMac()
        val deviceId = connector.sanitizeDeviceId(connector.deviceId)
        return QingzhouHttpClient(connector.serverUrl, deviceMac, deviceId)
    }
}
