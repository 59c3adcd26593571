/*
 * Runs the terminal's single-activity interface: screens are addressed by string keys, each shown
 * by replacing the one fragment container, with a stack of earlier keys for going back. onCreate
 * goes fullscreen, starts the camera preview in the layout and shows standby. Result screens get
 * their person and similarity through pending fields that a navigateTo helper sets just before
 * navigating and that createFragment reads and clears. Every screen change tells the application's
 * screen-off controller whether standby is current. Opening a system settings page shows the
 * system bars and re-launches that page on a timer until onResume stops it.
 */
package com.dravadex.terminal

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.view.WindowManager
import android.widget.FrameLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import com.dravadex.terminal.camera.CameraManager
import com.dravadex.terminal.data.entity.PersonEntity
import com.dravadex.terminal.databinding.ActivityMainBinding
import com.dravadex.terminal.ui.AdminAuthFragment
import com.dravadex.terminal.ui.AppLauncherFragment
import com.dravadex.terminal.ui.FirmwareUpgradeFragment
import com.dravadex.terminal.ui.NetworkSettingsFragment
import com.dravadex.terminal.ui.PlatformConnectionFragment
import com.dravadex.terminal.ui.QingzhouSettingsFragment
import com.dravadex.terminal.ui.RecognitionResultFragment
import com.dravadex.terminal.ui.SelfTestFragment
import com.dravadex.terminal.ui.SettingsHubFragment
import com.dravadex.terminal.ui.StandbyFragment
import com.dravadex.terminal.ui.StorageFragment
import com.dravadex.terminal.ui.TimeSettingsFragment
import com.dravadex.terminal.ui.keyboard.CustomKeyboardView
import com.gt.Manager
import java.util.Stack

/**
 * 顶层宿主Activity，用于管理Fragment导航、相机生命周期和界面模式切换。
 *
 * MainActivity会在启动后初始化[CameraManager]，并将不同屏幕渲染到fragment容器中。
 */
class MainActivity : AppCompatActivity() {

    companion object {
        const val SCREEN_STANDBY = "standby"
        const val SCREEN_SUCCESS = "success"
        const val SCREEN_FAILURE = "failure"
        const val SCREEN_LIVENESS_FAIL = "liveness_fail"
        const val SCREEN_DENIED = "denied"
        const val SCREEN_BLACKLIST = "blacklist"
        const val SCREEN_SETTINGS = "settings"
        const val SCREEN_NETWORK = "network"
        const val SCREEN_STORAGE = "storage"
        const val SCREEN_TIME = "time"
        const val SCREEN_UPGRADE = "upgrade"
        const val SCREEN_SELFTEST = "selftest"
        const val SCREEN_QINGZHOU_SETTINGS = "qingzhou_settings"
        const val SCREEN_PLATFORM_CONNECTION = "platform_connection"
        const val SCREEN_ADMIN_AUTH = "admin_auth"
        const val SCREEN_APP_LAUNCHER = "app_launcher"

        private val CAMERA_SCREENS = setOf(
            SCREEN_STANDBY, SCREEN_SUCCESS, SCREEN_FAILURE,
            SCREEN_LIVENESS_FAIL, SCREEN_DENIED, SCREEN_BLACKLIST
        )
    }

    private lateinit var binding: ActivityMainBinding
    /**
     * Readable from outside but assigned only in onCreate, so it must not be touched before
     * onCreate has run; onDestroy shuts it down.
     */
    lateinit var cameraManager: CameraManager
        private set

    // Transient state for result fragments
    private var pendingResultPerson: PersonEntity? = null
    /**
     * Unlike the person field, this is never cleared, so a screen that is built without setting it
     * reads whatever similarity was stored last.
     */
    private var pendingResultSimilarity: Int = 0

    // System settings launch tracking
    private var systemSettingsAction: String? = null

    /**
     * Holds the keys of screens left by navigateTo, most recent on top; only goBack pops it and
     * goHome empties it.
     */
    private val screenStack = Stack<String>()
    /**
     * Starts as standby, so the first navigateTo in onCreate pushes standby onto the stack even
     * though no standby screen was shown before it.
     */
    private var currentScreen = SCREEN_STANDBY

