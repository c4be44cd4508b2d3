/*
 * Track detail response; playerInfo, immersionPlayerInfo and track stay null unless filled, so
 * readers must null-check them, while shareUrl is a non-null String.
 */
package com.aldenor.android.net.player

import com.aldenor.android.common.net.BaseResponse
import com.aldenor.android.entities.PlayerInfo
import com.aldenor.android.entities.TrackInfo

class TrackDetailResponse : BaseResponse() {
    var playerInfo: PlayerInfo? = null
    var immersionPlayerInfo: PlayerInfo? = null
    var track: TrackInfo? = null
    var shareUrl: String = ""
}
