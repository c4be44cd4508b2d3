/*
 * One page of tracks with a total count and a String cursor, used for recently played and favorite
 * tracks; hasMore is read-only outside the class.
 */
package com.aldenor.android.net.mymusic

import com.aldenor.android.common.net.BaseResponse
import com.aldenor.android.entities.TrackInfo

class TrackListResponse : BaseResponse() {

    var hasMore: Boolean = false
        private set

    var totalNum: Int = 0

    var tracks: ArrayList<TrackInfo> = arrayListOf()

    var cursor: String = ""
}
