/*
 * Ties a Lottie view's visibility to one animation run: the view is shown on start and set to GONE
 * on end or cancel.
 */
package com.aldenor.android.bach.feed.adapter

import android.animation.Animator
import android.view.View
import com.airbnb.lottie.LottieAnimationView

internal class LottieHideListener(private val view: LottieAnimationView?) : Animator.AnimatorListener {
    override fun onAnimationEnd(animation: Animator) {
        // Removes itself on end or cancel, so later runs of the same view do not notify it; with a
        // null view every callback does nothing.
        view?.removeAnimatorListener(this)
        view?.setVisibility(View.GONE)
    }

    override fun onAnimationRepeat(animation: Animator) {
    }

    override fun onAnimationCancel(animation: Animator) {
        view?.removeAnimatorListener(this)
        view?.setVisibility(View.GONE)
    }

    override fun onAnimationStart(animation: Animator) {
        view?.setVisibility(View.VISIBLE)
    }
}
