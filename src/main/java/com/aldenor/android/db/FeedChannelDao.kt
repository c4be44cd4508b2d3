/*
 * Bound to FeedEntity through BaseDao, but also queries and fills the channel and chart tables.
 * Channel and chart inserts use REPLACE, so the same id overwrites the old row.
 */
package com.aldenor.android.db

import android.arch.persistence.room.Dao
import android.arch.persistence.room.Insert
import android.arch.persistence.room.OnConflictStrategy
import android.arch.persistence.room.Query

@Dao
abstract class FeedChannelDao : BaseDao<FeedEntity> {
    @Query("Delete FROM channel")
    abstract fun deleteAllChannels()

    @Query("SELECT * FROM channel")
    abstract fun getAllChannels(): io.reactivex.k<List<ChannelEntity>>

    @Query("SELECT * FROM channel where channel_id = :id")
    abstract fun getChannel(id: String): io.reactivex.k<ChannelEntity>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    abstract fun insertChannels(channels: List<ChannelEntity>)

    @Query("Delete FROM feed WHERE channelId = :channelId")
    abstract fun deleteFeedsByChannel(channelId: String)

    /**
     * Keeps rows whose generated id is above cursor, then returns the size newest by createTime; a
     * cursor of 0 gives up to size newest feeds of the channel.
     */
    @Query("SELECT * FROM feed WHERE id > :cursor AND channelId =:channelId ORDER BY createTime DESC LIMIT :size ")
    abstract fun getFeedsPage(
        cursor: Long,
        size: Int,
        channelId: String
    ): io.reactivex.k<List<FeedEntity>>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    abstract fun insertChart(chart: ChartEntity)

    @Query("SELECT * FROM chart where chart_id = :id")
    abstract fun getChart(id: String): io.reactivex.k<ChartEntity>
}
