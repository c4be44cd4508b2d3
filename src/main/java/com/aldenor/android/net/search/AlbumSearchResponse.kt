/*
 * Holds a page of album search results with its cursor and a more-results flag; fields start empty
 * or false.
 */
package com.aldenor.android.net.search

import com.aldenor.android.common.net.BaseResponse
import com.aldenor.android.entities.AlbumInfo

import java.util.ArrayList

open class AlbumSearchResponse : BaseResponse() {
    var cursor: String = ""
    var hasMore: Boolean = false
    var albums: ArrayList<AlbumInfo> = ArrayList()
}
