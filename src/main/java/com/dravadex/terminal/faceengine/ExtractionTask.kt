/*
 * Carries one face's NV21 frame bytes, frame size and FaceInfo to feature extraction.
 */
package com.dravadex.terminal.faceengine

import com.arcsoft.face.FaceInfo

/**
 * A face queued for feature extraction, with the frame it was found in. submitTime is set when
 * the task enters the queue.
 */
class ExtractionTask(
    val faceId: Int,
    val nv21Data: ByteArray,
    val frameWidth: Int,
    val frameHeight: Int,
    val faceInfo: FaceInfo,
    val timestamp: Long
) {
    /**
     * Stays 0 until it is set.
     */
    var submitTime: Long = 0L
}
