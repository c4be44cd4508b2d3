package com.aldenor.android.bach.common.events

/** Posted when the tracks around the current one change (queue edits); pages showing them rebind. */
class PrevNextTrackChangedEvent
