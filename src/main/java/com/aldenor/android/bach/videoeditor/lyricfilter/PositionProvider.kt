/*
 * A single getter that the lyric filters call on every frame in place of their own clock.
 */
package com.aldenor.android.bach.videoeditor.lyricfilter

/**
 * Where the lyric filters read the playback position (ms from the clip's first sentence).
 */
interface PositionProvider {
    fun getPosition(): Int
}
