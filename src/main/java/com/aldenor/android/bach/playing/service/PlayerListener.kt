/*
 * Declares the callbacks a player sends to its listeners about loading, mute, track changes,
 * progress, buffering, playback state, errors and play or pause events. Each track-level event
 * names the EnginePlayerEnum it came from. Members with empty default bodies may be left out by
 * implementers, while the rest must be overridden.
 */
package com.aldenor.android.bach.playing.service

import com.aldenor.android.bach.common.datalog.datalogevents.play.AudioEventData
import com.aldenor.android.db.Track
import com.ss.ttvideoengine.f.a as Error

interface PlayerListener {
    fun onLoadingChanged(isLoading: Boolean)
    fun onMuteChanged(isMuted: Boolean)

    fun onTrackChanged(enginePlayerEnum: EnginePlayerEnum, track: Track, listId: PlayingListTypeEnum, listName: String)

    fun onTrackStart(enginePlayerEnum: EnginePlayerEnum, track: Track)
    fun onTrackSeek(enginePlayerEnum: EnginePlayerEnum, track: Track)
    /**
     * Has an empty default body, like the other optional callbacks here, so implementers override
     * it only if they need it.
     */
    fun onTrackProgress(enginePlayerEnum: EnginePlayerEnum, track: Track, progress: Int) {}
    fun onTrackEnd(enginePlayerEnum: EnginePlayerEnum, track: Track)
    fun onTrackPrepared(enginePlayerEnum: EnginePlayerEnum, track: Track)
    fun onTrackCompleted(enginePlayerEnum: EnginePlayerEnum, track: Track)
    fun onTrackSelected(track: Track) {}
    fun onTrackRemoved(track: Track) {}
    fun onTrackError(enginePlayerEnum: EnginePlayerEnum, track: Track)
    fun onTrackBuffering(enginePlayerEnum: EnginePlayerEnum, track: Track, percentBuffered: Int)
    fun onPlayListChanged()


    /**
     * requestId defaults, so a caller may leave it out.
     */
    fun onPlaybackStateChanged(
        enginePlayerEnum: EnginePlayerEnum,
        state: Int,
        playingListType: PlayingListTypeEnum,
        playListId: String,
        requestId: String = ""
    )
    fun onTrackIndexChanged(enginePlayerEnum: EnginePlayerEnum, trackIndex: Int, track: Track)

    /**
     * Errors arrive through two callbacks: a message string here and the engine's own error object
     * in onEngineEvent.
     */
    fun onPlayerError(enginePlayerEnum: EnginePlayerEnum, msg: String)
    fun onEngineEvent(enginePlayerEnum: EnginePlayerEnum, error: Error)
    fun onPlayerStop(enginePlayerEnum: EnginePlayerEnum)
    fun onPlayerPause(enginePlayerEnum: EnginePlayerEnum) {}
    fun onPlayerSwitch(enginePlayerEnum: EnginePlayerEnum) {}

    fun onPlayEvent(enginePlayerEnum: EnginePlayerEnum, audioEventData: AudioEventData)
    fun onPauseEvent(enginePlayerEnum: EnginePlayerEnum, audioEventData: AudioEventData)
}
