/*
 * Implements AccessRuleDao over the access_rules table of a Room database by turning each
 * interface method into SQL. Writes go through helpers built once in the constructor: an insertion
 * adapter, an update adapter and two reusable DELETE statements. Each write runs inside a
 * transaction that is marked successful only after the statement returns, so a thrown exception
 * rolls it back. Reads acquire a pooled query, bind its arguments, walk the cursor and copy each
 * row's twelve columns into a new AccessRuleEntity, then close the cursor and release the query in
 * finally. Every DAO method runs synchronously on the caller's thread and first asserts it is not
 * inside a suspending transaction.
 */
package com.dravadex.terminal.data.dao;

import android.database.Cursor;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.dravadex.terminal.data.entity.AccessRuleEntity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@SuppressWarnings({"unchecked", "deprecation"})
public final class AccessRuleDao_Impl implements AccessRuleDao {
  // The database shared by the adapters, the prepared statements and every query below; all
  // transactions are opened and closed on it.
  private final RoomDatabase __db;

  // Created once and reused for every insert call; it binds the entity's fields to the INSERT
  // placeholders.
  private final EntityInsertionAdapter<AccessRuleEntity> __insertionAdapterOfAccessRuleEntity;

  // Created once and reused for every update call; it binds the entity's fields to the UPDATE
  // placeholders, with the id used again as the WHERE key.
  private final EntityDeletionOrUpdateAdapter<AccessRuleEntity> __updateAdapterOfAccessRuleEntity;

  // Reusable DELETE statement; each acquire must be paired with a release so the statement can be
  // handed out again.
  private final SharedSQLiteStatement __preparedStmtOfDeleteById;

  private final SharedSQLiteStatement __preparedStmtOfDeleteAll;

