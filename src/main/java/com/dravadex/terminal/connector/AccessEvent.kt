package com.dravadex.terminal.connector

/**
 * 传 connector 用的 DTO。
 */
data class AccessEvent(
    val eventType: String,
    val timestamp: Long,
    val captureImagePath: String,
    val faceId: String? = null,
    val personId: String? = null,
    val name: String? = null,
    val similarity: Float = 0f,
    val livenessScore: Float = 0f,
    val livenessFailReason: String? = null,
)
