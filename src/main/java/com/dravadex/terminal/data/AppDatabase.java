/*
 * Room database for the terminal's local data, stored in the file face_admin.db and shared as one
 * instance per process through getInstance. It declares eleven entity tables at schema version 5
 * and registers two migrations, 3 to 4 and 4 to 5, which Room chains when it opens a file at an
 * older version. Most DAO accessors are abstract and supplied by Room. isInitialized lets callers
 * check whether the instance exists without creating it.
 */
package com.dravadex.terminal.data;

import android.content.Context;

import androidx.room.Database;
import androidx.room.Room;
import androidx.room.RoomDatabase;
import androidx.room.migration.Migration;
import androidx.sqlite.db.SupportSQLiteDatabase;

import com.dravadex.terminal.data.dao.AccessRuleDao;
import com.dravadex.terminal.data.dao.AccessRuleDao_Impl;
import com.dravadex.terminal.data.dao.DepartmentDao;
import com.dravadex.terminal.data.dao.EventDao;
import com.dravadex.terminal.data.dao.FaceLibraryDao;
import com.dravadex.terminal.data.dao.PersonDao;
import com.dravadex.terminal.data.dao.PersonDepartmentDao;
import com.dravadex.terminal.data.dao.PersonTagDao;
import com.dravadex.terminal.data.dao.QingzhouEntryOutboxDao;
import com.dravadex.terminal.data.dao.SystemConfigDao;
import com.dravadex.terminal.data.dao.SystemLogDao;
import com.dravadex.terminal.data.dao.TagDao;
import com.dravadex.terminal.data.entity.AccessRuleEntity;
import com.dravadex.terminal.data.entity.DepartmentEntity;
import com.dravadex.terminal.data.entity.EventEntity;
import com.dravadex.terminal.data.entity.FaceLibraryEntity;
import com.dravadex.terminal.data.entity.PersonDepartmentCrossRef;
import com.dravadex.terminal.data.entity.PersonEntity;
import com.dravadex.terminal.data.entity.PersonTagCrossRef;
import com.dravadex.terminal.data.entity.QingzhouEntryOutboxEntity;
import com.dravadex.terminal.data.entity.SystemConfigEntity;
import com.dravadex.terminal.data.entity.SystemLogEntity;
import com.dravadex.terminal.data.entity.TagEntity;

@Database(entities = {AccessRuleEntity.class, DepartmentEntity.class, EventEntity.class, FaceLibraryEntity.class,
        PersonEntity.class, PersonDepartmentCrossRef.class, PersonTagCrossRef.class, QingzhouEntryOutboxEntity.class,
        SystemConfigEntity.class, SystemLogEntity.class, TagEntity.class}, version = 5, exportSchema = false)
public abstract class AppDatabase extends RoomDatabase {
    // Set once by getInstance while holding the class lock and never cleared.
    private static AppDatabase INSTANCE = null;
    // Moves face features out of persons into their own face_library table, then rebuilds persons
    // without the face_feature column by copying into a new table, dropping the old one and
    // renaming.
    private static final Migration MIGRATION_3_4 = new Migration(3, 4) {
        @Override
        public void migrate(SupportSQLiteDatabase database) {
            database.execSQL("CREATE TABLE IF NOT EXISTS face_library (person_id TEXT NOT NULL, face_feature BLOB NOT NULL, face_token TEXT, created_at INTEGER NOT NULL, updated_at INTEGER NOT NULL, PRIMARY KEY(person_id))");
            database.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS index_face_library_person_id ON face_library (person_id)");
            // Copies only persons that have a feature, keyed by person_id, and runs before persons
            // is dropped so the features survive; face_token stays null on every copied row.
            database.execSQL("INSERT INTO face_library (person_id, face_feature, created_at, updated_at) SELECT person_id, face_feature, created_at, updated_at FROM persons WHERE face_feature IS NOT NULL");
            database.execSQL("CREATE TABLE persons_new (id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, person_id TEXT, name TEXT, employee_no TEXT, user_type TEXT, phone TEXT, photo_path TEXT, card_numbers TEXT, password_hash TEXT, valid_from INTEGER, valid_until INTEGER, created_at INTEGER NOT NULL, updated_at INTEGER NOT NULL)");
            // Names every kept column on both sides so the copy does not rely on column order, and
            // keeps the old id values so existing row ids still match.
            database.execSQL("INSERT INTO persons_new (id, person_id, name, employee_no, user_type, phone, photo_path, card_numbers, password_hash, valid_from, valid_until, created_at, updated_at) SELECT id, person_id, name, employee_no, user_type, phone, photo_path, card_numbers, password_hash, valid_from, valid_until, created_at, updated_at FROM persons");
            database.execSQL("DROP TABLE persons");
            database.execSQL("ALTER TABLE persons_new RENAME TO persons");
            // Indexes vanish with the dropped table, so they are rebuilt on the renamed table
            // under the names Room checks when it validates the schema.
            database.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS index_persons_person_id ON persons (person_id)");
            database.execSQL("CREATE INDEX IF NOT EXISTS index_persons_employee_no ON persons (employee_no)");
        }
    };
    private static final Migration MIGRATION_4_5 = new Migration(4, 5) {
        @Override
        public void migrate(SupportSQLiteDatabase database) {
            // Adds the outbox table and its created_at index; no rows are copied, so the table
            // starts empty after the upgrade.
            database.execSQL("CREATE TABLE IF NOT EXISTS qingzhou_entry_outbox (id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, user_id INTEGER NOT NULL, device_id INTEGER NOT NULL, entry_time INTEGER NOT NULL, local_photo_path TEXT, face_img_url TEXT, attempts INTEGER NOT NULL, last_error TEXT, created_at INTEGER NOT NULL)");
            database.execSQL("CREATE INDEX IF NOT EXISTS index_qingzhou_entry_outbox_created_at ON qingzhou_entry_outbox (created_at)");
        }
    };

    // Unlike the other accessors this one is concrete and builds a new AccessRuleDao_Impl on every
    // call, so callers do not share one DAO object.
    public AccessRuleDao accessRuleDao() {
        return new AccessRuleDao_Impl(this);
    }

    public abstract DepartmentDao departmentDao();

    public abstract EventDao eventDao();

    public abstract FaceLibraryDao faceLibraryDao();

    public abstract PersonDao personDao();

    public abstract PersonDepartmentDao personDepartmentDao();

    public abstract PersonTagDao personTagDao();

    public abstract QingzhouEntryOutboxDao qingzhouEntryOutboxDao();

    public abstract SystemConfigDao systemConfigDao();

    public abstract SystemLogDao systemLogDao();

    public abstract TagDao tagDao();

    // Being synchronized, concurrent first calls build only one instance; the application context
    // is used so the instance holds no activity, and later calls ignore c.
    public static synchronized AppDatabase getInstance(Context c) {
        if (INSTANCE == null) {
            // build does not open the file yet; Room opens it and runs any pending migrations on
            // first database access.
            INSTANCE = Room.databaseBuilder(c.getApplicationContext(), AppDatabase.class, "face_admin.db").addMigrations(MIGRATION_3_4, MIGRATION_4_5).build();
        }
        return INSTANCE;
    }

    // True once getInstance has built the instance, even before the database file has been opened.
    public static boolean isInitialized() {
        return INSTANCE != null;
    }
}
