package com.dravadex.terminal.qingzhou

/**
 * 设备注册结果封装。
 */
data class DeviceRegisterResult(
    val success: Boolean,
    val deviceId: String = "",
    val deviceName: String = "",
    val schoolName: String = "",
    val errorMessage: String = ""
)
