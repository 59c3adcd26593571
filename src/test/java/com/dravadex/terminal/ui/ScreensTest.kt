/*
 * Robolectric tests that start MainActivity once per test and drive its screens through navigation
 * keys, clicks and the activity's own navigation calls. Each check reads the fragment currently in
 * the fragment container and looks up its views by id. The Choreographer stays paused, so the main
 * looper advances only when a test idles it, in 20 ms steps through idle(). Work that the screens
 * do on worker threads is awaited by polling with waitFor. The connector registry is reset at the
 * end of the test that activates a connector.
 */
package com.dravadex.terminal.ui

import android.app.AlertDialog
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.BitmapDrawable
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.Spinner
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.dravadex.terminal.MainActivity
import com.dravadex.terminal.R
import com.dravadex.terminal.connector.ConnectorManager
import com.dravadex.terminal.data.AppDatabase
import com.dravadex.terminal.data.entity.PersonEntity
import com.dravadex.terminal.qingzhou.QingzhouConnector
import com.dravadex.terminal.webadmin.ConfigHelper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.android.controller.ActivityController
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.time.Duration

/** Each screen driven through MainActivity as the app starts it. */
@RunWith(RobolectricTestRunner::class)
class ScreensTest {

    /**
     * Kept so a test can drive the activity's lifecycle later, as the settings test does when it
     * destroys the activity.
     */
    private lateinit var controller: ActivityController<MainActivity>
    private lateinit var activity: MainActivity

    /**
     * Runs before every test, so each test gets a freshly created activity showing its first
     * screen.
     */
    @Before
    fun start() {
        // FaceBoxOverlay asks for every next frame; a free-running Choreographer would then never
        // let the looper go idle, so frames run only as the tests advance the clock (see idle()).
        ShadowChoreographer.setPaused(true)
        // setup() takes the activity through create, start, resume and visible before the first
        // idle.
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        activity = controller.get()
        // Runs the first layout pass and the posts it was holding back, so the starting screen has
        // a view to query.
        idle()
    }

