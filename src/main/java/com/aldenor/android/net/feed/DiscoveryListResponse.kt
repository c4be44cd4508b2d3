/*
 * One page of discovery blocks with Int cursors and a hasMore flag; blocks starts empty rather
 * than null.
 */
package com.aldenor.android.net.feed

import com.aldenor.android.common.net.BaseResponse
import com.aldenor.android.entities.DiscoveryBlock

class DiscoveryListResponse : BaseResponse() {
    var maxCusor = 0
    var minCusor = 0
    var blocks = arrayListOf<DiscoveryBlock>()
    var hasMore = false
}
