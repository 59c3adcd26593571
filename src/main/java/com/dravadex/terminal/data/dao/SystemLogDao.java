/*
 * Writes log rows and reads them newest first in pages, either all of them or narrowed by level,
 * module or time range. Each narrowing has a count query with the same condition to size its
 * pages.
 */
package com.dravadex.terminal.data.dao;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.Query;

import com.dravadex.terminal.data.entity.SystemLogEntity;

import java.util.List;

/**
 * SystemLogEntity 的数据访问对象。列表按时间倒序。
 */
@Dao
public interface SystemLogDao {

    @Insert
    long insert(SystemLogEntity log);

    /**
     * Example: with 45 rows and limit 20, offsets 0, 20 and 40 return 20, 20 and 5 rows.
     */
    @Query("SELECT * FROM system_logs ORDER BY timestamp DESC LIMIT :limit OFFSET :offset")
    List<SystemLogEntity> getPage(int limit, int offset);

    @Query("SELECT * FROM system_logs WHERE level = :level ORDER BY timestamp DESC LIMIT :limit OFFSET :offset")
    List<SystemLogEntity> getPageByLevel(String level, int limit, int offset);

    @Query("SELECT * FROM system_logs WHERE module = :module ORDER BY timestamp DESC LIMIT :limit OFFSET :offset")
    List<SystemLogEntity> getPageByModule(String module, int limit, int offset);

    /**
     * BETWEEN includes both ends, so a row stamped exactly at end is listed.
     */
    @Query("SELECT * FROM system_logs WHERE timestamp BETWEEN :start AND :end " +
           "ORDER BY timestamp DESC LIMIT :limit OFFSET :offset")
    List<SystemLogEntity> getPageByTimeRange(long start, long end, int limit, int offset);

    /**
     * Uses the same inclusive range as getPageByTimeRange.
     */
    @Query("SELECT COUNT(*) FROM system_logs WHERE timestamp BETWEEN :start AND :end")
    int getCountByTimeRange(long start, long end);

    @Query("SELECT COUNT(*) FROM system_logs WHERE level = :level")
    int getCountByLevel(String level);

    @Query("SELECT COUNT(*) FROM system_logs WHERE module = :module")
    int getCountByModule(String module);

    @Query("SELECT COUNT(*) FROM system_logs")
    int getCount();

    @Query("DELETE FROM system_logs")
    void deleteAll();
}
