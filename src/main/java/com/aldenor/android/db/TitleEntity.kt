/*
 * Room row for the title table, keyed and indexed on title_id, whose subListIds list is stored as
 * a column through TagListConverter. The two methods copy title, id and sub-list ids between this
 * row and a TitleBlockInfo.
 */
package com.aldenor.android.db

import android.arch.persistence.room.ColumnInfo
import android.arch.persistence.room.Entity
import android.arch.persistence.room.Index
import android.arch.persistence.room.PrimaryKey
import android.arch.persistence.room.TypeConverters
import com.aldenor.android.db.converter.TagListConverter
import com.aldenor.android.entities.TitleBlockInfo

@Entity(indices = [Index("title_id")], tableName = "title")
class TitleEntity {

    @PrimaryKey
    @ColumnInfo(name = "title_id")
    var titleId: String = ""

    var title: String = ""


    @TypeConverters(TagListConverter::class)
    var subListIds: ArrayList<String> = ArrayList()

    fun updateFromTitleBlockInfo(titleBlockInfo: TitleBlockInfo) {
        title = titleBlockInfo.title
        titleId = titleBlockInfo.id
        // The incoming list is assigned to subListIds rather than appended to it.
        subListIds = titleBlockInfo.subListIds
    }

    fun toTitleBlockInfo(): TitleBlockInfo {
        // The constructor takes the title first and the id second.
        val titleBlockInfo = TitleBlockInfo(this.title, this.titleId)
        titleBlockInfo.subListIds = this.subListIds
        return titleBlockInfo
    }


}
