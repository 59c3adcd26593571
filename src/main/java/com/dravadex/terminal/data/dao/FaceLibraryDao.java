/*
 * Stores one face feature row per person id. Insert uses REPLACE, which removes the old row for
 * that id before writing, so the new row's createdAt is whatever the caller passes.
 */
package com.dravadex.terminal.data.dao;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import com.dravadex.terminal.data.entity.FaceLibraryEntity;

import java.util.List;

/**
 * FaceLibraryEntity 的数据访问对象。同一人员再次登记时替换原特征。
 */
@Dao
public interface FaceLibraryDao {

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insert(FaceLibraryEntity face);

    /**
     * Loads every feature row in one list.
     */
    @Query("SELECT * FROM face_library")
    List<FaceLibraryEntity> getAll();

    @Query("SELECT * FROM face_library WHERE person_id = :personId")
    FaceLibraryEntity getByPersonId(String personId);

    @Query("DELETE FROM face_library WHERE person_id = :personId")
    void deleteByPersonId(String personId);

    @Query("DELETE FROM face_library")
    void deleteAll();
}
