/*
 * Player data for one media item, identified by mediaId, with an optional authorization string.
 */
package com.aldenor.android.entities

import com.aldenor.android.common.BaseInfo

class PlayerInfo : BaseInfo {

    var mediaId: String = ""
    var urlPlayerInfo: String = ""
    var playerVersion: Int = 0
    var authorization: String? = null
    
    override fun getInfoId(): String {
        return mediaId
    }


    /**
     * Labels mediaId as vid and omits playerVersion and authorization.
     */
    override fun toString(): String {
        return "PlayerInfo(vid='$mediaId', urlPlayerInfo='$urlPlayerInfo')"
    }

}
