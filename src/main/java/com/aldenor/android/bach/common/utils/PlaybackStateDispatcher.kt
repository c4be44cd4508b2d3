/*
 * Listens for PlayerEvent on the EventBus and turns each play-state change into calls on a
 * PlaybackStateTarget. Events are received only between subscribe (or attach) and unsubscribe, so
 * the owner must pair these calls.
 */
package com.aldenor.android.bach.common.utils

import com.aldenor.android.bach.common.event.PlayerEvent
import com.aldenor.android.bach.playing.service.PlayerController
import com.aldenor.android.common.events.EventBus
import com.ss.android.messagebus.Subscriber

class PlaybackStateDispatcher(private val target: PlaybackStateTarget) {

    /**
     * Playing or paused marks the track if it is shown; otherwise a target that still shows some
     * playing track is told to refresh. Stopped or error matter only for a shown track, and all
     * other states are ignored.
     */
    private fun handlePlaybackState(playerEvent: PlayerEvent) {
        if (playerEvent.playState == PlayerController.PlaybackState.PLAYBACK_STATE_PLAYING ||
                playerEvent.playState == PlayerController.PlaybackState.PLAYBACK_STATE_PAUSED) {
            if (target.isTrackShown(playerEvent.track.trackId)) {
                target.showPlaying(playerEvent.track.trackId)
            } else if (target.hasPlayingTrack()) {
                target.refreshPlayState()
            }
        } else if ((playerEvent.playState == PlayerController.PlaybackState.PLAYBACK_STATE_STOPPED ||
                        playerEvent.playState == PlayerController.PlaybackState.PLAYBACK_STATE_ERROR) &&
                target.isTrackShown(playerEvent.track.trackId)) {
            target.showStopped(playerEvent.track.trackId)
        }

    }

    fun attach() {
        subscribe()
    }

    fun subscribe() {
        EventBus.register(this)
    }

    fun unsubscribe() {
        EventBus.unregister(this)
    }

    /**
     * Found by EventBus.register through this annotation.
     */
    @Subscriber
    private fun onPlayerEvent(playerEvent: PlayerEvent) {
        handlePlaybackState(playerEvent)
    }
}
