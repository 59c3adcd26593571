/*
 * detectFaces borrows a detection engine, runs it on an NV21 frame and returns the engine in a
 * finally block. assignIds then matches each face against recent tracks. tracks and nextFaceId
 * change only inside the synchronized assignIds, so frames from several threads get consistent
 * ids. filterByDistance is separate and only narrows a list by box width.
 */
package com.dravadex.terminal.faceengine

import android.graphics.Rect
import android.util.Log
import com.arcsoft.face.ErrorInfo
import com.arcsoft.face.FaceEngine
import com.arcsoft.face.FaceInfo
import com.dravadex.terminal.webadmin.ConfigHelper

/**
 * Detection layer: finds the faces of a frame with an engine from the detection pool and gives
 * each face the same faceId from frame to frame. Several engines serve detection, so the ids come
 * from tracking here (box overlap or nearby centre against the faces of recent frames), not from
 * the engine.
 */
class FaceDetectionPipeline(
    private val detectPool: FaceEnginePool,
    private val configHelper: ConfigHelper
) {
    companion object {
        private const val TAG = "FaceDetectionPipeline"
        /** A face unseen for this long loses its id. */
        private const val TRACK_TIMEOUT_MS = 1500L
        /**
         * Overlap ratio at which two boxes count as the same face; below it, sameFace tries the
         * centre distance instead.
         */
        private const val MIN_IOU = 0.3f
    }

    private class Track(val faceId: Int, var rect: Rect, var lastSeen: Long)

    private val tracks = mutableListOf<Track>()
    /**
     * Ids start at 1 and only grow, so an expired id is not handed out again.
     */
    private var nextFaceId = 1

    /**
     * Faces of the frame, largest first; only the largest when largestOnly. Empty when no engine
     * is free or detection fails.
     */
    fun detectFaces(frame: Nv21Frame, largestOnly: Boolean = false): List<DetectedFace> {
        // acquire may wait up to the pool's timeout, and null means no faces.
        val engine = detectPool.acquire() ?: return emptyList()
        val infos = ArrayList<FaceInfo>()
        val code = try {
            engine.detectFaces(frame.data, frame.width, frame.height, FaceEngine.CP_PAF_NV21, infos)
        } finally {
            detectPool.release(engine)
        }
        if (code != ErrorInfo.MOK) {
            Log.w(TAG, "detectFaces error: $code (${frame.width}x${frame.height})")
            return emptyList()
        }
        return assignIds(if (largestOnly) infos.take(1) else infos)
    }

    /**
     * Faces whose box is at least as wide as recognition.distance asks (the
     * recognition.distance.min_width_* keys); "auto" keeps every face.
     */
    fun filterByDistance(faces: List<DetectedFace>): List<DetectedFace> {
        // Values are compared as exact strings, so "1" or any unknown value uses the min_width_10
        // key, default 100. Example: "0.5" with no key set drops faces narrower than 180 pixels.
        val minWidth = when (configHelper.getString("recognition.distance", "1.0")) {
            "auto" -> return faces
            "0.3" -> configHelper.getInt("recognition.distance.min_width_03", 220)
            "0.5" -> configHelper.getInt("recognition.distance.min_width_05", 180)
            "2.0" -> configHelper.getInt("recognition.distance.min_width_20", 50)
            else -> configHelper.getInt("recognition.distance.min_width_10", 100)
        }
        return faces.filter { it.rect.width() >= minWidth }
    }

    @Synchronized
    private fun assignIds(infos: List<FaceInfo>): List<DetectedFace> {
        val now = System.currentTimeMillis()
        // Example: a face last seen 1600 ms ago loses its track here and gets a new id.
        tracks.removeAll { now - it.lastSeen > TRACK_TIMEOUT_MS }
        // A matched track is removed from this copy, so two faces of one frame never share an id.
        // Faces earlier in the list claim tracks first.
        val unmatched = tracks.toMutableList()
        return infos.map { info ->
            val rect = info.rect
            // A face with no matching track starts a new one, which is added to tracks but not to
            // unmatched.
            val track = unmatched.filter { sameFace(it.rect, rect) }
                .maxByOrNull { iou(it.rect, rect) }
                ?.also { unmatched.remove(it) }
                ?: Track(nextFaceId++, rect, now).also { tracks.add(it) }
            track.rect = Rect(rect)
            track.lastSeen = now
            DetectedFace(track.faceId, rect, info, now)
        }
    }

    private fun sameFace(a: Rect, b: Rect): Boolean {
        if (iou(a, b) >= MIN_IOU) return true
        val dx = (a.exactCenterX() - b.exactCenterX()).toDouble()
        val dy = (a.exactCenterY() - b.exactCenterY()).toDouble()
        // Catches size changes that IoU misses. Example: a 50x50 box centred in a 200x200 box has
        // IoU 0.0625, but its centre distance is 0, under 100.
        return Math.hypot(dx, dy) < maxOf(a.width(), a.height(), b.width(), b.height()) / 2.0
    }

    /**
     * Example: (0,0,100,100) and (50,0,150,100) overlap by 5000 out of a 15000 union, giving 0.33.
     * Boxes that only touch give 0.
     */
    private fun iou(a: Rect, b: Rect): Float {
        val w = minOf(a.right, b.right) - maxOf(a.left, b.left)
        val h = minOf(a.bottom, b.bottom) - maxOf(a.top, b.top)
        if (w <= 0 || h <= 0) return 0f
        val inter = w.toFloat() * h
        return inter / (a.width() * a.height() + b.width() * b.height() - inter)
    }
}
