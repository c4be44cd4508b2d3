/*
 * Room row for an album, plus in-memory artist and track lists that are not stored in the album
 * table. updateFromAlbumInfo fills the entity from an AlbumInfo and rebuilds the artist list.
 * toAlbumInfo builds a fresh AlbumInfo back from it, so the two methods mirror each other field by
 * field. equals and hashCode rest on albumId alone.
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
import com.aldenor.android.entities.AlbumInfo
import com.aldenor.android.entities.ArtistLinkInfo
import com.aldenor.android.entities.RecommendReason
import com.aldenor.android.entities.UrlInfo

@Entity(
    tableName = "album",
    indices = [Index("album_id")]
)
class AlbumEntity {
    @PrimaryKey
    @ColumnInfo(name = "album_id")
    var albumId: String = ""
    var name: String = ""
    var type: String = ""
    var subType: String = ""
    var intro: String = ""
    var company: String = ""
    var countTracks = 0
    @TypeConverters(UrlInfoConverter::class)
    var coverUrl: UrlInfo = UrlInfo()
    var timePublished: Long = 0
    @TypeConverters(TagListConverter::class)
    var tags: ArrayList<String> = arrayListOf()

    /**
     * The counters ending in 2 are filled from AlbumInfo.stats and written back to it, and
     * collected mirrors AlbumInfo.state.isCollected.
     */
    var countComment2: Int = 0
    var countCollected2: Long = 0
    var countShared2: Int = 0
    var countPlayed2: Int = 0
    var collected: Boolean = false
    var shareUrl: String = ""

    /**
     * Nullable; toAlbumInfo turns null into an empty list.
     */
    @TypeConverters(RecommendReasonListConverter::class)
    var recommendReasons: ArrayList<RecommendReason>? = arrayListOf()

    /**
     * Ignored by Room, so after a database load this list is empty until it is filled, for example
     * by updateFromAlbumInfo.
     */
    @Ignore
    val artists: ArrayList<ArtistEntity> = arrayListOf()

    /**
     * Ignored by Room and untouched by both conversion methods, so callers must fill it
     * themselves.
     */
    @Ignore
    val tracks: ArrayList<Track> = arrayListOf()


    /**
     * Two entities with the same albumId are equal even when every other field differs. This
     * matches hashCode, so sets and maps keep one entry per album.
     */
    override fun equals(other: Any?): Boolean {
        return other is AlbumEntity && other.albumId == this.albumId
    }

    override fun hashCode(): Int {
        return this.albumId.hashCode()
    }

    fun joinArtistNames(separate: String = ", "): String {
        if (artists.isEmpty()) return ""
        val result = StringBuffer()
        for (artist: ArtistEntity in artists) {
            // A separator is added only once something has been written. Names "A" and "B" give
            // "A, B", while a leading empty name leaves no stray separator, so "" and "B" give
            // "B".
            if (result.isNotEmpty()) result.append(separate)
            result.append(artist.name)
        }
        return result.toString()
    }

    fun updateFromAlbumInfo(albumInfo: AlbumInfo, shareUrl: String) {
        // An empty incoming list is replaced by a new empty one, and a non-empty one is shared by
        // reference, as tags is below.
        recommendReasons = albumInfo.recommendReason.takeIf { it.isNotEmpty() } ?: arrayListOf()
        albumId = albumInfo.id
        name = albumInfo.name
        type = albumInfo.type
        subType = albumInfo.subType
        intro = albumInfo.intro
        company = albumInfo.company
        countTracks = albumInfo.countTracks
        coverUrl = albumInfo.urlPic
        timePublished = albumInfo.timePublished
        tags = albumInfo.tags
        countComment2 = albumInfo.stats.countComment
        countShared2 = albumInfo.stats.countShared
        countPlayed2 = albumInfo.stats.countPlayed
        countCollected2 = albumInfo.stats.countCollected
        // A null collected state is stored as false.
        collected = albumInfo.state.isCollected ?: false
        this.shareUrl = shareUrl


        // Clearing first makes repeated calls replace the artists instead of appending duplicates;
        // tracks are left as they are.
        artists.clear()
        for (info in albumInfo.artists) {
            artists.add(ArtistEntity().apply {
                artistId = info.id
                picUrl = info.urlPic
                name = info.name
            })
        }
    }

    fun toAlbumInfo(): AlbumInfo {
        val albumInfo = AlbumInfo()
        albumInfo.recommendReason = recommendReasons ?: arrayListOf()
        albumInfo.id = albumId
        albumInfo.name = name
        albumInfo.type = type
        albumInfo.subType = subType
        albumInfo.intro = intro
        albumInfo.company = company
        albumInfo.countTracks = countTracks
        albumInfo.urlPic = coverUrl
        albumInfo.timePublished = timePublished
        albumInfo.tags = tags
        albumInfo.state.isCollected = collected
        albumInfo.stats.countCollected = countCollected2
        albumInfo.stats.countShared = countShared2
        albumInfo.stats.countPlayed = countPlayed2
        albumInfo.stats.countComment = countComment2
        albumInfo.shareUrl = shareUrl

        // Each stored artist becomes an ArtistLinkInfo appended to the new AlbumInfo's artist
        // list, which reverses the copy in updateFromAlbumInfo.
        for (artist in artists) {
            var info = ArtistLinkInfo()
            info.id = artist.artistId
            info.urlPic = artist.picUrl
            info.name = artist.name
            albumInfo.artists.add(info)
        }
        return albumInfo
    }
}
