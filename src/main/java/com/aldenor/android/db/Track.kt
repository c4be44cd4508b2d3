/*
 * Models a music track that is both a Room row in the track table and a Parcelable passed between
 * Android components. Room stores the plain vars that lack @Ignore as columns, and type converters
 * turn the list, URL, bit-rate and quality objects into column values. The @Ignore fields, such as
 * artists, albumInfo and player info, exist only in memory. Equality and hashing go by trackId,
 * while sorting goes by name. The parcel constructor reads the same sequence that writeToParcel
 * writes, so any field outside that sequence comes back with its default after a round trip.
 */
package com.aldenor.android.db

import android.arch.persistence.room.ColumnInfo
import android.arch.persistence.room.Entity
import android.arch.persistence.room.Ignore
import android.arch.persistence.room.Index
import android.arch.persistence.room.PrimaryKey
import android.arch.persistence.room.TypeConverters
import android.os.Parcel
import android.os.Parcelable
import com.aldenor.android.db.converter.BitRateInfoConverter
import com.aldenor.android.db.converter.QualityConverter
import com.aldenor.android.db.converter.TagListConverter
import com.aldenor.android.db.converter.UrlInfoConverter
import com.aldenor.android.entities.BitRateInfo
import com.aldenor.android.entities.PlayerInfo
import com.aldenor.android.entities.UrlInfo
import com.aldenor.android.enums.QUALITY

@Entity(tableName = "track", indices = [
    Index(value = ["track_id"])
])
open class Track() : Parcelable, Comparable<Any> {

    @Ignore
    var selected: Boolean = false

    @Ignore
    var albumInfo: AlbumEntity? = null

    @Ignore
    var audioSource: PlaylistEntity? = null

    @Ignore
    var playerInfo: PlayerInfo? = null

    @Ignore
    var backupPlayerInfo: PlayerInfo? = null

    var fileSize: Long = 0L

    var lastPlayTime: Long = 0L

    /**
     * The argument must be a Track, because the cast throws for any other type; the order is then
     * whatever compareByName returns.
     */
    override fun compareTo(other: Any): Int {
        return compareByName(other as Track)
    }

    @ColumnInfo(name = "track_id")
    @PrimaryKey
    var trackId = ""

    var name: String = ""

    @TypeConverters(TagListConverter::class)
    var artistIds: ArrayList<String> = ArrayList()

    @ColumnInfo(name = "album_id")
    var albumId = ""

    var title: String = ""

    var albumName = ""

    var source: String = ""

    @TypeConverters(UrlInfoConverter::class)
    var coverUrl: UrlInfo = UrlInfo()

    @TypeConverters(UrlInfoConverter::class)
    var largeCoverUrl: UrlInfo = UrlInfo()

    @TypeConverters(QualityConverter::class)
    var quality: QUALITY = QUALITY.higher

    @TypeConverters(BitRateInfoConverter::class)
    var lowBitRate: BitRateInfo = BitRateInfo()

    @TypeConverters(BitRateInfoConverter::class)
    var mediumBitRate: BitRateInfo = BitRateInfo()

    @TypeConverters(BitRateInfoConverter::class)
    var highBitRate: BitRateInfo = BitRateInfo()

    var lyricsId = ""

    @Ignore
    val previewDuration: Long = 30 * 60 * 1000L

    @Ignore
    var copyright = ""

    @Ignore
    var artists = ArrayList<ArtistEntity>()

    var addTime: Long = 0L

    var updateTime: Long = 0L

    var trackNumber: Int = 0

    var discNumber: Int = 0

    var playCount: Int = 0

    var duration: Int = 0

    /**
     * Fixes the generated getter name to getAvailable instead of Kotlin's default isAvailable.
     */
    @get:JvmName("getAvailable")
    var isAvailable: Boolean = false

    /** The track's media id: the same value as title, which the DAO keeps in the vid column and the player plays by. */
    var vid: String
        get() = title
        set(value) { title = value }
    var immersionVid = ""
    var immersionImage = UrlInfo()
    var defaultBgPic = UrlInfo()
    var shareUrl = ""
    var alias = ArrayList<String>()
    var timePublished = 0L
    var countComment = 0
    var countPlayed = 0
    var countCollected = 0
    var countShared = 0

    var hidden: Boolean = false

    var expireTime = 0L

    /**
     * 备注：
     * 该字段用来记录 track 的某一些状态，目前记录 1 代表该歌曲被限制使用
     *
     */
    var status = 0

    @Ignore
    var lyricsUrl: String? = null

    /**
     * Adds the separator only once the buffer already holds text. For artists "A" and "B" the
     * result is "A, B", but a leading artist with an empty name leaves the buffer empty, so the
     * next name gets no separator before it.
     */
    fun getAllArtistName(separate: String = ", "): String {
        if (artists.isEmpty()) {
            return ""
        }
        return StringBuffer().apply {
            artists.forEach {
                if (isNotEmpty()) {
                    append(separate)
                }
                append(it.name)
            }
        }.toString()
    }

    /**
     * With artists "A" and "B" and album "X" this gives "A, B · X". With no artists it gives just
     * the album name, or "" when albumInfo is null.
     */
    fun getArtistWithAlbum(separate: String = ", "): String {
        if (artists.isEmpty()) {
            return albumInfo?.let {
                it.name
            } ?: ""
        }
        return artists.map { it.name }.joinToString(separator = separate) +
                (albumInfo?.let {
                    " · ${it.name}"
                } ?: "")
    }

