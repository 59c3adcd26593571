/*
 * Keeps an in-memory map from personId to feature bytes, filled from the face_library rows read
 * through Room. loadAllFeatures replaces the whole map from a blocking query and sets loaded.
 * addFeature and removeFeature change single entries in memory only, and clearAll empties the map
 * and resets loaded. Readers get a snapshot list from getAllEntries.
 */
package com.dravadex.terminal.faceengine

import android.util.Log
import com.dravadex.terminal.data.AppDatabase
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.runBlocking

/**
 * 特征缓存管理
 * SQLite 持久化 + ConcurrentHashMap 内存缓存
 * 启动时批量加载
 */
class FeatureCacheManager(private val db: AppDatabase) {

    companion object {
        private const val TAG = "FeatureCacheManager"
    }

    // 内存缓存: personId -> featureData
    private val featureCache = ConcurrentHashMap<String, ByteArray>()

    /**
     * Set only by a successful loadAllFeatures and reset by clearAll; addFeature does not set it.
     */
    @Volatile
    private var loaded = false

    val count: Int get() = featureCache.size
    val isLoaded: Boolean get() = loaded

    /**
     * 批量加载特征到内存
     * 通过 Room 查询 face_library 表
     */
    fun loadAllFeatures(): Int {
        val t0 = android.os.SystemClock.elapsedRealtime()
        // The cache is cleared only after the query returns. On failure it keeps its features, 0
        // is returned and loaded is left unchanged.
        return try {
            // The calling thread blocks until the DAO returns its rows.
            val features = runBlocking {
                db.faceLibraryDao().getAll()
            }
            // Between this clear and the refill, concurrent readers can see a partly filled map.
            featureCache.clear()
            Log.i("StartupTrace", "[${android.os.SystemClock.elapsedRealtime() - t0}ms] FeatureCache: face_library query done, ${features.size} rows")
            var count = 0
            for (f in features) {
                // Rows with an empty feature are skipped and not counted. A duplicate personId
                // overwrites the earlier entry but is counted again, so the return value can be
                // larger than count.
                if (f.faceFeature.isNotEmpty()) {
                    featureCache[f.personId] = f.faceFeature
                    count++
                }
            }
            loaded = true
            Log.i(TAG, "Loaded $count face features from face_library")
            Log.i("StartupTrace", "[${android.os.SystemClock.elapsedRealtime() - t0}ms] FeatureCache: loadAllFeatures done, $count features")
            count
        } catch (e: Exception) {
            Log.e(TAG, "Failed to load features", e)
            0
        }
    }

    /**
     * 增量更新: 新增或替换单人特征 (同步接口)
     */
    fun addFeature(personId: String, feature: ByteArray) {
        // Stores the given array reference and replaces any existing entry.
        featureCache[personId] = feature
    }

    /**
     * 移除人员特征
     */
    fun removeFeature(personId: String) {
        featureCache.remove(personId)
    }

    /**
     * 检查指定人员的特征是否不在缓存中
     */
    fun needsRebuild(personId: String): Boolean {
        // Before the first load, this is true for every personId.
        return !featureCache.containsKey(personId)
    }

    /**
     * 获取全部缓存特征
     */
    fun getAllEntries(): List<FeatureCacheEntry> {
        // The list is a snapshot, but its byte arrays are the same objects held in the cache.
        return featureCache.map { (k, v) -> FeatureCacheEntry(k, v) }
    }

    data class FeatureCacheEntry(
        val personId: String,
        val featureData: ByteArray
    ) {
        /**
         * Overridden because the generated data class equality would compare the arrays by
         * reference.
         */
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is FeatureCacheEntry) return false
            return personId == other.personId &&
                featureData.contentEquals(other.featureData)
        }

        override fun hashCode(): Int {
            // Uses content hashing so that it matches the content-based equals.
            return personId.hashCode() * 31 + featureData.contentHashCode()
        }
    }

    /**
     * 清空所有缓存
     */
    fun clearAll() {
        featureCache.clear()
        loaded = false
        Log.i(TAG, "Cleared all face features from memory cache")
    }
}
