/*
 * Response to collecting one track, with collectedTrack null until a value is set.
 */
package com.aldenor.android.net.player

import com.aldenor.android.common.net.BaseResponse

class CollectTrackResponse : BaseResponse() {
    var collectedTrack: Long? = null
}
