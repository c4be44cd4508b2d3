/*
 * Shuffle mode: a history stack and a shuffled upcoming queue drive playback order, while the base
 * cursor is kept pointing at the list position of the track being played. refillShuffled rebuilds
 * upcoming from the whole list minus the playing track. syncIndexTo moves the base cursor without
 * clearing history or reshuffling, while the public seekToIndex does both. The next and previous
 * lookups ignore their index argument and map queue entries back to list positions.
 */
package com.aldenor.android.bach.playing.service.tracklist

import com.aldenor.android.db.Track

class ShuffleTrackManager : BaseTrackManager() {
    /**
     * Tracks that were playing when playNext moved on, with the most recent at the end.
     */
    private val history = arrayListOf<Track>()
    /**
     * The shuffled order still to play, with the next track at the front.
     */
    private val upcoming = arrayListOf<Track>()
    override fun getCurrentTrack(): Track? {
        // When history is not empty, the current track is its last entry, not the front of
        // upcoming.
        if (history.isNotEmpty()) return history.last()
        if (upcoming.isEmpty()) {
            refillShuffled()
        }

        return if (upcoming.isEmpty()) null else upcoming.first()
    }

    override fun getNextTrack(): Track? {
        if (upcoming.isEmpty()) {
            refillShuffled()
        }
        return if (upcoming.isEmpty()) null else upcoming.first()
    }

    /**
     * An explicit seek drops all history and deals a fresh shuffle around the new track.
     */
    override fun seekToIndex(newIndex: Int) {
        history.clear()
        super.seekToIndex(newIndex)
        refillShuffled()
    }

    override fun insertTrack(track: Track): Int {
        // Checked before super adds the track, so only tracks that were truly new get queued here.
        val isNew = trackList?.contains(track) == false
        val result = super.insertTrack(track)
        if (result != -1 && isNew && getPlayingTrack() != track) {
            // When the list was empty, super makes the new track current, so it is not also
            // queued.
            upcoming.add(0, track)
        }
        return result
    }

    override fun appendTrack(track: Track): Int {
        val isNew = trackList?.contains(track) == false
        val result = super.appendTrack(track)
        if (result != -1 && isNew) {
            // Appended tracks are queued after everything already waiting.
            upcoming.add(track)
        }
        return result
    }

    /**
     * Uses the base seek, which can still call this playNext when the target is not local.
     */
    private fun syncIndexTo(track: Track) {
        val index = trackList?.indexOf(track) ?: return
        if (index >= 0) {
            seekBaseIndex(index)
        }
    }

    private fun seekBaseIndex(index: Int) {
        super.seekToIndex(index)
    }

    private fun refillShuffled() {
        upcoming.clear()
        trackList?.forEach {
            upcoming.add(it)
        }
        upcoming.shuffle()
        // Taking out the playing track keeps it from coming up again in the new round.
        getPlayingTrack()?.let {
            upcoming.remove(it)
        }
    }

    override fun playNext(forced: Boolean) {
        // The track being played moves to history, and the front of upcoming becomes current.
        getPlayingTrack()?.let {
            history.add(it)
        }
        getNextTrack()?.let {
            upcoming.removeAt(0)
            syncIndexTo(it)
        }
    }

    override fun playPrevious() {
        // With history present, this takes its last entry back off and seeks to it. With no
        // history, it consumes and seeks to the front of upcoming.
        val current = getCurrentTrack() ?: return
        if (history.isNotEmpty()) {
            history.removeAt(history.size - 1)
        } else {
            upcoming.removeAt(0)
        }
        syncIndexTo(current)
    }

    override fun findPrevIndex(index: Int): Int {
        getCurrentTrack()?.let {
            return trackList?.indexOf(it) ?: -1
        }
        return -1
    }

    override fun findNextIndex(index: Int): Int {
        getNextTrack()?.let {
            return trackList?.indexOf(it) ?: -1
        }
        return -1
    }

    override fun moveTrackNext(track: Track): Int {
        val result =  super.moveTrackNext(track)
        if (result == -1) {
            return -1
        }
        // A moved track that is not playing jumps to the front of upcoming, replacing any earlier
        // place it had there.
        if (getPlayingTrack() != track) {
            upcoming.remove(track)
            upcoming.add(0, track)
        }
        return result
    }
}
