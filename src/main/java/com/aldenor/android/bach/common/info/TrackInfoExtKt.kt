/*
 * Stores and reads audio event data for any TrackInfo in TrackInfoExt's shared map, and converts a
 * TrackInfo into a database Track.
 */
package com.aldenor.android.bach.common.info

import com.aldenor.android.bach.common.datalog.datalogevents.play.AudioEventData
import com.aldenor.android.bach.common.db.fillFromTrackInfo
import com.aldenor.android.db.Track
import com.aldenor.android.entities.TrackInfo

fun TrackInfo.bindAudioEventData(data: AudioEventData?) {
    // Null data leaves any earlier entry in place.
    data?.let {
        TrackInfoExt.getEventMap()[this] = it
    }
}

fun TrackInfo.getAudioEventData(): AudioEventData? = TrackInfoExt.getEventMap()[this]

fun TrackInfo.toTrack(): Track {
    return Track().apply {
        fillFromTrackInfo(this@toTrack)
    }
}
