/*
 * Artist model implementing BaseInfo, with non-null defaults for every field, including nested
 * UrlInfo, ArtistStats and StateInfo objects; getInfoId returns id.
 */
package com.aldenor.android.entities

import com.aldenor.android.common.BaseInfo

class ArtistInfo: BaseInfo{
    var id = ""
    var name = ""
    var alias = arrayListOf<String>()
    var briefIntro = ""
    var urlPic = UrlInfo()
    var coverUrlPic = UrlInfo()
    var countAlbums: Int = 0
    var countTracks: Int = 0
    var countSingles: Int = 0
    var stats = ArtistStats()
    var state = StateInfo()

    var isCollected: Boolean = false

    override fun getInfoId(): String = id
}
