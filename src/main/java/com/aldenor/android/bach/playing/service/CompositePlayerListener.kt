/*
 * Fans out each player callback to a list of PlayerListener subscribers supplied at construction.
 * Every override walks the list in order and calls the same method with the same arguments, so
 * listeners hear events in list order and a listener listed twice gets each event twice. A null or
 * empty list turns every callback into a no-op. Because the class extends DefaultPlayerListener
 * and is itself a PlayerListener, one composite can sit inside another composite's list. Nothing
 * is caught, so an exception from one listener ends that walk and reaches the caller.
 */
package com.aldenor.android.bach.playing.service

import com.aldenor.android.bach.common.datalog.datalogevents.play.AudioEventData
import com.aldenor.android.db.Track
import com.ss.ttvideoengine.f.a

/**
 * This composite class allows the player listener to be consumed by more than 1 subscriber. Inject all the listeners
 * you want to notify into the constructor.
 */
open class CompositePlayerListener(private val listeners: List<PlayerListener>?) : DefaultPlayerListener() {
    override fun onPlaybackStateChanged(enginePlayerEnum: EnginePlayerEnum, state: Int, playingListType: PlayingListTypeEnum, playingListId: String, errMsg: String) {
        // The list is read on each call through the safe call, so the subscribers that get this
        // event are whatever the list holds at that moment; with a null list the call returns at
        // once.
        listeners?.forEach { it.onPlaybackStateChanged(enginePlayerEnum, state, playingListType, playingListId, errMsg) }
    }

    override fun onEngineEvent(enginePlayerEnum: EnginePlayerEnum, error: a) {
        listeners?.forEach { it.onEngineEvent(enginePlayerEnum, error) }
    }

    override fun onPlayerError(enginePlayerEnum: EnginePlayerEnum, lyric: String) {
        listeners?.forEach { it.onPlayerError(enginePlayerEnum, lyric) }
    }

    override fun onLoadingChanged(loading: Boolean) {
        listeners?.forEach { it.onLoadingChanged(loading) }
    }

    override fun onMuteChanged(muted: Boolean) {
        listeners?.forEach { it.onMuteChanged(muted) }
    }

    override fun onPlayListChanged() {
        listeners?.forEach { it.onPlayListChanged() }
    }

    override fun onTrackEnd(enginePlayerEnum: EnginePlayerEnum, track: Track) {
        listeners?.forEach { it.onTrackEnd(enginePlayerEnum, track) }
    }

    override fun onTrackCompleted(enginePlayerEnum: EnginePlayerEnum, track: Track) {
        listeners?.forEach { it.onTrackCompleted(enginePlayerEnum, track) }
    }

    override fun onTrackError(enginePlayerEnum: EnginePlayerEnum, track: Track) {
        listeners?.forEach { it.onTrackError(enginePlayerEnum, track) }
    }

    /**
     * The progress value is forwarded exactly as received, with no clamping or conversion, so each
     * listener sees what the caller passed.
     */
    override fun onTrackBuffering(enginePlayerEnum: EnginePlayerEnum, track: Track, progress: Int) {
        listeners?.forEach { it.onTrackBuffering(enginePlayerEnum, track, progress) }
    }

    override fun onTrackProgress(enginePlayerEnum: EnginePlayerEnum, track: Track, progress: Int) {
        listeners?.forEach { it.onTrackProgress(enginePlayerEnum, track, progress) }
    }

    override fun onTrackPrepared(enginePlayerEnum: EnginePlayerEnum, track: Track) {
        listeners?.forEach { it.onTrackPrepared(enginePlayerEnum, track) }
    }

    override fun onTrackStart(enginePlayerEnum: EnginePlayerEnum, track: Track) {
        listeners?.forEach { it.onTrackStart(enginePlayerEnum, track) }
    }

    override fun onTrackIndexChanged(enginePlayerEnum: EnginePlayerEnum, index: Int, track: Track) {
        listeners?.forEach { it.onTrackIndexChanged(enginePlayerEnum, index, track) }
    }

    /**
     * DefaultPlayerListener does not override onTrackRemoved, yet this class does, so removals are
     * forwarded just like the other callbacks.
     */
    override fun onTrackRemoved(track: Track) {
        listeners?.forEach { it.onTrackRemoved(track) }
    }

    override fun onTrackSeek(enginePlayerEnum: EnginePlayerEnum, track: Track) {
        listeners?.forEach { it.onTrackSeek(enginePlayerEnum, track) }
    }

    override fun onTrackChanged(enginePlayerEnum: EnginePlayerEnum, track: Track, playingListType: PlayingListTypeEnum, playingListId: String) {
        listeners?.forEach { it.onTrackChanged(enginePlayerEnum, track, playingListType, playingListId) }
    }

    override fun onPlayEvent(enginePlayerEnum: EnginePlayerEnum, audioEventData: AudioEventData) {
        listeners?.forEach { it.onPlayEvent(enginePlayerEnum, audioEventData) }
    }

    override fun onPauseEvent(enginePlayerEnum: EnginePlayerEnum, audioEventData: AudioEventData) {
        listeners?.forEach { it.onPauseEvent(enginePlayerEnum, audioEventData) }
    }

    override fun onPlayerSwitch(enginePlayerEnum: EnginePlayerEnum) {
        listeners?.forEach { it.onPlayerSwitch(enginePlayerEnum) }
    }

    /**
     * Like onTrackRemoved, onPlayerPause has no body in DefaultPlayerListener but is forwarded
     * here.
     */
    override fun onPlayerPause(enginePlayerEnum: EnginePlayerEnum) {
        listeners?.forEach { it.onPlayerPause(enginePlayerEnum) }
    }

    /**
     * The last subscriber in the list is the last to hear of a stop, which counts if one listener
     * reads state that an earlier one updates.
     */
    override fun onPlayerStop(enginePlayerEnum: EnginePlayerEnum) {
        listeners?.forEach { it.onPlayerStop(enginePlayerEnum) }
    }
}
