package com.aldenor.android.bach.common.events

/** Posted when the collection of tracks changes; the players refresh on it. */
class CollectTrackEvent
