package com.dravadex.terminal.data.entity;

import androidx.room.Entity;
import androidx.room.PrimaryKey;

/**
 * Person fields are stored as plain text columns with no foreign key to persons.
 */
@Entity(tableName = "events")
public class EventEntity {
    @PrimaryKey(autoGenerate = true)
    public long id;
    public String eventType;
    public String authMethod;
    public String personName;
    public String employeeNo;
    public String department;
    public String result;
    public String detail;
    public String capturePhotoPath;
    public long timestamp;
}
