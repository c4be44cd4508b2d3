/*
 * Holds one track's metadata, bit-rate variants, counters, and playback and download state, and
 * answers questions about that state. The derived checks isPlayable, isLocalMusic, needLoadData
 * and needLoadLyric read only id, name, vid, localUrl, shareUrl and lyric, so those fields decide
 * whether a track is played, fetched or given lyrics. copyDetailInfoFrom merges fetched details
 * into an existing instance. Equality goes by id first, then by name plus local path. Sorting goes
 * by name.
 */
package com.aldenor.android.entities

import com.aldenor.android.common.BaseInfo

/**
 * 单个单曲的基本信息
 */
open class TrackInfo : BaseInfo, Comparable<TrackInfo> {

    var id: String = ""  //歌曲的id
        set(value) {
            field = value
        }
        get() = field
    var name: String = ""       //歌曲名
        set(value) {
            field = value
        }
        get() = field
    var alias: ArrayList<String> = arrayListOf()
        set(value) {
            field = value
        }

    var album: AlbumLinkInfo = AlbumLinkInfo()
        set(value) {
            field = value
        }

    var artists: ArrayList<ArtistLinkInfo> = ArrayList()  //该歌曲所有歌手的信息
        set(value) {
            field = value
        }

    var duration: Long = 0 //歌曲的时长
        set(value) {
            field = value
        }


    var hr: BitRateInfo = BitRateInfo()       //歌曲的高码率版本
        set(value) {
            field = value
        }
    var mr: BitRateInfo = BitRateInfo()       //歌曲的中等码率版本
        set(value) {
            field = value
        }
    var lr: BitRateInfo = BitRateInfo()       //歌曲的低码率版本
        set(value) {
            field = value
        }

    /**
     * Set from lr once, at construction. The lr setter does not update it, so after lr is
     * reassigned this still points to the earlier BitRateInfo until it is assigned itself.
     */
    var curBitRateInfo: BitRateInfo = lr       //当前码率，默认是低码率版本

    var timePublished: Long = 0

    var stats: States = States()

    var countComments: Int = 0
        set(value) {
            field = value
        }

    var countCollected: Int = 0
        set(value) {
            field = value
        }

    var isCollected: Boolean = false
        set(value) {
            field = value
        }

    var vid: String = ""
        set(value) {
            field = value
        }

    var feedReason: String = ""
        set(value) {
            field = value
        }

    var state: StateInfo = StateInfo()
        set(value) {
            field = value
        }

    /**
     * Kotlin's Transient marks the backing field as transient, so serializers that honor that flag
     * leave it out. A restored network track then has an empty shareUrl, and needLoadData reports
     * true again.
     */
    @Transient
    var shareUrl: String = ""
        set(value) {
            field = value
        }

    var localUrl: String = ""
        set(value) {
            field = value
        }

    var size: Long = 0       //歌曲大小
        set(value) {
            field = value
        }

    var isExplicit: Boolean = false

    var downloadStatus: String = ""

    var downloadFileName: String = ""

    var downloadProgress: Float = 0f

    var sourcePlayList: PlaylistInfo? = null

    var urlPlayerInfo: String = ""
        set(value) {
            field = value
        }

    var decryptKey: String = ""
        set(value) {
            field = value
        }

    var immersionVid: String = ""
        set(value) {
            field = value
        }

    var immersionImage: UrlInfo = UrlInfo()
        set(value) {
            field = value
        }
    var defaultBgPic: UrlInfo = UrlInfo()
        set(value) {
            field = value
        }

    @Transient
    var immersionPlayerInfo: PlayerInfo? = null
        set(value) {
            field = value
        }

    /**
     * Also transient. Null means the lyric is not loaded yet, while an empty string counts as
     * loaded in needLoadLyric.
     */
    @Transient
    var lyric: String? = null
        set(value) {
            field = value
        }

    var requestId: String = ""
        set(value) {
            field = value
        }

    val isPlayable: Boolean
        get() {
            // The cases are checked in order. A vid or a local path makes the track playable.
            // Otherwise a track with id "123" and name "" is playable, but id "123" with name
            // "Song" and no vid is not.
            return when {
                vid.isNotEmpty() -> true
                localUrl.isNotEmpty() -> true //本地歌曲
                id.isNotEmpty() && name.isEmpty() -> true
                else -> false
            }
        }

