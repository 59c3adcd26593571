/*
 * Queue of pending entry reports: rows are inserted, read oldest first in batches, updated and
 * deleted by id.
 */
package com.dravadex.terminal.data.dao;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.Query;
import androidx.room.Update;

import com.dravadex.terminal.data.entity.QingzhouEntryOutboxEntity;

import java.util.List;

/**
 * 待上报通行记录（发件箱）的数据访问对象。批次按入队时间先后取出。
 */
@Dao
public interface QingzhouEntryOutboxDao {

    @Insert
    long insert(QingzhouEntryOutboxEntity entry);

    /**
     * Writes every column of the row with the same id.
     */
    @Update
    void update(QingzhouEntryOutboxEntity entry);

    @Query("SELECT COUNT(*) FROM qingzhou_entry_outbox")
    int getCount();

    /**
     * id breaks ties between equal created_at values, so each batch has a stable order.
     */
    @Query("SELECT * FROM qingzhou_entry_outbox ORDER BY created_at ASC, id ASC LIMIT :limit")
    List<QingzhouEntryOutboxEntity> getBatch(int limit);

    @Query("DELETE FROM qingzhou_entry_outbox WHERE id IN (:ids)")
    void deleteByIds(List<Long> ids);

    @Query("DELETE FROM qingzhou_entry_outbox")
    void deleteAll();
}
