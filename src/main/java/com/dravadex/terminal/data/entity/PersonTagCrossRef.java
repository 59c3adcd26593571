/*
 * Join row pairing a person id with a tag id; the composite key keeps each pair unique, and both
 * columns are indexed.
 */
package com.dravadex.terminal.data.entity;

import androidx.room.Entity;
import androidx.room.Index;

@Entity(tableName = "person_tags",
        primaryKeys = {"personId", "tagId"},
        indices = {@Index("personId"), @Index("tagId")})
public class PersonTagCrossRef {
    public long personId;
    public long tagId;
}
