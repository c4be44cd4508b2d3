package com.aldenor.android.db

import android.arch.persistence.room.ColumnInfo
import android.arch.persistence.room.Entity
import android.arch.persistence.room.Index
import android.arch.persistence.room.PrimaryKey
import android.arch.persistence.room.TypeConverters
import com.aldenor.android.db.converter.FileConverter
import java.io.File

@Entity(tableName = "upload_item", indices = [Index("item_id")])
class UploadItem {
    /**
     * Left at 0 before insert so Room assigns the next id.
     */
    @ColumnInfo(name = "item_id")
    @PrimaryKey(autoGenerate = true)
    var itemId: Long = 0

    @TypeConverters(FileConverter::class)
    var file: File? = null

    var state: Int = 0

    var progress: Int = 0

    /**
     * createTime and updateTime stay 0 unless a caller sets them.
     */
    var createTime: Long = 0

    var updateTime: Long = 0

    var duration: Long = 0

    var count: Int = 0

    var name = ""

    var url = ""

    var title = ""

    var ownerId = ""

    var ownerName = ""

    var coverUrl = ""

    var path = ""

    var extra = ""

    var thumb = ""

    var source = ""

    var remark = ""

    companion object
}
