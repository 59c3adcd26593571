/*
 * Drives the fill light from one of four configured modes and sends each real on/off change to
 * GtIndicatorLight. start loads config from the local store, sets running and applies the mode,
 * while shutdown cancels both pending checks and forces the light off. Face events and hot config
 * updates are posted to a main-looper Handler, which also runs the auto-off and timer re-check
 * runnables, so those changes happen in posting order. applyMode cancels both runnables before
 * arming the one the current mode needs, and setFillLight drops repeated values so hardware is
 * only touched on a change.
 */
package com.dravadex.terminal.hardware

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.dravadex.terminal.webadmin.ConfigHelper
import java.util.Calendar

/**
 * Controls the fill light based on configured mode.
 *
 * 4 modes:
 * - ON: always on
 * - OFF: always off
 * - AUTO: on when face detected, off after delay when face lost
 * - TIMER: on between start_time and end_time (supports cross-midnight)
 *
 * Config keys:
 * - recognition.light.mode: "on" | "off" | "auto" | "timer"
 * - recognition.light.timer_start: "HH:mm" (e.g. "18:00")
 * - recognition.light.timer_end: "HH:mm" (e.g. "06:00")
 * - recognition.light.auto_delay: int seconds (default 10)
 */
class FillLightController(
    private val context: Context,
    private val indicatorLight: GtIndicatorLight,
    private val configHelper: ConfigHelper
) {

    companion object {
        private const val TAG = "FillLightController"

        // Config keys
        private const val KEY_MODE = "recognition.light.mode"
        private const val KEY_TIMER_START = "recognition.light.timer_start"
        private const val KEY_TIMER_END = "recognition.light.timer_end"
        private const val KEY_AUTO_DELAY = "recognition.light.auto_delay"
        /**
         * Read only when the mode key is stored empty, to derive ON or OFF once.
         */
        private const val KEY_LEGACY_ENABLED = "recognition.light.enabled"

        private const val DEFAULT_MODE = "off"
        private const val DEFAULT_TIMER_START = "18:00"
        private const val DEFAULT_TIMER_END = "06:00"
        private const val DEFAULT_AUTO_DELAY = 10

        /** Timer mode check interval */
        private const val TIMER_CHECK_INTERVAL_MS = 30_000L
    }

    /**
     * Runs face events, config updates and both periodic checks one at a time on the main thread.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Gates face events, config re-application and both runnables; they do nothing while it is
     * false.
     */
    private var running = false

    // Current config
    private var currentMode = FillLightMode.OFF
    private var timerStart = DEFAULT_TIMER_START
    private var timerEnd = DEFAULT_TIMER_END
    private var autoDelay = DEFAULT_AUTO_DELAY

    // State
    private var hasFaces = false
    /**
     * Mirrors the last value sent to indicatorLight; it starts false, so an initial
     * setFillLight(false) sends nothing.
     */
    private var fillLightOn = false
    /**
     * Auto-off measures elapsed time from this, not from when the runnable was armed.
     */
    private var lastFacePresenceTime = 0L
    private var autoOffRunnable: Runnable? = null
    private var timerCheckRunnable: Runnable? = null

    // ==================== Lifecycle ====================

    fun start() {
        // Config must be loaded before applyMode reads currentMode and the timer fields.
        reloadConfig()
        running = true
        Log.i(TAG, "Fill light controller started, mode=$currentMode")

        applyMode()
    }

    fun shutdown() {
        running = false
        cancelAutoOff()
        cancelTimerCheck()
        setFillLight(false)
        Log.i(TAG, "Fill light controller stopped")
    }

    // ==================== Face presence (auto mode) ====================

    /**
     * Called when face presence changes.
     * Only acts in AUTO mode.
     */
    fun onFacePresenceChanged(hasFaces: Boolean) {
        handler.post {
            // Presence is recorded even when stopped or outside AUTO, so a later switch to AUTO
            // starts from the latest state.
            this.hasFaces = hasFaces
            if (hasFaces) {
                // Only a face-present event refreshes the time, so the auto-off delay counts from
                // the last face seen.
                lastFacePresenceTime = System.currentTimeMillis()
            }

            if (!running) return@post
            if (currentMode != FillLightMode.AUTO) return@post

            applyAutoMode()
        }
    }

    // ==================== Config update (hot reload) ====================

    /**
     * Called when config is updated.
     * Applies the new light config and re-applies the mode if anything changed.
     */
    fun updateConfig(mode: String, timerStart: String?, timerEnd: String?, autoDelay: Int?) {
        handler.post {
            val oldMode = currentMode
            val oldTimerStart = this.timerStart
            val oldTimerEnd = this.timerEnd
            val oldAutoDelay = this.autoDelay

            // An invalid mode keeps the previous one, while non-null timer and delay values are
            // still taken.
            currentMode = try {
                FillLightMode.valueOf(mode.uppercase())
            } catch (e: IllegalArgumentException) {
                Log.w(TAG, "Invalid mode: $mode, keeping $currentMode")
                currentMode
            }
            if (timerStart != null) this.timerStart = timerStart
            if (timerEnd != null) this.timerEnd = timerEnd
            if (autoDelay != null) this.autoDelay = autoDelay

            // A null argument never counts as a change; for example updateConfig("auto", null,
            // null, 5) while already AUTO with delay 10 is a change and re-applies.
            val changed = currentMode != oldMode ||
                (timerStart != null && this.timerStart != oldTimerStart) ||
                (timerEnd != null && this.timerEnd != oldTimerEnd) ||
                (autoDelay != null && this.autoDelay != oldAutoDelay)

            // When stopped, the values are only stored; start later reloads everything from the
            // store and replaces them.
            if (changed && running) {
                Log.i(TAG, "Config updated: mode=$currentMode timer=$timerStart-$timerEnd autoDelay=${this.autoDelay}s")
                applyMode()
            }
        }
    }

    /** Reload all light config from local DB */
    private fun reloadConfig() {
        // An empty mode starts migration: the legacy flag (default true) picks ON or OFF, and the
        // three timer/delay keys are overwritten with defaults.
        val modeStr = configHelper.getString(KEY_MODE, "")
        if (modeStr.isEmpty()) {
            // Migration: check legacy light.enabled boolean
            val legacyEnabled = configHelper.getBool(KEY_LEGACY_ENABLED, true)
            if (legacyEnabled) {
                currentMode = FillLightMode.ON
                configHelper.set(KEY_MODE, "on")
            } else {
                currentMode = FillLightMode.OFF
                configHelper.set(KEY_MODE, "off")
            }
            // Write defaults for new keys
            configHelper.set(KEY_TIMER_START, DEFAULT_TIMER_START)
            configHelper.set(KEY_TIMER_END, DEFAULT_TIMER_END)
            configHelper.set(KEY_AUTO_DELAY, DEFAULT_AUTO_DELAY)
            Log.i(TAG, "Migrated legacy light.enabled=$legacyEnabled to mode=${if (legacyEnabled) "on" else "off"}")
        } else {
            // An unknown stored mode falls back to OFF without writing OFF back.
            currentMode = try {
                FillLightMode.valueOf(modeStr.uppercase())
            } catch (e: IllegalArgumentException) {
                Log.w(TAG, "Unknown mode in DB: $modeStr, defaulting to OFF")
                FillLightMode.OFF
            }
        }

        timerStart = configHelper.getString(KEY_TIMER_START, DEFAULT_TIMER_START)
        timerEnd = configHelper.getString(KEY_TIMER_END, DEFAULT_TIMER_END)
        autoDelay = configHelper.getInt(KEY_AUTO_DELAY, DEFAULT_AUTO_DELAY)
    }

    // ==================== Mode application ====================

    /** Apply the current mode immediately */
    private fun applyMode() {
        cancelAutoOff()
        cancelTimerCheck()

        when (currentMode) {
            FillLightMode.ON -> setFillLight(true)
            FillLightMode.OFF -> setFillLight(false)
            FillLightMode.AUTO -> applyAutoMode()
            FillLightMode.TIMER -> applyTimerMode()
        }
    }

    /**
     * Faces present turn the light on and arm auto-off; no faces with the light off does nothing;
     * no faces with the light still on re-arms auto-off with a full delay.
     */
    private fun applyAutoMode() {
        cancelAutoOff()
        if (hasFaces) {
            setFillLight(true)
        } else if (!fillLightOn) {
            return
        }
        // Whenever the light is on, arm the auto-off check
        if (fillLightOn) {
            scheduleAutoOff()
        }
    }

    private fun applyTimerMode() {
        // The light is set at once, then re-checked every 30 seconds, so crossing a boundary takes
        // effect within that interval.
        val inRange = isInTimerRange()
        setFillLight(inRange)
        // Schedule periodic re-check
        scheduleTimerCheck()
    }

    // ==================== Auto mode timer ====================

    private fun scheduleAutoOff() {
        cancelAutoOff()
        val runnable = object : Runnable {
            override fun run() {
                // A runnable left from an earlier mode or after shutdown returns without
                // reposting.
                if (!running || currentMode != FillLightMode.AUTO) return

                val elapsed = System.currentTimeMillis() - lastFacePresenceTime
                // With delay 10s and the last face at t=0, a check armed at t=3 fires at t=13,
                // sees 13000 ≥ 10000 and turns off; if a face appeared since, it retries every
                // second instead.
                if (elapsed >= autoDelay * 1000L) {
                    // Clearing presence stops a later applyAutoMode from relighting without a new
                    // face event.
                    hasFaces = false
                    setFillLight(false)
                    Log.d(TAG, "Auto-off: no face for ${elapsed}ms")
                } else {
                    // Re-check in 1 second
                    handler.postDelayed(this, 1000)
                }
            }
        }
        autoOffRunnable = runnable
        // The first check waits the full delay; the Long multiply keeps large second counts from
        // overflowing Int.
        handler.postDelayed(runnable, autoDelay * 1000L)
    }

    private fun cancelAutoOff() {
        autoOffRunnable?.let { handler.removeCallbacks(it) }
        autoOffRunnable = null
    }

    // ==================== Timer mode ====================

    private fun scheduleTimerCheck() {
        cancelTimerCheck()
        val runnable = object : Runnable {
            override fun run() {
                // Stops its own chain once stopped or when the mode is no longer TIMER.
                if (!running || currentMode != FillLightMode.TIMER) return
                val inRange = isInTimerRange()
                setFillLight(inRange)
                handler.postDelayed(this, TIMER_CHECK_INTERVAL_MS)
            }
        }
        timerCheckRunnable = runnable
        handler.postDelayed(runnable, TIMER_CHECK_INTERVAL_MS)
    }

    private fun cancelTimerCheck() {
        timerCheckRunnable?.let { handler.removeCallbacks(it) }
        timerCheckRunnable = null
    }

    /** Check if current time is within the configured timer range */
    private fun isInTimerRange(): Boolean {
        val startMin = minutesFromMidnight(timerStart)
        val endMin = minutesFromMidnight(timerEnd)

        // Equal bounds mean all day, which includes two unparseable times that both become 0.
        if (startMin == endMin) {
            // Start == End means always on (24h)
            return true
        }

        val now = Calendar.getInstance()
        val nowMin = now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE)

        // End is exclusive; for 18:00-06:00, start is 1080 and end 360, so 23:30 (1410) is in
        // range and 12:00 (720) is not.
        return if (startMin < endMin) {
            // Normal range: e.g. 08:00 - 18:00
            nowMin in startMin until endMin
        } else {
            // Cross-midnight: e.g. 18:00 - 06:00
            nowMin >= startMin || nowMin < endMin
        }
    }

    /**
     * "18:00" gives 1080; fields are clamped, so "25:70" gives 1439; a wrong part count returns 0
     * silently, a non-number returns 0 with a warning.
     */
    private fun minutesFromMidnight(hhmm: String): Int {
        return try {
            val parts = hhmm.split(":")
            if (parts.size != 2) return 0
            parts[0].toInt().coerceIn(0, 23) * 60 + parts[1].toInt().coerceIn(0, 59)
        } catch (e: NumberFormatException) {
            Log.w(TAG, "Invalid time format: $hhmm")
            0
        }
    }

    // ==================== Hardware control ====================

    private fun setFillLight(on: Boolean) {
        // Skips repeated values so periodic checks do not call hardware every pass.
        if (fillLightOn == on) return
        fillLightOn = on
        Log.d(TAG, "Fill light: ${if (on) "ON" else "OFF"} (mode=$currentMode)")
        // GtIndicatorLight stores this wish and drives the white LED only while its indicator
        // color is OFF.
        indicatorLight.setFillLightDesired(on)
    }
}
