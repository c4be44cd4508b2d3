/*
 * One page of playlists with a total count and a String cursor; other code can read hasMore but
 * cannot assign it.
 */
package com.aldenor.android.net.mymusic

import com.aldenor.android.common.net.BaseResponse
import com.aldenor.android.entities.PlaylistInfo

class PlaylistListResponse : BaseResponse() {

    var hasMore: Boolean = false
        private set

    var totalNum: Int = 0

    var playlists: ArrayList<PlaylistInfo> = arrayListOf()

    var cursor: String = ""
}
