/*
 * Declares one read-only index and two notify calls, each carrying a logging event type: an action
 * when playing, an end status when pausing, with an index defaulting to -1.
 */
package com.aldenor.android.bach.vibefeed

import com.aldenor.android.bach.common.datalog.datalogevents.vibe.VideoOverStatus
import com.aldenor.android.bach.common.datalog.datalogevents.vibe.VideoPlayAction

/**
 * What a feed item asks of the list that decides which item plays: play or pause at a position,
 * and the position playing now.
 */
interface VibePlayerManager {
    val currentPlayIndex: Int

    fun notifyPlay(action: VideoPlayAction, playIndex: Int = -1)

    fun notifyPause(status: VideoOverStatus, first: Int = -1)
}
