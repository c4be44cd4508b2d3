/*
 * Response body for a single channel lookup; channel starts as an empty entity rather than null.
 */
package com.aldenor.android.net.feed

import com.aldenor.android.common.net.BaseResponse
import com.aldenor.android.db.ChannelEntity

class ChannelResponse : BaseResponse() {
    var channel: ChannelEntity = ChannelEntity()
}
