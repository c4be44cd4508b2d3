/*
 * Holds one page of playlists, with the total count, a more-flag and a string cursor.
 */
package com.aldenor.android.net.playlist

import com.aldenor.android.common.net.BaseResponse
import com.aldenor.android.entities.PlaylistInfo

class PlaylistListResponse: BaseResponse() {
    var totalNum: Int = 0
    var hasMore: Boolean = false
    var playlists: ArrayList<PlaylistInfo> = arrayListOf()
    var cursor: String = ""
}
