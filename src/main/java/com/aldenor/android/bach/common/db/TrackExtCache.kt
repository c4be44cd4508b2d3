/*
 * Keeps shared companion state for playing-list entities: one AudioEventConverter reused for every
 * serialize and deserialize call, and one map from entity to audio event data. The
 * PlayingListEntity extension functions use both.
 */
package com.aldenor.android.bach.common.db

import com.aldenor.android.bach.common.datalog.datalogevents.play.AudioEventData
import com.aldenor.android.bach.common.db.converter.AudioEventConverter
import com.aldenor.android.db.PlayingListEntity

class TrackExtCache: PlayingListEntity() {
    companion object {

        private val extraCache = AudioEventConverter()
        fun getExtraCache(): AudioEventConverter {
            return extraCache
        }

        private val audioEventMap = HashMap<PlayingListEntity, AudioEventData>()
        fun getAudioEventMap(): HashMap<PlayingListEntity, AudioEventData> {
            return audioEventMap
        }
    }
}
