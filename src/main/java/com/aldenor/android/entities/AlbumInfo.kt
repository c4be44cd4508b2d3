/*
 * Album model built on DiscoveryBaseInfo, in which every field has a non-null default so that a
 * no-argument instance is fully populated. getInfoId exposes id as its identity.
 */
package com.aldenor.android.entities

import com.google.gson.annotations.SerializedName

class AlbumInfo: DiscoveryBaseInfo(){
    var id = ""
    var name = ""
    var type = ""
    var subType = ""
    var intro = ""
    var countTracks: Int = 0
    var company = ""
    var artists = arrayListOf<ArtistLinkInfo>()
    var urlPic = UrlInfo()
    var timePublished: Long = 0
    var tags = arrayListOf<String>()
    var stats = AlbumStats()
    var state = StateInfo()
    var feedReason = ""
    var shareUrl = ""
    var subTitle = ""
    var recommendReason: ArrayList<RecommendReason> = arrayListOf()
    var requestId = ""

    var isCollected: Boolean = false
    /**
     * Only this field carries an explicit JSON name, is_featured.
     */
    @SerializedName("is_featured")
    var isFeatured: Boolean = false

    /**
     * Joins artist names with the separator. For artists A and B, the default separator gives "A,
     * B", and an empty list gives "".
     */
    fun getAllArtistName(separate:String = ", "):String{
        if (artists.isEmpty()){
            return ""
        }
        val strBuilder = StringBuffer()
        artists.forEach {
            // The separator is added only once the buffer holds text, so a leading empty name adds
            // no separator.
            if (strBuilder.isNotEmpty())strBuilder.append(separate)
            strBuilder.append(it.name)
        }
        return strBuilder.toString()
    }

    override fun getInfoId(): String = id
}
