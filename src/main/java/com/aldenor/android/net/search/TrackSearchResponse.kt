/*
 * Holds a page of track search results with its cursor and a more-results flag, plus a separate
 * list of best-matching artists.
 */
package com.aldenor.android.net.search

import com.aldenor.android.common.net.BaseResponse
import com.aldenor.android.entities.ArtistInfo
import com.aldenor.android.entities.TrackInfo

import java.util.ArrayList

open class TrackSearchResponse() : BaseResponse() {
    var hasMore: Boolean = false
    var cursor:String = ""
    var tracks: ArrayList<TrackInfo> = ArrayList()
    var bestMatchArtists: ArrayList<ArtistInfo> = ArrayList()

}
