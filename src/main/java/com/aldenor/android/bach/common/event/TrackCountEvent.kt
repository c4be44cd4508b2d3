package com.aldenor.android.bach.common.event

import com.aldenor.android.db.Track

/**
 * Posted when a track starts again in a row; count is how many times it repeated.
 */
data class TrackCountEvent(val count: Int, val track: Track)
