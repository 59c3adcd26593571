/*
 * Starts the whole app through TerminalLauncher with its camera reading a temp folder, enrols a
 * normal and a blacklisted person, and shows three faces in turn. Alice unlocks: success screen,
 * relay on then off, green LED, an event with a capture photo, and a spoken greeting. A stranger
 * gets the failure screen, and Mallory the blacklist screen and a deny event. An empty picture and
 * two seconds of run time come before each face after the first. until advances the app in 50 ms
 * steps and latches the relay and LED, which switch back off.
 */
package com.dravadex.terminal.faceengine

import android.graphics.Bitmap
import android.graphics.Color
import androidx.camera.core.PictureFolderCamera
import com.arcsoft.face.FaceEngine
import com.dravadex.terminal.FaceTerminalApp
import com.dravadex.terminal.MainActivity
import com.dravadex.terminal.R
import com.dravadex.terminal.data.AppDatabase
import com.dravadex.terminal.data.entity.AccessRuleEntity
import com.dravadex.terminal.data.entity.PersonEntity
import com.dravadex.terminal.host.Host
import com.dravadex.terminal.host.TerminalLauncher
import com.dravadex.terminal.webadmin.ConfigHelper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowTextToSpeech
import java.io.File
import java.nio.file.Files
import kotlin.concurrent.thread

/** R1: camera pictures through the whole app as it starts: door, light, event, speech, screens. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class LiveRecognitionTest {

    private val app get() = RuntimeEnvironment.getApplication() as FaceTerminalApp
    private val camDir: File = Files.createTempDirectory("camera").toFile()
    private lateinit var activity: MainActivity
    private var relaySeen = false
    private var greenSeen = false

    @Test
    fun enrolledPersonUnlocksStrangerFailsBlacklistedAlarms() {
        val db = AppDatabase.getInstance(app)
        // Written before launch so the controller starts activated.
        File(app.filesDir, FaceEngine.ACTIVE_FILE).apply { parentFile!!.mkdirs() }.writeText("status=activated\n")
        System.setProperty(PictureFolderCamera.FOLDER_PROPERTY, camDir.path)
        // The folder holds a picture before the camera starts.
        show(TestFaces.empty())
        activity = TerminalLauncher.start()
        val rc = app.recognitionController!!
        // The web admin's construction seeds the config first.
        until("recognition ready") { rc.isInitialized && screen() == "standby" && app.webAdminServer != null }
        val alice = TestFaces.face(Color.rgb(228, 188, 152), Color.rgb(30, 25, 20), 110f)
        val mallory = TestFaces.face(Color.rgb(150, 100, 70), Color.rgb(230, 230, 230), 200f)
        io {
            // Only RGB pictures are given here, with no IR frame, so liveness is turned off.
            ConfigHelper(db).set("recognition.liveness.enabled", false)
            // As the web admin's POST /api/rules stores it.
            db.accessRuleDao().insert(AccessRuleEntity().apply {
                ruleName = "staff"; ruleType = "custom"; conditions = """{"user_types":["normal"]}"""
                action = "unlock"; priority = 50; enabled = true
            })
            enrol(db, rc, "p_alice", "Alice", "normal", alice)
            enrol(db, rc, "p_mallory", "Mallory", "blacklist", mallory)
        }

        show(alice)
        until("success screen") { screen() == "success" }
        // The relay must have been seen at 1 and now read 0: pulsed, then released.
        until("relay released") { relaySeen && Host.gt().gpio("relay-1") == 0 }
        assertTrue(greenSeen)
        val event = io { db.eventDao().getRecentByPerson("Alice", 1) }.single()
        assertEquals("unlock", event.result)
        // The event's capture photo exists and is not empty.
        assertTrue(File(event.capturePhotoPath).length() > 0)
        until("greeting") { spoken() == "Alice，允许通行" }
        until("back to standby") { screen() == "standby" }

        show(TestFaces.empty())
        TerminalLauncher.runFor(2000)
        // A face not enrolled, so recognition fails.
        show(TestFaces.face(Color.rgb(120, 80, 60), Color.rgb(210, 180, 70), 215f))
        until("failure screen") { screen() == "failure" }
        until("back to standby") { screen() == "standby" }

        show(TestFaces.empty())
        TerminalLauncher.runFor(2000)
        show(mallory)
        until("blacklist screen") { screen() == "blacklist" }
        assertEquals("deny", io { db.eventDao().getRecentByPerson("Mallory", 1) }.single().result)
    }

    private fun enrol(db: AppDatabase, rc: RecognitionController, id: String, name: String, type: String, photo: Bitmap) {
        db.personDao().insert(PersonEntity().apply { personId = id; this.name = name; employeeNo = id; userType = type })
        assertTrue(rc.registerFace(id, photo, "token-$id"))
    }

    /**
     * Screens are told apart by the tag of the fragment in the container; null when it is empty.
     */
    private fun screen() = activity.supportFragmentManager.findFragmentById(R.id.fragment_container)?.tag

    /**
     * Null until the app has created a TextToSpeech instance.
     */
    private fun spoken() = ShadowTextToSpeech.getLastTextToSpeechInstance()?.let {
        org.robolectric.Shadows.shadowOf(it).lastSpokenText
    }

    /** Runs the app in real time until [cond] holds, noting the relay and the green light as they pass. */
    private fun until(what: String, cond: () -> Boolean) {
        // Each call gets 40 s of wall time; the assertion fails with the awaited state's name once
        // that has passed.
        val end = System.currentTimeMillis() + 40_000
        while (!cond()) {
            assertTrue("timed out waiting for $what", System.currentTimeMillis() < end)
            TerminalLauncher.runFor(50)
            relaySeen = relaySeen || Host.gt().gpio("relay-1") == 1
            greenSeen = greenSeen || Host.gt().led(2) == 1
        }
    }

    /** Room refuses the main thread. */
    private fun <T> io(block: () -> T): T {
        var result: Result<T>? = null
        thread { result = runCatching(block) }.join()
        return result!!.getOrThrow()
    }

    private fun show(picture: Bitmap) {
        val next = File(camDir, "next.tmp")
        next.outputStream().use { picture.compress(Bitmap.CompressFormat.PNG, 100, it) }
        assertTrue(next.renameTo(File(camDir, "frame.png")))
    }
}
