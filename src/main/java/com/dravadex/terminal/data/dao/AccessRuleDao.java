package com.dravadex.terminal.data.dao;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.Query;
import androidx.room.Update;

import com.dravadex.terminal.data.entity.AccessRuleEntity;

import java.util.List;

/**
 * AccessRuleEntity 的数据访问对象
 *
 * 提供访问规则的 CRUD 操作。
 */
@Dao
public interface AccessRuleDao {

    /**
     * 插入一条新的访问规则。
     *
     * @param entity 要插入的规则
     * @return 新生成行的 ID
     */
    @Insert
    long insert(AccessRuleEntity entity);

    /**
     * 更新一条现有的访问规则。
     *
     * @param entity 要更新的规则（必须包含现有 id）
     */
    @Update
    void update(AccessRuleEntity entity);

    /**
     * 通过 ID 删除一条访问规则。
     *
     * @param id 要删除的规则 ID
     */
    @Query("DELETE FROM access_rules WHERE id = :id")
    void deleteById(long id);

    /**
     * 删除所有访问规则。
     */
    @Query("DELETE FROM access_rules")
    void deleteAll();

    /**
     * 获取所有访问规则，按优先级升序排列。
     *
     * @return 所有规则的列表
     */
    @Query("SELECT * FROM access_rules ORDER BY priority ASC")
    List<AccessRuleEntity> getAll();

    /**
     * 通过 ID 获取特定的访问规则。
     *
     * @param id 规则 ID
     * @return 实体，如果未找到则返回 null
     */
    @Query("SELECT * FROM access_rules WHERE id = :id")
    AccessRuleEntity getById(long id);

    /**
     * 按名称搜索访问规则。
     *
     * @param search 要搜索的关键字
     * @return 匹配的规则列表
     */
    @Query("SELECT * FROM access_rules WHERE rule_name LIKE '%' || :search || '%' " +
           "ORDER BY priority ASC")
    List<AccessRuleEntity> search(String search);

    /**
     * 获取访问规则的总数。
     *
     * @return 规则数量
     */
    @Query("SELECT COUNT(*) FROM access_rules")
    int getCount();
}
