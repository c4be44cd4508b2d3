package com.aldenor.android.db

import android.arch.persistence.room.Entity
import android.arch.persistence.room.Index
import android.arch.persistence.room.PrimaryKey

/**
 * 播放列表信息
 * **/
@Entity(
    tableName = "playing_list",
    indices = [Index("id")]
)
open class PlayingListEntity() {
    var updateTime: Long = 0L

    @PrimaryKey
    var id: String = ""
    var title: String = ""
    var extra: String = "{}"
    /**
     * Hashes the same fields that equals compares. Two equal entities hash
     * alike, so hash-based sets and maps treat them as one.
     */
    override fun hashCode(): Int {
        return (id.hashCode() * 31 + title.hashCode()) * 31 + updateTime.hashCode()
    }

    override fun equals(other: Any?): Boolean {
        if (other == null || other !is PlayingListEntity) return false

        // extra is left out of the comparison; entities that differ only in extra count as equal.
        if (id != other.id) return false

        if (updateTime != other.updateTime) return false

        if (title != other.title) return false

        return true
    }
}