    fun hasTitle(): Boolean {
        return title.isNotEmpty()
    }

    /**
     * Check if the track is restricted.
     */
    fun isRestricted(): Boolean {
        if (status == 1) {
            return true
        }
        return false
    }

    fun isDownloadable(): Boolean {
        if (isRestricted()) {
            return false
        }
        // A restricted track has already returned false. Otherwise it is downloadable when there
        // is no backup player info, or when a source is set and playerInfo is still null.
        return backupPlayerInfo == null || (source.isNotEmpty() && playerInfo == null)
    }

    fun needsLyricsFetch(): Boolean {
        // True only for an unrestricted track whose lyricsUrl is still null, so once a URL is set,
        // even an empty one, this is false.
        return !isRestricted() && lyricsUrl == null
    }

    open fun compareByName(other: Track): Int {
        return name.compareTo(other.name)
    }

    fun copyFrom(track: Track?) {
        // A null argument leaves this track unchanged. Only the fields assigned below are taken
        // over; albumId, source, duration, lyrics and the others keep their current values.
        track ?: return
        trackId = track.trackId
        name = track.name
        // Assigns references, so both tracks then share the same list and objects, and changing
        // one changes the other.
        artistIds = track.artistIds
        addTime = track.addTime
        updateTime = track.updateTime
        albumInfo = track.albumInfo
        artists = track.artists
        lowBitRate = track.lowBitRate
        mediumBitRate = track.mediumBitRate
        highBitRate = track.highBitRate
        quality = track.quality
        trackNumber = track.trackNumber
        playCount = track.playCount
        isAvailable = track.isAvailable
        title = track.title
        albumName = track.albumName
        coverUrl = track.coverUrl
        playerInfo = track.playerInfo
        backupPlayerInfo = track.backupPlayerInfo
    }

    override fun hashCode(): Int {
        return trackId.hashCode()
    }

    override fun equals(other: Any?): Boolean {
        // Two tracks with an empty trackId are equal only when they are the same object, yet they
        // share one hash code, which still satisfies the hashCode contract.
        return other is Track && (this === other || trackId.isNotEmpty() && trackId == other.trackId)
    }

    //parcelable
    constructor(parcel: Parcel) : this() {
        // Reads must follow the exact order and types used in writeToParcel; any change to one
        // side needs the same change to the other.
        trackId = parcel.readString() ?: ""
        name = parcel.readString() ?: ""
        addTime = parcel.readLong()
        updateTime = parcel.readLong()
        albumId = parcel.readString() ?: ""
        trackNumber = parcel.readInt()
        playCount = parcel.readInt()
        duration = parcel.readInt()
        discNumber = parcel.readInt()
        isAvailable = parcel.readByte().toInt() != 0
        hidden = parcel.readByte().toInt() != 0
        title = parcel.readString() ?: ""
        albumName = parcel.readString() ?: ""
        source = parcel.readString() ?: ""
        // A null parcelable falls back to the shared empty instance from the companion object.
        coverUrl = parcel.readParcelable(UrlInfo::class.java.classLoader) ?: emptyUrlInfo
        largeCoverUrl = parcel.readParcelable(UrlInfo::class.java.classLoader) ?: emptyUrlInfo
        expireTime = parcel.readLong()
        lowBitRate = parcel.readParcelable(BitRateInfo::class.java.classLoader) ?: emptyBitRateInfo
        mediumBitRate = parcel.readParcelable(BitRateInfo::class.java.classLoader) ?: emptyBitRateInfo
        highBitRate = parcel.readParcelable(BitRateInfo::class.java.classLoader) ?: emptyBitRateInfo
        lyricsId = parcel.readString() ?: ""
        status = parcel.readInt()
        lyricsUrl = parcel.readString()
    }

    /**
     * Writes fields in the sequence the parcel constructor reads them. Flags are not used, and
     * nested parcelables are written with flags 0.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.run {
            writeString(trackId)
            writeString(name)
            writeLong(addTime)
            writeLong(updateTime)
            writeString(albumId)
            writeInt(trackNumber)
            writeInt(playCount)
            writeInt(duration)
            writeInt(discNumber)
            writeInt(if (isAvailable) 1 else 0)
            writeInt(if (hidden) 1 else 0)
            writeString(title)
            writeString(albumName)
            writeString(source)
            writeParcelable(coverUrl, 0)
            writeParcelable(largeCoverUrl, 0)
            writeLong(expireTime)
            writeParcelable(lowBitRate, 0)
            writeParcelable(mediumBitRate, 0)
            writeParcelable(highBitRate, 0)
            writeString(lyricsId)
            writeInt(status)
            writeString(lyricsUrl)
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<Track> {
        /**
         * Each track that reads a null URL or bit-rate parcelable receives one of these two shared
         * instances.
         */
        private val emptyUrlInfo = UrlInfo()
        private val emptyBitRateInfo = BitRateInfo()

        override fun createFromParcel(parcel: Parcel): Track {
            return Track(parcel)
        }

        override fun newArray(size: Int): Array<Track?> {
            return arrayOfNulls(size)
        }
    }
}
