/*
 * Listens on a tile's done animation and, once it ends, waits one second, fades the holder's
 * doneView from full to zero alpha over one second, then hides it.
 */
package com.aldenor.android.bach.share.lyricsvideo.adapter

import android.animation.Animator
import android.animation.ObjectAnimator
import android.view.View

class DoneAnimationListener(private val viewHolder: LyricsVideoAdapter.VideoViewHolder, private val animate: Boolean) : Animator.AnimatorListener{
    override fun onAnimationRepeat(animation: Animator) {

    }

    override fun onAnimationEnd(animation: Animator) {
        val fadeOutAnimator = ObjectAnimator.ofFloat(viewHolder.doneView, "alpha", 1.0f, 0.0f)
        fadeOutAnimator.duration = 1000
        fadeOutAnimator.addListener(object : Animator.AnimatorListener {
            override fun onAnimationRepeat(animation: Animator) {

            }

            override fun onAnimationEnd(animation: Animator) {
                viewHolder.doneView.visibility = View.INVISIBLE
                // Alpha is restored after hiding because updateHolderStateOf only toggles
                // visibility, so a view left at zero alpha would play its next done animation
                // unseen.
                viewHolder.doneView.alpha = 1.0f
            }

            override fun onAnimationCancel(animation: Animator) {

            }

            override fun onAnimationStart(animation: Animator) {

            }
        })
        fadeOutAnimator.startDelay = 1000
        fadeOutAnimator.start()
    }

    override fun onAnimationCancel(animation: Animator) {
    }

    override fun onAnimationStart(animation: Animator) {

    }
}
