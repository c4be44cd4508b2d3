/*
 * Posts runnables on the main looper under a caller-chosen token so that all pending work for that
 * token can later be dropped at once.
 */
package com.aldenor.android.bach.common.utils

import android.os.Handler
import android.os.Looper
import android.os.SystemClock

object MainThreadHandler : Handler(Looper.getMainLooper()) {
    fun postDelayedWithToken(runnable: Runnable, token: Any, delayMillis: Long) {
        val now = SystemClock.uptimeMillis()
        // postAtTime measures against the uptime clock, so the delay is added to uptimeMillis
        // rather than wall time.
        val time = now + delayMillis
        postAtTime(runnable, token, time)
    }

    fun cancelPending(token: Any) {
        // Removes every callback and message posted with this token.
        removeCallbacksAndMessages(token)
    }
}
