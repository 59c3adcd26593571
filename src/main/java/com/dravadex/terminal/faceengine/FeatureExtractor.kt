/*
 * Runs face-feature extraction for recognition on one background looper thread fed by a bounded
 * deque, and also offers a blocking registration extraction on the caller's thread. submit queues
 * tasks, and the worker loop polls them and hands each to processTask. processTask borrows an
 * engine from the pool, extracts a feature from the task's NV21 frame and FaceInfo, matches it and
 * reports to the tracker. Both extraction paths give the engine back to the pool in finally. start
 * must run before anything is consumed; shutdown clears the flag, empties the queue and waits for
 * the thread.
 */
package com.dravadex.terminal.faceengine

import android.os.Handler
import android.os.HandlerThread
import android.util.Log
import com.arcsoft.face.ErrorInfo
import com.arcsoft.face.FaceEngine
import com.arcsoft.face.FaceFeature
import com.arcsoft.face.FaceInfo
import com.arcsoft.face.enums.ExtractType
import java.util.concurrent.LinkedBlockingDeque
import java.util.concurrent.TimeUnit

/**
 * Single-thread extraction worker.
 *
 * Consumes ExtractionTask from a bounded queue (capacity 30).
 * Queue full → drop oldest.
 * Registration uses ExtractType.REGISTER (detect → extract).
 * Recognition extracts directly from the task's FaceInfo without a detect step.
 */