    fun hasCopyRight(): Boolean {
        return vid.isNotEmpty()
    }

    val isLocalMusic: Boolean
        get() {
            return localUrl.isNotEmpty() //本地文件
        }

    fun needLoadData(): Boolean {
        // True only for network tracks whose shareUrl is still empty. A track with localUrl set
        // returns false even without a shareUrl.
        return !isLocalMusic && shareUrl.isEmpty()
    }

    /**
     * Only a null lyric asks for loading, so an empty string is treated as already loaded, and
     * local tracks never ask.
     */
    fun needLoadLyric(): Boolean {
        // 网络歌曲但是歌词却为空
        return !isLocalMusic && lyric == null
    }

    /**
     * A null track leaves this instance unchanged. Values are assigned by reference, so alias,
     * artists, album and the bit-rate objects become shared with the source. localUrl, size, the
     * download fields, lyric, decryptKey, requestId and stats are not assigned and keep their
     * current values.
     */
    fun copyDetailInfoFrom(track: TrackInfo?) {
        track?.let {
            this.id = it.id
            this.name = it.name
            this.alias = it.alias
            this.duration = it.duration
            this.timePublished = it.timePublished
            this.album = it.album
            this.artists = it.artists
            this.hr = it.hr
            this.mr = it.mr
            this.lr = it.lr
            this.curBitRateInfo = it.curBitRateInfo
            this.countComments = it.countComments
            this.countCollected = it.countCollected
            this.isCollected = it.isCollected
            this.vid = it.vid
            this.state = it.state
            this.shareUrl = it.shareUrl
            //沉浸式播放信息
            this.immersionImage = it.immersionImage
            this.immersionPlayerInfo = it.immersionPlayerInfo
        }

    }



    override fun hashCode(): Int {
        // Based on the id only, so tracks that equals matches by id share the same hash.
        return id.hashCode()
    }

    /**
     *
     * 优先判断id
     * 在判断name 和本地文件路径
     */
    override fun equals(other: Any?): Boolean {
        //验证类型
        if (other !is TrackInfo) return false

        //验证引用
        if (this === other) return true

        //验证id
        if (this.id.isNotEmpty() && this.id == other.id) return true

        //验证名称
        return this.name.isNotEmpty()
            && this.name == other.name
            && this.localUrl == other.localUrl
            && this.localUrl.isNotEmpty()
    }

    /**
     * With artists "A" and "B" and album "X" this gives "A, B · X". With no artists it returns
     * only "X", without the dot.
     */
    fun getArtistWithAlbum(separate: String = ", "): String {
        return if (this.artists.isEmpty()) {
            this.album.name
        } else {
            this.artists.map { it.name }.joinToString(separate) + " · " + this.album.name
        }
    }

    fun getAllArtistName(separate: String = ", "): String {
        if (artists.isEmpty()) {
            return ""
        }
        val artistNameBuffer = StringBuffer()
        for (artist in artists) {
            // The separator is added only once the buffer holds text, so the names "" and "B" give
            // "B" with no leading separator.
            if (artistNameBuffer.isNotEmpty()) {
                artistNameBuffer.append(separate)
            }
            artistNameBuffer.append(artist.name)

        }
        return artistNameBuffer.toString()

    }

    override fun getInfoId(): String {
        return this.id
    }

    /**
     * 单曲统计数据信息
     */
    class States : BaseInfo {
        var countComment: Int = 0 //评论数

        var countCollected: Int = 0 //被收藏数

        var countShared: Int = 0 //被分享数

        var countPlayed: Int = 0 //被播放数

        /**
         * Delegates to the BaseInfo default, since these counters carry no id field.
         */
        override fun getInfoId(): String {
            return super.getInfoId()
        }
    }

    /**
     * Orders by name alone, using case-sensitive String.compareTo. Two tracks with the same name
     * compare as 0 whatever their ids.
     */
    override fun compareTo(other: TrackInfo): Int {
        return this.name.compareTo(other.name)
    }
}
