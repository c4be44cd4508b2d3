/*
 * Holds one chart page: chart info, its tracks, a share URL, and hasMore with a String maxCursor
 * for paging, all starting non-null.
 */
package com.aldenor.android.net.feed

import com.aldenor.android.common.net.BaseResponse
import com.aldenor.android.entities.ChartInfo
import com.aldenor.android.entities.TrackInfo

class ChartResponse : BaseResponse() {
    var chart: ChartInfo = ChartInfo()

    var hasMore = false

    var tracks = arrayListOf<TrackInfo>()
    var maxCursor = ""
    var shareUrl = ""
}