  public AccessRuleDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfAccessRuleEntity = new EntityInsertionAdapter<AccessRuleEntity>(__db) {
      @Override
      public String createQuery() {
        // nullif(?, 0) turns an id of 0 into NULL, so SQLite assigns a fresh row id; for example
        // an entity with id 0 might be stored as row 7. A nonzero id is stored as given, and a
        // clash with a uniqueness constraint aborts the statement and throws.
        return "INSERT OR ABORT INTO `access_rules` (`id`,`rule_name`,`rule_type`,`conditions`,`action`,`priority`,`enabled`,`weekdays`,`time_start`,`time_end`,`created_at`,`updated_at`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, AccessRuleEntity value) {
        // Placeholder numbers must follow the column list above: id is 1, rule_name 2, and so on
        // up to updated_at at 12. Each nullable String binds an explicit NULL rather than passing
        // null to bindString.
        stmt.bindLong(1, value.id);
        if (value.ruleName == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.ruleName);
        }
        if (value.ruleType == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.ruleType);
        }
        if (value.conditions == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.conditions);
        }
        if (value.action == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.action);
        }
        stmt.bindLong(6, value.priority);
        // SQLite has no boolean type, so enabled is stored as 1 for true and 0 for false.
        final int _tmp = value.enabled ? 1 : 0;
        stmt.bindLong(7, _tmp);
        if (value.weekdays == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindString(8, value.weekdays);
        }
        if (value.timeStart == null) {
          stmt.bindNull(9);
        } else {
          stmt.bindString(9, value.timeStart);
        }
        if (value.timeEnd == null) {
          stmt.bindNull(10);
        } else {
          stmt.bindString(10, value.timeEnd);
        }
        stmt.bindLong(11, value.createdAt);
        stmt.bindLong(12, value.updatedAt);
      }
    };
    this.__updateAdapterOfAccessRuleEntity = new EntityDeletionOrUpdateAdapter<AccessRuleEntity>(__db) {
      @Override
      public String createQuery() {
        // The id is bound twice: in SET it is written back unchanged, and at placeholder 13 it
        // selects the row. If no row has that id, nothing changes and no error is raised.
        return "UPDATE OR ABORT `access_rules` SET `id` = ?,`rule_name` = ?,`rule_type` = ?,`conditions` = ?,`action` = ?,`priority` = ?,`enabled` = ?,`weekdays` = ?,`time_start` = ?,`time_end` = ?,`created_at` = ?,`updated_at` = ? WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, AccessRuleEntity value) {
        stmt.bindLong(1, value.id);
        if (value.ruleName == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.ruleName);
        }
        if (value.ruleType == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.ruleType);
        }
        if (value.conditions == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.conditions);
        }
        if (value.action == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.action);
        }
        stmt.bindLong(6, value.priority);
        final int _tmp = value.enabled ? 1 : 0;
        stmt.bindLong(7, _tmp);
        if (value.weekdays == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindString(8, value.weekdays);
        }
        if (value.timeStart == null) {
          stmt.bindNull(9);
        } else {
          stmt.bindString(9, value.timeStart);
        }
        if (value.timeEnd == null) {
          stmt.bindNull(10);
        } else {
          stmt.bindString(10, value.timeEnd);
        }
        stmt.bindLong(11, value.createdAt);
        stmt.bindLong(12, value.updatedAt);
        // Placeholder 13 is the WHERE key, so the row updated is the one whose id matches the
        // entity's current id.
        stmt.bindLong(13, value.id);
      }
    };
    this.__preparedStmtOfDeleteById = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM access_rules WHERE id = ?";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM access_rules";
        return _query;
      }
    };
  }

  @Override
  public long insert(final AccessRuleEntity entity) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // insertAndReturnId returns the row id of the new row. If it throws,
      // setTransactionSuccessful is skipped and endTransaction rolls the insert back.
      final long _result = __insertionAdapterOfAccessRuleEntity.insertAndReturnId(entity);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void update(final AccessRuleEntity entity) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // handle returns the number of rows affected, but it is discarded here, so callers cannot
      // tell whether the id existed.
      __updateAdapterOfAccessRuleEntity.handle(entity);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteById(final long id) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteById.acquire();
    int _argIndex = 1;
    // The id is bound before the transaction begins; the statement keeps this binding until it is
    // released.
    _stmt.bindLong(_argIndex, id);
    __db.beginTransaction();
    try {
      // Deleting an id that does not exist affects zero rows and raises no error.
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      // The statement is released only after the transaction has ended, so it is not reused while
      // this delete is still open.
      __preparedStmtOfDeleteById.release(_stmt);
    }
  }

  @Override
  public void deleteAll() {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAll.acquire();
    __db.beginTransaction();
    try {
      // Removes every row; on an empty table it simply affects nothing.
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteAll.release(_stmt);
    }
  }

  @Override
  public List<AccessRuleEntity> getAll() {
    final String _sql = "SELECT * FROM access_rules ORDER BY priority ASC";
    // The query takes no arguments, so it is acquired with a count of 0.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Column positions are looked up by name once, before the loop, because SELECT * does not
      // fix their order. A missing column throws here instead of reading the wrong data.
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfRuleName = CursorUtil.getColumnIndexOrThrow(_cursor, "rule_name");
      final int _cursorIndexOfRuleType = CursorUtil.getColumnIndexOrThrow(_cursor, "rule_type");
      final int _cursorIndexOfConditions = CursorUtil.getColumnIndexOrThrow(_cursor, "conditions");
      final int _cursorIndexOfAction = CursorUtil.getColumnIndexOrThrow(_cursor, "action");
      final int _cursorIndexOfPriority = CursorUtil.getColumnIndexOrThrow(_cursor, "priority");
      final int _cursorIndexOfEnabled = CursorUtil.getColumnIndexOrThrow(_cursor, "enabled");
      final int _cursorIndexOfWeekdays = CursorUtil.getColumnIndexOrThrow(_cursor, "weekdays");
      final int _cursorIndexOfTimeStart = CursorUtil.getColumnIndexOrThrow(_cursor, "time_start");
      final int _cursorIndexOfTimeEnd = CursorUtil.getColumnIndexOrThrow(_cursor, "time_end");
      final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "created_at");
      final int _cursorIndexOfUpdatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "updated_at");
      // The list is presized to the cursor's row count, so filling it does not require regrowth.
      final List<AccessRuleEntity> _result = new ArrayList<AccessRuleEntity>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final AccessRuleEntity _item;
        _item = new AccessRuleEntity();
        _item.id = _cursor.getLong(_cursorIndexOfId);
        // The isNull check keeps a SQL NULL as a Java null instead of reading it as a string.
        if (_cursor.isNull(_cursorIndexOfRuleName)) {
          _item.ruleName = null;
        } else {
          _item.ruleName = _cursor.getString(_cursorIndexOfRuleName);
        }
        if (_cursor.isNull(_cursorIndexOfRuleType)) {
          _item.ruleType = null;
        } else {
          _item.ruleType = _cursor.getString(_cursorIndexOfRuleType);
        }
        if (_cursor.isNull(_cursorIndexOfConditions)) {
          _item.conditions = null;
        } else {
          _item.conditions = _cursor.getString(_cursorIndexOfConditions);
        }
        if (_cursor.isNull(_cursorIndexOfAction)) {
          _item.action = null;
        } else {
          _item.action = _cursor.getString(_cursorIndexOfAction);
        }
        // Rows come out in ascending priority; rows with equal priority have no defined order.
        _item.priority = _cursor.getInt(_cursorIndexOfPriority);
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfEnabled);
        // Any nonzero stored value counts as enabled: 1 gives true, 0 gives false.
        _item.enabled = _tmp != 0;
        if (_cursor.isNull(_cursorIndexOfWeekdays)) {
          _item.weekdays = null;
        } else {
          _item.weekdays = _cursor.getString(_cursorIndexOfWeekdays);
        }
        if (_cursor.isNull(_cursorIndexOfTimeStart)) {
          _item.timeStart = null;
        } else {
          _item.timeStart = _cursor.getString(_cursorIndexOfTimeStart);
        }
        if (_cursor.isNull(_cursorIndexOfTimeEnd)) {
          _item.timeEnd = null;
        } else {
          _item.timeEnd = _cursor.getString(_cursorIndexOfTimeEnd);
        }
        _item.createdAt = _cursor.getLong(_cursorIndexOfCreatedAt);
        _item.updatedAt = _cursor.getLong(_cursorIndexOfUpdatedAt);
        _result.add(_item);
      }
      // An empty table yields an empty list, never null.
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public AccessRuleEntity getById(final long id) {
    final String _sql = "SELECT * FROM access_rules WHERE id = ?";
    // One argument is reserved for the id bound below.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, id);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfRuleName = CursorUtil.getColumnIndexOrThrow(_cursor, "rule_name");
      final int _cursorIndexOfRuleType = CursorUtil.getColumnIndexOrThrow(_cursor, "rule_type");
      final int _cursorIndexOfConditions = CursorUtil.getColumnIndexOrThrow(_cursor, "conditions");
      final int _cursorIndexOfAction = CursorUtil.getColumnIndexOrThrow(_cursor, "action");
      final int _cursorIndexOfPriority = CursorUtil.getColumnIndexOrThrow(_cursor, "priority");
      final int _cursorIndexOfEnabled = CursorUtil.getColumnIndexOrThrow(_cursor, "enabled");
      final int _cursorIndexOfWeekdays = CursorUtil.getColumnIndexOrThrow(_cursor, "weekdays");
      final int _cursorIndexOfTimeStart = CursorUtil.getColumnIndexOrThrow(_cursor, "time_start");
      final int _cursorIndexOfTimeEnd = CursorUtil.getColumnIndexOrThrow(_cursor, "time_end");
      final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "created_at");
      final int _cursorIndexOfUpdatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "updated_at");
      final AccessRuleEntity _result;
      // At most the first row is mapped. If there is no matching row the method returns null, so
      // callers must check for it.
      if (_cursor.moveToFirst()) {
        _result = new AccessRuleEntity();
        _result.id = _cursor.getLong(_cursorIndexOfId);
        if (_cursor.isNull(_cursorIndexOfRuleName)) {
          _result.ruleName = null;
        } else {
          _result.ruleName = _cursor.getString(_cursorIndexOfRuleName);
        }
        if (_cursor.isNull(_cursorIndexOfRuleType)) {
          _result.ruleType = null;
        } else {
          _result.ruleType = _cursor.getString(_cursorIndexOfRuleType);
        }
        if (_cursor.isNull(_cursorIndexOfConditions)) {
          _result.conditions = null;
        } else {
          _result.conditions = _cursor.getString(_cursorIndexOfConditions);
        }
        if (_cursor.isNull(_cursorIndexOfAction)) {
          _result.action = null;
        } else {
          _result.action = _cursor.getString(_cursorIndexOfAction);
        }
        _result.priority = _cursor.getInt(_cursorIndexOfPriority);
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfEnabled);
        _result.enabled = _tmp != 0;
        if (_cursor.isNull(_cursorIndexOfWeekdays)) {
          _result.weekdays = null;
        } else {
          _result.weekdays = _cursor.getString(_cursorIndexOfWeekdays);
        }
        if (_cursor.isNull(_cursorIndexOfTimeStart)) {
          _result.timeStart = null;
        } else {
          _result.timeStart = _cursor.getString(_cursorIndexOfTimeStart);
        }
        if (_cursor.isNull(_cursorIndexOfTimeEnd)) {
          _result.timeEnd = null;
        } else {
          _result.timeEnd = _cursor.getString(_cursorIndexOfTimeEnd);
        }
        _result.createdAt = _cursor.getLong(_cursorIndexOfCreatedAt);
        _result.updatedAt = _cursor.getLong(_cursorIndexOfUpdatedAt);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public List<AccessRuleEntity> search(final String search) {
    // The search text is concatenated inside SQL as a bound value, not spliced into the statement
    // text. Any % or _ in it still acts as a LIKE wildcard. For example, "gate" matches "Main
    // gate" and "gatehouse", and SQLite's default LIKE ignores ASCII case. An empty string matches
    // every row whose rule_name is not NULL.
    final String _sql = "SELECT * FROM access_rules WHERE rule_name LIKE '%' || ? || '%' ORDER BY priority ASC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // A null search makes the whole pattern NULL, so LIKE never evaluates to true and the result
    // is an empty list.
    if (search == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, search);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfRuleName = CursorUtil.getColumnIndexOrThrow(_cursor, "rule_name");
      final int _cursorIndexOfRuleType = CursorUtil.getColumnIndexOrThrow(_cursor, "rule_type");
      final int _cursorIndexOfConditions = CursorUtil.getColumnIndexOrThrow(_cursor, "conditions");
      final int _cursorIndexOfAction = CursorUtil.getColumnIndexOrThrow(_cursor, "action");
      final int _cursorIndexOfPriority = CursorUtil.getColumnIndexOrThrow(_cursor, "priority");
      final int _cursorIndexOfEnabled = CursorUtil.getColumnIndexOrThrow(_cursor, "enabled");
      final int _cursorIndexOfWeekdays = CursorUtil.getColumnIndexOrThrow(_cursor, "weekdays");
      final int _cursorIndexOfTimeStart = CursorUtil.getColumnIndexOrThrow(_cursor, "time_start");
      final int _cursorIndexOfTimeEnd = CursorUtil.getColumnIndexOrThrow(_cursor, "time_end");
      final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "created_at");
      final int _cursorIndexOfUpdatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "updated_at");
      final List<AccessRuleEntity> _result = new ArrayList<AccessRuleEntity>(_cursor.getCount());
      // Each row is mapped exactly as in getAll, and the rows keep the priority order set by the
      // query.
      while (_cursor.moveToNext()) {
        final AccessRuleEntity _item;
        _item = new AccessRuleEntity();
        _item.id = _cursor.getLong(_cursorIndexOfId);
        if (_cursor.isNull(_cursorIndexOfRuleName)) {
          _item.ruleName = null;
        } else {
          _item.ruleName = _cursor.getString(_cursorIndexOfRuleName);
        }
        if (_cursor.isNull(_cursorIndexOfRuleType)) {
          _item.ruleType = null;
        } else {
          _item.ruleType = _cursor.getString(_cursorIndexOfRuleType);
        }
        if (_cursor.isNull(_cursorIndexOfConditions)) {
          _item.conditions = null;
        } else {
          _item.conditions = _cursor.getString(_cursorIndexOfConditions);
        }
        if (_cursor.isNull(_cursorIndexOfAction)) {
          _item.action = null;
        } else {
          _item.action = _cursor.getString(_cursorIndexOfAction);
        }
        _item.priority = _cursor.getInt(_cursorIndexOfPriority);
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfEnabled);
        _item.enabled = _tmp != 0;
        if (_cursor.isNull(_cursorIndexOfWeekdays)) {
          _item.weekdays = null;
        } else {
          _item.weekdays = _cursor.getString(_cursorIndexOfWeekdays);
        }
        if (_cursor.isNull(_cursorIndexOfTimeStart)) {
          _item.timeStart = null;
        } else {
          _item.timeStart = _cursor.getString(_cursorIndexOfTimeStart);
        }
        if (_cursor.isNull(_cursorIndexOfTimeEnd)) {
          _item.timeEnd = null;
        } else {
          _item.timeEnd = _cursor.getString(_cursorIndexOfTimeEnd);
        }
        _item.createdAt = _cursor.getLong(_cursorIndexOfCreatedAt);
        _item.updatedAt = _cursor.getLong(_cursorIndexOfUpdatedAt);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public int getCount() {
    final String _sql = "SELECT COUNT(*) FROM access_rules";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _result;
      // COUNT(*) always returns a single row. The 0 branch only covers a cursor that unexpectedly
      // has no rows.
      if (_cursor.moveToFirst()) {
        _result = _cursor.getInt(0);
      } else {
        _result = 0;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  // Returns an empty list because every column maps directly to a long, int, boolean or String, so
  // no type converters are needed.
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
