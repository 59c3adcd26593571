package com.dravadex.terminal.data.entity;

import androidx.room.Entity;
import androidx.room.PrimaryKey;

@Entity(tableName = "departments")
public class DepartmentEntity {
    @PrimaryKey(autoGenerate = true)
    public long id;
    public String deptId;
    /**
     * Boxed Long, so this column accepts null, unlike the primitive id.
     */
    public Long parentId;
    public String name;
    public long createdAt;
}
