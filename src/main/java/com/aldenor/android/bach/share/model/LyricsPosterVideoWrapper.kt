/*
 * Wraps a video object of any type in one untyped field.
 */
package com.aldenor.android.bach.share.model

data class LyricsPosterVideoWrapper (
    val videoInfo: Any
)
