package com.dravadex.terminal.data

import android.content.Context
import android.content.ContextWrapper
import android.database.sqlite.SQLiteDatabase
import com.dravadex.terminal.data.entity.EventEntity
import com.dravadex.terminal.data.entity.FaceLibraryEntity
import com.dravadex.terminal.data.entity.PersonDepartmentCrossRef
import com.dravadex.terminal.data.entity.PersonEntity
import com.dravadex.terminal.data.entity.SystemConfigEntity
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
    private val io = Executors.newSingleThreadExecutor()

    /** Room refuses queries on the main thread, which is the test's thread here. */
    private fun <T> onIo(block: (AppDatabase) -> T): T =
        io.submit(Callable { block(AppDatabase.getInstance(ctx)) }).get()

    private fun person(personId: String, name: String, empNo: String, type: String) = PersonEntity().apply {
        this.personId = personId; this.name = name; employeeNo = empNo; userType = type
    }

    @Test
    fun personsFilterPageAndLinkAsTheWebAdminAsks() = onIo { db ->
        val pd = db.personDao()
        val a = pd.insert(person("zq-a", "Zq Alpha", "ZQ-001", "normal"))
        val b = pd.insert(person("zq-b", "Zq Beta", "ZQ-002", "visitor"))
        pd.insert(person("zq-c", "Zq Gamma", "ZQ-003", "normal"))

        // UsersHandler passes null for an empty filter; the newest person comes first.
        assertEquals(3, pd.getCountCombined("Zq ", null, null))
        assertEquals(2, pd.getCountCombined("Zq ", null, "normal"))
        assertEquals(listOf("Zq Gamma"), pd.searchCombinedPaged("Zq ", null, "normal", 1, 0).map { it.name })
        assertEquals(listOf("Zq Alpha"), pd.searchCombinedPaged("Zq ", null, "normal", 1, 1).map { it.name })
        assertEquals(listOf("Zq Beta"), pd.searchCombinedPaged(null, "ZQ-002", null, 10, 0).map { it.name })

        // A face registered again replaces the first; only persons with a face row have one.
        db.faceLibraryDao().insert(FaceLibraryEntity("zq-a", byteArrayOf(1), "t1", 1, 1))
        db.faceLibraryDao().insert(FaceLibraryEntity("zq-a", byteArrayOf(2), "t2", 1, 2))
        assertEquals("t2", db.faceLibraryDao().getByPersonId("zq-a").faceToken)
        val faces = pd.getFaceStatuses().filter { it.personId?.startsWith("zq-") == true }.associate { it.personId to it.hasFace }
        assertEquals(mapOf("zq-a" to true, "zq-b" to false, "zq-c" to false), faces)

        // A repeated link is ignored, and a deleted person no longer counts in its department.
        val link = { p: Long -> PersonDepartmentCrossRef().apply { personId = p; departmentId = 900_001 } }
        db.personDepartmentDao().insert(link(a))
        db.personDepartmentDao().insert(link(a))
        db.personDepartmentDao().insert(link(b))
        pd.deleteById(b)
        assertEquals(1, db.personDepartmentDao().getPersonCountByDept(900_001))
        assertEquals(listOf(900_001L), db.personDepartmentDao().getDepartmentIdsForPerson(a))
    }

    @Test
    fun eventsFilterPageAndCountOnlyUnlocksAsSuccess() = onIo { db ->
        val t = 4_000_000_000_000L  // a window no other code writes to
        val ev = { name: String, type: String, method: String, result: String?, at: Long ->
            db.eventDao().insert(EventEntity().apply {
                personName = name; eventType = type; authMethod = method; this.result = result; timestamp = at
            })
        }
        ev("Zq Alpha", "auth_success", "face", "unlock", t + 1)
        ev("Zq Alpha", "auth_success", "face", "deny", t + 2)
        ev("Zq Beta", "auth_fail", "card", null, t + 3)

        assertEquals(3, db.eventDao().getTodayCount(t))
        assertEquals(1, db.eventDao().getTodaySuccessCount(t))
        // EventsHandler passes "" for an empty filter.
        assertEquals(3, db.eventDao().getCountFiltered(t, t + 10, "", "", ""))
        assertEquals(2, db.eventDao().getCountFiltered(t, t + 10, "Alpha", "auth_success", ""))
        assertEquals(1, db.eventDao().getCountFiltered(t, t + 10, "", "", "card"))
        assertEquals(listOf(t + 3, t + 2), db.eventDao().getPageFiltered(t, t + 10, "", "", "", 2, 0).map { it.timestamp })
        assertEquals(listOf(t + 1), db.eventDao().getPageFiltered(t, t + 10, "", "", "", 2, 2).map { it.timestamp })
    }

    @Test
    fun logsByLevelModuleAndTimeNewestFirst() = onIo { db ->
        val t = 4_000_000_000_000L
        val dao = db.systemLogDao()
        listOf("TRACE" to 1L, "TRACE" to 2L, "NOTE" to 3L).forEach { (lvl, dt) ->
            dao.insert(SystemLogEntity().apply { level = lvl; module = "zq_test"; content = "c$dt"; timestamp = t + dt })
        }
        assertEquals(listOf("c2", "c1"), dao.getPageByLevel("TRACE", 20, 0).map { it.content })
        assertEquals(listOf("c2"), dao.getPageByModule("zq_test", 1, 1).map { it.content })
        assertEquals(listOf("c3", "c2"), dao.getPageByTimeRange(t + 2, t + 3, 20, 0).map { it.content })
        assertEquals(2, dao.getCountByTimeRange(t + 2, t + 3))
    }

    @Test
    fun configByKeyPrefixAndCategory() = onIo { db ->
        val dao = db.systemConfigDao()
        val cfg = { k: String, v: String, cat: String -> SystemConfigEntity().apply { configKey = k; configValue = v; category = cat } }
        dao.insertAll(listOf(cfg("zqt.a", "1", "zqcat"), cfg("zqt.b", "2", "zqcat"), cfg("zqtx", "3", "zqother")))

        assertEquals("2", dao.getByKey("zqt.b").configValue)
        assertNull(dao.getByKey("zqt.none"))
        assertEquals(setOf("zqt.a", "zqt.b"), dao.getByPrefix("zqt.").map { it.configKey }.toSet())
        assertEquals(setOf("zqt.a", "zqt.b"), dao.getByCategory("zqcat").map { it.configKey }.toSet())
        dao.deleteByPrefix("zqt.")
        assertEquals(listOf("zqtx"), dao.getByPrefix("zqt").map { it.configKey })
    }

    @Test
    fun version3DatabaseMigratesTo5KeepingPersonsAndFaces() {
        // The tables the migrations leave alone, as this version creates them.
        val kept = onIo { db ->
            db.openHelper.readableDatabase.query("SELECT sql FROM sqlite_master WHERE sql IS NOT NULL AND tbl_name IN " +
                    "('access_rules','departments','events','person_departments','person_tags','system_config','system_logs','tags')")
                .use { c -> generateSequence { if (c.moveToNext()) c.getString(0) else null }.toList() }
        }
        val dir = File(ctx.cacheDir, "v3").apply { deleteRecursively(); mkdirs() }
        SQLiteDatabase.openOrCreateDatabase(File(dir, "face_admin.db"), null).use { v3 ->
            kept.forEach { v3.execSQL(it) }
            v3.execSQL("CREATE TABLE persons (id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, person_id TEXT, name TEXT, " +
                    "employee_no TEXT, user_type TEXT, phone TEXT, photo_path TEXT, card_numbers TEXT, password_hash TEXT, " +
                    "valid_from INTEGER, valid_until INTEGER, face_feature BLOB, created_at INTEGER NOT NULL, updated_at INTEGER NOT NULL)")
            v3.execSQL("CREATE UNIQUE INDEX index_persons_person_id ON persons (person_id)")
            v3.execSQL("INSERT INTO persons (id, person_id, name, face_feature, created_at, updated_at) VALUES " +
                    "(7, 'm1', 'With Face', x'0102', 10, 11), (8, 'm2', 'No Face', NULL, 10, 11)")
            v3.version = 3
        }

        // getInstance builds the singleton once; this test opens the v3 file through a fresh one.
        val field = AppDatabase::class.java.getDeclaredField("INSTANCE").apply { isAccessible = true }
        val previous = field.get(null)
        field.set(null, null)
        val v3Ctx = object : ContextWrapper(ctx) {
            override fun getApplicationContext(): Context = this
            override fun getDatabasePath(name: String) = File(dir, name)
        }
        try {
            val migrated = io.submit(Callable { AppDatabase.getInstance(v3Ctx) }).get()
            io.submit {
                assertEquals("With Face", migrated.personDao().getById(7).name)
                assertEquals(8L, migrated.personDao().getByPersonId("m2").id)
                val face = migrated.faceLibraryDao().getByPersonId("m1")
                assertArrayEquals(byteArrayOf(1, 2), face.faceFeature)
                assertNull(face.faceToken)
                assertNull(migrated.faceLibraryDao().getByPersonId("m2"))
                assertEquals(0, migrated.qingzhouEntryOutboxDao().getCount())
            }.get()
            migrated.close()
        } finally {
            field.set(null, previous)
        }
    }
}
