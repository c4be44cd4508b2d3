/*
 * Holds process-wide track lists for playback: the current list, a shuffled list, a single-mode
 * list and one shared empty list. Only indexOf, setTracks and addTracks are synchronized. The
 * getters return the stored lists themselves, not copies.
 */
package com.aldenor.android.bach.playing

import com.aldenor.android.bach.common.repository.TrackRepository
import com.aldenor.android.bach.playing.service.EnginePlayerEnum
import com.aldenor.android.bach.playing.service.PlayerController
import com.aldenor.android.db.Track

object PlayingTrackCache {
    private val trackRepository = TrackRepository()

    private var playingTracks: ArrayList<Track>? = null
    private var shuffledTracks: ArrayList<Track>? = null
    private var singleTracks: ArrayList<Track>? = null

    private val emptyTracks = ArrayList<Track>()

    @Synchronized
    fun indexOf(track: Track): Int {
        // Asks the player for the position; the cached lists are not consulted.
        return PlayerController.getTrackPosition(EnginePlayerEnum.ImmersionPlayer, track)
    }

    fun clearTracks() {
        playingTracks = null
    }

    @Synchronized
    fun setTracks(trackList: List<Track>?) {
        val ts = ArrayList<Track>()
        // Null or empty input leaves the previous list in place rather than clearing it.
        if (!trackList.isNullOrEmpty()) {
            ts.addAll(trackList)
            playingTracks = ts
        }
    }

    @Synchronized
    fun addTracks(trackList: List<Track>?) {
        // Creates the list if needed, so even a null argument leaves an empty, non-null list.
        if (playingTracks == null) {
            playingTracks = ArrayList()
        }
        trackList?.forEach {
            playingTracks?.add(it)
        }
    }

    fun getTracks(): ArrayList<Track>? {
        return playingTracks
    }

    fun setShuffledTracks(tracks: ArrayList<Track>?) {
        shuffledTracks = tracks
    }

    fun getShuffledTracks(): ArrayList<Track>? {
        return shuffledTracks
    }

    fun setSingleTracks(tracks: ArrayList<Track>?) {
        singleTracks = tracks
    }

    fun getSingleTracks(): ArrayList<Track>? {
        return singleTracks
    }

    fun getEmptyTracks(): ArrayList<Track> {
        // The same instance is returned on every call, so changes made by one caller are seen by
        // all.
        return emptyTracks
    }
}
