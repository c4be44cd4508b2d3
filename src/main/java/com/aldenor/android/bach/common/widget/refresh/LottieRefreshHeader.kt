/*
 * Drives a refresh header with a single Lottie view that switches between a one-shot note
 * animation, scrubbed by the pull fraction, and an endless loop played while refreshing. It
 * records the latest state so that pull callbacks are ignored during Loading. It forwards pull
 * changes to an optional PullListener while enabled. The method taking isSuccess swaps back to the
 * note and re-enables the listener after LOTTIE_DELAY milliseconds.
 */
package com.aldenor.android.bach.common.widget.refresh

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.airbnb.lottie.LottieAnimationView
import com.aldenor.android.bach.R
import com.scwang.smartrefresh.layout.a.g
import com.scwang.smartrefresh.layout.a.i
import com.scwang.smartrefresh.layout.a.j
import com.scwang.smartrefresh.layout.constant.RefreshState
import com.scwang.smartrefresh.layout.constant.SpinnerStyle

class LottieRefreshHeader(
    private val context: Context,
    viewGroup: ViewGroup,
    private val listener: PullListener?
) : g {

    companion object {
        const val LOTTIE_DELAY = 500L
        const val LOOP_LOTTIE = "common_pull_to_refresh_icon_white_loop.json"
        const val NOTE_LOTTIE = "common_pull_to_refresh_icon_white_note.json"
    }

    interface PullListener {
        fun onPullChanged(pulling: Boolean, percent: Float)
    }

    /**
     * Null until the first state change, and read only to skip pull handling while Loading.
     */
    private var state: RefreshState? = null

    private var dragHeight = 150
    private var rootView: View = LayoutInflater.from(context).inflate(R.layout.common_channel_refresh_header, viewGroup, false)
    private val loopView: LottieAnimationView = rootView.findViewById<LottieAnimationView>(R.id.ivLoop)!!
    /**
     * Starts true. In this class only the delayed post in the method taking isSuccess writes it,
     * always back to true, so disabling is left to callers of setListenerEnabled.
     */
    private var listenerEnabled = true

    override fun a(refreshLayout: j, isSuccess: Boolean): Int {
        // The view is hidden and reset to the note first, so the next pull scrubs the note rather
        // than the loop.
        loopView.visibility = View.INVISIBLE
        loopView.setAnimation(NOTE_LOTTIE)
        loopView.loop(false)

        // Re-enable pull callbacks after a short delay
        rootView?.postDelayed(
            {
                setListenerEnabled(true)
            }, LOTTIE_DELAY
        )

        return 100
    }

    override fun a(refreshLayout: j, height: Int, maxDragHeight: Int) {
        loopView.visibility = View.VISIBLE
        loopView.setAnimation(LOOP_LOTTIE)
        loopView.loop(true)
        loopView.playAnimation()
    }

    override fun getView(): View {
        return rootView
    }

    override fun a(refreshLayout: j, oldState: RefreshState, newState: RefreshState) {
        state = newState
        if (oldState == RefreshState.LoadFinish) {
            loopView.setAnimation(NOTE_LOTTIE)
            loopView.loop(false)
        }
    }

    override fun getSpinnerStyle(): SpinnerStyle {
        return SpinnerStyle.FixedFront
    }

    override fun a(percent: Float, offset: Int, offsetMax: Int) {

    }

    override fun a(kernel: i, height: Int, maxDragHeight: Int) {
        dragHeight = maxDragHeight
        loopView.setAnimation(NOTE_LOTTIE)
        loopView.loop(false)
    }

    override fun a(
        isDragging: Boolean,
        percent: Float,
        offset: Int,
        footerHeight: Int,
        maxDragHeight: Int
    ) {
        // While Loading the loop animation is playing, so pull movement must neither overwrite its
        // progress nor notify the listener.
        if (state != null && state == RefreshState.Loading) {
            return
        }

        if (listenerEnabled) {
            listener?.onPullChanged(isDragging, percent)
        }

        if (isDragging) {
            loopView.visibility = View.VISIBLE
        }

        // For example, percent 0.3 shows 30% of the note and percent 0 hides the view. Percent 1.2
        // returns early and leaves the last frame shown.
        if (percent < 1f) {
            loopView.setProgress(percent)

            if (percent <= 0)
                loopView.visibility = View.INVISIBLE
        } else {
            return
        }
    }

    fun setListenerEnabled(enabled: Boolean) {
        listenerEnabled = enabled
    }

    override fun setPrimaryColors(vararg colors: Int) {

    }

    override fun a(): Boolean {
        return false
    }

    override fun b(refreshLayout: j, height: Int, maxDragHeight: Int) {
    }
}
