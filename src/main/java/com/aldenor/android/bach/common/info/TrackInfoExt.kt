/*
 * Lets audio event data travel with a track without a TrackInfo field. A shared companion map keys
 * TrackInfo objects to their data. The extension functions bindAudioEventData and
 * getAudioEventData read and write that same map. clone copies this subclass's fields into a plain
 * TrackInfo and binds the event data to the new object.
 */
package com.aldenor.android.bach.common.info

import com.aldenor.android.bach.common.datalog.datalogevents.play.AudioEventData
import com.aldenor.android.entities.StateInfo
import com.aldenor.android.entities.TrackInfo
import java.util.HashMap

class TrackInfoExt : TrackInfo() {

    var audioEventData: AudioEventData? = null

    companion object {
        // Audio event data attached to track infos
        private val eventMap = hashMapOf<TrackInfo, AudioEventData>()
        fun getEventMap(): HashMap<TrackInfo, AudioEventData> {
            return eventMap
        }
    }

    fun clone(): TrackInfo {
        val newTrackInfo = TrackInfo()
        with(newTrackInfo) {
            id = this@TrackInfoExt.id
            isExplicit = this@TrackInfoExt.isExplicit
            name = this@TrackInfoExt.name
            alias = this@TrackInfoExt.alias
            duration = this@TrackInfoExt.duration
            timePublished = this@TrackInfoExt.timePublished
            album = this@TrackInfoExt.album
            artists = this@TrackInfoExt.artists
            hr = this@TrackInfoExt.hr
            mr = this@TrackInfoExt.mr
            lr = this@TrackInfoExt.lr
            curBitRateInfo = this@TrackInfoExt.curBitRateInfo
            countComments = this@TrackInfoExt.countComments
            countCollected = this@TrackInfoExt.countCollected
            isCollected = this@TrackInfoExt.isCollected
            vid = this@TrackInfoExt.vid
            // Reads this object's field, not the map. The receiver here is the new TrackInfo, so a
            // null audioEventData binds nothing to the clone.
            bindAudioEventData(this@TrackInfoExt.audioEventData)
            // A fresh StateInfo, so the clone's state object is separate from the source's. Only
            // isCollected is carried over.
            state = StateInfo()
            state.isCollected = this@TrackInfoExt.state.isCollected
            shareUrl = this@TrackInfoExt.shareUrl
            localUrl = this@TrackInfoExt.localUrl
            sourcePlayList = this@TrackInfoExt.sourcePlayList
            immersionVid = this@TrackInfoExt.immersionVid
            immersionImage = this@TrackInfoExt.immersionImage
            defaultBgPic = this@TrackInfoExt.defaultBgPic
            immersionPlayerInfo = this@TrackInfoExt.immersionPlayerInfo
            isExplicit = this@TrackInfoExt.isExplicit
        }
        return newTrackInfo
    }

}
