/*
 * Holds one leave record, with times kept as strings and a state Int compared against the
 * companion codes 11 to 15.
 */
package com.dravadex.terminal.qingzhou.dto

data class LeaveInfoCache(
    val id: Long = 0,
    val leaveerId: Long = 0,
    val startTime: String = "",
    val endTime: String = "",
    val leaveState: Int = 0
) {
    companion object {
        const val APPROVED = 11
        const val REJECTED = 12
        const val REVOKED = 13
        const val PENDING = 14
        const val FINISHED = 15
    }
}
