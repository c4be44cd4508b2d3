/*
 * Supplies an animation time curve that rises from 0 and swings around 1 with a decaying
 * overshoot.
 */
package com.aldenor.android.bach.vibefeed

import android.animation.TimeInterpolator
import kotlin.math.pow
import kotlin.math.sin

class ElasticInterpolator : TimeInterpolator {
    private val mPeriod: Float = 0.3f * 4 / 3

    /**
     * Exponentially damped sine around 1, giving an elastic overshoot.
     */
    override fun getInterpolation(input: Float): Float {
        // At input 0 the sine argument is -π/2, so the result is 1 × (-1) + 1 = 0. At input 1 the
        // factor 2^-20 is tiny and the result is about 1.
        return (2.0.pow((-20 * input).toDouble()) * sin((input - mPeriod / 10) * (5 * Math.PI) / mPeriod) + 1).toFloat()
    }

}
