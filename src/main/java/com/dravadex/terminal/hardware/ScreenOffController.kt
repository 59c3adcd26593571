/*
 * Switches the screen off and back on from three inputs: the standby flag, face presence and
 * config. All three are posted to a main-thread Handler and end in apply(), which either arms a
 * single delayed runnable or cancels it and restores the screen. The runnable checks the same
 * condition again before switching off. Activity lifecycle callbacks keep a weak reference to the
 * current MainActivity so setScreen can reach its CameraManager. Nothing is armed until start's
 * posted block sets running, and shutdown restores the screen and unregisters the callbacks.
 */
package com.dravadex.terminal.hardware

import android.app.Activity
import android.app.Application
import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.dravadex.terminal.MainActivity
import com.dravadex.terminal.camera.CameraManager
import com.dravadex.terminal.webadmin.ConfigHelper
import com.gt.Manager
import java.lang.ref.WeakReference

/**
 * Turns the screen off while the terminal idles on the standby screen.
 *
 * While enabled and on standby, the screen goes off after `interval` seconds without a face, and
 * comes back on when a face appears or the standby screen is left. The camera keeps running while
 * the screen is off (it has to see the next face), and is rebound after the backlight returns.
 *
 * Config keys:
 * - screenoff.enabled: bool (default false)
 * - screenoff.interval: int seconds, 5..120 (default 10)
 */
