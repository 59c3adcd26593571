/*
 * Exercises the DAOs through the shared AppDatabase singleton on a single background executor, and
 * migrates a version 3 database file built by hand. The first two tests insert rows with
 * distinctive names, department ids and far-off timestamps, and assert only on those rows. The
 * migration test copies the current schema of the tables it leaves alone and adds the old persons
 * table with its face_feature column. It then swaps the singleton out by reflection, opens the
 * file, checks persons and faces, and restores the singleton in finally.
 */
package com.dravadex.terminal.data

import android.content.Context
import android.content.ContextWrapper
import android.database.sqlite.SQLiteDatabase
import com.dravadex.terminal.data.entity.EventEntity
import com.dravadex.terminal.data.entity.FaceLibraryEntity
import com.dravadex.terminal.data.entity.PersonDepartmentCrossRef
import com.dravadex.terminal.data.entity.PersonEntity
import com.dravadex.terminal.data.entity.SystemLogEntity
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File
import java.util.concurrent.Callable
import java.util.concurrent.Executors

/**
 * The DAOs through AppDatabase.getInstance, called the way the web admin calls them. The app may
 * seed and log into the same database while a test runs, so each test works on rows of its own
 * (own names, levels, keys, or a time window far from now).
 */
@RunWith(RobolectricTestRunner::class)
class AppDatabaseTest {

    private val ctx: Context = RuntimeEnvironment.getApplication()
    /**
     * One thread, so the blocks run one after another in submission order.
     */
    private val io = Executors.newSingleThreadExecutor()

    /** Room refuses queries on the main thread, which is the test's thread here. */
    private fun <T> onIo(block: (AppDatabase) -> T): T =
        io.submit(Callable { block(AppDatabase.getInstance(ctx)) }).get()

    private fun person(personId: String, name: String) = PersonEntity().apply { this.personId = personId; this.name = name }

    /** What the web admin's handler tests leave open: paging, a face enrolled again, department counts. */
    @Test
    fun personsPageNewestFirstFacesReplaceAndDepartmentsCountOnlyExistingPersons() = onIo { db ->
        val pd = db.personDao()
        // insert returns the row id, which the department links below refer to.
        val a = pd.insert(person("zq-a", "Zq Alpha"))
        val b = pd.insert(person("zq-b", "Zq Beta"))
        pd.insert(person("zq-c", "Zq Gamma"))
        // With the three rows newest first (Gamma, Beta, Alpha) and one row per page, the row at
        // the second position is Beta.
        assertEquals(listOf("Zq Beta"), pd.searchCombinedPaged("Zq ", null, null, 1, 1).map { it.name })

        db.faceLibraryDao().insert(FaceLibraryEntity("zq-a", byteArrayOf(1), "t1", 1, 1))
        // The second insert for the same person replaces the first, so the lookup returns the
        // later token.
        db.faceLibraryDao().insert(FaceLibraryEntity("zq-a", byteArrayOf(2), "t2", 1, 2))
        assertEquals("t2", db.faceLibraryDao().getByPersonId("zq-a").faceToken)

        val link = { p: Long -> PersonDepartmentCrossRef().apply { personId = p; departmentId = 900_001 } }
        db.personDepartmentDao().insert(link(a))
        // A duplicate link for a and a link for b, which is then deleted. The count of 1 shows the
        // duplicate counted once and the deleted person not at all.
        db.personDepartmentDao().insert(link(a))
        db.personDepartmentDao().insert(link(b))
        pd.deleteById(b)
        assertEquals(1, db.personDepartmentDao().getPersonCountByDept(900_001))
    }

