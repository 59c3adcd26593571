/*
 * Room row for the system_config table. It holds a key, a string value with a separate value_type
 * column, and a description, a category and an update time.
 */
package com.dravadex.terminal.data.entity;

import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

@Entity(tableName = "system_config")
public class SystemConfigEntity {
    @PrimaryKey(autoGenerate = true)
    public long id;
    @ColumnInfo(name = "config_key")
    public String configKey;
    @ColumnInfo(name = "config_value")
    public String configValue;
    @ColumnInfo(name = "value_type")
    public String valueType;
    public String description;
    public String category;
    @ColumnInfo(name = "updated_at")
    public long updatedAt;
}
