/*
 * Response to removing tracks from the collection; deletedTracks stays null unless set.
 */
package com.aldenor.android.net.player

import com.aldenor.android.common.net.BaseResponse

class UnCollectTrackResponse : BaseResponse() {
    var deletedTracks: List<Long>? = null
}
