/*
 * Records one sync run's result and counts, and Gson maps the snake_case JSON keys onto these
 * fields.
 */
package com.dravadex.terminal.qingzhou.dto

import com.google.gson.annotations.SerializedName

/**
 * With every parameter defaulted, Kotlin adds a no-argument constructor, so keys missing from the
 * JSON keep these defaults.
 */
data class SyncLogCache(
    @SerializedName("sync_time") val syncTime: Long = 0,
    @SerializedName("sync_type") val syncType: String = "",
    val status: String = "",
    @SerializedName("user_count") val userCount: Int = 0,
    @SerializedName("face_count") val faceCount: Int = 0,
    @SerializedName("rule_count") val ruleCount: Int = 0,
    @SerializedName("leave_count") val leaveCount: Int = 0,
    @SerializedName("blacklist_count") val blacklistCount: Int = 0,
    @SerializedName("error_message") val errorMessage: String = ""
)
