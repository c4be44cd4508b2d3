/*
 * Picks the lyric filter for a numeric style type: 0 centered, 1 stacked, 2 slide and 3 gradient.
 * Any other value throws UnsupportedOperationException.
 */
package com.aldenor.android.bach.videoeditor.lyricfilter

import android.content.Context
import com.aldenor.android.bach.playing.lyrics.Sentence

object LyricsViewFactory {
  fun create(type: Int, context: Context, sentences: List<Sentence>?, scaleRatio: Float): BaseLyricFilter {
    return when (type) {
      0 -> CenteredLyricFilter(context, sentences, scaleRatio, type)
      1 -> StackedLyricFilter(context, sentences, scaleRatio, type)
      2 -> SlideLyricFilter(context, sentences, scaleRatio, type)
      // Needs a non-null list, so null sentences throw here for type 3 only.
      3 -> GradientLyricsView(context, sentences!!, scaleRatio, type)
      else -> {
        throw UnsupportedOperationException()
      }
    }
  }
}
