/*
 * Holds a page of playlist search results with its cursor and a more-results flag; fields start
 * empty or false.
 */
package com.aldenor.android.net.search

import com.aldenor.android.common.net.BaseResponse
import com.aldenor.android.entities.PlaylistInfo

import java.util.ArrayList

open class PlaylistSearchResponse : BaseResponse() {
    var hasMore: Boolean = false
    var cursor:String = ""
    var playlists: ArrayList<PlaylistInfo> = ArrayList()
}
