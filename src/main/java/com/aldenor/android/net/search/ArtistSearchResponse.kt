/*
 * Holds a page of artist search results with its cursor and a more-results flag; fields start
 * empty or false.
 */
package com.aldenor.android.net.search

import com.aldenor.android.common.net.BaseResponse
import com.aldenor.android.entities.ArtistInfo

import java.util.ArrayList

open class ArtistSearchResponse : BaseResponse() {
    var hasMore: Boolean = false
    var cursor:String = ""
    var artists: ArrayList<ArtistInfo> = ArrayList()
}
