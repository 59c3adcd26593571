/*
 * Room row for the system_logs table: a level, a module, text content and a timestamp for each log
 * entry.
 */
package com.dravadex.terminal.data.entity;

import androidx.room.Entity;
import androidx.room.PrimaryKey;

@Entity(tableName = "system_logs")
public class SystemLogEntity {
    @PrimaryKey(autoGenerate = true)
    public long id;
    public String level;
    public String module;
    public String content;
    public long timestamp;
}
