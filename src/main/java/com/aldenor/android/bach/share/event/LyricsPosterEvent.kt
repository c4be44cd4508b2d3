package com.aldenor.android.bach.share.event

/** Posted when a lyrics poster share ends; status 0 means it was shared. */
class LyricsPosterEvent(val status: Int)
