package com.dravadex.terminal.data.dao;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.Query;
import androidx.room.Update;

import com.dravadex.terminal.data.entity.DepartmentEntity;

import java.util.List;

/**
 * DepartmentEntity 的数据访问对象
 *
 * 提供部门的 CRUD 操作。
 */
@Dao
public interface DepartmentDao {

    /**
     * 插入一个部门。
     *
     * @param department 要插入的部门
     * @return 新生成行的 ID
     */
    @Insert
    long insert(DepartmentEntity department);

    /**
     * 更新一个部门。
     *
     * @param department 要更新的部门（必须包含现有 id）
     */
    @Update
    void update(DepartmentEntity department);

    /**
     * 通过 ID 删除一个部门。
     *
     * @param id 要删除的部门 ID
     */
    @Query("DELETE FROM departments WHERE id = :id")
    void deleteById(long id);

    /**
     * 删除所有部门。
     */
    @Query("DELETE FROM departments")
    void deleteAll();

    /**
     * 获取所有部门，按部门层级和部门 ID 升序排列。
     *
     * @return 所有部门的列表
     */
    @Query("SELECT * FROM departments ORDER BY dept_level ASC, dept_id ASC")
    List<DepartmentEntity> getAll();

    /**
     * 通过 ID 获取特定部门。
     *
     * @param id 部门 ID
     * @return 部门实体，如果未找到则返回 null
     */
    @Query("SELECT * FROM departments WHERE id = :id")
    DepartmentEntity getById(long id);

    /**
     * 通过部门 ID 字段获取特定部门。
     *
     * @param deptId 外部部门标识符
     * @return 部门实体，如果未找到则返回 null
     */
    @Query("SELECT * FROM departments WHERE dept_id = :deptId")
    DepartmentEntity getByDeptId(String deptId);

    /**
     * 获取所有根部门（无父部门）。
     *
     * @return 根部门列表
     */
    @Query("SELECT * FROM departments WHERE parent_id IS NULL OR parent_id = '0' " +
           "ORDER BY order_index ASC")
    List<DepartmentEntity> getRootDepartments();

    /**
     * 获取父部门的所有子部门。
     *
     * @param parentId 父部门 ID
     * @return 子部门列表
     */
    @Query("SELECT * FROM departments WHERE parent_id = :parentId " +
           "ORDER BY order_index ASC")
    List<DepartmentEntity> getChildren(long parentId);

    /**
     * 按名称搜索部门。
     *
     * @param search 要搜索的关键字
     * @return 匹配的部门列表
     */
    @Query("SELECT * FROM departments WHERE dept_name LIKE '%' || :search || '%' " +
           "ORDER BY dept_level ASC, order_index ASC")
    List<DepartmentEntity> searchByName(String search);

    /**
     * 获取子部门数量。
     *
     * @param parentId 父部门 ID
     * @return 指定父级下的子部门数量
     */
    @Query("SELECT COUNT(*) FROM departments WHERE parent_id = :parentId")
    int getChildrenCount(long parentId);
}
