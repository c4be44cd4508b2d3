/*
 * Response to adding a track to recently played, carrying appendTracks as Long values.
 */
package com.aldenor.android.net.mymusic

import com.aldenor.android.common.net.BaseResponse

class AddToRecentResponse : BaseResponse() {
    var appendTracks: ArrayList<Long> = arrayListOf()
}
