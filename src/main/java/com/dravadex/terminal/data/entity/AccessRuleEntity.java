package com.dravadex.terminal.data.entity;

import androidx.room.Entity;
import androidx.room.PrimaryKey;

/**
 * Room maps this class to the access_rules table, one row per rule.
 */
@Entity(tableName = "access_rules")
public class AccessRuleEntity {
    /**
     * With autoGenerate, inserting an id of 0 tells Room to assign a new key.
     */
    @PrimaryKey(autoGenerate = true)
    public long id;
    public String ruleName;
    public String ruleType;
    public String conditions;
    public String action;
    public int priority;
    public boolean enabled;
    public String timeStart;
    public String timeEnd;
    public String weekdays;
    public long createdAt;
    public long updatedAt;
}
