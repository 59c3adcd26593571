/*
 * Holds one entry record as the reporter sends it, with an optional JSON comment.
 */
package com.dravadex.terminal.qingzhou.sync

data class EntryRecordReq(
    val userId: Long,
    val deviceId: Long,
    val tsMillis: Long,
    val msgId: Long,
    val comment: String? = null
)
