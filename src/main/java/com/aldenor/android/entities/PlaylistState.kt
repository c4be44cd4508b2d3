/*
 * Holds playlist counters for collections, shares, comments and plays; the info id comes from
 * BaseInfo.
 */
package com.aldenor.android.entities

import com.aldenor.android.common.BaseInfo

class PlaylistState : BaseInfo {
    var countCollected: Long = 0
    var countShared: Int = 0
    var countComments: Int = 0
    var countPlayed: Int = 0

    override fun getInfoId() = super.getInfoId()
}
