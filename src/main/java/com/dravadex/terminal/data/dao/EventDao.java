/*
 * Reads and writes the events table, which is listed newest first in pages. Each paged list has a
 * count query with the same conditions, so getCountFiltered run with the arguments given to
 * getPageFiltered sizes its pages. Time bounds are compared directly with the timestamp column.
 */
package com.dravadex.terminal.data.dao;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.Query;

import com.dravadex.terminal.data.entity.EventEntity;

import java.util.List;

/**
 * EventEntity 的数据访问对象。列表按时间倒序；筛选参数为空字符串表示不筛选。
 */
@Dao
public interface EventDao {

    /**
     * Returns the row id Room gives the new event.
     */
    @Insert
    long insert(EventEntity event);

    @Query("SELECT * FROM events WHERE id = :id")
    EventEntity getById(long id);

    @Query("DELETE FROM events WHERE id = :id")
    void deleteById(long id);

    @Query("DELETE FROM events WHERE id IN (:ids)")
    void deleteByIds(List<Long> ids);

    @Query("DELETE FROM events")
    void deleteAll();

    /**
     * Clears only the photo path column and leaves every event row in place.
     */
    @Query("UPDATE events SET capture_photo_path = NULL")
    void clearAllCapturePhotoPaths();

    @Query("SELECT COUNT(*) FROM events")
    int getCount();

    /**
     * Counts events at or after dayStart with no upper bound, so a later timestamp also counts.
     */
    @Query("SELECT COUNT(*) FROM events WHERE timestamp >= :dayStart")
    int getTodayCount(long dayStart);

    /** 今日开门成功数：结果为 unlock 的事件。 */
    @Query("SELECT COUNT(*) FROM events WHERE timestamp >= :dayStart AND result = 'unlock'")
    int getTodaySuccessCount(long dayStart);

    /**
     * BETWEEN includes both ends. A null filter, unlike an empty one, makes its condition NULL, so
     * no row is counted. Example: name "li" matches any person name that contains it anywhere.
     */
    @Query("SELECT COUNT(*) FROM events WHERE timestamp BETWEEN :start AND :end " +
           "AND (:name = '' OR person_name LIKE '%' || :name || '%') " +
           "AND (:eventType = '' OR event_type = :eventType) " +
           "AND (:authMethod = '' OR auth_method = :authMethod)")
    int getCountFiltered(long start, long end, String name, String eventType, String authMethod);

    @Query("SELECT * FROM events WHERE timestamp BETWEEN :start AND :end " +
           "AND (:name = '' OR person_name LIKE '%' || :name || '%') " +
           "AND (:eventType = '' OR event_type = :eventType) " +
           "AND (:authMethod = '' OR auth_method = :authMethod) " +
           "ORDER BY timestamp DESC LIMIT :limit OFFSET :offset")
    List<EventEntity> getPageFiltered(long start, long end, String name, String eventType, String authMethod,
                                      int limit, int offset);

    /**
     * Same order and paging as getPageFiltered with every filter empty.
     */
    @Query("SELECT * FROM events WHERE timestamp BETWEEN :start AND :end " +
           "ORDER BY timestamp DESC LIMIT :limit OFFSET :offset")
    List<EventEntity> getPageByTimeRange(long start, long end, int limit, int offset);

    /**
     * Needs an exact name match, newest first, and returns at most limit rows.
     */
    @Query("SELECT * FROM events WHERE person_name = :personName ORDER BY timestamp DESC LIMIT :limit")
    List<EventEntity> getRecentByPerson(String personName, int limit);
}
