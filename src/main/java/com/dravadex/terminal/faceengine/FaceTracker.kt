/*
 * Keeps per-face tracking state keyed by faceId and turns detection and match results into
 * recognized, display-only, unknown or liveness-failed callbacks. onFacesDetected creates or
 * refreshes entries and raises the presence flag; onMatchResult sorts each similarity into one of
 * three bands using two configured thresholds, and a high score confirms a face only after
 * checkLiveness passes. A once-per-second loop on its own HandlerThread, set up by start, expires
 * faces not seen for show_face_time seconds. It gives each expired face a final verdict from its
 * best match, removes it with its liveness state, and reports presence lost once the map is empty.
 * start must come before shutdown, because cleanupHandler is only assigned in start.
 */
package com.dravadex.terminal.faceengine

import android.os.Handler
import android.os.HandlerThread
import android.util.Log
import com.dravadex.terminal.webadmin.ConfigHelper
import java.util.concurrent.ConcurrentHashMap

/**
 * 人脸跟踪管理
 * ConcurrentHashMap<Int, TrackedFace> 按 faceId 管理
 * 双线程: 检测线程 + 清理线程(1Hz)
 */
class FaceTracker(
    private val configHelper: ConfigHelper,
    callback: RecognitionCallback?,
    private val irLivenessController: IrLivenessController?
) {

    /**
     * MIN_IR_CHECKS_FOR_DECISION is used twice: as the number of IR checks needed before a
     * verdict, and as the attempt count after which too few checks counts as a failure.
     */
    companion object {
        private const val TAG = "FaceTracker"
        // 活体判定所需的最少 IR 检测次数
        private const val MIN_IR_CHECKS_FOR_DECISION = 4
    }

    /**
     * Entries are created only by onFacesDetected and removed only by checkExpiredFaces and
     * shutdown. The match callback and the cleanup thread read and change them in between.
     */
    private val trackedFaces = ConcurrentHashMap<Int, TrackedFace>()
    /**
     * shutdown clears this flag so that a cleanup tick which is about to run returns without
     * posting itself again.
     */
    @Volatile private var running = false

    /**
     * Assigned in start; calling shutdown before start throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var cleanupHandler: Handler
    /**
     * A Thread can be started only once, so this tracker cannot be restarted after shutdown.
     */
    private val cleanupThread = HandlerThread("face-tracker-cleanup")

    @Volatile
    var callback: RecognitionCallback? = callback

    // 面部在场状态跟踪 (用于延迟通知省电)
    var facePresenceCallback: FacePresenceCallback? = null
    /**
     * Edge flag: presence true and presence false each fire once per transition, not on every
     * frame.
     */
    private var lastKnownHasFaces = false

    fun start() {
        cleanupThread.start()
        // The looper exists only after the thread has started, so the Handler is created after
        // start.
        cleanupHandler = Handler(cleanupThread.looper)
        running = true

        // 清理线程: 每秒检查超时未检测的跟踪目标并清理
        cleanupHandler.post(object : Runnable {
            override fun run() {
                if (!running) return
                checkExpiredFaces()
                // Each tick is posted 1000 ms after the previous one finished, so the period grows
                // by the time the work takes.
                cleanupHandler.postDelayed(this, 1000)
            }
        })
        Log.i(TAG, "Face tracker started")
    }

    /**
     * 检测线程回调: 更新跟踪状态
     */
    fun onFacesDetected(faces: List<DetectedFace>) {
        // Sampled before inserting, so only a change from no tracked faces to some tracked faces
        // can fire the presence callback.
        val wasEmpty = trackedFaces.isEmpty()

        for (face in faces) {
            // An existing faceId keeps its match history; only a new faceId gets a fresh
            // TrackedFace.
            val tracked = trackedFaces.getOrPut(face.faceId) {
                TrackedFace(faceId = face.faceId)
            }
            // checkExpiredFaces measures elapsed time from this value.
            tracked.lastDetectTime = System.currentTimeMillis()
            tracked.lastRect = face.rect
        }

        // 通知面部在场状态变化 (用于延迟通知省电)
        if (wasEmpty && trackedFaces.isNotEmpty() && !lastKnownHasFaces) {
            lastKnownHasFaces = true
            Log.d(TAG, "Face presence: first face appeared, count=${trackedFaces.size}")
            facePresenceCallback?.onFacePresenceChanged(true)
        }
    }

    /**
     * 识别线程回调: 更新比对结果
     */
    fun onMatchResult(faceId: Int, result: MatchResult) {
        // Results for faces that have already expired and been removed are dropped.
        val tracked = trackedFaces[faceId] ?: return
        tracked.lastRecognizeTime = System.currentTimeMillis()
        tracked.pendingExtraction = false  // 收到结果后清除标记，允许下一张

        // With the defaults 87 and 75, a 90% match takes the high branch, 80% is display-only, and
        // 70% counts as a no-match frame.
        val thresholdHigh = configHelper.getInt("recognition.threshold_1vn", 87)
        val thresholdLow = configHelper.getInt("recognition.threshold_low", 75)

        // A high match always overwrites bestMatch, while the middle band keeps only a better
        // similarity.
        if (result.similarityPercent >= thresholdHigh) {
            // 高分匹配: 直接确认
            tracked.bestMatch = result
            tracked.consecutiveNoMatchFrames = 0
            // A high match with a null personId confirms and reports nothing.
            result.personId?.let { personId ->
                val faceAge = System.currentTimeMillis() - tracked.firstDetectTime
                Log.i(
                    TAG,
                    "HighMatch: personId=$personId faceId=${tracked.faceId} " +
                            "sim=${result.similarityPercent}% faceAge=${faceAge}ms"
                )
                // 活体检测: 高分匹配后必须通过活体才能触发签到/通行
                if (checkLiveness(tracked, personId)) {
                    tracked.isConfirmed = true
                    Log.i(TAG, "Recognized: personId=$personId sim=${result.similarityPercent}")
                    callback?.onPersonRecognized(personId, result.similarityPercent, tracked)
                }
            }
        } else if (result.similarityPercent >= thresholdLow) {
            // 中分匹配: 仅显示
            if (tracked.bestMatch == null ||
                result.similarity > tracked.bestMatch!!.similarity
            ) {
                tracked.bestMatch = result
            }
            // Any result at or above thresholdLow resets the run, so an unknown report needs
            // consecutive low results.
            tracked.consecutiveNoMatchFrames = 0
            result.personId?.let { personId ->
                callback?.onMatchDisplayOnly(personId, result.similarityPercent)
            }
        } else {
            // 确认为 Unknown: 未匹配帧数计数
            tracked.consecutiveNoMatchFrames++
            val frameThreshold = configHelper.getInt("recognition.unknown_frame_count", 15)
            if (!tracked.isReported && tracked.consecutiveNoMatchFrames >= frameThreshold) {
                tracked.isReported = true
                Log.i(TAG, "Unknown person detected (faceId=$faceId, noMatchFrames=${tracked.consecutiveNoMatchFrames})")
                callback?.onUnknownPersonDetected(faceId, tracked)
            }
        }
    }

    /**
     * 查询指定 faceId 是否已确认识别（高分匹配 + 活体通过）
     */
    fun isFaceConfirmed(faceId: Int): Boolean {
        return trackedFaces[faceId]?.isConfirmed ?: false
    }

    /**
     * 检查指定 faceId 的人脸是否通过 IR 活体检测
     * 活体检测禁用时直接通过
     * @param personId 人员ID
     * @return true=放行（真人或禁用活体），false=拒绝
     */
    private fun checkLiveness(tracked: TrackedFace, personId: String): Boolean {
        // Liveness is on unless the config turns it off.
        val livenessEnabled = configHelper.getBool("recognition.liveness.enabled", true)
        if (!livenessEnabled) return true

        // diag is used only in log lines.
        val diag = irLivenessController?.getFilterDiagnostics(tracked.faceId) ?: "N/A"

        // 已通过 → 放行
        if (irLivenessController?.isLivenessPassed(tracked.faceId) == true) {
            Log.i(TAG, "Liveness PASS: personId=$personId faceId=${tracked.faceId} $diag")
            return true
        }

        // 已拒绝 → 判定为照片/屏幕攻击
        if (irLivenessController?.isLivenessRejected(tracked.faceId) == true) {
            Log.w(TAG, "Liveness FAIL (spoof): personId=$personId faceId=${tracked.faceId} $diag")
            callback?.onLivenessFailed(personId, tracked)
            return false
        }

        // 计数不够 → 延迟决策
        val checkCount = irLivenessController?.getCheckCount(tracked.faceId) ?: 0
        val totalAttempts = irLivenessController?.getTotalAttempts(tracked.faceId) ?: 0

        // With MIN=4: 2 checks and 3 attempts defers; 2 checks and 5 attempts fails with no IR
        // face; 4 or more checks with neither a pass nor a rejection fails.
        if (checkCount < MIN_IR_CHECKS_FOR_DECISION) {
            // 尝试次数已满但 IR 检出次数不足（totalAttempts ≥ MIN 且 checkCount < MIN）→ 非活体
            if (totalAttempts >= MIN_IR_CHECKS_FOR_DECISION) {
                Log.w(TAG, "Liveness FAIL (no IR face): personId=$personId faceId=${tracked.faceId} " +
                        "attempts=$totalAttempts checks=$checkCount $diag")
                callback?.onLivenessFailed(personId, tracked)
                return false
            }
            Log.d(TAG, "Liveness DEFER: personId=$personId faceId=${tracked.faceId} " +
                    "attempts=$totalAttempts checks=$checkCount/$MIN_IR_CHECKS_FOR_DECISION $diag")
            // A deferral sends no callback; the next high result or the expiry pass calls
            // checkLiveness again.
            return false
        }

        // 计数足够但未达到通过阈值 → 判定为非活体（攻击）
        Log.w(TAG, "Liveness FAIL: personId=$personId faceId=${tracked.faceId} " +
                "checks=$checkCount $diag")
        callback?.onLivenessFailed(personId, tracked)
        return false
    }

    private fun checkExpiredFaces() {
        val now = System.currentTimeMillis()
        // The default of 5 gives 5000 ms, so a face last seen 6000 ms ago expires on this tick.
        val showFaceTimeMs = configHelper.getInt("recognition.show_face_time", 5) * 1000L  // 配置单位为秒，转为毫秒
        val unknownFrameThreshold = configHelper.getInt("recognition.unknown_frame_count", 15)
        val toRemove = mutableListOf<Int>()

        // Removals are collected and applied after the loop, together with clearing the controller
        // state.
        for ((faceId, tracked) in trackedFaces) {
            val elapsed = now - tracked.lastDetectTime
            if (elapsed > showFaceTimeMs) {
                // 人脸消失超过 show_face_time: 执行最终识别
                if (!tracked.isConfirmed && !tracked.isReported) {
                    // bestMatch can hold a middle-band result, so a face that only ever scored
                    // display-only can still be recognized here if liveness passes.
                    if (tracked.bestMatch != null) {
                        val bestMatch = tracked.bestMatch!!
                        val personId = bestMatch.personId
                        val similarity = bestMatch.similarityPercent
                        if (personId != null) {
                            // 活体检测: bestMatch 不满足时清理 + 拒绝（资源回收）
                            if (!checkLiveness(tracked, personId)) {
                                toRemove.add(faceId)
                                continue
                            }
                            tracked.isConfirmed = true
                            callback?.onPersonRecognized(personId, similarity, tracked)
                        }
                    } else if (!tracked.isReported && tracked.consecutiveNoMatchFrames >= unknownFrameThreshold) {
                        // 仅当 consecutiveNoMatchFrames 达到阈值时才报告 unknown
                        tracked.isReported = true
                        callback?.onUnknownPersonDetected(faceId, tracked)
                    }
                }
                // Every expired face is removed, whatever its verdict.
                toRemove.add(faceId)
            }
        }

        for (faceId in toRemove) {
            trackedFaces.remove(faceId)
            // The controller's state for this faceId is cleared together with the tracked entry.
            irLivenessController?.clearFace(faceId)
        }

        // 检测面部完全消失后通知 (用于延迟通知省电)
        if (toRemove.isNotEmpty() && trackedFaces.isEmpty() && lastKnownHasFaces) {
            lastKnownHasFaces = false
            facePresenceCallback?.onFacePresenceChanged(false)
        }
    }

    fun shutdown() {
        running = false
        // quitSafely still runs messages already due but drops delayed ones, so a tick reposted by
        // a callback in flight does not run again.
        cleanupHandler.removeCallbacksAndMessages(null)
        cleanupThread.quitSafely()
        try {
            // Waits at most one second; if the thread is still alive, shutdown carries on and
            // clears the map anyway.
            cleanupThread.join(1000)
        } catch (e: InterruptedException) {
            Log.w(TAG, "Shutdown interrupted, forcing thread stop")
            // Restores the interrupt flag so the caller can still see it.
            Thread.currentThread().interrupt()
        }
        trackedFaces.clear()
        Log.i(TAG, "Face tracker stopped")
    }
}
