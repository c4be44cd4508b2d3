/*
 * Declares the callback that the player's timers report their remaining milliseconds through.
 */
package com.aldenor.android.bach.playing.progress

/**
 * Progress reports of the player's timers (the sleep timer: the milliseconds left, 0 when none runs).
 */
class PlayerProgress {
    interface ProgressCallback {
        fun onProgress(remaining: Long)
    }
}
