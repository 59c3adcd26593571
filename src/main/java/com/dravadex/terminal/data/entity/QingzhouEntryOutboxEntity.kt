package com.dravadex.terminal.data.entity

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * An entry record waiting to be reported to the platform (table qingzhou_entry_outbox from MIGRATION_4_5).
 */
@Entity(tableName = "qingzhou_entry_outbox", indices = [Index(value = ["created_at"])])
class QingzhouEntryOutboxEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    @ColumnInfo(name = "user_id") val userId: Long,
    @ColumnInfo(name = "device_id") val deviceId: Long,
    @ColumnInfo(name = "entry_time") val entryTime: Long,
    @ColumnInfo(name = "local_photo_path") val localPhotoPath: String?,
    @ColumnInfo(name = "face_img_url") var faceImgUrl: String?,
    var attempts: Int,
    @ColumnInfo(name = "last_error") var lastError: String? = null,
    @ColumnInfo(name = "created_at") val createdAt: Long
)
