/*
 * Keeps person-to-department link rows keyed by persons row id. Links are added one at a time,
 * removed per person, and counted per department.
 */
package com.dravadex.terminal.data.dao;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import com.dravadex.terminal.data.entity.PersonDepartmentCrossRef;

import java.util.List;

/**
 * 人员与部门关联的数据访问对象。重复的关联被忽略。
 */
@Dao
public interface PersonDepartmentDao {

    /**
     * IGNORE keeps the existing row when an insert breaks a unique constraint.
     */
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    void insert(PersonDepartmentCrossRef ref);

    /**
     * Removes every link of one person, found by its persons row id.
     */
    @Query("DELETE FROM person_departments WHERE personId = :personId")
    void deleteByPersonId(long personId);

    @Query("DELETE FROM person_departments")
    void deleteAll();

    @Query("SELECT departmentId FROM person_departments WHERE personId = :personId")
    List<Long> getDepartmentIdsForPerson(long personId);

    /** 只统计仍存在的人员（删除人员不会删除其关联行）。 */
    @Query("SELECT COUNT(*) FROM person_departments pd INNER JOIN persons p ON p.id = pd.personId WHERE pd.departmentId = :deptId")
    int getPersonCountByDept(long deptId);
}
