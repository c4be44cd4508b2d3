/*
 * Judges whether a second press completes a double tap, from the time between the first release
 * and the second press and the distance between the two presses.
 */
package com.aldenor.android.bach.vibefeed

import android.content.Context
import android.view.MotionEvent
import android.view.ViewConfiguration

object DoubleTapDetector {
    val doubleTapTimeout = ViewConfiguration.getDoubleTapTimeout().toLong()

    fun isDoubleTap(
        firstDown: MotionEvent?,
        firstUp: MotionEvent?,
        secondDown: MotionEvent?,
        ctx: Context
    ): Boolean {
        if (null == firstDown || null == firstUp || null == secondDown) {
            return false
        }
        // Event times are uptime milliseconds, so gaps above the system double-tap timeout or
        // below 40 ms are rejected.
        val eventDiff = secondDown.eventTime - firstUp.eventTime
        if (eventDiff > doubleTapTimeout ||
            eventDiff < 40
        ) {
            return false
        }
        val x = firstDown.x.toInt() - secondDown.x.toInt()
        val y = firstDown.y.toInt() - secondDown.y.toInt()

        val doubleTapSlop = ViewConfiguration.get(ctx).scaledDoubleTapSlop
        // Squared distances are compared to avoid a square root: a 3 by 4 pixel offset gives 25,
        // which passes only when the slop is above 5.
        return x * x + y * y < doubleTapSlop * doubleTapSlop
    }
}
