/*
 * Feed item with a type, recommendation reasons, a reason string and a payload string.
 */
package com.aldenor.android.entities

import com.aldenor.android.common.BaseInfo

class FeedItemInfo : BaseInfo{

    var type = ""

    var recommendReason = arrayListOf<RecommendReason>()

    var feedReason = ""

    var payload = ""

}
