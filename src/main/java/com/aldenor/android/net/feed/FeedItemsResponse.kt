/*
 * Shared page of feed items for the feed, related-track, daily-mix and song calls, with Int
 * cursors and hasMore.
 */
package com.aldenor.android.net.feed

import com.aldenor.android.common.net.BaseResponse
import com.aldenor.android.entities.FeedItemInfo

class FeedItemsResponse : BaseResponse() {
    var maxCusor = 0
    var minCusor = 0
    var items: ArrayList<FeedItemInfo> = arrayListOf()

    var hasMore: Boolean = false
}
