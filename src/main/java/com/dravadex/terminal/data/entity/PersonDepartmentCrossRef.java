/*
 * Join row pairing a person id with a department id; the composite key stores each pair at most
 * once.
 */
package com.dravadex.terminal.data.entity;

import androidx.room.Entity;
import androidx.room.Index;

@Entity(tableName = "person_departments",
        primaryKeys = {"personId", "departmentId"},
        indices = {@Index("personId"), @Index("departmentId")})
public class PersonDepartmentCrossRef {
    public long personId;
    public long departmentId;
}
