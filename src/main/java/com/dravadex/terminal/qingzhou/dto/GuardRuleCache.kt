package com.dravadex.terminal.qingzhou.dto

/**
 * 分时段通行规则本地对象。
 *
 * 用于设备端本地缓存通行规则，
 * 包含人员组、时间段、允许通行标记和关联设备等配置信息。
 *
 * @property schoolPeroidId 分时段规则关联ID
 * @property userGroupIds 用户组 ID 集合
 * @property roleIds 角色 ID 集合
 * @property dayOfWeeks 星期数组
 * @property userTypes 用户类型数组
 * @property allowedPass 允许通行标记
 * @property timeBegin 时段开始时间
 * @property timeEnd 时段结束时间
 * @property deviceIds 关联设备 ID 集合
 * @property enableFlag 启用标记（true=可用，false=禁用）
 * @property title 规则标题/名称
 */
data class GuardRuleCache(
    val schoolPeroidId: Int = 0,
    val userGroupIds: LongArray? = null,
    val roleIds: LongArray? = null,
    val dayOfWeeks: IntArray? = null,
    val userTypes: Array<String>? = null,
    val allowedPass: Boolean = false,
    val timeBegin: String? = null,
    val timeEnd: String? = null,
    val deviceIds: LongArray? = null,
    val enableFlag: Boolean = true,
    val title: String = ""
)
