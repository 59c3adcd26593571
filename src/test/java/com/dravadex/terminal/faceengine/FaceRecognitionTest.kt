/*
 * Drives RecognitionController and FaceTracker against an in-memory database and a camera that
 * reads pictures from a temp folder, with a callback that records events in a blocking queue. The
 * liveness tests register Alice's face and store a synthetic IR frame, then show her picture and
 * wait for a liveness failure or a recognition. Another checks that detections alone raise no
 * callback, and one that without the activation file the controller never becomes ready. tearDown
 * shuts the camera down before the controller and clears the folder property.
 */
package com.dravadex.terminal.faceengine

import android.app.Application
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Rect
import android.opengl.GLSurfaceView
import android.os.Looper
import androidx.camera.core.PictureFolderCamera
import androidx.room.Room
import com.arcsoft.face.FaceEngine
import com.arcsoft.face.FaceInfo
import com.dravadex.terminal.camera.CameraManager
import com.dravadex.terminal.data.AppDatabase
import com.dravadex.terminal.webadmin.ConfigHelper
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.nio.file.Files
import java.util.Random
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

/** IR liveness on the camera stand-in's pictures; recognition off without activation. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class FaceRecognitionTest {

    private val app: Application get() = RuntimeEnvironment.getApplication()
    private lateinit var db: AppDatabase
    private lateinit var cfg: ConfigHelper
    /**
     * JUnit makes a new instance per test, so each test gets its own folder.
     */
    private val camDir: File = Files.createTempDirectory("camera").toFile()
    /**
     * Callbacks arrive on other threads; poll lets the test wait for them with a timeout.
     */
    private val events = LinkedBlockingQueue<String>()
    private var controller: RecognitionController? = null
    private var camera: CameraManager? = null

    private val callback = object : RecognitionCallback {
        override fun onPersonRecognized(personId: String, similarity: Int, trackedFace: TrackedFace) {
            events.add("recognized:$personId")
        }
        override fun onUnknownPersonDetected(faceId: Int, trackedFace: TrackedFace) { events.add("unknown") }
        override fun onMatchDisplayOnly(personId: String, similarity: Int) {}
        override fun onBlacklistDetected(personId: String, similarity: Int, trackedFace: TrackedFace) {}
        override fun onLivenessFailed(personId: String, trackedFace: TrackedFace) { events.add("liveness_fail:$personId") }
    }

    @Before
    fun setUp() {
        // The test thread itself calls ConfigHelper, so main-thread queries are allowed.
        db = Room.inMemoryDatabaseBuilder(app, AppDatabase::class.java).allowMainThreadQueries().build()
        cfg = ConfigHelper(db)
        // 1 is the version FaceLibraryTest waits for after a rebuild, so no rebuild should start
        // here.
        cfg.set("arcsoft.feature_version", 1)
        cfg.set("recognition.detect_frequency", 1)
        cfg.set("recognition.unknown_frame_count", 4)
        System.setProperty(PictureFolderCamera.FOLDER_PROPERTY, camDir.path)
    }

    @After
    fun tearDown() {
        camera?.shutdown()
        controller?.shutdown()
        System.clearProperty(PictureFolderCamera.FOLDER_PROPERTY)
        camDir.deleteRecursively()
        db.close()
    }

    @Test
    fun flatIrFaceFailsLivenessAndLiveOnePasses() {
        val rc = startActivated()
        val alice = TestFaces.face(Color.rgb(228, 188, 152), Color.rgb(30, 25, 20), 110f)
        assertTrue(rc.registerFace("p-alice", alice, "token-a"))
        val ir = rc.getIrLivenessController()
        // A flat frame first, so the first match must fail liveness.
        ir.storeIrFrame(irFrame(live = false), 320, 240)

        showCamera(alice, rc)
        assertEquals("liveness_fail:p-alice", events.poll(20, TimeUnit.SECONDS))

        ir.storeIrFrame(irFrame(live = true), 320, 240)
        // Failures queued before the live frame was stored are skipped; the first other event must
        // be the recognition.
        val next = generateSequence { events.poll(20, TimeUnit.SECONDS) }.first { it != "liveness_fail:p-alice" }
        assertEquals("recognized:p-alice", next)
    }

    @Test
    fun liveIrFaceBesideTheRgbFaceDoesNotPassItsLiveness() {
        val rc = startActivated()
        val alice = TestFaces.face(Color.rgb(228, 188, 152), Color.rgb(30, 25, 20), 110f)
        assertTrue(rc.registerFace("p-alice", alice, "token-a"))
        // With cx = 265 and a half-width of 60, the IR oval spans x 205 to 319, while the default
        // cx of 160 puts it at 100 to 220.
        rc.getIrLivenessController().storeIrFrame(irFrame(live = true, cx = 265), 320, 240)

        showCamera(alice, rc)
        assertEquals("liveness_fail:p-alice", events.poll(20, TimeUnit.SECONDS))
    }

    @Test
    fun plainDetectionsDoNotCountAsFailedMatches() {
        val tracker = FaceTracker(cfg, callback, null)
        val rect = Rect(40, 20, 200, 220)
        val face = DetectedFace(1, rect, FaceInfo(rect, FaceInfo.ORIENT_UP), 0L)
        // Five detections exceed the unknown threshold of 4, and one miss follows; the queue stays
        // empty, so detections don't count as misses.
        repeat(5) { tracker.onFacesDetected(listOf(face)) }
        tracker.onMatchResult(1, MatchResult(null, 0.1f, 10))
        assertTrue(events.isEmpty())
    }

    @Test
    fun withoutActivationFileRecognitionStaysOff() {
        val rc = RecognitionController(app, db, cfg).also { controller = it }
        var ready = false
        rc.initialize(callback) { ready = true }
        val deadline = System.currentTimeMillis() + 10_000
        // An ERROR log marks the failed start. Idling the main looper afterwards runs any ready
        // callback that was posted, so the assertion below would see it.
        while (db.systemLogDao().getCountByLevel("ERROR") == 0 && System.currentTimeMillis() < deadline) Thread.sleep(20)
        shadowOf(Looper.getMainLooper()).idle()

        assertFalse(rc.isInitialized || ready)
        assertFalse(rc.registerFace("p-alice", TestFaces.face(Color.WHITE, Color.BLACK, 110f), "t"))
        // The default of true means this fails unless false was actually stored.
        assertFalse(cfg.getBool("arcsoft.activated", true))
    }

    /** A provisioned terminal: the activation file in place, then the controller made ready. */
    private fun startActivated(): RecognitionController {
        File(app.filesDir, FaceEngine.ACTIVE_FILE).apply { parentFile!!.mkdirs() }.writeText("status=activated\n")
        val rc = RecognitionController(app, db, cfg).also { controller = it }
        rc.initialize(callback)
        val deadline = System.currentTimeMillis() + 10_000
        while (!rc.isInitialized && System.currentTimeMillis() < deadline) Thread.sleep(20)
        assertTrue(rc.isInitialized)
        return rc
    }

    /** The camera as the app joins it, reading the pictures of camDir. */
    private fun showCamera(picture: Bitmap, rc: RecognitionController) {
        show(picture)
        camera = CameraManager(app).apply {
            setRecognitionController(rc)
            startCamera(GLSurfaceView(app))
        }
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Puts the picture in the camera's folder whole (written aside, then renamed). */
    private fun show(picture: Bitmap) {
        val next = File(camDir, "next.tmp")
        next.outputStream().use { picture.compress(Bitmap.CompressFormat.PNG, 100, it) }
        assertTrue(next.renameTo(File(camDir, "frame.png")))
    }

    /** A 320x240 NV21 IR frame: a lit face oval at x = cx, dark around, skin-textured or flat (a photo). */
    private fun irFrame(live: Boolean, cx: Int = 160): ByteArray {
        val w = 320
        val h = 240
        val random = Random(7)
        // NV21 is a w×h Y plane then w×h/2 interleaved VU bytes: 76800 + 38400 = 115200. Y 30 is
        // dark and 0x80 is neutral chroma.
        val frame = ByteArray(w * h * 3 / 2) { if (it < w * h) 30 else 0x80.toByte() }
        for (y in 0 until h) for (x in 0 until w) {
            val dx = (x - cx) / 60.0
            val dy = (y - 120) / 90.0
            // The oval has radii 60 by 90 around (cx, 120). Live pixels vary from 90 to 169 with a
            // fixed seed, so each run draws the same texture; flat ones are all 130.
            if (dx * dx + dy * dy <= 1) frame[y * w + x] = (if (live) 90 + random.nextInt(80) else 130).toByte()
        }
        return frame
    }
}
