/*
 * Builds view animations: an endless spin about the view's centre and a scale-up from zero.
 */
package com.aldenor.android.bach.common.utils

import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.view.View
import android.view.animation.Animation
import android.view.animation.LinearInterpolator
import android.view.animation.RotateAnimation

object AnimationHelper {
    fun createRotateAnimation(listener: Animation.AnimationListener? = null,
        duration: Long = 500L
    ): RotateAnimation {
        // The pivot sits at 0.5 of the view's own width and height. A repeatCount of -1 means
        // infinite, and with the linear interpolator the default 500 ms per turn gives a steady
        // 720 degrees per second.
        return RotateAnimation(0f, 360f, Animation.RELATIVE_TO_SELF, .5f,
            Animation.RELATIVE_TO_SELF, .5f
        ).apply {
            repeatCount = -1
            repeatMode = Animation.RESTART
            this.duration = duration
            interpolator = LinearInterpolator()
            listener?.let {
                setAnimationListener(it)
            }
        }
    }

    /**
     * Scales scaleX and scaleY together from 0 to 1 over 1000 ms; pass doStart = false to get the
     * set back unstarted.
     */
    fun createScaleAnimatorSet(view: View, doStart: Boolean = true): AnimatorSet {
        val scaleFac = 1.0f
        val scaleX = ObjectAnimator.ofFloat(view, "scaleX", 0f, scaleFac)
        val scaleY = ObjectAnimator.ofFloat(view, "scaleY", 0f, scaleFac)
        return AnimatorSet().apply {
            playTogether(scaleX, scaleY)
            interpolator = ScaleInterpolator()
            duration = 1000L
            if (doStart)
                start()
        }
    }
}
