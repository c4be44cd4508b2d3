/*
 * Callbacks from a feed row to its implementer for dislike, selection, like changes, video play
 * actions and end-of-play statuses. It also has a Boolean query on whether a play action at a
 * given position should start.
 */
package com.aldenor.android.bach.vibefeed

import com.aldenor.android.bach.common.datalog.datalogevents.vibe.VideoOverStatus
import com.aldenor.android.bach.common.datalog.datalogevents.vibe.VideoPlayAction
import com.aldenor.android.db.OwnerVibe

interface VibeItemActionListener {
    fun onVibeDisliked(data: OwnerVibe)
    fun onVibeSelected(vibe: OwnerVibe)
    fun shouldStartPlayAction(action: VideoPlayAction, position: Int): Boolean
    fun onVideoPlayAction(vibe: OwnerVibe, action: VideoPlayAction)
    fun onVideoOverStatusChanged(vibe: OwnerVibe, overStatus: VideoOverStatus)
    fun onLikeChanged(liked: Boolean, vibeId: String)
}