    /**
     * Main-looper handler shared by the settings monitor and the screen-off attach retries, which
     * lets onDestroy cancel both with one call.
     */
    private val systemSettingsHandler = Handler(Looper.getMainLooper())
    private val systemSettingsMonitorRunnable = object : Runnable {
        override fun run() {
            // Once onResume or a failed launch has cleared the action, the runnable returns here
            // and does not post itself again, which ends the loop.
            val action = systemSettingsAction ?: return
            try {
                val intent = Intent(action)
                // CLEAR_TOP with SINGLE_TOP reuses a settings activity that is already open
                // instead of stacking a new copy on every tick.
                intent.addFlags(
                    Intent.FLAG_ACTIVITY_NEW_TASK
                            or Intent.FLAG_ACTIVITY_CLEAR_TOP
                            or Intent.FLAG_ACTIVITY_SINGLE_TOP
                )
                startActivity(intent)
            } catch (e: Exception) {
                android.util.Log.e("MainActivity", "systemSettingsMonitor error", e)
            }
            // Reposts even after a failed launch, so the loop keeps running until the action is
            // cleared or the handler's callbacks are removed.
            systemSettingsHandler.postDelayed(this, 3000)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Both startup log lines report time elapsed since this mark, so the first one always
        // shows about 0 ms.
        val t0 = android.os.SystemClock.elapsedRealtime()
        android.util.Log.i("StartupTrace", "[${android.os.SystemClock.elapsedRealtime()-t0}ms] MainActivity.onCreate() start")
        
        // Hide system UI
        window.addFlags(
            WindowManager.LayoutParams.FLAG_FULLSCREEN or
            WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
        )
        @Suppress("DEPRECATION")
        window.decorView.systemUiVisibility = (
            View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or
            View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
            View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
            View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
            View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
            View.SYSTEM_UI_FLAG_FULLSCREEN
        )
        // The flags above hide the bars for this window only; this vendor call also hides and
        // locks them across the whole device.
        disableSystemBars()

        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // Shrinks the fragment area from the bottom by the keyboard's height so fields under the
        // keyboard stay visible, and restores a zero margin when it hides.
        binding.customKeyboard.visibilityListener = object : CustomKeyboardView.OnKeyboardVisibilityListener {
            override fun onKeyboardShown(keyboardHeight: Int) {
                val params = binding.fragmentContainer.layoutParams as FrameLayout.LayoutParams
                params.bottomMargin = keyboardHeight
                binding.fragmentContainer.layoutParams = params
            }

            override fun onKeyboardHidden() {
                val params = binding.fragmentContainer.layoutParams as FrameLayout.LayoutParams
                params.bottomMargin = 0
                binding.fragmentContainer.layoutParams = params
            }
        }

        // Initialize camera
        cameraManager = CameraManager(this)
        // The preview starts before any fragment exists, so it keeps running while screens are
        // swapped above it.
        cameraManager.startCamera(binding.cameraPreview)

        // Start with standby screen
        if (savedInstanceState == null) {
            // On recreation the fragment manager restores the shown fragment itself, but the stack
            // and current key fall back to their initial values.
            navigateTo(SCREEN_STANDBY)
        }

        // Attach screen-off controller and sync standby state
        attachScreenOffController()
        android.util.Log.i("StartupTrace", "[${android.os.SystemClock.elapsedRealtime()-t0}ms] MainActivity.onCreate() end")
    }

    private fun attachScreenOffController() {
        val app = application as FaceTerminalApp
        val controller = app.screenOffController
        if (controller == null) {
            // The controller may not exist yet when the activity starts, so this retries every 300
            // ms until it does; onDestroy's callback removal stops the retries.
            systemSettingsHandler.postDelayed({ attachScreenOffController() }, 300)
            return
        }

        // Ensure screen-off standby state matches current screen
        updateScreenOffStandbyState()
    }

    /**
     * Immersive flags can be cleared while the window loses focus, for example under a dialog, so
     * they are set again each time focus returns.
     */
    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (hasFocus) {
            @Suppress("DEPRECATION")
            window.decorView.systemUiVisibility = (
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
                View.SYSTEM_UI_FLAG_FULLSCREEN
            )
        }
    }

