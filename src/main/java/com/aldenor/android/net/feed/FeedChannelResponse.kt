/*
 * Response listing the available feed channels; channels starts as an empty list.
 */
package com.aldenor.android.net.feed

import com.aldenor.android.common.net.BaseResponse
import com.aldenor.android.entities.FeedChannel

class FeedChannelResponse : BaseResponse() {
    var channels: ArrayList<FeedChannel> = arrayListOf()
}
