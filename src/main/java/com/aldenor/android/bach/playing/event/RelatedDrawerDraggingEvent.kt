package com.aldenor.android.bach.playing.event

/** Posted while the immersion player's related drawer is being dragged open or shut. */
class RelatedDrawerDraggingEvent