    /**
     * Always pushes the current key, including when the new screen equals it, so repeated calls
     * with the same key add duplicate entries.
     */
    fun navigateTo(screen: String) {
        screenStack.push(currentScreen)
        currentScreen = screen
        showScreen(screen)
    }

    /**
     * The pending values must be stored before navigateTo, because showScreen builds the fragment
     * synchronously and reads them then.
     */
    fun navigateToSuccess(person: PersonEntity, similarity: Int) {
        pendingResultPerson = person
        pendingResultSimilarity = similarity
        navigateTo(SCREEN_SUCCESS)
    }

    fun navigateToBlacklist(person: PersonEntity, similarity: Int) {
        pendingResultPerson = person
        pendingResultSimilarity = similarity
        navigateTo(SCREEN_BLACKLIST)
    }

    /**
     * Sets only the person; the LIVENESS_FAIL branch of createFragment does not read the
     * similarity.
     */
    fun navigateToLivenessFail(person: PersonEntity) {
        pendingResultPerson = person
        navigateTo(SCREEN_LIVENESS_FAIL)
    }

    fun navigateToDenied(person: PersonEntity, similarity: Int) {
        pendingResultPerson = person
        pendingResultSimilarity = similarity
        navigateTo(SCREEN_DENIED)
    }

    /**
     * Returns false with nothing changed when the stack is empty; right after startup it holds one
     * standby entry, so the first back press shows standby again.
     */
    fun goBack(): Boolean {
        if (screenStack.isEmpty()) return false
        currentScreen = screenStack.pop()
        showScreen(currentScreen)
        return true
    }

    /**
     * Drops all history, so a following goBack returns false until navigateTo pushes something
     * again.
     */
    fun goHome() {
        screenStack.clear()
        currentScreen = SCREEN_STANDBY
        showScreen(SCREEN_STANDBY)
    }

    fun getCustomKeyboard(): CustomKeyboardView = binding.customKeyboard

    /**
     * Launch a system settings page and start monitoring it.
     * Shows system bars so the user can interact, then restores kiosk mode on return.
     */
    private fun openSystemSettings(action: String) {
        // Set before launching so the monitor runnable and onResume know a settings session is in
        // progress.
        systemSettingsAction = action

        // Show system bars for user interaction
        enableSystemBars()

        val intent = Intent(action)
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        try {
            startActivity(intent)
        } catch (e: Exception) {
            android.util.Log.e("MainActivity", "Failed to open system settings: $action", e)
            // Clearing the action on failure keeps onResume from treating the failed launch as an
            // active session; the bars stay shown until onResume hides them.
            systemSettingsAction = null
            return
        }

        // Start monitoring — the settings page is re-launched every 3 seconds until this activity resumes
        systemSettingsHandler.postDelayed(systemSettingsMonitorRunnable, 3000)
    }

    fun openSystemNetworkSettings() = openSystemSettings(Settings.ACTION_WIRELESS_SETTINGS)

    fun openSystemTimeSettings() = openSystemSettings(Settings.ACTION_DATE_SETTINGS)

    private fun showScreen(screen: String) {
        val fragment = createFragment(screen)
        // The screen key doubles as the fragment tag; commitAllowingStateLoss lets navigation run
        // after state is saved, at the cost of the change not being kept if the activity is
        // restored.
        supportFragmentManager.beginTransaction()
            .replace(binding.fragmentContainer.id, fragment, screen)
            .commitAllowingStateLoss()

        // Runs after every screen change, so the standby flag follows currentScreen whether the
        // change came from navigateTo, goBack or goHome.
        updateScreenOffStandbyState()
    }

    /**
     * Does nothing while the controller is absent; attachScreenOffController performs the first
     * sync once it becomes available.
     */
    private fun updateScreenOffStandbyState() {
        val controller = (application as FaceTerminalApp).screenOffController ?: return
        controller.setStandbyActive(currentScreen == SCREEN_STANDBY)
    }

