/*
 * Chart metadata whose count, duration and timestamps all default to zero.
 */
package com.aldenor.android.entities

import com.aldenor.android.common.BaseInfo

class ChartInfo() : BaseInfo {
    var id = ""
    var title = ""
    var description = ""
    var countTracks : Int = 0
    var duration : Long = 0L
    var timeCreated : Long = 0L
    var timeUpdated : Long = 0L
    var releaseDate: Long = 0L

    /**
     * Exposes id as the BaseInfo identity.
     */
    override fun getInfoId(): String {
        return id
    }

}
