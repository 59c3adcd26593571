package com.dravadex.terminal.faceengine

import android.content.Context
import android.graphics.Rect
import android.util.Log
import com.arcsoft.face.ErrorInfo
import com.arcsoft.face.FaceEngine
import com.arcsoft.face.FaceInfo
import com.arcsoft.face.LivenessInfo
import com.arcsoft.face.LivenessParam
import com.dravadex.terminal.webadmin.ConfigHelper
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

/**
 * IR liveness detection controller.
 *
 * Handles IR frame storage, liveness checking via ArcSoft processIr/getIrLiveness,
 * liveness filtering (5-frame window with 4/5 majority), and IR-RGB overlap detection.
 */
class IrLivenessController(
    private val context: Context,
    private val configHelper: ConfigHelper
) {

    companion object {
        private const val TAG = "IrLiveness"
        private const val MIN_IR_FACE_SIZE = 90
    }

    // Engine factory and pool
    private var engineFactory: FaceEngineFactory? = null
    private var livenessPool: FaceEnginePool? = null

    // Latest IR frame
    private var latestIrNv21: ByteArray? = null

    private var latestIrWidth = 0

    private var latestIrHeight = 0

    private val irFrameLock = Any()

    // Per-track liveness filters
    private val livenessFilterMap = ConcurrentHashMap<Int, LivenessFrameFilter>()

    // Enabled flag (can be toggled at runtime)
    @Volatile
    @get:JvmName("isEnabled")
    var enabled: Boolean = true

    @Volatile
    private var initialized = false

    // IR frame dump (one-time diagnostic)
    @Volatile
    private var irFrameDumped = false

    // Diagnostic counters per trackId
    private val irCheckCountMap = ConcurrentHashMap<Int, Int>()  // trackId → successful IR liveness checks
    private val irAttemptCountMap = ConcurrentHashMap<Int, Int>()  // trackId → total IR check attempts
    private val irFirstSeenMap = ConcurrentHashMap<Int, Long>()  // trackId → first IR check timestamp (millis)

    /**
     * Initialize the IR liveness engine pool.
     */
    fun initialize() {
        if (initialized) return
        engineFactory = FaceEngineFactory(context, configHelper)
        // The pool holds one engine. configureThresholdOnFirstEngine relies on this to reach every
        // engine in the pool.
        livenessPool = FaceEnginePool(engineFactory!!, 1, FaceEnginePool.EngineType.IR_LIVENESS)
        enabled = configHelper.getBool("recognition.liveness.enabled", true)
        // The threshold is applied once here. A later change to recognition.liveness.level needs
        // configureThreshold to be called again.
        configureThresholdOnFirstEngine()
        initialized = true
        Log.i(TAG, "IR liveness controller initialized. enabled=$enabled")
    }

    /**
     * Configure threshold on the single engine of the pool.
     */
    private fun configureThresholdOnFirstEngine() {
        val engine = livenessPool?.acquire() ?: return
        try {
            configureThreshold(engine)
        } finally {
            livenessPool?.release(engine)
        }
    }

    /**
     * Store a copy of the latest IR frame for liveness detection.
     */
    fun storeIrFrame(nv21: ByteArray, width: Int, height: Int) {
        synchronized(irFrameLock) {
            // Copying means later writes to the caller's array cannot change a frame that a check
            // has already taken.
            latestIrNv21 = nv21.copyOf()
            latestIrWidth = width
            latestIrHeight = height
        }
    }

    /**
     * Run IR liveness detection on the latest stored IR frame, for the IR face that overlaps the
     * track's RGB face box (rgbRect in an RGB frame of rgbFrameW x rgbFrameH).
     * Stores per-track result internally. Caller should check after returning.
     */
    fun checkIrLiveness(trackId: Int, rgbRect: Rect, rgbFrameW: Int, rgbFrameH: Int) {
        if (!initialized || !enabled) return

        // Increment attempt counter
        irAttemptCountMap.merge(trackId, 1) { a, b -> a + b }

        val irNv21: ByteArray
        val irW: Int
        val irH: Int
        // The buffer and its width and height are read together so the sizes match the array.
        // storeIrFrame always assigns a new copy and never writes into the stored array, so this
        // reference keeps its contents after the lock is released.
        synchronized(irFrameLock) {
            irNv21 = latestIrNv21 ?: run {
                Log.d(TAG, "No IR frame available yet")
                // This return leaves checkIrLiveness itself, and the lock is released on the way
                // out.
                return
            }
            irW = latestIrWidth
            irH = latestIrHeight
        }

        // Dump the first IR frame once for format diagnostics
        if (!irFrameDumped) {
            // The flag is set before the dump, so a failed dump is not retried.
            irFrameDumped = true
            try {
                val ySize = irW * irH
                // Calculate Y average for diagnostics
                var ySum = 0
                for (b in irNv21.take(ySize)) {
                    ySum += (b.toInt() and 0xFF)
                }
                // A 0x0 frame makes ySize zero and throws here. The catch below logs it, and the
                // liveness check still goes on.
                val yAvg = ySum / ySize
                var uvSum = 0
                for (b in irNv21.drop(ySize).take(ySize / 2)) {
                    uvSum += (b.toInt() and 0xFF)
                }
                val uvAvg = if (ySize > 0) uvSum / (ySize / 2) else 0
                Log.i(TAG, "IR frame dump: ${irW}x$irH, Y_avg=$yAvg, UV_avg=$uvAvg, size=${irNv21.size}, first8=${irNv21.take(8).joinToString { "%02x".format(it) }}")
                val dumpFile = File(context.filesDir, "ir_debug.nv21")
                dumpFile.writeBytes(irNv21)
                Log.i(TAG, "IR frame saved to ${dumpFile.absolutePath}")
            } catch (e: Exception) {
                Log.e(TAG, "Failed to dump IR frame", e)
            }
        }

        val engine = livenessPool?.acquire() ?: run {
            Log.w(TAG, "No IR liveness engine available")
            return
        }
        try {
            // Step 1: Detect faces on the IR frame
            val irFaceInfoList = CopyOnWriteArrayList<FaceInfo>()
            val ret0 = engine.detectFaces(
                irNv21, irW, irH,
                FaceEngine.CP_PAF_NV21,
                irFaceInfoList
            )
            if (ret0 != ErrorInfo.MOK) {
                Log.w(TAG, "IR detectFaces error: $ret0")
                return
            }
            if (irFaceInfoList.isEmpty()) {
                Log.d(TAG, "No face detected in IR frame (${irW}x$irH)")
                return
            }
            // Only IR faces that overlap the track's RGB face can speak for this track.
            val irRgbRect = transformRgbRectToIr(rgbRect, rgbFrameW, rgbFrameH, irW, irH)
            irFaceInfoList.removeAll { !isFaceSame(irRgbRect, it.rect, getOverlapThreshold()) }
            if (irFaceInfoList.isEmpty()) {
                Log.d(TAG, "No IR face overlaps the RGB face of trackId=$trackId")
                return
            }
            // Reducing the list to one face means processIr gets a single face, so the result at
            // index 0 belongs to that face.
            keepMaxFace(irFaceInfoList)

            val irFaceInfo = irFaceInfoList[0]

            // Check face size before processIr
            val irFaceWidth = irFaceInfo.rect.width()
            // A face narrower than 90 px returns before processIr, so the track's filter and check
            // count stay unchanged.
            if (irFaceWidth < MIN_IR_FACE_SIZE) {
                Log.d(TAG, "IR face too small for liveness: ${irFaceWidth}px < ${MIN_IR_FACE_SIZE}px")
                return
            }

            // Step 2: Run IR liveness processing
            val ret1 = engine.processIr(
                irNv21, irW, irH,
                FaceEngine.CP_PAF_NV21,
                irFaceInfoList,
                FaceEngine.ASF_IR_LIVENESS
            )
            if (ret1 != ErrorInfo.MOK) {
                Log.w(TAG, "processIr error: $ret1, orient=${irFaceInfo.orient}")
                return
            }

            // Step 3: Get IR liveness result
            val livenessInfoList = mutableListOf<LivenessInfo>()
            val ret2 = engine.getIrLiveness(livenessInfoList)
            // On failure or an empty result the filter is not updated, so this frame neither adds
            // to nor resets the track's state.
            if (ret2 != ErrorInfo.MOK || livenessInfoList.isEmpty()) {
                Log.w(TAG, "getIrLiveness error: $ret2")
                return
            }

            val rawCode = livenessInfoList[0].liveness

            // Apply 5-frame filter per trackId
            val filter = livenessFilterMap.getOrPut(trackId) { LivenessFrameFilter() }
            // The state before the update is kept only for the log line. Callers read the result
            // later through isLivenessPassed or isLivenessRejected.
            val prevFilteredState = filter.get()
            filter.add(rawCode)
            val filteredState = filter.get()

            // Diagnostic: track success count and timing
            val checkCount = irCheckCountMap.getOrDefault(trackId, 0) + 1
            irCheckCountMap[trackId] = checkCount
            val firstSeen = irFirstSeenMap.getOrPut(trackId) { System.currentTimeMillis() }
            val elapsedMs = System.currentTimeMillis() - firstSeen

            Log.d(TAG, "IR liveness trackId=$trackId raw=${when (rawCode) {
                LivenessInfo.ALIVE -> "ALIVE"
                LivenessInfo.NOT_ALIVE -> "NOT_ALIVE"
                LivenessInfo.UNKNOWN -> "UNKNOWN"
                else -> "OTHER($rawCode)"
            }} filterBefore=${when (prevFilteredState) {
                LivenessInfo.ALIVE -> "ALIVE"
                LivenessInfo.NOT_ALIVE -> "NOT_ALIVE"
                else -> "UNKNOWN"
            }} filterAfter=${when (filteredState) {
                LivenessInfo.ALIVE -> "ALIVE"
                LivenessInfo.NOT_ALIVE -> "NOT_ALIVE"
                else -> "UNKNOWN"
            }} checkCount=$checkCount elapsed=${elapsedMs}ms irRect=${irFaceInfo.rect.width()}x${irFaceInfo.rect.height()}")
        } catch (e: Exception) {
            Log.e(TAG, "checkIrLiveness exception", e)
        } finally {
            // The engine is released on every exit, including the early returns above.
            livenessPool?.release(engine)
        }
    }

    /**
     * Check if liveness has passed for this track.
     * Uses the filtered state: ALIVE requires 4/5 frames in the window.
     */
    fun isLivenessPassed(trackId: Int): Boolean {
        // A track that has never reached the filter is neither passed nor rejected.
        val filter = livenessFilterMap[trackId] ?: return false
        return filter.isAlive
    }

    /**
     * Check if liveness was definitively rejected for this track.
     */
    fun isLivenessRejected(trackId: Int): Boolean {
        return livenessFilterMap[trackId]?.get() == LivenessInfo.NOT_ALIVE
    }

    /**
     * Get number of successful IR liveness checks for this track.
     */
    fun getCheckCount(trackId: Int): Int = irCheckCountMap.getOrDefault(trackId, 0)

    /**
     * Get total number of IR check attempts for this track.
     */
    fun getTotalAttempts(trackId: Int): Int = irAttemptCountMap.getOrDefault(trackId, 0)

    /**
     * Get diagnostic info about the filter state for this track.
     */
    fun getFilterDiagnostics(trackId: Int): String {
        val filter = livenessFilterMap[trackId]
        if (filter == null) return "filter=null"
        val checkCount = irCheckCountMap.getOrDefault(trackId, 0)
        val firstSeen = irFirstSeenMap[trackId]
        val elapsed = if (firstSeen != null) (System.currentTimeMillis() - firstSeen).toString() + "ms" else "N/A"
        return "filterState=${when (filter.get()) {
            LivenessInfo.ALIVE -> "ALIVE"
            LivenessInfo.NOT_ALIVE -> "NOT_ALIVE"
            else -> "UNKNOWN"
        }} checkCount=$checkCount elapsed=$elapsed window=${filter.getWindowDebug()}"
    }

    /**
     * Reset liveness state for a specific track (e.g., on track loss).
     */
    fun clearFace(trackId: Int) {
        livenessFilterMap.remove(trackId)
        irCheckCountMap.remove(trackId)
        irAttemptCountMap.remove(trackId)
        irFirstSeenMap.remove(trackId)
        Log.d(TAG, "Cleared liveness filter for trackId=$trackId")
    }

    // --- Internal helpers ---

    /**
     * Convert RGB face rect coordinates from the RGB frame to IR frame coordinates.
     * Uses frame-size scaling + configurable offset (ir_offset_x, ir_offset_y).
     */
    private fun transformRgbRectToIr(
        rgbRect: Rect, rgbFrameW: Int, rgbFrameH: Int,
        irFrameW: Int, irFrameH: Int
    ): Rect {
        // Scaling comes first, then the offsets are added in IR pixels. With RGB 1280x720 and IR
        // 640x360 the scale is 0.5, so RGB left=200 becomes 100 + ir_offset_x.
        val scaleX = irFrameW.toFloat() / rgbFrameW.toFloat()
        val scaleY = irFrameH.toFloat() / rgbFrameH.toFloat()
        val offsetX = configHelper.getInt("recognition.liveness.ir_offset_x", 0)
        val offsetY = configHelper.getInt("recognition.liveness.ir_offset_y", 0)

        return Rect(
            (rgbRect.left * scaleX).toInt() + offsetX,
            (rgbRect.top * scaleY).toInt() + offsetY,
            (rgbRect.right * scaleX).toInt() + offsetX,
            (rgbRect.bottom * scaleY).toInt() + offsetY
        )
    }

    /**
     * Check if two rectangles represent substantially the same face.
     * Returns true if overlap area > threshold of the smaller face.
     */
    private fun isFaceSame(rect1: Rect, rect2: Rect, threshold: Double): Boolean {
        val overlapRect = getOverlapRect(rect1, rect2) ?: run {
            Log.d(TAG, "isFaceSame: no overlap between $rect1 and $rect2")
            return false
        }
        val overlapArea = overlapRect.width() * overlapRect.height()
        val face1Area = rect1.width() * rect1.height()
        val face2Area = rect2.width() * rect2.height()
        val smallerArea = minOf(face1Area, face2Area)
        // The ratio is taken against the smaller face, so a small rect lying fully inside a large
        // one gives 1.0. An overlap of 30x40=1200 against a smaller face of 100x100 gives 0.12.
        val overlapRatio = overlapArea.toDouble() / smallerArea
        Log.d(TAG, "isFaceSame: overlapRatio=$overlapRatio, threshold=$threshold, rect1=${rect1.width()}x${rect1.height()}, rect2=${rect2.width()}x${rect2.height()}")
        return overlapRatio > threshold
    }

    /**
     * Get the overlapping rectangle of two rects, or null if no overlap.
     */
    private fun getOverlapRect(rect1: Rect, rect2: Rect): Rect? {
        val left = maxOf(rect1.left, rect2.left)
        val right = minOf(rect1.right, rect2.right)
        val top = maxOf(rect1.top, rect2.top)
        val bottom = minOf(rect1.bottom, rect2.bottom)
        // Rects that only touch at an edge count as no overlap.
        if (left >= right || top >= bottom) return null
        return Rect(left, top, right, bottom)
    }

    /**
     * Keep only the largest face from a list of FaceInfo.
     */
    private fun keepMaxFace(faceInfoList: MutableList<FaceInfo>) {
        if (faceInfoList.size <= 1) return
        var maxFace = faceInfoList[0]
        for (faceInfo in faceInfoList) {
            // Only width is compared, and the strict > keeps the first of equally wide faces.
            if (faceInfo.rect.width() > maxFace.rect.width()) {
                maxFace = faceInfo
            }
        }
        faceInfoList.clear()
        faceInfoList.add(maxFace)
    }

    /**
     * Configure IR liveness threshold on a FaceEngine.
     * RGB threshold is fixed at 0.7.
     * IR threshold is configurable via liveness level.
     */
    fun configureThreshold(engine: FaceEngine) {
        val irThreshold = getIrLivenessThreshold()
        // The first argument is the RGB threshold and the second is the IR threshold.
        engine.setLivenessParam(LivenessParam(0.7f, irThreshold))
        Log.i(TAG, "IR liveness threshold: irThreshold=$irThreshold (level=${getLivenessLevel()})")
    }

    /**
     * Any level other than "high" or "max", including a missing one, uses 0.35.
     */
    private fun getIrLivenessThreshold(): Float = when (getLivenessLevel()) {
        "high" -> 0.5f
        "max" -> 0.65f
        else -> 0.35f
    }

    private fun getLivenessLevel(): String {
        return configHelper.getString("recognition.liveness.level", "normal")
    }

    private fun getOverlapThreshold(): Double {
        return configHelper.getFloat("recognition.liveness.ir_overlap_threshold", 0.3f).toDouble()
    }

    /**
     * Shutdown IR liveness engine pool.
     */
    fun shutdown() {
        // initialized is cleared first so that new checkIrLiveness calls return early. It also
        // lets initialize build a new pool later.
        initialized = false
        enabled = false
        synchronized(irFrameLock) {
            latestIrNv21 = null
        }
        livenessFilterMap.clear()
        livenessPool?.destroy()
        livenessPool = null
        engineFactory = null
        Log.i(TAG, "IR liveness controller shut down")
    }

    /**
     * 5-frame majority filter for IR liveness.
     * ALIVE requires 4/5 frames passing. NOT_ALIVE from any frame is immediate reject.
     */
    private class LivenessFrameFilter {

        companion object {
            private const val WINDOW_SIZE = 5
            private const val MIN_ALIVE_COUNT = 4  // 4/5 required
        }

        private val window = IntArray(WINDOW_SIZE)
        private var index: Int = 0
        private var count: Int = 0
        private var current: Int = LivenessInfo.UNKNOWN

        /**
         * Only ALIVE and NOT_ALIVE change the filter; UNKNOWN or any other code leaves the window
         * and the current state as they are. Only ALIVE is ever written into the window, so the
         * state becomes ALIVE after four ALIVE results since the last NOT_ALIVE. For example,
         * ALIVE, ALIVE, UNKNOWN, ALIVE, ALIVE gives count=4 and ALIVE.
         */
        fun add(raw: Int) {
            when (raw) {
                // Clearing count restarts the run. The next ALIVE gives count=1 and moves current
                // to UNKNOWN, so a rejection lasts only until the next ALIVE frame.
                LivenessInfo.NOT_ALIVE -> {
                    // Instant reject — track is definitively not alive
                    index = 0
                    count = 0
                    current = LivenessInfo.NOT_ALIVE
                }
                LivenessInfo.ALIVE -> {
                    // count stops at WINDOW_SIZE, and index wraps so that new ALIVE results
                    // overwrite the oldest slot.
                    if (count < WINDOW_SIZE) count++
                    window[index] = raw
                    index = (index + 1) % WINDOW_SIZE

                    var aliveCount = 0
                    // After a reset index is 0, so slots below count hold only values written
                    // since that reset. Older values beyond count are not read.
                    for (i in 0 until count) {
                        if (window[i] == LivenessInfo.ALIVE) aliveCount++
                    }

                    // Need MIN_ALIVE_COUNT (4) of WINDOW_SIZE (5) frames to be ALIVE
                    current = if (count >= MIN_ALIVE_COUNT && aliveCount >= MIN_ALIVE_COUNT) {
                        LivenessInfo.ALIVE
                    } else {
                        LivenessInfo.UNKNOWN
                    }
                }
            }
        }

        fun get(): Int = current

        val isAlive: Boolean
            get() = current == LivenessInfo.ALIVE

        fun getWindowDebug(): String {
            val aliveCount = (0 until count).count { window[it] == LivenessInfo.ALIVE }
            return "[alive=$aliveCount/$count need=$MIN_ALIVE_COUNT/$WINDOW_SIZE]"
        }
    }
}
