/*
 * Pairs a TrackInfo with download status, progress and file name. setTrackInfo replaces trackInfo
 * with one converted from a database Track and returns this, so calls can be chained.
 */
package com.aldenor.android.bach.common.info

import com.aldenor.android.bach.common.db.toTrackInfo
import com.aldenor.android.common.BaseInfo
import com.aldenor.android.db.Track
import com.aldenor.android.entities.TrackInfo

@Deprecated(message = "all fields moved to TrackInfo")
class DownloadTrackDetailInfo : BaseInfo {
    override fun getInfoId() = super.getInfoId()
    var trackInfo: TrackInfo = TrackInfo()
    var downloadStatus = 2
    var downloadProgress = 0F
    var downloadFileName = ""

    fun setTrackInfo(it: Track): DownloadTrackDetailInfo {
        trackInfo = it.toTrackInfo()
        return this
    }
}
