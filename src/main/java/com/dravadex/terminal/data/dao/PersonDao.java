/*
 * Manages person records through single-row writes, lookups by row id, person id or employee
 * number, bulk deletes and paged search. searchCombinedPaged and getCountCombined share one
 * filter, so a page count comes from the count query. getFaceStatuses joins face_library to mark
 * which persons have a stored feature.
 */
package com.dravadex.terminal.data.dao;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.Query;
import androidx.room.Update;

import com.dravadex.terminal.data.entity.PersonEntity;

import java.util.List;

/**
 * PersonEntity 的数据访问对象。筛选参数为 null 表示不筛选。
 */
@Dao
public interface PersonDao {

    /**
     * Returns the new row id.
     */
    @Insert
    long insert(PersonEntity person);

    @Update
    void update(PersonEntity person);

    @Query("DELETE FROM persons WHERE id = :id")
    void deleteById(long id);

    @Query("DELETE FROM persons WHERE id IN (:ids)")
    void deleteByIds(List<Long> ids);

    /**
     * The IS NULL test is needed because NULL <> 'admin' yields NULL, so without it persons with
     * no type would be kept.
     */
    @Query("DELETE FROM persons WHERE user_type IS NULL OR user_type <> 'admin'")
    void deleteAllExceptAdmin();

    /** 将 admin 类型人员改为 normal，返回修改的行数。 */
    @Query("UPDATE persons SET user_type = 'normal' WHERE user_type = 'admin'")
    int migrateAdminToNormal();

    @Query("SELECT * FROM persons")
    List<PersonEntity> getAll();

    @Query("SELECT * FROM persons WHERE id = :id")
    PersonEntity getById(long id);

    /**
     * With no ORDER BY, LIMIT 1 returns some one of several matching rows, and null when none
     * match.
     */
    @Query("SELECT * FROM persons WHERE person_id = :personId LIMIT 1")
    PersonEntity getByPersonId(String personId);

    @Query("SELECT * FROM persons WHERE employee_no = :employeeNo LIMIT 1")
    PersonEntity getByEmployeeNo(String employeeNo);

    @Query("SELECT COUNT(*) FROM persons")
    int getCount();

    @Query("SELECT COUNT(*) FROM persons WHERE user_type = :userType")
    int getCountByType(String userType);

    /**
     * An empty string does not skip its filter: name '' matches every non-null name, but userType
     * '' matches only an empty type. Rows come highest id first.
     */
    @Query("SELECT * FROM persons WHERE (:name IS NULL OR name LIKE '%' || :name || '%') " +
           "AND (:employeeNo IS NULL OR employee_no LIKE '%' || :employeeNo || '%') " +
           "AND (:userType IS NULL OR user_type = :userType) " +
           "ORDER BY id DESC LIMIT :limit OFFSET :offset")
    List<PersonEntity> searchCombinedPaged(String name, String employeeNo, String userType, int limit, int offset);

    @Query("SELECT COUNT(*) FROM persons WHERE (:name IS NULL OR name LIKE '%' || :name || '%') " +
           "AND (:employeeNo IS NULL OR employee_no LIKE '%' || :employeeNo || '%') " +
           "AND (:userType IS NULL OR user_type = :userType)")
    int getCountCombined(String name, String employeeNo, String userType);

    /** 每个人员是否已有人脸特征（face_library 中有对应行）。 */
    @Query("SELECT p.person_id AS personId, (f.person_id IS NOT NULL) AS hasFace " +
           "FROM persons p LEFT JOIN face_library f ON f.person_id = p.person_id")
    List<PersonFaceStatus> getFaceStatuses();
}