    /** Runs what is due plus a frame: a pending layout pass holds back every post until it runs. */
    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))

    /** Lets worker threads finish and their posts run on the main looper. */
    private fun waitFor(what: String, cond: () -> Boolean) {
        // Up to 400 rounds of 20 ms simulated time plus a 25 ms real sleep, so about 8 s of looper
        // time and 10 s of wall time pass before the test fails.
        repeat(400) {
            idle()
            if (cond()) return
            Thread.sleep(25)
        }
        fail("timed out waiting for $what")
    }

    /**
     * The current screen is whatever fragment occupies the container, or null when none does.
     */
    private fun screen(): Fragment? = activity.supportFragmentManager.findFragmentById(R.id.fragment_container)

    /**
     * Throws rather than returning null if there is no screen or its view has not been created
     * yet.
     */
    private fun <T : View> find(id: Int): T = screen()!!.requireView().findViewById(id)

    private fun text(id: Int) = find<TextView>(id).text.toString()

    /**
     * Navigates by the same string keys the app uses, then runs the transaction and its layout.
     */
    private fun open(key: String) {
        activity.navigateTo(key)
        idle()
    }

    /**
     * Depth-first search that returns the first TextView whose text equals the label exactly.
     * Callers apply !!, so a missing key fails the test at that point.
     */
    private fun key(v: View, label: String): View? = when {
        v is TextView && v.text.toString() == label -> v
        v is ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { key(v.getChildAt(it), label) }
        else -> null
    }

    /**
     * Starts a new thread and joins it, so the block's effects are complete before the next step
     * and none of the work runs on the main looper.
     */
    private fun offMain(block: () -> Unit) = Thread(block).apply { start(); join() }

    @Test
    fun everyKeyOpensItsScreen() {
        val screens = mapOf(
            "network" to NetworkSettingsFragment::class.java, "time" to TimeSettingsFragment::class.java,
            "upgrade" to FirmwareUpgradeFragment::class.java, "qingzhou_settings" to QingzhouSettingsFragment::class.java,
            "storage" to StorageFragment::class.java
        )
        for ((key, cls) in screens) {
            open(key)
            assertEquals(cls, screen()!!.javaClass)
        }
        // The storage counts come from a worker thread.
        waitFor("storage bars") {
            // The face-database bar must show a whole-number count followed by the fixed capacity
            // label, which proves the worker's result was posted back.
            Regex("\\d+ 人 / 20k").matches(find<View>(R.id.storage_face_db).findViewById<TextView>(R.id.tv_pct).text)
        }
    }

    @Test
    fun standbyViewRecreatedOnSameFragmentRunsAgain() {
        // The activity starts on the standby screen; the cast fails if it does not.
        val standby = screen() as StandbyFragment
        // Detaching destroys the view but keeps the same fragment instance, so the attach below
        // recreates the view on that instance.
        activity.supportFragmentManager.beginTransaction().detach(standby).commitNow()
        // Lets the old view's executor shut down.
        Thread.sleep(300)
        activity.supportFragmentManager.beginTransaction().attach(standby).commitNow()
        // An empty clock after re-attach would mean the recreated view never restarted its work.
        waitFor("clock") { text(R.id.tv_time).isNotEmpty() }
    }

    @Test
    fun adminAuthRefusesWrongPasswordAndOpensSettingsOnRightOne() {
        find<View>(R.id.btn_settings).performClick()
        idle()
        assertTrue(screen() is AdminAuthFragment)
        val keyboard = find<View>(R.id.keyboard)

        find<EditText>(R.id.password_input).setText("not-the-password")
        // Presses the custom keyboard's done key, which submits the field.
        key(keyboard, "完成")!!.performClick()
        // The outcome arrives through posts, so the test polls instead of checking right after the
        // click.
        waitFor("error shown") { find<View>(R.id.tv_error).visibility == View.VISIBLE }
        assertTrue(screen() is AdminAuthFragment)

        // The accepted password must replace the wrong one and lead to the settings hub.
        find<EditText>(R.id.password_input).setText("admin123")
        key(keyboard, "完成")!!.performClick()
        waitFor("settings") { screen() is SettingsHubFragment }
    }

    @Test
    fun settingsRowsGoWhereTheySay() {
        open("settings")
        val rows = mapOf(
            R.id.item_selftest to SelfTestFragment::class.java,
            R.id.item_app_launcher to AppLauncherFragment::class.java,
            R.id.item_platform_connection to PlatformConnectionFragment::class.java
        )
        for ((row, target) in rows) {
            find<View>(row).performClick()
            idle()
            assertEquals(target, screen()!!.javaClass)
            // Each row is checked from the hub, so the test returns there before clicking the next
            // row.
            activity.goBack()
            idle()
        }
        find<View>(R.id.item_network).performClick()
        // The network and time rows leave the fragment stack alone and start system settings
        // activities. nextStartedActivity removes each intent from the shadow's queue.
        assertEquals(Settings.ACTION_WIRELESS_SETTINGS, shadowOf(activity).nextStartedActivity.action)
        find<View>(R.id.item_time).performClick()
        assertEquals(Settings.ACTION_DATE_SETTINGS, shadowOf(activity).nextStartedActivity.action)
        find<View>(R.id.btn_back).performClick()
        idle()
        assertTrue(screen() is StandbyFragment)

        // Once the activity is gone, the settings page is not brought forward again.
        controller.pause().stop().destroy()
        // Lets any delayed posts of up to four seconds run after destroy, so a null here shows
        // that no late relaunch of settings was queued.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4))
        assertNull(shadowOf(activity).nextStartedActivity)
    }

    @Test
    fun selfTestRunsBothChecks() {
        open("selftest")
        find<View>(R.id.btn_start_test).performClick()
        waitFor("summary") { find<View>(R.id.test_summary).visibility == View.VISIBLE }

        assertEquals("100%", text(R.id.tv_progress_pct))
        val pass = activity.getString(R.string.selftest_pass)
        val statuses = listOf(R.id.test_tts, R.id.test_arcsoft).map {
            find<View>(it).findViewById<TextView>(R.id.tv_item_status).text.toString()
        }
        // Each status must be exactly the pass or the fail string. The assertion message is the
        // status itself.
        statuses.forEach { assertTrue(it, it == pass || it == activity.getString(R.string.selftest_fail)) }
        val failed = statuses.count { it != pass }
        // With one failed check, for example, the expected title is selftest_has_fail formatted
        // with 1.
        val title = if (failed == 0) activity.getString(R.string.selftest_all_pass)
        else activity.getString(R.string.selftest_has_fail, failed)
        assertEquals(title, text(R.id.tv_summary_title))
    }

    @Test
    fun appLauncherListsAnInstalledApp() {
        val pm = shadowOf(activity.packageManager)
        val main = ComponentName("org.example.notes", "org.example.notes.Main")
        // Registers a fake package with a label, an icon and a MAIN/LAUNCHER filter, so the
        // launcher query finds it.
        pm.installPackage(PackageInfo().apply {
            packageName = main.packageName
            applicationInfo = ApplicationInfo().apply { packageName = main.packageName; nonLocalizedLabel = "Notes" }
        })
        pm.addActivityIfNotPresent(main)
        pm.setApplicationIcon(main.packageName, ColorDrawable(Color.GREEN))
        pm.addIntentFilterForActivity(main, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })

        open("app_launcher")
        val list = find<ViewGroup>(R.id.app_list_container)
        // The terminal's own launcher entry is left out.
        assertEquals(1, list.childCount)
        assertEquals("Notes", list.getChildAt(0).findViewById<TextView>(R.id.tv_app_name).text.toString())
        assertEquals("org.example.notes", list.getChildAt(0).findViewById<TextView>(R.id.tv_app_package).text.toString())
    }

    @Test
    fun platformConnectionActivatesConnectorWithAdminPassword() {
        // No broker is dialled from a test.
        offMain { ConfigHelper(AppDatabase.getInstance(activity)).set(QingzhouConnector.KEY_MQTT_ENABLED, "false") }
        open("platform_connection")
        try {
            // The wrong password runs first and must leave the connector inactive. The accepted
            // password then activates it.
            for (password in listOf("wrong", "admin123")) {
                find<ViewGroup>(R.id.connector_list).getChildAt(0).performClick()
                // The most recent dialog is the password prompt that the card click just opened.
                val dialog = ShadowAlertDialog.getLatestAlertDialog()
                (shadowOf(dialog).view as EditText).setText(password)
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
                if (password == "wrong") {
                    waitFor("refusal") { ShadowToast.getTextOfLatestToast() == "密码错误" }
                    assertFalse(ConnectorManager.isActive())
                }
            }
            waitFor("card shows active") {
                find<ViewGroup>(R.id.connector_list).getChildAt(0).findViewById<TextView>(R.id.tv_value)
                    .text.toString() == activity.getString(R.string.platform_status_active)
            }
            // Confirms that the card clicked was the Qingzhou connector.
            assertEquals(QingzhouConnector.TYPE_ID, ConnectorManager.getActiveTypeId())

            // Its settings screen keeps showing a saved custom server URL after the preset
            // spinner's late selection callback.
            val custom = "http://127.0.0.1:9/api"
            offMain { (ConnectorManager.getActive() as QingzhouConnector).serverUrl = custom }
            open("qingzhou_settings")
            waitFor("custom url") { text(R.id.et_server_url) == custom }
            // Gives the spinner's delayed selection callback time to fire before the checks, so a
            // callback that overwrote the field would be caught.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
            assertEquals(2, find<Spinner>(R.id.sp_server_preset).selectedItemPosition)
            assertEquals(custom, text(R.id.et_server_url))
        } finally {
            // Deactivates in finally, so the active connector does not carry into later tests even
            // when an assertion fails.
            offMain { ConnectorManager.deactivate() }
        }
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun resultScreenShowsPersonAndGoesBackAfterCountdown() {
        // Writes an 8×6 JPEG under the person's id. Native graphics mode gives real encode and
        // decode, so the decoded width of 8 below proves this file was loaded.
        File(activity.filesDir, "photos/p-7.jpg").apply { parentFile!!.mkdirs() }.outputStream().use {
            Bitmap.createBitmap(8, 6, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it)
        }
        activity.navigateToSuccess(PersonEntity().apply { personId = "p-7"; name = "王小明"; employeeNo = "E007" }, 93)

        waitFor("person shown") { screen() is RecognitionResultFragment && text(R.id.tv_name) == "王小明" }
        assertEquals("E007", text(R.id.tv_employee_id))
        waitFor("photo decoded") { (find<ImageView>(R.id.iv_photo).drawable as? BitmapDrawable)?.bitmap?.width == 8 }

        // No input is given here; the result screen has to return to standby on its own countdown.
        waitFor("back to standby") { screen() is StandbyFragment }
    }

    @Test
    fun blacklistAlarmStopsWithItsScreen() {
        activity.navigateToBlacklist(PersonEntity().apply { personId = "p-9"; name = "张三" }, 90)
        waitFor("alarm") { screen() is RecognitionResultFragment && find<View>(R.id.alarm_indicator).visibility == View.VISIBLE }
        val dot = find<View>(R.id.alarm_dot_1)
        activity.goHome()
        idle()
        // Samples the dot's alpha twelve times at 100 ms intervals, about 1.2 s in all. A single
        // distinct value shows the blinking stopped when the screen left.
        val alphas = (1..12).map { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); dot.alpha }
        assertEquals(1, alphas.toSet().size)
    }

    @Test
    fun customKeyboardTypesIntoField() {
        open("time")
        val field = find<EditText>(R.id.et_ntp)
        val keyboard = activity.getCustomKeyboard()
        field.requestFocus()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        // Focusing the field shows the keyboard, and the container's bottom margin grows by the
        // keyboard's height so content stays above it.
        assertTrue(keyboard.isShowing() && keyboard.height > 0)
        val container = activity.findViewById<View>(R.id.fragment_container)
        assertEquals(keyboard.height, (container.layoutParams as FrameLayout.LayoutParams).bottomMargin)

        // Trace: n gives "n"; shift relabels the keys so "T" can be found, giving "nT"; shift
        // again returns to lowercase for "p"; then "." and "1" give "nTp.1"; backspace drops the
        // 1; "2" gives "nTp.2".
        for (label in listOf("n", "⇧", "T", "⇧", "p", ".", "1", "⌫", "2")) key(keyboard, label)!!.performClick()
        assertEquals("nTp.2", field.text.toString())

        // Back to the field while the keyboard slides away: it comes up again and types.
        key(keyboard, "完成")!!.performClick()
        field.requestFocus()
        // Refocusing during the hide animation must bring the keyboard back; 300 ms lets that
        // settle.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
        assertTrue(keyboard.isShowing() && keyboard.visibility == View.VISIBLE)
        key(keyboard, "3")!!.performClick()
        assertEquals("nTp.23", field.text.toString())

        key(keyboard, "完成")!!.performClick()
        waitFor("keyboard hidden") { keyboard.visibility == View.GONE }
        // Once the keyboard is hidden, the margin it added is removed again.
        assertEquals(0, (container.layoutParams as FrameLayout.LayoutParams).bottomMargin)
    }
}
