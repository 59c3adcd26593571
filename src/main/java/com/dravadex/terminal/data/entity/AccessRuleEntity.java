/*
 * Row shape for the access_rules table that Room maps; each public field is a column, named by its
 * @ColumnInfo name or otherwise by the field name itself.
 */
package com.dravadex.terminal.data.entity;

import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

@Entity(tableName = "access_rules")
public class AccessRuleEntity {
    /**
     * When this is left at 0 on insert, Room treats the key as unset and SQLite assigns the next
     * one.
     */
    @PrimaryKey(autoGenerate = true)
    public long id;
    @ColumnInfo(name = "rule_name")
    public String ruleName;
    @ColumnInfo(name = "rule_type")
    public String ruleType;
    public String conditions;
    public String action;
    public int priority;
    public boolean enabled;
    @ColumnInfo(name = "time_start")
    public String timeStart;
    @ColumnInfo(name = "time_end")
    public String timeEnd;
    public String weekdays;
    @ColumnInfo(name = "created_at")
    public long createdAt;
    @ColumnInfo(name = "updated_at")
    public long updatedAt;
}
