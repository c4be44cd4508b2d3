/*
 * Room entity caching a vibe, filled from a VibeInfo by bindVibeInfo. The owner User and
 * background Track are built as in-memory objects marked @Ignore; only ownerId and bgTrackId are
 * stored, so a row loaded from the table keeps those ids but has null owner and bgTrack. Counts,
 * liked flag, share URL and video info are copied straight across, with videoInfo stored through
 * its converter.
 */
package com.aldenor.android.db

import android.arch.persistence.room.ColumnInfo
import android.arch.persistence.room.Entity
import android.arch.persistence.room.Ignore
import android.arch.persistence.room.Index
import android.arch.persistence.room.PrimaryKey
import android.arch.persistence.room.TypeConverters
import com.aldenor.android.bach.common.db.fillFromTrackInfo
import com.aldenor.android.db.converter.VideoInfoConverter
import com.aldenor.android.entities.VibeInfo
import com.aldenor.android.entities.VideoInfo

@Entity(tableName = "ownerVibe", indices = [Index("vibe_id")])
class OwnerVibe {

    fun bindVibeInfo(vibeInfo: VibeInfo) {
        vibeId = vibeInfo.id
        val user = User()
        user.nickname = vibeInfo.owner.nickname
        user.uniqueName = vibeInfo.owner.uniqueName
        user.avatarUrl = vibeInfo.owner.urlAvatar
        user.userId = vibeInfo.owner.id
        owner = user
        // The stored id is kept next to the ignored owner object so the link to the user survives
        // persistence.
        ownerId = user.userId

        title = vibeInfo.title

        bgTrack = Track().apply { fillFromTrackInfo(vibeInfo.bgTrack) }
        bgTrackStartTime = vibeInfo.bgTrackStartTime
        bgTrackDuration = vibeInfo.bgTrackDuration

        likeCount = vibeInfo.stats.likeCount
        commentCount = vibeInfo.stats.commentCount
        shareCount = vibeInfo.stats.shareCount
        playCount = vibeInfo.stats.playCount

        liked = vibeInfo.myVibeStats.liked
        shareUrl = vibeInfo.shareUrl
        videoInfo = vibeInfo.videoInfo

        // Taken directly from the VibeInfo's bgTrack rather than from the Track built above.
        bgTrackId = vibeInfo.bgTrack.id
    }

    var bgTrackStartTime = 0L
    var bgTrackDuration = 0L

    var likeCount = 0
    var commentCount = 0
    var shareCount = 0
    var playCount = 0
    var liked = false

    /**
     * Left at 0 by bindVibeInfo; OwnerVibeDao.getVibesBefore filters and sorts on this value.
     */
    var updateTime = 0L

    @Ignore
    var owner: User? = null

    @Ignore
    var bgTrack: Track? = null

    @PrimaryKey
    @ColumnInfo(name = "vibe_id")
    var vibeId: String = ""

    var title = ""

    var shareUrl = ""

    @TypeConverters(VideoInfoConverter::class)
    var videoInfo = VideoInfo()

    var ownerId = ""

    var bgTrackId = ""

    @Ignore
    var extra = ""
}
