/*
 * Maps animation time to a value that rises past 1 and swings around it with shrinking swings. The
 * swings are damped by 2^(-10t), and factor is the length of one swing period in input units.
 */
package com.aldenor.android.bach.common.utils

import android.view.animation.Interpolator

/**
 * Springs past full size and settles back; factor sets the width of each swing.
 */
class ScaleInterpolator(private val factor: Float = 0.4f) : Interpolator {
    /**
     * At input 0 the sine term is sin(-π/2) = -1, so the value starts at 0. At input 1, 2^-10 is
     * about 0.001, so the value ends within about 0.001 of 1.
     */
    override fun getInterpolation(input: Float): Float =
        (Math.pow(2.0, -10.0 * input) * Math.sin((input - factor / 4) * (2 * Math.PI) / factor) + 1).toFloat()
}
