/*
 * Holds one page of a playlist's detail: tracks, cursor, more-flag, the playlist itself and a
 * share URL.
 */
package com.aldenor.android.net.playlist

import com.aldenor.android.common.net.BaseResponse
import com.aldenor.android.entities.PlaylistInfo
import com.aldenor.android.entities.TrackInfo

class PlaylistDetailResponse : BaseResponse() {
    var maxCursor: Int = 0
    var hasMore: Boolean = false
    var tracks: ArrayList<TrackInfo> = arrayListOf()
    /**
     * The default instance keeps this non-null when the reply omits it.
     */
    var playlist: PlaylistInfo = PlaylistInfo()
    var shareUrl: String = ""
}
