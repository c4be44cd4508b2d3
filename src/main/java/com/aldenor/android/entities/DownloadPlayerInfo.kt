/*
 * Pairs a vid with a player URL string and a decrypt key string.
 */
package com.aldenor.android.entities

import com.aldenor.android.common.BaseInfo

class DownloadPlayerInfo : BaseInfo {

    var vid: String = ""
    var urlPlayerInfo: String = ""
    var decryptKey: String = ""

    /**
     * Prints only vid and urlPlayerInfo; decryptKey is left out.
     */
    override fun toString(): String {
        return "DownloadPlayerInfo(vid='$vid', urlPlayerInfo='$urlPlayerInfo')"
    }


}
