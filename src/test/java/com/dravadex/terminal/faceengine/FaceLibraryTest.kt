/*
 * Checks that a recognition controller started again with a stale stored feature version rebuilds
 * the face library from persons' photos. The rebuild drops a face row whose person doesn't exist
 * and stores the photo's SHA-256 as the token. A person delete's two controller calls then remove
 * both the library row and the cached feature. Database work goes through io, which runs the block
 * on a new thread and rethrows its failure here.
 */
package com.dravadex.terminal.faceengine

import android.graphics.Bitmap
import android.graphics.Color
import com.arcsoft.face.FaceEngine
import com.dravadex.terminal.FaceTerminalApp
import com.dravadex.terminal.data.AppDatabase
import com.dravadex.terminal.data.entity.FaceLibraryEntity
import com.dravadex.terminal.data.entity.PersonEntity
import com.dravadex.terminal.webadmin.ConfigHelper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode
import java.io.File
import kotlin.concurrent.thread

/** R2: the app's face library rebuilt at start when the feature version changed; a delete empties it. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class FaceLibraryTest {

    @Test
    fun startWithOtherFeatureVersionRebuildsFromPhotosAndDeleteRemovesFace() {
        val app = RuntimeEnvironment.getApplication() as FaceTerminalApp
        val db = AppDatabase.getInstance(app)
        val cfg = ConfigHelper(db)
        val rc = app.recognitionController!!
        // Waits at most about 10 s and does not fail by itself if the server never appears.
        for (i in 0 until 200) if (app.webAdminServer == null) Thread.sleep(50) // seeded config first
        val photo = File(app.filesDir, "photos/alice.png").apply { parentFile!!.mkdirs() }
        photo.outputStream().use { TestFaces.face(Color.rgb(228, 188, 152), Color.rgb(30, 25, 20), 160f).compress(Bitmap.CompressFormat.PNG, 100, it) }
        io {
            cfg.set("arcsoft.feature_version", 2) // features made by another SDK version
            db.personDao().insert(PersonEntity().apply { personId = "p_alice"; name = "Alice"; photoPath = photo.path })
            // A face row for a person that has no persons row; after the rebuild it is gone.
            db.faceLibraryDao().insert(FaceLibraryEntity("p_gone", byteArrayOf(1, 2, 3), "t", 0L, 0L))
        }

        // The SDK activated after the app's first try: the controller starts again, as standby starts it.
        File(app.filesDir, FaceEngine.ACTIVE_FILE).apply { parentFile!!.mkdirs() }.writeText("status=activated\n")
        // The new version is written once the rebuild is done.
        rc.initialize(null)
        // Waits up to 300 × 50 ms for version 1; once it is reached, the remaining turns only read
        // it again.
        for (i in 0 until 300) if (io { cfg.getInt("arcsoft.feature_version", 0) } != 1) Thread.sleep(50)

        val library = io { db.faceLibraryDao().getAll() }
        assertEquals(listOf("p_alice"), library.map { it.personId })
        assertEquals(RecognitionController.sha256(photo.readBytes()), library[0].faceToken)
        assertEquals(1, rc.getFeatureCacheSize())

        // What the web admin's person delete asks of the controller.
        io { rc.deleteFace("p_alice"); rc.removePersonFromCache("p_alice") }
        assertNull(io { db.faceLibraryDao().getByPersonId("p_alice") })
        assertEquals(0, rc.getFeatureCacheSize())
    }

    private fun <T> io(block: () -> T): T {
        var result: Result<T>? = null
        // runCatching also captures assertion errors thrown in the block, and join makes result
        // visible before it is read.
        thread { result = runCatching(block) }.join()
        return result!!.getOrThrow()
    }
}
