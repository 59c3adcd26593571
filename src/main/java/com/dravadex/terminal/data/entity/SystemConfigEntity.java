package com.dravadex.terminal.data.entity;

import androidx.room.Entity;
import androidx.room.PrimaryKey;

@Entity(tableName = "system_config")
public class SystemConfigEntity {
    /**
     * The row key is this generated id, and configKey carries no unique constraint.
     */
    @PrimaryKey(autoGenerate = true)
    public long id;
    public String configKey;
    public String configValue;
    public String valueType;
    public String description;
    public String category;
    public long updatedAt;
}
