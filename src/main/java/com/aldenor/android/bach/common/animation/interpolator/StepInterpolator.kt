/*
 * Turns a continuous animation fraction into a staircase of equal steps.
 */
package com.aldenor.android.bach.common.animation.interpolator

import android.animation.TimeInterpolator

/**
 * Moves in equal jumps instead of continuously: the input is cut into `steps` parts and each part
 * maps to its start (for example 3 steps give 0, 1/3, 2/3, then 1 at the end).
 */
class StepInterpolator(private val steps: Int) : TimeInterpolator {
    override fun getInterpolation(input: Float): Float {
        // Non-positive steps leave the input unchanged; inputs at or past 1 pass through, so the
        // end value is exactly 1.
        if (steps <= 0 || input >= 1f) return input
        // Example: with 4 steps, input 0.6 gives floor(2.4) = 2, so the output is 0.5.
        return Math.floor((input * steps).toDouble()).toFloat() / steps
    }
}
