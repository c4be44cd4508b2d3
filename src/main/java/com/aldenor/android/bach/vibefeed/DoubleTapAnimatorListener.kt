/*
 * Keeps a Lottie view visible only while its animation runs: shown when the animation starts and
 * set to GONE when it ends, while repeats and cancels change nothing.
 */
package com.aldenor.android.bach.vibefeed

import android.animation.Animator
import android.view.View
import com.airbnb.lottie.LottieAnimationView

class DoubleTapAnimatorListener(private val view: LottieAnimationView) : Animator.AnimatorListener {

    override fun onAnimationRepeat(animation: Animator) {
    }

    override fun onAnimationEnd(animation: Animator) {
        view.visibility = View.GONE
    }

    override fun onAnimationCancel(animation: Animator) {
    }

    override fun onAnimationStart(animation: Animator) {
        view.visibility = View.VISIBLE
    }
}
