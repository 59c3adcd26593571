package com.dravadex.terminal.hardware

/**
 * Hardware abstraction for the recognition indicator light.
 */
interface IndicatorLight {
    /**
     * The helpers only assign color, and the implementing setter drives the hardware.
     */
    var color: LightColor
    fun setGreen() { color = LightColor.GREEN }
    fun setRed() { color = LightColor.RED }
    fun turnOff() { color = LightColor.OFF }
}
