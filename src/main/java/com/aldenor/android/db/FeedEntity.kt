/*
 * Room row for the feed table; an id of 0 lets Room generate one on insert.
 */
package com.aldenor.android.db

import android.arch.persistence.room.Entity
import android.arch.persistence.room.Index
import android.arch.persistence.room.PrimaryKey

@Entity(
    tableName = "feed",
    indices = [Index("groupId", "groupType")]
)
class FeedEntity {
    @PrimaryKey(autoGenerate = true)
    var id: Long = 0L
    var groupType: Int = 0
    var createTime: Long = 0L
    var channelId: String = ""
    var groupId: String = ""
    var payload: String = ""
}
