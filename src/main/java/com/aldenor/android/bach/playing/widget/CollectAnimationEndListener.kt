/*
 * Relays the end of a collect-icon animation to the layout's click listener as one
 * onCollectClicked call with the track and ivCollectIcon. CollectClickListener creates one per
 * accepted tap and passes it to updateCollectIcon.
 */
package com.aldenor.android.bach.playing.widget

import android.animation.Animator
import com.aldenor.android.db.Track

internal class CollectAnimationEndListener(
    private val track: Track,
    private val collectListener: CollectClickListener
) : Animator.AnimatorListener {
    private var reported = false

    override fun onAnimationStart(animation: Animator) {
        reported = false
    }

    override fun onAnimationEnd(animation: Animator) {
        // End and cancel can both arrive for one run; the flag keeps the report to a single call.
        if (reported) return
        reported = true
        collectListener.layout.onViewClickedListener?.onCollectClicked(track, collectListener.layout.ivCollectIcon)
    }

    override fun onAnimationCancel(animation: Animator) {
        if (reported) return
        reported = true
        collectListener.layout.onViewClickedListener?.onCollectClicked(track, collectListener.layout.ivCollectIcon)
    }

    override fun onAnimationRepeat(animation: Animator) {
    }
}
