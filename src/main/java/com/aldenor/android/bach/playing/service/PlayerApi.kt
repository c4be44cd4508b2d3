/*
 * Declares the playback operations a player provides. Almost every method takes an
 * EnginePlayerEnum, so track lists, position, state, volume and loop mode are queried or changed
 * per engine player rather than globally. getCurrentPlayer supplies the selector that other calls
 * can take. Listeners are attached and detached through the paired add and remove methods.
 */
package com.aldenor.android.bach.playing.service

import com.aldenor.android.bach.common.datalog.datalogevents.play.AudioEventData
import com.aldenor.android.db.Track
import com.aldenor.android.enums.QUALITY

interface PlayerApi {
    fun addPlayerListener(listener: PlayerListener)

    /**
     * autoPlay, list type and list id travel with the tracks; the last two have defaults, so
     * callers may pass only the player, tracks and autoPlay.
     */
    fun setPlayList(
        enginePlayerEnum: EnginePlayerEnum,
        trackList: List<Track>,
        autoPlay: Boolean,
        playingListTypeEnum: PlayingListTypeEnum = PlayingListTypeEnum.Free,
        playingListId: String = ""
    )

    fun playTrack(track: Track)

    fun setQuality(quality: QUALITY)

    fun setAutoPlay(autoPlay: Boolean)

    fun setPlayerVolume(enginePlayerEnum: EnginePlayerEnum, volume: Float)

    fun insertTrack(enginePlayerEnum: EnginePlayerEnum, track: Track)

    fun removeTrack(enginePlayerEnum: EnginePlayerEnum, track: Track)

    fun prepareTrack(enginePlayerEnum: EnginePlayerEnum, t: Track)

    fun stopPlayer(enginePlayerEnum: EnginePlayerEnum)

    fun pausePlayer(enginePlayerEnum: EnginePlayerEnum)

    /**
     * Takes a whole track list rather than a single track and returns an Int.
     */
    fun getTrackIndex(enginePlayerEnum: EnginePlayerEnum, trackList: List<Track>): Int

    /**
     * Per-track lookups such as this one take an explicit Track instead of using the player's
     * current track.
     */
    fun getTrackPosition(enginePlayerEnum: EnginePlayerEnum, t: Track): Int

    fun isPlaying(enginePlayerEnum: EnginePlayerEnum): Boolean

    fun playNext(enginePlayerEnum: EnginePlayerEnum)

    fun playPrevious(enginePlayerEnum: EnginePlayerEnum)

    fun removePlayerListener(listener: PlayerListener)

    fun isPrepared(enginePlayerEnum: EnginePlayerEnum): Boolean

    fun getDuration(enginePlayerEnum: EnginePlayerEnum): Int

    fun getTrackDuration(enginePlayerEnum: EnginePlayerEnum, t: Track): Int

    fun isBuffering(enginePlayerEnum: EnginePlayerEnum): Boolean

    fun isTrackLoaded(enginePlayerEnum: EnginePlayerEnum, t: Track): Boolean

    fun isCurrentTrack(enginePlayerEnum: EnginePlayerEnum, track: Track?): Boolean

    fun isReleased(enginePlayerEnum: EnginePlayerEnum): Boolean

    fun getCurrentPlayer(): EnginePlayerEnum

    fun getCurrentTrack(enginePlayerEnum: EnginePlayerEnum): Track?

    fun getNextTrack(enginePlayerEnum: EnginePlayerEnum): Track?

    /** The track the engine last started, which may lag behind the current track while it loads. */
    fun getPlayingTrack(enginePlayerEnum: EnginePlayerEnum): Track?

    fun getPlayListSize(enginePlayerEnum: EnginePlayerEnum): Int

    fun getPlayIndex(enginePlayerEnum: EnginePlayerEnum): Int

    fun getPlaySpeed(enginePlayerEnum: EnginePlayerEnum): Float

    fun getPlayList(enginePlayerEnum: EnginePlayerEnum): List<Track>

    fun isRepeating(enginePlayerEnum: EnginePlayerEnum): Boolean

    /**
     * Loop modes use the LoopMode type nested in PlayerService; getDefaultLoopMode returns a
     * separate value of the same type.
     */
    fun getLoopMode(enginePlayerEnum: EnginePlayerEnum): PlayerService.LoopMode

    fun getDefaultLoopMode(enginePlayerEnum: EnginePlayerEnum): PlayerService.LoopMode

    fun getPreviousTrack(enginePlayerEnum: EnginePlayerEnum): Track?

    fun getRandomTrack(enginePlayerEnum: EnginePlayerEnum): Track?

    fun getTrackListIndex(enginePlayerEnum: EnginePlayerEnum): Int

    fun getTrackListSize(enginePlayerEnum: EnginePlayerEnum): Int

    /**
     * Takes tracks as strings rather than Track objects, together with a request id and the
     * AudioEventData for the play.
     */
    fun playTracksWithEvent(enginePlayerEnum: EnginePlayerEnum, trackList: List<String>, requestId: String, audioEventData: AudioEventData)

    fun switchPlayer(enginePlayerEnum: EnginePlayerEnum)

    fun resetProgress(enginePlayerEnum: EnginePlayerEnum)

    /**
     * Returns the list type paired with a string for the given player.
     */
    fun getPlayListInfo(enginePlayerEnum: EnginePlayerEnum): Pair<PlayingListTypeEnum, String>
}