class FeatureExtractor(
    private val enginePool: FaceEnginePool,
    private val matcher: LocalFaceMatcher,
    private val tracker: FaceTracker
) {

    companion object {
        private const val TAG = "FeatureExtractor"
        private const val QUEUE_CAPACITY = 30
        private const val EXTRACT_TIMEOUT_MS = 5000L
    }

    /**
     * Bounded at QUEUE_CAPACITY, so offer never blocks; together with eviction in submit the queue
     * holds the 30 most recent tasks.
     */
    private val extractionQueue = LinkedBlockingDeque<ExtractionTask>(QUEUE_CAPACITY)
    private val workerThread = HandlerThread("feature-extractor")
    private lateinit var workerHandler: Handler

    /**
     * Volatile because shutdown writes it from another thread while the worker loop reads it on
     * each pass.
     */
    @Volatile
    private var running = false

    fun start() {
        // The thread must be started before its looper is read; the whole loop then runs as a
        // single posted message.
        workerThread.start()
        workerHandler = Handler(workerThread.looper)
        running = true

        workerHandler.post {
            Log.i(TAG, "Extraction worker started")
            while (running) {
                try {
                    // When idle the timed poll returns null every 500 ms, so running is rechecked
                    // and the loop ends within about half a second of shutdown.
                    val task = extractionQueue.poll(500, TimeUnit.MILLISECONDS) ?: continue
                    processTask(task)
                } catch (e: InterruptedException) {
                    // Interruption ends the loop; other exceptions are only logged, so one bad
                    // task does not stop the worker.
                    break
                } catch (e: Exception) {
                    Log.e(TAG, "Extraction worker error", e)
                }
            }
            Log.i(TAG, "Extraction worker stopped")
        }
    }

    /**
     * Submit a task for async processing.
     * If queue is full, drop oldest task.
     * Skips if face is already confirmed.
     */
    fun submit(task: ExtractionTask) {
        // Confirmed faces are not queued, because their result is no longer needed.
        if (tracker.isFaceConfirmed(task.faceId)) return

        // Queue full → drop oldest
        if (extractionQueue.remainingCapacity() == 0) {
            // poll removes the head, which is the oldest task since offer appends at the tail:
            // with 30 queued, a 31st evicts the first.
            extractionQueue.poll()
            Log.d(TAG, "Queue full, dropped oldest task")
        }

        // Stamped here so processTask can log the time from submission to match.
        task.submitTime = System.currentTimeMillis()
        extractionQueue.offer(task)
        Log.d(TAG, "Task submitted: faceId=${task.faceId} queueSize=${extractionQueue.size}")
    }

    /**
     * Synchronous registration extraction (called directly, not via queue).
     * Uses ExtractType.REGISTER: detect → extract.
     *
     * @return feature bytes or null on failure
     */
    fun extractForRegistration(
        bgrData: ByteArray,
        width: Int,
        height: Int
    ): ByteArray? {
        // With no engine free, registration fails at once rather than waiting.
        val engine = enginePool.acquire() ?: return null
        try {
            // Step 1: Detect faces
            val faceInfoList = ArrayList<FaceInfo>()
            val detectCode = engine.detectFaces(
                bgrData, width, height,
                FaceEngine.CP_PAF_BGR24,
                faceInfoList
            )
            // Registration needs exactly one detected face; zero or several faces return null.
            if (detectCode != ErrorInfo.MOK || faceInfoList.size != 1) {
                Log.w(TAG, "Registration detect failed: ret=$detectCode, faces=${faceInfoList.size}")
                return null
            }

            // Step 2: Extract feature
            val feature = FaceFeature()
            val extractCode = engine.extractFaceFeature(
                bgrData, width, height,
                FaceEngine.CP_PAF_BGR24,
                faceInfoList[0],
                ExtractType.REGISTER,
                0,
                feature
            )
            if (extractCode != ErrorInfo.MOK) {
                Log.w(TAG, "Registration extract failed: $extractCode")
                return null
            }

            return feature.featureData
        } catch (e: Exception) {
            Log.e(TAG, "Registration extraction exception", e)
            return null
        } finally {
            // Runs on every return and exception path, so the borrowed engine always goes back to
            // the pool.
            enginePool.release(engine)
        }
    }

    private fun processTask(task: ExtractionTask) {
        // Re-check confirmed state before processing
        if (tracker.isFaceConfirmed(task.faceId)) return

        // If the pool is empty the task is dropped, not requeued.
        val engine = enginePool.acquire() ?: return

        try {
            // Extract feature from the NV21 frame using the task's pre-obtained FaceInfo.
            val feature = FaceFeature()
            // There is no detect step, so task.faceInfo must describe a face in this same NV21
            // frame of the given size.
            val extractCode = engine.extractFaceFeature(
                task.nv21Data,
                task.frameWidth,
                task.frameHeight,
                FaceEngine.CP_PAF_NV21,
                task.faceInfo,
                ExtractType.RECOGNIZE,
                -1,
                feature
            )

            // Low-confidence face result code
            if (extractCode == ErrorInfo.MERR_LOW_CONFIDENCE) {
                // A low-confidence result is a silent skip and is not passed to the error handler.
                Log.d(TAG, "Low confidence face, skipping")
                return
            }

            if (extractCode == ErrorInfo.MOK) {
                val matchStart = System.currentTimeMillis()
                val result = matcher.match(feature)
                val matchTime = System.currentTimeMillis() - matchStart
                // Measured from submitTime, so this covers queue wait, extraction and matching.
                val totalTime = System.currentTimeMillis() - task.submitTime
                Log.d(TAG, "Extraction done: faceId=${task.faceId} sim=${result.similarityPercent}% extractTotal=${totalTime}ms matchOnly=${matchTime}ms queueRemaining=${extractionQueue.size}")
                tracker.onMatchResult(task.faceId, result)
            } else {
                // Any other failure code goes to the error handler; the engine is still released
                // in finally afterwards.
                FaceEngineErrorHandler.handleExtractionError(extractCode, engine, enginePool)
            }
        } catch (e: Exception) {
            Log.e(TAG, "Process task exception", e)
        } finally {
            enginePool.release(engine)
        }
    }

    fun shutdown() {
        running = false
        // Pending tasks are discarded rather than processed after stop.
        extractionQueue.clear()
        workerThread.quitSafely()
        try {
            // Waits at most 2000 ms, which leaves room for the 500 ms poll plus an extraction in
            // progress.
            workerThread.join(2000)
        } catch (e: InterruptedException) {
            Log.w(TAG, "Shutdown interrupted, forcing thread stop")
            // Restores the interrupt flag for the caller after giving up the wait.
            Thread.currentThread().interrupt()
        }
        Log.i(TAG, "Feature extractor stopped")
    }
}
