package com.aldenor.android.bach.playing.service.tracklist

/**
 * Plain in-order playback, using every base behavior with no overrides.
 */
open class SimpleTrackManager : BaseTrackManager()
