package com.dravadex.terminal.data.entity;

import androidx.room.Entity;
import androidx.room.PrimaryKey;

@Entity(tableName = "persons")
public class PersonEntity {
    @PrimaryKey(autoGenerate = true)
    public long id;
    public String personId;
    public String name;
    public String employeeNo;
    public String userType;
    public String passwordHash;
    public String cardNumbers;
    /**
     * Boxed Long, so validFrom and validUntil may be null, while createdAt and updatedAt cannot.
     */
    public Long validFrom;
    public Long validUntil;
    public String phone;
    public String photoPath;
    public long createdAt;
    public long updatedAt;
}
