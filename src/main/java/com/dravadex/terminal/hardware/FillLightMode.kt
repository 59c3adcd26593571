package com.dravadex.terminal.hardware

/**
 * Fill light control modes.
 */
enum class FillLightMode {
    /** Always on */
    ON,
    /** Always off */
    OFF,
    /** Auto on/off based on face presence (with delay) */
    AUTO,
    /** Timer mode: on during configured time range */
    TIMER
}
