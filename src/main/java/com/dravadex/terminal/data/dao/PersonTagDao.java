/*
 * Keeps person-to-tag link rows keyed by persons row id and tag id, and counts persons per tag.
 */
package com.dravadex.terminal.data.dao;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import com.dravadex.terminal.data.entity.PersonTagCrossRef;

import java.util.List;

/**
 * 人员与标签关联的数据访问对象。重复的关联被忽略。
 */
@Dao
public interface PersonTagDao {

    /**
     * IGNORE keeps the existing link when the same pair is inserted again.
     */
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    void insert(PersonTagCrossRef ref);

    @Query("DELETE FROM person_tags WHERE personId = :personId")
    void deleteByPersonId(long personId);

    @Query("DELETE FROM person_tags")
    void deleteAll();

    /**
     * Returns tag ids only, in no set order, and an empty list when the person has none.
     */
    @Query("SELECT tagId FROM person_tags WHERE personId = :personId")
    List<Long> getTagIdsForPerson(long personId);

    /** 只统计仍存在的人员（删除人员不会删除其关联行）。 */
    @Query("SELECT COUNT(*) FROM person_tags pt INNER JOIN persons p ON p.id = pt.personId WHERE pt.tagId = :tagId")
    int getPersonCountByTag(long tagId);
}
