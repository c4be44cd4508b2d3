package com.aldenor.android.bach.common.event

import com.aldenor.android.bach.playing.service.EnginePlayerEnum
import com.aldenor.android.bach.playing.service.PlayerController
import com.aldenor.android.db.Track

/**
 * Posted by PlayerController when a track's loading state changes (playable, stalled, fetching its play info...).
 */
data class TrackLoadingEvent(
    val enginePlayer: EnginePlayerEnum,
    val track: Track,
    val loadingState: PlayerController.LoadingState
)
