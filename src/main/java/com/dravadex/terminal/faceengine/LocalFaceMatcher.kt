/*
 * Finds the cached person whose stored face feature scores highest against a query feature. It
 * borrows an engine from the pool for the whole scan and returns it in finally, so any path that
 * acquired one releases it. Each cache entry is compared in turn, reusing one FaceFeature and one
 * FaceSimilar, and the best score is also turned into a whole percentage.
 */
package com.dravadex.terminal.faceengine

import android.util.Log
import com.arcsoft.face.ErrorInfo
import com.arcsoft.face.FaceFeature
import com.arcsoft.face.FaceSimilar
import java.math.BigDecimal

class LocalFaceMatcher(
    private val enginePool: FaceEnginePool,
    private val cacheManager: FeatureCacheManager,
) {
    companion object {
        private const val TAG = "LocalFaceMatcher"
    }

    /**
     * Only a strictly higher score replaces the best, so ties keep the earlier entry. Because
     * bestScore starts at 0, an empty cache or no successful positive score gives a null id. A
     * missing engine or any exception also yields MatchResult(null, 0f, 0).
     */
    fun match(queryFeature: FaceFeature): MatchResult {
        val engine = enginePool.acquire()
        if (engine == null) {
            Log.w(TAG, "No recognition engine available for matching")
            return MatchResult(null, 0f, 0)
        }

        try {
            var bestScore = 0f
            var bestPersonId: String? = null
            val tmpFeature = FaceFeature()
            val tmpSim = FaceSimilar()
            val allCached = cacheManager.getAllEntries()

            for (entry in allCached) {
                if (entry.featureData.isEmpty()) continue
                // Entries with empty data were skipped above; the rest share one FaceFeature, so
                // no object is allocated per entry.
                tmpFeature.featureData = entry.featureData
                val ret = engine.compareFaceFeature(queryFeature, tmpFeature, tmpSim)
                if (ret == ErrorInfo.MOK && tmpSim.score > bestScore) {
                    bestScore = tmpSim.score
                    bestPersonId = entry.personId
                }
            }

            val similarityInt = toPercent(bestScore)
            Log.d(TAG, "1:N match: ${allCached.size} candidates, best=$bestPersonId, sim=${similarityInt}%")

            return MatchResult(bestPersonId, bestScore, similarityInt)
        } catch (e: Exception) {
            Log.e(TAG, "Matching exception", e)
            return MatchResult(null, 0f, 0)
        } finally {
            enginePool.release(engine)
        }
    }

    /**
     * Converting the float to double exposes its binary error, which toInt then truncates: 0.29f
     * becomes 28.999999… and yields 28. NaN or infinity makes BigDecimal throw, and the catch
     * returns 0.
     */
    private fun toPercent(value: Float): Int {
        return try {
            BigDecimal(value.toDouble()).multiply(BigDecimal(100.0)).toInt()
        } catch (e: Exception) {
            0
        }
    }
}
