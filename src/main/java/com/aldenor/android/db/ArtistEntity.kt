/*
 * Room entity for an artist row that converts to and from the ArtistInfo model through
 * bindArtistInfo and toArtistInfo, which move the same stored fields in opposite directions. Alias
 * and URL fields go through type converters, while the @Ignore lists and extras live only in
 * memory and are not written to the table. Two entities count as the same artist when their
 * artistId matches.
 */
package com.aldenor.android.db

import android.arch.persistence.room.ColumnInfo
import android.arch.persistence.room.Entity
import android.arch.persistence.room.Ignore
import android.arch.persistence.room.Index
import android.arch.persistence.room.PrimaryKey
import android.arch.persistence.room.TypeConverters
import com.aldenor.android.db.converter.TagListConverter
import com.aldenor.android.db.converter.UrlInfoConverter
import com.aldenor.android.entities.ArtistInfo
import com.aldenor.android.entities.UrlInfo

@Entity(tableName = "artist", indices = [android.arch.persistence.room.Index("artist_id")])
open class ArtistEntity {
    var trackCount = 0
    var albumCount = 0
    var singleCount = 0
    var collectedCount = 0
    var sharedCount = 0
    var collected = false

    @PrimaryKey
    @ColumnInfo(name = "artist_id")
    var artistId = ""

    var name = ""

    @TypeConverters(TagListConverter::class)
    var alias = arrayListOf<String>()

    var briefIntro = ""

    @TypeConverters(UrlInfoConverter::class)
    var picUrl = UrlInfo()

    @TypeConverters(UrlInfoConverter::class)
    var coverUrl = UrlInfo()

    /**
     * Falls back to picUrl whenever coverUrl has an empty uri, so an artist without a cover still
     * yields an image.
     */
    fun getDisplayCover(): UrlInfo {
        return if (coverUrl.uri.isEmpty())
            picUrl
        else
            coverUrl
    }

    @Ignore
    val tracks = arrayListOf<Track>()

    @Ignore
    val albums = arrayListOf<AlbumEntity>()

    @Ignore
    val singles = arrayListOf<AlbumEntity>()

    @Ignore
    val featuredTracks = arrayListOf<Track>()

    @Ignore
    val similarArtists = arrayListOf<ArtistInfo>()

    @Ignore
    var extra1 = ""

    @Ignore
    var extra2 = ""

    fun bindArtistInfo(info: ArtistInfo) {
        artistId = info.id
        name = info.name
        alias = info.alias
        briefIntro = info.briefIntro
        trackCount = info.countTracks
        albumCount = info.countAlbums
        singleCount = info.countSingles
        collectedCount = info.stats.countCollected
        sharedCount = info.stats.countShared
        picUrl = info.urlPic
        coverUrl = info.coverUrlPic
        // A null isCollected becomes false.
        collected = info.state.isCollected ?: false
    }

    fun toArtistInfo(): ArtistInfo {
        val artistInfo = ArtistInfo()
        artistInfo.id =  artistId
        artistInfo.name =  name
        artistInfo.alias =  alias
        artistInfo.briefIntro =  briefIntro
        artistInfo.countTracks =  trackCount
        artistInfo.countAlbums =  albumCount
        artistInfo.countSingles =  singleCount
        artistInfo.stats.countCollected =  collectedCount
        artistInfo.stats.countShared =  sharedCount
        // collected is written back to isCollected, so a round trip turns a null source value into
        // false.
        artistInfo.state.isCollected = collected
        artistInfo.urlPic = picUrl
        artistInfo.coverUrlPic = coverUrl
        return artistInfo
    }

    /**
     * Only artistId is compared, so two entities with the same id but different counts are equal;
     * hashCode uses the same field so sets and maps stay consistent with equals.
     */
    override fun equals(other: Any?): Boolean =
        other is ArtistEntity && other.artistId == this.artistId

    override fun hashCode(): Int = artistId.hashCode()
}