    /**
     * Result branches read the pending person and set it to null, so a result screen rebuilt later
     * through goBack receives a null person.
     */
    private fun createFragment(screen: String): Fragment {
        return when (screen) {
            SCREEN_STANDBY -> StandbyFragment()
            SCREEN_SUCCESS -> {
                val person = pendingResultPerson
                val sim = pendingResultSimilarity
                pendingResultPerson = null
                RecognitionResultFragment.newInstance(
                    RecognitionResultFragment.ResultType.SUCCESS, person, sim
                )
            }
            SCREEN_FAILURE -> RecognitionResultFragment.newInstance(
                RecognitionResultFragment.ResultType.FAILURE
            )
            SCREEN_LIVENESS_FAIL -> {
                val person = pendingResultPerson
                pendingResultPerson = null
                RecognitionResultFragment.newInstance(
                    RecognitionResultFragment.ResultType.LIVENESS_FAIL, person
                )
            }
            SCREEN_DENIED -> {
                val person = pendingResultPerson
                val sim = pendingResultSimilarity
                pendingResultPerson = null
                RecognitionResultFragment.newInstance(
                    RecognitionResultFragment.ResultType.DENIED, person, sim
                )
            }
            SCREEN_BLACKLIST -> {
                val person = pendingResultPerson
                val sim = pendingResultSimilarity
                pendingResultPerson = null
                RecognitionResultFragment.newInstance(
                    RecognitionResultFragment.ResultType.BLACKLIST, person, sim
                )
            }
            SCREEN_SETTINGS -> SettingsHubFragment()
            SCREEN_NETWORK -> NetworkSettingsFragment()
            SCREEN_STORAGE -> StorageFragment()
            SCREEN_TIME -> TimeSettingsFragment()
            SCREEN_UPGRADE -> FirmwareUpgradeFragment()
            SCREEN_SELFTEST -> SelfTestFragment()
            SCREEN_QINGZHOU_SETTINGS -> QingzhouSettingsFragment()
            SCREEN_PLATFORM_CONNECTION -> PlatformConnectionFragment()
            SCREEN_ADMIN_AUTH -> AdminAuthFragment()
            SCREEN_APP_LAUNCHER -> AppLauncherFragment()
            else -> StandbyFragment()
        }
    }

    /**
     * An open keyboard takes the first back press; goBack's return value is ignored, so pressing
     * back with an empty stack does nothing.
     */
    override fun onBackPressed() {
        if (binding.customKeyboard.isShowing()) {
            binding.customKeyboard.hide()
        } else {
            goBack()
        }
    }

    /**
     * Coming back from a settings page lands here, which ends the session: bars are hidden again
     * and the pending re-launch is cancelled.
     */
    override fun onResume() {
        super.onResume()
        // Re-enter kiosk mode
        disableSystemBars()

        // Clear any in-progress system settings launch tracking
        if (systemSettingsAction != null) {
            systemSettingsAction = null
            systemSettingsHandler.removeCallbacks(systemSettingsMonitorRunnable)
        }
    }

    /**
     * Pausing, including when a settings page opens, shows the bars; onResume hides them again.
     */
    override fun onPause() {
        super.onPause()
        // Show system bars when pausing
        enableSystemBars()
    }

    /**
     * Hide status and navigation bars and block the status bar pull-down using the vendor Manager API.
     */
    private fun disableSystemBars() {
        try {
            val ctx = applicationContext
            Manager.setShowStatusBar(ctx, false)
            Manager.setShowNavBar(ctx, false)
            Manager.setStatusBarDrop(ctx, false)
        } catch (e: Exception) {
            android.util.Log.w("MainActivity", "disableSystemBars failed", e)
        }
    }

    /**
     * Every Manager call sits in one try block, so if one throws the calls after it are skipped
     * and the failure is only logged.
     */
    fun enableSystemBars() {
        try {
            val ctx = applicationContext
            Manager.setShowStatusBar(ctx, true)
            Manager.setShowNavBar(ctx, true)
            Manager.setStatusBarDrop(ctx, true)
        } catch (e: Exception) {
            android.util.Log.w("MainActivity", "enableSystemBars failed", e)
        }
    }

    override fun onDestroy() {
        // Removing every callback with a null token cancels the settings monitor and any pending
        // screen-off retry, which would otherwise keep referencing the destroyed activity.
        cameraManager.shutdown()
        // Stops the settings monitor and the screen-off retries, which would outlive the activity.
        systemSettingsHandler.removeCallbacksAndMessages(null)
        super.onDestroy()
    }
}
