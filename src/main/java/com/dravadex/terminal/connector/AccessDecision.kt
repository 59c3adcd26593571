package com.dravadex.terminal.connector

/**
 * Connector 返回的访问决策。
 */
data class AccessDecision(
    val decision: String,
    val reason: String,
    val tts: String? = null
)
