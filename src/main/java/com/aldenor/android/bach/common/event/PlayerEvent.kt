package com.aldenor.android.bach.common.event

import com.aldenor.android.bach.playing.service.EnginePlayerEnum
import com.aldenor.android.bach.playing.service.PlayerController
import com.aldenor.android.bach.playing.service.PlayingListTypeEnum
import com.aldenor.android.db.Track

/**
 * Posted (sticky) by PlayerController when an engine's playback state changes for a track of a playing list.
 */
data class PlayerEvent(
    val enginePlayer: EnginePlayerEnum,
    val track: Track,
    val playState: PlayerController.PlaybackState,
    val playingListType: PlayingListTypeEnum,
    val playingListId: String
)
