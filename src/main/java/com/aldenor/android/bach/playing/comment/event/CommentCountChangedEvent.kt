package com.aldenor.android.bach.playing.comment.event

/** Posted when a track's comment count changes (a comment posted or deleted). */
class CommentCountChangedEvent(val trackId: String, val count: Int)
