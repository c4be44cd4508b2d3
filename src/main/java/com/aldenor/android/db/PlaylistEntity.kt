/*
 * Room row for the playlist table, indexed on playlistId and ownerId, whose cover and background
 * UrlInfo, tag list and recommendation reasons are stored as columns through type converters.
 * owner and tracks are marked @Ignore, so they exist only in memory. updateFromPlaylistInfo fills
 * a row and a fresh owner User from a PlaylistInfo, and toPlaylistInfo builds a new PlaylistInfo
 * from the stored fields. equals and hashCode look only at playlistId, so sets and maps treat two
 * instances with the same id as one playlist.
 */
package com.aldenor.android.db

import android.arch.persistence.room.ColumnInfo
import android.arch.persistence.room.Entity
import android.arch.persistence.room.Ignore
import android.arch.persistence.room.Index
import android.arch.persistence.room.PrimaryKey
import android.arch.persistence.room.TypeConverters
import com.aldenor.android.db.converter.RecommendReasonListConverter
import com.aldenor.android.db.converter.TagListConverter
import com.aldenor.android.db.converter.UrlInfoConverter
import com.aldenor.android.entities.PlaylistInfo
import com.aldenor.android.entities.RecommendReason
import com.aldenor.android.entities.UrlInfo

@Entity(indices = [Index("playlistId"), Index("ownerId")], tableName = "playlist")
class PlaylistEntity {
    var countTracks: Int = 0
    var timeCreated: Long = 0
    var timeUpdated: Long = 0
    var duration: Long = 0
    var collected: Boolean = false
    var isPublic: Boolean = false
    var countCollected: Long = 0
    var countShared: Int = 0
    var countPlayed: Int = 0
    var countComments: Int = 0
    var featured: Boolean = false

    /**
     * Not stored, so a row read back from the database has no owner until one is set, and
     * toPlaylistInfo then leaves the owner fields of its result untouched.
     */
    @Ignore
    var owner: User? = null

    @PrimaryKey
    @ColumnInfo(name = "playlistId")
    var playlistId: String = ""

    var title: String = ""

    var description: String = ""

    @TypeConverters(UrlInfoConverter::class)
    var urlCover: UrlInfo = UrlInfo()

    @TypeConverters(UrlInfoConverter::class)
    var urlBackground: UrlInfo = UrlInfo()

    @TypeConverters(TagListConverter::class)
    var tags: ArrayList<String> = ArrayList()

    var ownerId: String = ""

    var shareUrl: String = ""

    /**
     * Starts as true for a new row until updateFromPlaylistInfo copies isDefaultCover.
     */
    var defaultCover: Boolean = true

    /**
     * Nullable; toPlaylistInfo turns a null here into an empty list.
     */
    @TypeConverters(RecommendReasonListConverter::class)
    var recommendReasons: ArrayList<RecommendReason>? = ArrayList()

    /**
     * Not stored in this table; it stays empty unless filled in memory.
     */
    @Ignore
    var tracks: ArrayList<Track> = ArrayList()

    fun updateFromPlaylistInfo(playlistInfo: PlaylistInfo, shareUrl: String) {
        playlistId = playlistInfo.id
        // An empty source list is swapped for a new empty ArrayList.
        recommendReasons = if (playlistInfo.recommendReason.isNotEmpty()) playlistInfo.recommendReason else ArrayList()
        title = playlistInfo.title
        description = playlistInfo.description
        urlCover = playlistInfo.urlCover
        urlBackground = playlistInfo.urlBackground
        countTracks = playlistInfo.countTracks
        // Tags are appended rather than replaced, so applying the same info twice to one entity
        // doubles them: [a, b] becomes [a, b, a, b].
        tags.addAll(playlistInfo.tags)
        timeCreated = playlistInfo.timeCreated
        timeUpdated = playlistInfo.timeUpdated
        duration = playlistInfo.duration
        collected = playlistInfo.state.isCollected
        isPublic = playlistInfo.isPublic
        countCollected = playlistInfo.stats.countCollected
        countComments = playlistInfo.stats.countComments
        countPlayed = playlistInfo.stats.countPlayed
        countShared = playlistInfo.stats.countShared
        // ownerId and the User built below both take the same owner id, which keeps the column and
        // the in-memory owner in step.
        ownerId = playlistInfo.owner.id
        this.shareUrl = shareUrl
        featured = playlistInfo.isFeatured
        defaultCover = playlistInfo.isDefaultCover
        val localUser = User()
        owner = localUser
        localUser.userId = playlistInfo.owner.id
        localUser.avatarUrl = playlistInfo.owner.urlAvatar
        localUser.nickname = playlistInfo.owner.nickname
        localUser.uniqueName = playlistInfo.owner.uniqueName
    }

    fun toPlaylistInfo(): PlaylistInfo {
        val playlistInfo = PlaylistInfo()
        // Null reasons become an empty list, so the result never carries null.
        val localRecommendReason = if (recommendReasons != null) recommendReasons!! else ArrayList<RecommendReason>()
        playlistInfo.recommendReason = localRecommendReason
        playlistInfo.id = playlistId
        playlistInfo.title = title
        playlistInfo.description = description
        playlistInfo.urlCover = urlCover
        playlistInfo.urlBackground = urlBackground
        playlistInfo.countTracks = countTracks
        playlistInfo.tags = tags
        playlistInfo.timeCreated = timeCreated
        playlistInfo.timeUpdated = timeUpdated
        playlistInfo.duration = duration
        playlistInfo.state.isCollected = collected
        playlistInfo.isPublic = isPublic
        playlistInfo.shareUrl = shareUrl
        playlistInfo.isDefaultCover = defaultCover
        playlistInfo.stats.countCollected = countCollected
        playlistInfo.stats.countComments = countComments
        playlistInfo.stats.countPlayed = countPlayed
        playlistInfo.stats.countShared = countShared
        playlistInfo.isFeatured = featured
        val localOwnerObj = owner
        // Owner fields are copied only when an owner is held in memory; the id comes from the
        // ownerId column, not from the User's userId.
        if (localOwnerObj != null) {
            playlistInfo.owner.id = ownerId
            playlistInfo.owner.nickname = localOwnerObj.nickname
            playlistInfo.owner.uniqueName = localOwnerObj.uniqueName
            playlistInfo.owner.urlAvatar = localOwnerObj.avatarUrl
        }
        return playlistInfo
    }

    /**
     * Only playlistId counts, so an old copy and an updated copy of the same playlist compare
     * equal.
     */
    override fun equals(other: Any?): Boolean {
        return (other is PlaylistEntity) && other.playlistId == playlistId
    }

    /**
     * Hashes the same field that equals compares, keeping the two consistent for hashed
     * collections.
     */
    override fun hashCode(): Int {
        return playlistId.hashCode()
    }
}
