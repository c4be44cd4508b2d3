package com.aldenor.android.common.events

/**
 * A screenshot found in the media store: its file path and pixel size.
 */
data class ScreenshotInfo(val path: String, val width: Int, val height: Int)
