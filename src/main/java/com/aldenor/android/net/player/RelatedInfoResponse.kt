/*
 * Related-feed response that keeps FeedItemInfo entries in three separate lists, for artists,
 * tracks and track sets. Each list starts empty.
 */
package com.aldenor.android.net.player

import com.aldenor.android.common.net.BaseResponse
import com.aldenor.android.entities.FeedItemInfo

class RelatedInfoResponse : BaseResponse() {
    var artists = ArrayList<FeedItemInfo>()
    var tracks = ArrayList<FeedItemInfo>()
    var trackSets = ArrayList<FeedItemInfo>()
}
