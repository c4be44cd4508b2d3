/*
 * Holds the reply to adding tracks: the IDs of the tracks that were appended.
 */
package com.aldenor.android.net.playlist

import com.aldenor.android.common.net.BaseResponse

class AddTrackResponse : BaseResponse() {
    var appendedTracks: ArrayList<String> = arrayListOf()
}
