/*
 * Player info response whose playerInfo starts as a default PlayerInfo instead of null.
 */
package com.aldenor.android.net.player

import com.aldenor.android.common.net.BaseResponse
import com.aldenor.android.entities.PlayerInfo

class PlayerInfoResponse : BaseResponse() {
    var playerInfo: PlayerInfo = PlayerInfo()
    /**
     * Only playerInfo is included in the text.
     */
    override fun toString(): String {
        return "PlayingGetPlayerInfoResponse(playerInfo=$playerInfo)"
    }
}
