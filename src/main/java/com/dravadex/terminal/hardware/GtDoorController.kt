package com.dravadex.terminal.hardware

import android.content.Context
import android.util.Log
import com.gt.Manager
import java.util.concurrent.atomic.AtomicInteger

/**
 * Door controller driving a relay GPIO through the GT Manager API.
 *
 * The relay is energized (1) to open the door and released (0) afterwards.
 */
class GtDoorController(
    private val context: Context,
    private val gpioName: String = "relay-1"
) : DoorController {

    companion object {
        private const val TAG = "DoorController"

        /** Relay released */
        private const val RELAY_OFF = 0

        /** Relay energized */
        private const val RELAY_ON = 1
    }

    /** Counts openDoor calls, so that only the latest call's release thread releases the relay. */
    private val openCount = AtomicInteger()

    override fun openDoor(delaySeconds: Int) {
        // 0 becomes 1 s and 300 becomes 255 s.
        val safeDelay = delaySeconds.coerceIn(1, 255)

        // Verify relay exists before energizing
        val currentState = Manager.getGpioByName(context, gpioName)
        // A read of -1 means the relay is absent. The method throws before energizing anything.
        if (currentState == -1) {
            Log.e(TAG, "Relay GPIO=$gpioName not found on this device")
            throw IllegalStateException("继电器不存在: $gpioName")
        }

        Log.i(TAG, "Energizing relay GPIO=$gpioName for ${safeDelay}s (current=$currentState)")

        // Energize relay → door opens
        Manager.setGpioByName(context, gpioName, RELAY_ON)

        // Release relay after delay (in background thread)
        val openId = openCount.incrementAndGet()
        Thread {
            // openDoor returns at once. Each call runs its own release thread; an earlier call's
            // release is skipped once a later call has started its own hold.
            try {
                Thread.sleep(safeDelay * 1000L)
                if (openId != openCount.get()) return@Thread
                Manager.setGpioByName(context, gpioName, RELAY_OFF)
                Log.i(TAG, "Relay released after ${safeDelay}s")
            } catch (e: InterruptedException) {
                Log.w(TAG, "Relay release timer interrupted", e)
                // Still try to restore relay state
                Manager.setGpioByName(context, gpioName, RELAY_OFF)
            }
        }.start()
    }

    /**
     * Unlike openDoor, there is no timed release. The relay stays in the set state until changed.
     */
    override fun setDoorOpen(open: Boolean) {
        val currentState = Manager.getGpioByName(context, gpioName)
        if (currentState == -1) {
            Log.e(TAG, "Relay GPIO=$gpioName not found on this device")
            throw IllegalStateException("继电器不存在: $gpioName")
        }

        val state = if (open) RELAY_ON else RELAY_OFF
        Log.i(TAG, "Setting relay GPIO=$gpioName to ${if (open) "ON" else "OFF"} (was $currentState)")
        Manager.setGpioByName(context, gpioName, state)
    }

    /**
     * Reports the relay drive state, not a door sensor. A missing relay reads as closed instead of
     * throwing.
     */
    override fun isDoorOpen(): Boolean {
        val current = Manager.getGpioByName(context, gpioName)
        if (current == -1) {
            Log.e(TAG, "Relay GPIO=$gpioName not found on this device")
            return false
        }
        // Energized relay = door open
        return current == RELAY_ON
    }
}
