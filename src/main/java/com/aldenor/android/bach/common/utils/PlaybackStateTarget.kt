/*
 * Callbacks a UI implements so PlaybackStateDispatcher can query and update shown tracks.
 */
package com.aldenor.android.bach.common.utils

interface PlaybackStateTarget {

    fun isTrackShown(trackId: String): Boolean

    fun hasPlayingTrack(): Boolean

    fun refreshPlayState()

    fun showPlaying(trackId: String)

    fun showStopped(trackId: String)
}
