package com.dravadex.terminal.faceengine

import android.graphics.Rect
import com.arcsoft.face.FaceInfo

/**
 * One face of a frame. faceId stays the same while the face is seen from frame to frame.
 */
data class DetectedFace(
    val faceId: Int,
    val rect: Rect,
    val faceInfo: FaceInfo,
    val timestamp: Long
)
