package com.dravadex.terminal.hardware

import android.content.Context
import com.gt.IGTManager
import com.gt.Manager

/**
 * Indicator light using LED brightness via the GT Manager API.
 *
 * LEDs 2 and 1 form the indicator, LED 0 is the fill light.
 *
 * The fill light is only driven while the indicator is OFF. The `fillLightDesired`
 * flag tracks the desired state and is applied when the indicator turns OFF.
 */
class GtIndicatorLight(private val context: Context) : IndicatorLight {

    /**
     * The latest desired value is visible to whichever thread next runs applyHardware.
     */
    @Volatile
    private var fillLightDesired: Boolean = false

    override var color: LightColor = LightColor.OFF
        set(value) {
            // Every assignment rewrites all three LEDs, even when the color is unchanged.
            field = value
            applyHardware()
        }

    /**
     * Update the desired fill light state.
     * If indicator is currently OFF, the change takes effect immediately.
     * If indicator is ON (red or green), the flag is stored and applied
     * when indicator turns OFF.
     */
    fun setFillLightDesired(on: Boolean) {
        fillLightDesired = on
        applyHardware()
    }

    /**
     * LED 0 is forced off under red and green. The fill light can only show while the color is
     * OFF.
     */
    private fun applyHardware() {
        when (color) {
            LightColor.GREEN -> {
                Manager.setLedBrightness(context, IGTManager.LED_GREEN, 1)
                Manager.setLedBrightness(context, IGTManager.LED_RED, 0)
                Manager.setLedBrightness(context, IGTManager.LED_WHITE, 0)
            }
            LightColor.RED -> {
                Manager.setLedBrightness(context, IGTManager.LED_GREEN, 0)
                Manager.setLedBrightness(context, IGTManager.LED_RED, 1)
                Manager.setLedBrightness(context, IGTManager.LED_WHITE, 0)
            }
            LightColor.OFF -> {
                Manager.setLedBrightness(context, IGTManager.LED_GREEN, 0)
                Manager.setLedBrightness(context, IGTManager.LED_RED, 0)
                // 指示灯熄灭时，恢复期望的补光灯状态
                Manager.setLedBrightness(context, IGTManager.LED_WHITE, if (fillLightDesired) 1 else 0)
            }
        }
    }
}
