/*
 * Room row for the departments table. It holds a department's own string identifier, an optional
 * parent link, a level and an ordering index.
 */
package com.dravadex.terminal.data.entity;

import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

@Entity(tableName = "departments")
public class DepartmentEntity {
    @PrimaryKey(autoGenerate = true)
    public long id;
    @ColumnInfo(name = "dept_id")
    public String deptId;
    /**
     * This is a boxed Long so the column can hold NULL, unlike the primitive columns here.
     */
    @ColumnInfo(name = "parent_id")
    public Long parentId;
    @ColumnInfo(name = "dept_name")
    public String name;
    @ColumnInfo(name = "created_at")
    public long createdAt;
    @ColumnInfo(name = "dept_level")
    public int deptLevel;
    @ColumnInfo(name = "order_index")
    public int orderIndex;
}