class ScreenOffController(
    private val context: Context,
    private val configHelper: ConfigHelper
) {

    companion object {
        private const val TAG = "ScreenOffController"

        // Config keys
        private const val KEY_ENABLED = "screenoff.enabled"
        private const val KEY_INTERVAL = "screenoff.interval"

        private const val DEFAULT_ENABLED = false
        private const val DEFAULT_INTERVAL = 10
        private const val MIN_INTERVAL = 5
        private const val MAX_INTERVAL = 120
    }

    /**
     * Every entry point posts here, so the fields below are read and written on the main thread
     * only.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * False until start's posted block runs, and false again after shutdown; while it is false,
     * apply only cancels the countdown and restores the screen.
     */
    private var running = false

    // Current config
    private var enabled = DEFAULT_ENABLED
    private var intervalSec = DEFAULT_INTERVAL

    // State
    private var standbyActive = false
    private var hasFaces = false
    /** Whether this controller has turned the screen off. */
    private var screenOff = false
    /**
     * The pending countdown, or null. While it is non-null, apply will not arm a second one.
     */
    private var screenOffRunnable: Runnable? = null

    /** The MainActivity whose CameraManager must follow the backlight. */
    @Volatile
    private var hostActivity: WeakReference<MainActivity>? = null

    private val activityCallbacks = object : Application.ActivityLifecycleCallbacks {
        override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) = track(activity)
        override fun onActivityStarted(activity: Activity) = track(activity)
        override fun onActivityResumed(activity: Activity) = track(activity)
        override fun onActivityPaused(activity: Activity) {}
        override fun onActivityStopped(activity: Activity) {}
        override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
        override fun onActivityDestroyed(activity: Activity) {
            // Cleared only when the destroyed activity is the one held, so a newer MainActivity
            // that was already tracked is kept.
            if (hostActivity?.get() === activity) hostActivity = null
        }

        private fun track(activity: Activity) {
            if (activity is MainActivity) hostActivity = WeakReference(activity)
        }
    }

    init {
        // Registered at construction, before MainActivity is usually created.
        (context.applicationContext as? Application)?.registerActivityLifecycleCallbacks(activityCallbacks)
    }

    // ==================== Lifecycle ====================

    fun start() {
        // Config is read on the calling thread (database access), then applied on the main thread.
        val enabled = configHelper.getBool(KEY_ENABLED, DEFAULT_ENABLED)
        // An out-of-range interval is clamped, e.g. 3 becomes 5 and 300 becomes 120.
        val interval = configHelper.getInt(KEY_INTERVAL, DEFAULT_INTERVAL).coerceIn(MIN_INTERVAL, MAX_INTERVAL)
        handler.post {
            this.enabled = enabled
            this.intervalSec = interval
            running = true
            Log.i(TAG, "Screen-off controller started, enabled=$enabled interval=${interval}s")
            apply()
        }
    }

    /**
     * Clearing running first means any apply or runnable still queued afterwards leaves the screen
     * on. The screen is restored only if this controller turned it off.
     */
    fun shutdown() {
        running = false
        cancelScreenOff()
        if (screenOff) setScreen(true)
        (context.applicationContext as? Application)?.unregisterActivityLifecycleCallbacks(activityCallbacks)
        Log.i(TAG, "Screen-off controller stopped")
    }

    // ==================== Inputs ====================

    /** Called on every screen switch; true only on the standby screen. */
    fun setStandbyActive(active: Boolean) {
        handler.post {
            standbyActive = active
            apply()
        }
    }

    /** Called when face presence changes (from the camera or cleanup thread). */
    fun onFacePresenceChanged(hasFaces: Boolean) {
        handler.post {
            this.hasFaces = hasFaces
            // A face leaving restarts the countdown from now.
            if (!hasFaces) cancelScreenOff()
            apply()
        }
    }

    /** Called when config is updated (hot reload). */
    fun updateConfig(enabled: Boolean, intervalSec: Int) {
        val interval = intervalSec.coerceIn(MIN_INTERVAL, MAX_INTERVAL)
        handler.post {
            // An unchanged config leaves a running countdown alone. A changed one restarts it,
            // e.g. switching from 10 to 30 s mid-countdown arms a fresh 30 s delay.
            if (this.enabled == enabled && this.intervalSec == interval) return@post
            this.enabled = enabled
            this.intervalSec = interval
            Log.i(TAG, "Config updated: enabled=$enabled interval=${interval}s")
            cancelScreenOff()
            apply()
        }
    }

    // ==================== State ====================

    /**
     * Counts down while enabled, on standby and without a face; any other state cancels the
     * countdown and brings the screen back on.
     */
    private fun apply() {
        // Any failing condition, such as a face appearing or the standby screen being left,
        // cancels the countdown. The screen is turned back on only if this controller switched it
        // off.
        if (!(running && enabled && standbyActive && !hasFaces)) {
            cancelScreenOff()
            if (screenOff) setScreen(true)
            return
        }
        // While the screen is already off nothing is armed, and it stays off until one of the
        // conditions above fails.
        if (!screenOff && screenOffRunnable == null) scheduleScreenOff()
    }

    private fun scheduleScreenOff() {
        val runnable = Runnable {
            // Cleared first so that a later apply can arm a new countdown after this one has
            // fired.
            screenOffRunnable = null
            if (running && enabled && standbyActive && !hasFaces && !screenOff) {
                Log.i(TAG, "No face for ${intervalSec}s on standby, screen off")
                setScreen(false)
            }
        }
        screenOffRunnable = runnable
        // The delay is in milliseconds, e.g. the default 10 s gives 10000 ms.
        handler.postDelayed(runnable, intervalSec * 1000L)
    }

    private fun cancelScreenOff() {
        screenOffRunnable?.let { handler.removeCallbacks(it) }
        screenOffRunnable = null
    }

    // ==================== Hardware control ====================

    private fun setScreen(on: Boolean) {
        // screenOff is updated before the hardware call, so it reflects the request even if the
        // camera follow-up below fails.
        screenOff = !on
        Manager.setScreenOn(context, on)
        Log.d(TAG, "Screen: ${if (on) "ON" else "OFF"}")
        // With no tracked MainActivity or no camera yet, only the screen is switched.
        val camera = cameraManager() ?: return
        try {
            // Off: keep the camera running to see the next face. On: rebind after the backlight.
            if (on) camera.restoreAfterBacklightOn() else camera.onHostPaused(true)
        } catch (e: Exception) {
            // Camera errors are logged and swallowed, so a screen change never throws out of the
            // handler.
            Log.w(TAG, "Camera follow-up after screen ${if (on) "on" else "off"} failed", e)
        }
    }

    /**
     * Returns null instead of throwing when the activity's lateinit cameraManager has not been set
     * yet.
     */
    private fun cameraManager(): CameraManager? {
        val activity = hostActivity?.get() ?: return null
        return try {
            activity.cameraManager
        } catch (e: UninitializedPropertyAccessException) {
            null
        }
    }
}
