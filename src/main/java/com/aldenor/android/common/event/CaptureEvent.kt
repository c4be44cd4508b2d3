package com.aldenor.android.common.event

/**
 * A screen capture, with where it came from.
 */
data class CaptureEvent(val source: String)
