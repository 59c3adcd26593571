package com.dravadex.terminal.data.entity;

import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

@Entity(tableName = "tags")
public class TagEntity {
    /**
     * The primary key is the generated id, which is separate from the string tagId.
     */
    @PrimaryKey(autoGenerate = true)
    public long id;
    @ColumnInfo(name = "tag_id")
    public String tagId;
    public String name;
    public String description;
    @ColumnInfo(name = "created_at")
    public long createdAt;
}