    /** Only unlocks count as today's successes; events page newest first; logs by a time range with both ends. */
    @Test
    fun eventSuccessCountEventPagesAndLogTimeRange() = onIo { db ->
        val t = 4_000_000_000_000L  // a window no other code writes to
        // Three events at t+1, t+2 and t+3, with results "unlock", "deny" and null.
        listOf("unlock" to 1L, "deny" to 2L, null to 3L).forEach { (result, dt) ->
            db.eventDao().insert(EventEntity().apply { personName = "Zq"; eventType = "auth_success"; this.result = result; timestamp = t + dt })
        }
        assertEquals(3, db.eventDao().getTodayCount(t))
        assertEquals(1, db.eventDao().getTodaySuccessCount(t))
        // Newest first the window holds t+3, t+2, t+1; with two rows per page the second page
        // holds only t+1.
        assertEquals(listOf(t + 1), db.eventDao().getPageFiltered(t, t + 10, "", "", "", 2, 2).map { it.timestamp })

        val logs = db.systemLogDao()
        (1L..3L).forEach { logs.insert(SystemLogEntity().apply { level = "NOTE"; module = "zq_test"; content = "c$it"; timestamp = t + it }) }
        // Both ends are inclusive: t+2 and t+3 are in, t+1 is out, and they come newest first.
        assertEquals(listOf("c3", "c2"), logs.getPageByTimeRange(t + 2, t + 3, 20, 0).map { it.content })
        assertEquals(2, logs.getCountByTimeRange(t + 2, t + 3))
    }

    @Test
    fun version3DatabaseMigratesTo5KeepingPersonsAndFaces() {
        // The tables the migrations leave alone, as this version creates them.
        val kept = onIo { db ->
            db.openHelper.readableDatabase.query("SELECT sql FROM sqlite_master WHERE sql IS NOT NULL AND tbl_name IN " +
                    "('access_rules','departments','events','person_departments','person_tags','system_config','system_logs','tags')")
                .use { c -> generateSequence { if (c.moveToNext()) c.getString(0) else null }.toList() }
        }
        // Cleared first so a file left from an earlier run can't be opened instead.
        val dir = File(ctx.cacheDir, "v3").apply { deleteRecursively(); mkdirs() }
        SQLiteDatabase.openOrCreateDatabase(File(dir, "face_admin.db"), null).use { v3 ->
            kept.forEach { v3.execSQL(it) }
            v3.execSQL("CREATE TABLE persons (id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, person_id TEXT, name TEXT, " +
                    "employee_no TEXT, user_type TEXT, phone TEXT, photo_path TEXT, card_numbers TEXT, password_hash TEXT, " +
                    "valid_from INTEGER, valid_until INTEGER, face_feature BLOB, created_at INTEGER NOT NULL, updated_at INTEGER NOT NULL)")
            v3.execSQL("CREATE UNIQUE INDEX index_persons_person_id ON persons (person_id)")
            v3.execSQL("INSERT INTO persons (id, person_id, name, face_feature, created_at, updated_at) VALUES " +
                    "(7, 'm1', 'With Face', x'0102', 10, 11), (8, 'm2', 'No Face', NULL, 10, 11)")
            // Setting the version writes SQLite's user_version, from which Room picks the
            // migrations to 5.
            v3.version = 3
        }

        // getInstance builds the singleton once; this test opens the v3 file through a fresh one.
        val field = AppDatabase::class.java.getDeclaredField("INSTANCE").apply { isAccessible = true }
        val previous = field.get(null)
        field.set(null, null)
        // Returning itself as the application context keeps the getDatabasePath override in effect
        // even where the application context is used, so the database name resolves inside dir.
        val v3Ctx = object : ContextWrapper(ctx) {
            override fun getApplicationContext(): Context = this
            override fun getDatabasePath(name: String) = File(dir, name)
        }
        try {
            // Built on the io thread, where Room allows the migration's queries.
            val migrated = io.submit(Callable { AppDatabase.getInstance(v3Ctx) }).get()
            io.submit {
                assertEquals("With Face", migrated.personDao().getById(7).name)
                assertEquals(8L, migrated.personDao().getByPersonId("m2").id)
                // m1's face_feature moves into the face library with no token; m2, whose feature
                // was NULL, gets no face row.
                val face = migrated.faceLibraryDao().getByPersonId("m1")
                assertArrayEquals(byteArrayOf(1, 2), face.faceFeature)
                assertNull(face.faceToken)
                assertNull(migrated.faceLibraryDao().getByPersonId("m2"))
                // The outbox table exists after migration and starts empty.
                assertEquals(0, migrated.qingzhouEntryOutboxDao().getCount())
            }.get()
            migrated.close()
        } finally {
            // Puts the app's singleton back even when an assertion failed, so later tests keep
            // using it.
            field.set(null, previous)
        }
    }
}
