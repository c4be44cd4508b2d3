/*
 * Holds one playlist as a mutable model. Every field starts at an empty, zero or default value,
 * and nested objects such as owner, covers and stats are created up front. The id serves as the
 * info id, and duration becomes display text on demand.
 */
package com.aldenor.android.entities

import com.google.gson.annotations.SerializedName
import java.text.SimpleDateFormat
import java.util.Date
import java.util.TimeZone

class PlaylistInfo : DiscoveryBaseInfo() {
    var timeCreated: Long = 0L
    var timeUpdated: Long = 0L
    var id: String = ""
    var title: String = ""
    var description: String = ""
    var owner: UserBrief = UserBrief()
    var countTracks: Int = 0
    var urlCover: UrlInfo = UrlInfo()
    var urlBackground: UrlInfo = UrlInfo()
    var isPublic: Boolean = false
    var stats: PlaylistState = PlaylistState()
    var tags: ArrayList<String> = arrayListOf()
    var state: MyPlaylistState = MyPlaylistState()// my playlist info
    var feedReason: String = ""
    var shareUrl: String = ""
    var duration: Long = 0L
    var subTitle: String = ""
    var isDefaultCover: Boolean = true
    var recommendReason: ArrayList<RecommendReason> = arrayListOf()
    var requestId = ""

    /**
     * Gson reads and writes this field under the JSON key is_featured rather than under the
     * property name.
     */
    @SerializedName("is_featured")
    var isFeatured: Boolean = false

    override fun getInfoId() = id

    /**
     * Treats duration as milliseconds formatted in UTC; the pattern adds a
     * leading space and prints hours as 00-23.
     */
    fun getDurationTime(): String {
        val sdf = SimpleDateFormat(" HH:mm:ss")
        sdf.timeZone = TimeZone.getTimeZone("UTC")
        // For example, 3,723,000 ms formats as " 01:02:03".
        return sdf.format(Date(duration))
    }
}
