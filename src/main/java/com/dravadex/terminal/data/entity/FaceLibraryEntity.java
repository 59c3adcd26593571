/*
 * Room entity holding one face feature blob per person id, with an optional token and two times.
 * Every field is final and set by the single constructor, which Room also uses when it reads rows.
 */
package com.dravadex.terminal.data.entity;

import androidx.annotation.NonNull;
import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.Index;
import androidx.room.PrimaryKey;

/**
 * One face feature per person, keyed by the person's personId (table face_library from MIGRATION_3_4).
 */
@Entity(tableName = "face_library", indices = {@Index(value = "person_id", unique = true)})
public class FaceLibraryEntity {
    // This is the primary key, so FaceLibraryDao's REPLACE insert swaps out the row for the same
    // person id.
    @PrimaryKey
    @NonNull
    @ColumnInfo(name = "person_id")
    public final String personId;
    // Stored as a BLOB. The constructor keeps the passed array itself and does not copy it.
    @NonNull
    @ColumnInfo(name = "face_feature")
    public final byte[] faceFeature;
    @ColumnInfo(name = "face_token")
    public final String faceToken;
    @ColumnInfo(name = "created_at")
    public final long createdAt;
    @ColumnInfo(name = "updated_at")
    public final long updatedAt;

    public FaceLibraryEntity(@NonNull String personId, @NonNull byte[] faceFeature, String faceToken,
                             long createdAt, long updatedAt) {
        this.personId = personId;
        this.faceFeature = faceFeature;
        this.faceToken = faceToken;
        this.createdAt = createdAt;
        this.updatedAt = updatedAt;
    }
}
