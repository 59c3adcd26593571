package com.dravadex.terminal.hardware

/**
 * In GtIndicatorLight, OFF is the only color that lets the fill light show.
 */
enum class LightColor {
    OFF,    // No light 无灯光
    RED,    // Red indicator 红色指示灯
    GREEN   // Green indicator 绿色指示灯
}
