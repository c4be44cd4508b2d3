package com.aldenor.android.bach.common.db

import com.aldenor.android.bach.common.datalog.datalogevents.play.AudioEventData
import com.aldenor.android.db.Track

/**
 * Holds one process-wide map from Track to audio event data in the companion object, and every
 * caller shares it through the getter.
 */
class TrackExt: Track() {
    companion object{
        private val audioEventMap = HashMap<Track, AudioEventData>()
        fun getAudioEventMap() : HashMap<Track, AudioEventData> {
            return audioEventMap
        }
    }
}
