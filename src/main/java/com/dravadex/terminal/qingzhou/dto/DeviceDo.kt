package com.dravadex.terminal.qingzhou.dto

/**
 * 设备信息DTO（Data Transfer Object）。
 *
 * 用于描述设备本身的属性信息，
 * 包括名称、序列号、硬件地址、网络地址、型号和位置编码等。
 *
 * @property id 设备ID
 * @property name 设备名称
 * @property sn 设备序列号
 * @property mac 设备MAC地址
 * @property ip 设备IP地址
 * @property model 设备型号
 * @property locationCodeId 设备所在位置编码ID
 * @property config 设备配置信息
 */
data class DeviceDo(
    val id: Int = 0,
    val name: String = "",
    val sn: String = "",
    val mac: String = "",
    val ip: String = "",
    val model: String = "",
    val locationCodeId: Int? = null,
    val config: String = ""
)
