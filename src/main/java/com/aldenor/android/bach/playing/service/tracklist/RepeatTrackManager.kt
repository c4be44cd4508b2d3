/*
 * Repeat mode: forced skips are ignored and the current track stays.
 */
package com.aldenor.android.bach.playing.service.tracklist

class RepeatTrackManager : BaseTrackManager() {
    override fun playNext(forced: Boolean) {
        if (forced) return
        super.playNext(forced)
    }
}
