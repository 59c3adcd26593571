/*
 * Stores tags and reads them by id, by name, or all in ascending id order.
 */
package com.dravadex.terminal.data.dao;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.Query;
import androidx.room.Update;

import com.dravadex.terminal.data.entity.TagEntity;

import java.util.List;

/**
 * TagEntity 的数据访问对象。
 */
@Dao
public interface TagDao {

    @Insert
    long insert(TagEntity tag);

    @Update
    void update(TagEntity tag);

    /**
     * Deletes only the tag row and leaves the person_tags links alone.
     */
    @Query("DELETE FROM tags WHERE id = :id")
    void deleteById(long id);

    @Query("DELETE FROM tags")
    void deleteAll();

    @Query("SELECT * FROM tags ORDER BY id ASC")
    List<TagEntity> getAll();

    @Query("SELECT * FROM tags WHERE id = :id")
    TagEntity getById(long id);

    /**
     * Needs an exact name match and returns null when none match. When several rows share the
     * name, one of them comes back in no set order.
     */
    @Query("SELECT * FROM tags WHERE name = :name LIMIT 1")
    TagEntity getByName(String name);
}
