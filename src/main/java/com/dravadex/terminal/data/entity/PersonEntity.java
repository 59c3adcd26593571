/*
 * Room row for the persons table. It holds identity, a password hash, card numbers, an optional
 * validity window, a phone number, a photo path, and creation and update times.
 */
package com.dravadex.terminal.data.entity;

import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.Index;
import androidx.room.PrimaryKey;

/**
 * person_id is unique, so a second row with the same value breaks the index; employee_no is
 * indexed but may repeat.
 */
@Entity(tableName = "persons",
        indices = {@Index(value = "person_id", unique = true), @Index("employee_no")})
public class PersonEntity {
    @PrimaryKey(autoGenerate = true)
    public long id;
    @ColumnInfo(name = "person_id")
    public String personId;
    public String name;
    @ColumnInfo(name = "employee_no")
    public String employeeNo;
    @ColumnInfo(name = "user_type")
    public String userType;
    @ColumnInfo(name = "password_hash")
    public String passwordHash;
    @ColumnInfo(name = "card_numbers")
    public String cardNumbers;
    // This is a boxed Long, so either bound of the validity window can be NULL.
    @ColumnInfo(name = "valid_from")
    public Long validFrom;
    @ColumnInfo(name = "valid_until")
    public Long validUntil;
    public String phone;
    @ColumnInfo(name = "photo_path")
    public String photoPath;
    @ColumnInfo(name = "created_at")
    public long createdAt;
    @ColumnInfo(name = "updated_at")
    public long updatedAt;
}
