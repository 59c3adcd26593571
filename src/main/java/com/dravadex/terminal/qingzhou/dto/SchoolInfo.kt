/*
 * Plain department record; every field defaults to zero or an empty string.
 */
package com.dravadex.terminal.qingzhou.dto

data class SchoolInfo(
    val id: Int = 0,
    val deptName: String = "",
    val deptId: Int = 0,
    val departmentId: Int = 0
)
