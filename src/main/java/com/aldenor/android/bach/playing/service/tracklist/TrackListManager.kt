/*
 * Holds a queue of Track items and hands navigation and editing to a BaseTrackManager strategy
 * picked from the current loop mode. The manager and the active strategy share one list instance,
 * so edits made through either one are seen by both. Switching the loop mode replaces the
 * strategy, rebinds the same list and restores the saved position, so callers keep their place.
 */
package com.aldenor.android.bach.playing.service.tracklist

import com.aldenor.android.bach.common.repository.TrackRepository
import com.aldenor.android.bach.playing.service.PlayerService
import com.aldenor.android.db.Track

class TrackListManager {

    var loopMode: PlayerService.LoopMode = PlayerService.LoopMode.LOOP_MODE_LIST
        private set

    /**
     * Property initializers run in declaration order, so loopMode is already LOOP_MODE_LIST here
     * and a SimpleTrackManager is chosen; this mapping must stay in step with the one in
     * switchLoopMode.
     */
    private var playOrder: BaseTrackManager = when (loopMode) {
        PlayerService.LoopMode.LOOP_MODE_LIST -> SimpleTrackManager()
        PlayerService.LoopMode.LOOP_MODE_SINGLE -> RepeatTrackManager()
        PlayerService.LoopMode.LOOP_MODE_SHUFFLE -> ShuffleTrackManager()
    }

    /**
     * Renames the JVM setter so it does not clash with the setTrackList function, which would
     * otherwise share its signature.
     */
    @set:JvmName("assignTrackList")
    var trackList: MutableList<Track> = ArrayList()
        private set(value) {
            field = value
        }

    private val trackRepository: TrackRepository by lazy { TrackRepository() }

    /**
     * Runs after trackList is initialized, so the first strategy starts bound to the empty list.
     */
    init {
        playOrder.setTrackList(trackList)
    }

    fun switchLoopMode(): PlayerService.LoopMode {
        // Cycles to the next enum constant and wraps around: with three constants, ordinal 2 gives
        // (2 + 1) % 3 = 0.
        val nextLoopMode = (loopMode.ordinal + 1) % PlayerService.LoopMode.values().size
        loopMode = PlayerService.LoopMode.values()[nextLoopMode]
        // Saved before the strategy is replaced, since a fresh one starts without a position.
        val index = playOrder.getCurrentIndex()
        playOrder = when (loopMode) {
            PlayerService.LoopMode.LOOP_MODE_LIST -> SimpleTrackManager()
            PlayerService.LoopMode.LOOP_MODE_SINGLE -> RepeatTrackManager()
            PlayerService.LoopMode.LOOP_MODE_SHUFFLE -> ShuffleTrackManager()
        }
        // The list must be bound before seeking so the restored index refers to it.
        playOrder.setTrackList(trackList)
        playOrder.seekToIndex(index)
        return loopMode
    }

    fun setShuffle(autoPlay: Boolean) {
        playOrder.playNext(autoPlay)
    }

    fun clearQueue() {
        playOrder.playPrevious()
    }

    fun getPreviousTrack(): Track? {
        return playOrder.getCurrentTrack()
    }

    fun getNextTrack(): Track? {
        return playOrder.getNextTrack()
    }

    fun getCurrentTrack(): Track? {
        return playOrder.getPlayingTrack()
    }

    fun updateTrack(track: Track): Boolean {
        return playOrder.playTrack(track)
    }

    fun setTrackList(trackList: MutableList<Track>) {
        this.trackList = trackList
        playOrder.setTrackList(trackList)
    }

    fun insertTrack(track: Track): Int {
        return playOrder.insertTrack(track)
    }

    fun addTrack(track: Track): Int {
        return playOrder.appendTrack(track)
    }

    fun removeTrack(track: Track): Boolean {
        return playOrder.removeTrack(track)
    }

    fun appendTrack(track: Track): Int {
        return playOrder.moveTrackNext(track)
    }

    fun setIndex(index:Int) {
        playOrder.seekToIndex(index)
    }
    fun getIndex(): Int {
        return playOrder.getCurrentIndex()
    }

    fun getSize():Int{
        return playOrder.getTrackCount()
    }

    fun clearAll(){
        playOrder.clear()
    }

    fun hasTracks():Boolean{
        return playOrder.isLastTrack()
    }
    fun addToQueue(track: Track) {
        val index = trackList.indexOf(track)
        if(index>=0) trackList.set(index,track)
    }

}
