/*
 * Key-value settings rows grouped by category, read and written by key, category or key prefix.
 */
package com.dravadex.terminal.data.dao;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.Query;
import androidx.room.Update;

import com.dravadex.terminal.data.entity.SystemConfigEntity;

import java.util.List;

/**
 * SystemConfigEntity 的数据访问对象。config_key 不唯一，getByKey 取第一行。
 */
@Dao
public interface SystemConfigDao {

    @Insert
    long insert(SystemConfigEntity config);

    /**
     * Inserts the whole list in one call.
     */
    @Insert
    void insertAll(List<SystemConfigEntity> configs);

    /**
     * Finds the row by primary key, not by config_key.
     */
    @Update
    void update(SystemConfigEntity config);

    @Query("SELECT * FROM system_config WHERE config_key = :key LIMIT 1")
    SystemConfigEntity getByKey(String key);

    @Query("SELECT * FROM system_config")
    List<SystemConfigEntity> getAll();

    @Query("SELECT * FROM system_config WHERE category = :category")
    List<SystemConfigEntity> getByCategory(String category);

    /**
     * SQLite LIKE ignores ASCII case here, and an empty prefix matches every key. deleteByPrefix
     * uses the same test, so it removes exactly the rows returned here.
     */
    @Query("SELECT * FROM system_config WHERE config_key LIKE :prefix || '%'")
    List<SystemConfigEntity> getByPrefix(String prefix);

    @Query("DELETE FROM system_config WHERE config_key LIKE :prefix || '%'")
    void deleteByPrefix(String prefix);

    @Query("DELETE FROM system_config WHERE category = :category")
    void deleteByCategory(String category);

    @Query("DELETE FROM system_config")
    void deleteAll();
}
