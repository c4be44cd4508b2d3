/*
 * Room row for the channel table, filled from a FeedChannel by fillFromFeedChannel, with both
 * UrlInfo fields stored through UrlInfoConverter. boostArtist is kept as text, not as a Boolean.
 */
package com.aldenor.android.db

import android.arch.persistence.room.ColumnInfo
import android.arch.persistence.room.Entity
import android.arch.persistence.room.Index
import android.arch.persistence.room.PrimaryKey
import android.arch.persistence.room.TypeConverters
import com.aldenor.android.db.converter.UrlInfoConverter
import com.aldenor.android.entities.FeedChannel
import com.aldenor.android.entities.UrlInfo

@Entity(
    tableName = "channel",
    indices = [Index("channel_id")]
)
class ChannelEntity {
    @PrimaryKey
    @ColumnInfo(name = "channel_id")
    var channelId: String = ""
    var type: String = ""
    var channelName: String = ""

    @field:TypeConverters(UrlInfoConverter::class)
    var iconUrl: UrlInfo = UrlInfo()

    @field:TypeConverters(UrlInfoConverter::class)
    var bgUrl: UrlInfo = UrlInfo()
    var subTitle: String = ""
    var desc: String = ""
    var boostArtist: String = "false" // true/false

    fun fillFromFeedChannel(data: FeedChannel) {
        channelId = data.channelId
        channelName = data.channelName
        type = data.type
        iconUrl = data.iconUrl
        bgUrl = data.bgUrl
        subTitle = data.subTitle
        desc = data.desc
        boostArtist = data.propertyBag.boostArtist
    }

    /**
     * Only the exact text "true" counts; "TRUE", an empty string or the default "false" all give
     * false.
     */
    fun isBoostArtist() = boostArtist == "true"
}
