/*
 * Holds the mutable tracking state for one face, keyed by an integer id: detection and recognition
 * times, best match, status flags, a no-match frame counter and the last bounding rectangle.
 */
package com.dravadex.terminal.faceengine

import android.graphics.Rect

/**
 * Both detect times default to construction time in epoch milliseconds, lastRecognizeTime starts
 * at 0, and every Boolean starts false; equality covers all properties, including the mutable
 * ones.
 */
data class TrackedFace(
    val faceId: Int,
    var firstDetectTime: Long = System.currentTimeMillis(),
    var lastDetectTime: Long = System.currentTimeMillis(),
    var lastRecognizeTime: Long = 0,
    var bestMatch: MatchResult? = null,
    var isConfirmed: Boolean = false,
    var isReported: Boolean = false,
    var consecutiveNoMatchFrames: Int = 0,
    var pendingExtraction: Boolean = false,
    var lastRect: Rect? = null,
    var livenessPassed: Boolean = false
)
