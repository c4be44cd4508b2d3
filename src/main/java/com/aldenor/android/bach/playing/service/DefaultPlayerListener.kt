/*
 * Gives every PlayerListener callback it overrides an empty body, so a subclass overrides only the
 * callbacks it needs and the rest are quietly ignored. Because it is open and not abstract, it can
 * also be created directly as a listener that reacts to nothing. onTrackRemoved and onPlayerPause
 * are not overridden here, so subclasses inherit whatever body PlayerListener declares for them.
 * CompositePlayerListener extends this class and replaces these empty bodies with forwarding.
 */
package com.aldenor.android.bach.playing.service

import com.aldenor.android.bach.common.datalog.datalogevents.play.AudioEventData
import com.aldenor.android.db.Track
import com.ss.ttvideoengine.f.a

/**
 * Open delegate for partial player callback implementations. This allows the app to implement callbacks for this
 * interface partially. e.g. one may only need 'on track prepared' method.
 */
open class DefaultPlayerListener : PlayerListener {
    override fun onPlaybackStateChanged(
        enginePlayerEnum: EnginePlayerEnum,
        state: Int,
        playingListType: PlayingListTypeEnum,
        playingListId: String,
        errMsg: String
    ) {
    }

    override fun onPlayerError(enginePlayerEnum: EnginePlayerEnum, lyric: String) {
    }

    override fun onLoadingChanged(loading: Boolean) {
    }

    override fun onTrackEnd(enginePlayerEnum: EnginePlayerEnum, track: Track) {
    }

    override fun onPlayerSwitch(enginePlayerEnum: EnginePlayerEnum) {
    }

    override fun onTrackCompleted(enginePlayerEnum: EnginePlayerEnum, track: Track) {
    }

    override fun onTrackError(enginePlayerEnum: EnginePlayerEnum, track: Track) {
    }

    override fun onTrackPrepared(enginePlayerEnum: EnginePlayerEnum, track: Track) {
    }

    override fun onTrackStart(enginePlayerEnum: EnginePlayerEnum, track: Track) {
    }

    override fun onTrackIndexChanged(enginePlayerEnum: EnginePlayerEnum, index: Int, track: Track) {
    }

    override fun onTrackSeek(enginePlayerEnum: EnginePlayerEnum, track: Track) {
    }

    /**
     * The buffering value is named percentBuffered here but progress in CompositePlayerListener; a
     * caller using a named argument must use the name from the type it calls through.
     */
    override fun onTrackBuffering(enginePlayerEnum: EnginePlayerEnum, track: Track, percentBuffered: Int) {
    }

    override fun onPlayerStop(enginePlayerEnum: EnginePlayerEnum) {
    }

    override fun onTrackProgress(enginePlayerEnum: EnginePlayerEnum, track: Track, progress: Int) {
    }

    override fun onPlayEvent(enginePlayerEnum: EnginePlayerEnum, audioEventData: AudioEventData) {
    }

    override fun onPauseEvent(enginePlayerEnum: EnginePlayerEnum, audioEventData: AudioEventData) {
    }

    override fun onTrackChanged(enginePlayerEnum: EnginePlayerEnum, track: Track, playingListType: PlayingListTypeEnum, playingListId: String) {
    }

    override fun onPlayListChanged() {
    }

    override fun onMuteChanged(muted: Boolean) {
    }

    /**
     * With this empty body, an engine event sent to a plain DefaultPlayerListener is dropped; only
     * subclasses that override it react.
     */
    override fun onEngineEvent(enginePlayerEnum: EnginePlayerEnum, error: a) {
    }
}
