package com.aldenor.android.bach.common.event

import com.aldenor.android.db.Track

/**
 * Posted when the lyric text of a track is loaded (empty when the track has none).
 */
data class LoadLyricEvent(val lyric: String, val track: Track?)
