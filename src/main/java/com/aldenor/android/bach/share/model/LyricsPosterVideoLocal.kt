/*
 * Pairs the file paths of a poster video and its cover image.
 */
package com.aldenor.android.bach.share.model

data class LyricsPosterVideoLocal (
    val coverPath: String,
    val videoPath: String
)
