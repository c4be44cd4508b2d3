/*
 * Stores audio event data for a playing-list entity in two places: the shared TrackExtCache map
 * and, serialized, the entity's extra field. Reads prefer the map, then deserialize extra unless
 * it is empty or "{}", and otherwise return null.
 */
package com.aldenor.android.bach.common.db

import com.aldenor.android.bach.common.datalog.datalogevents.play.AudioEventData
import com.aldenor.android.db.PlayingListEntity

fun PlayingListEntity.setAudioEventData(data: AudioEventData?) {
    data?.let {
        TrackExtCache.getAudioEventMap().put(this, it)
    }
    this.extra = TrackExtCache.getExtraCache().serialize(data!!)
}

fun PlayingListEntity.getAudioEventData(): AudioEventData? {
    return if (TrackExtCache.getAudioEventMap().containsKey(this)) {
        TrackExtCache.getAudioEventMap()[this]
    } else if (this.extra.isNotEmpty() && this.extra != "{}") {
        TrackExtCache.getExtraCache().deserialize(this.extra)
    } else {
        null
    }
}
