/*
 * Keeps a reduced user record for local caching, with nested department, role and group records.
 * Helper methods derive display text and role checks from those lists, so callers need not walk
 * them.
 */
package com.dravadex.terminal.qingzhou.dto

/**
 * 简化的用户信息（用于本地缓存，只保存关键字段）
 */
data class UserInfoCache(
    val id: Long = 0,                       // 用户ID
    val name: String = "",                  // 姓名
    val schoolCardNum: String = "",         // 学工号/教工号
    val studentOrTeacherCode: String = "",  // 学工号字符串
    val avatarUrl: String = "",             // 头像URL
    val accommodation: Boolean = false,     // 是否住宿
    val depts: List<Dept> = emptyList(),    // 部门列表
    val roles: List<Role> = emptyList(),    // 角色列表
    val groups: List<Group> = emptyList(),  // 班级列表
    val stuStatus: Int = 0,                 // 学生状态
    val telephone: String = "",             // 电话
    val deviceIds: List<Int> = emptyList(), // 设备ID列表
    val tempF: Float = 0.0f                 // 体温
) {
    data class Dept(val id: Long, val name: String)
    data class Role(val id: Long, val name: String) {
        /**
         * These ids are meant as the argument to hasRole, for example hasRole(Role.ROLE_STUDENT).
         */
        companion object {
            // 学生角色ID
            const val ROLE_STUDENT = 5L
            // 老师角色ID
            const val ROLE_TEACHER = 6L
        }
    }
    data class Group(val id: Long, val name: String)

    // 获取部门名称
    fun getDeptName(): String {
        /**
         * Names are joined in list order, so depts "A" and "B" give "A, B". An empty list gives an
         * empty string.
         */
        return depts.joinToString(", ") { it.name }
    }

    // 获取角色ID列表
    fun getRoleIds(): List<Long> {
        return roles.map { it.id }
    }

    // 检查是否有某个角色
    fun hasRole(roleId: Long): Boolean {
        // Builds a fresh id list on each call, then scans it linearly. An empty roles list always
        // returns false, and duplicate ids do not change the result.
        return getRoleIds().contains(roleId)
    }
}
