/*
 * Response for the discovery topic call, holding its topics; the list starts empty.
 */
package com.aldenor.android.net.feed

import com.aldenor.android.common.net.BaseResponse

class TopicListResponse : BaseResponse() {
    var topics = arrayListOf<TopicItemInfo>()
}
