/*
 * Room row for the events table: one record per event, with its type, method, person details,
 * result, free-text detail, an optional photo path and a timestamp.
 */
package com.dravadex.terminal.data.entity;

import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

@Entity(tableName = "events")
public class EventEntity {
    @PrimaryKey(autoGenerate = true)
    public long id;
    @ColumnInfo(name = "event_type")
    public String eventType;
    @ColumnInfo(name = "auth_method")
    public String authMethod;
    @ColumnInfo(name = "person_name")
    public String personName;
    @ColumnInfo(name = "employee_no")
    public String employeeNo;
    public String department;
    public String result;
    public String detail;
    @ColumnInfo(name = "capture_photo_path")
    public String capturePhotoPath;
    /**
     * Being primitive, the column is NOT NULL and is stored as 0 if never set.
     */
    public long timestamp;
}
