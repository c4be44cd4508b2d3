/*
 * Drives a pull-to-refresh header from one inflated layout that holds two Lottie views and a text
 * view. The method taking kernel loads both animations first. After that, pull callbacks scrub the
 * one-shot note animation by the pull fraction. The method taking refreshLayout and heights hides
 * the note and plays the endless loop. The method taking isSuccess stops the loop and leaves the
 * note on its last frame, and state changes swap which of the two views is shown.
 */
package com.aldenor.android.bach.common.widget.refresh

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.airbnb.lottie.LottieAnimationView
import com.aldenor.android.bach.R
import com.scwang.smartrefresh.layout.a.g
import com.scwang.smartrefresh.layout.a.i
import com.scwang.smartrefresh.layout.a.j
import com.scwang.smartrefresh.layout.constant.RefreshState
import com.scwang.smartrefresh.layout.constant.SpinnerStyle

open class CommonRefreshHeader(context: Context, viewGroup: ViewGroup) : g {
    private var rootView: View = LayoutInflater.from(context)
        .inflate(R.layout.common_refresh_header, viewGroup, false)

    /**
     * The non-null assertions throw at construction if the layout lacks any of these ids. The
     * views are public and the class is open, so subclasses and callers can restyle them.
     */
    val loopView: LottieAnimationView = rootView.findViewById<LottieAnimationView>(R.id.ivLoop)!!
    val iconView: LottieAnimationView = rootView.findViewById<LottieAnimationView>(R.id.ivIcon)!!
    val messageView: TextView = rootView.findViewById<TextView>(R.id.tvMessage)!!
    override fun a(refreshLayout: j, isSuccess: Boolean): Int {
        loopView.visibility = View.INVISIBLE
        loopView.cancelAnimation()
        iconView.visibility = View.VISIBLE
        // Progress 1 jumps the note animation to its final frame, so the header ends on the
        // completed icon rather than on the loop.
        iconView.setProgress(1f)
        messageView.visibility = View.INVISIBLE
        return 500L.toInt()
    }

    override fun getView(): View {
        return rootView
    }

    override fun a(refreshLayout: j, oldState: RefreshState, newState: RefreshState) {
        // Branches on the state being left, not the one entered. Leaving LoadFinish restores the
        // icon and pauses the loop, while leaving ReleaseToRefresh swaps over to the loop view.
        when (oldState) {
            RefreshState.LoadFinish -> {
                iconView.visibility = View.VISIBLE
                loopView.visibility = View.INVISIBLE
                loopView.pauseAnimation()
            }
            RefreshState.ReleaseToRefresh -> {
                iconView.visibility = View.INVISIBLE
                loopView.visibility = View.VISIBLE
            }
            else -> {
            }
        }
    }

    companion object {
        const val REFRESH_LOOP_LOTTIE = "common_pull_to_refresh_icon_loop.json"
        const val REFRESH_NOTE_LOTTIE = "common_pull_to_refresh_icon_note.json"
    }

    override fun getSpinnerStyle(): SpinnerStyle {
        return SpinnerStyle.Translate
    }

    override fun a(percent: Float, offset: Int, offsetMax: Int) {
    }

    override fun a(kernel: i, height: Int, maxDragHeight: Int) {
        dragHeight = maxDragHeight
        loopView.setAnimation(REFRESH_LOOP_LOTTIE)
        // A repeat count of -1 makes the loop run without end once played, while the note set up
        // below plays only once.
        loopView.repeatCount = -1
        loopView.pauseAnimation()
        iconView.setAnimation(REFRESH_NOTE_LOTTIE)
        iconView.repeatCount = 0
        iconView.visibility = View.INVISIBLE
    }

    private var dragHeight = 200
    override fun a(
        isDragging: Boolean,
        percent: Float,
        offset: Int,
        footerHeight: Int,
        maxDragHeight: Int
    ) {
        // Below a full pull the icon frame tracks the fraction, so percent 0.4 shows 40% of the
        // note animation. At 1 or beyond, the method returns and the last frame set stays.
        if (percent < 1f) {
            iconView.setProgress(percent)
        } else {
            return
        }
    }

    override fun setPrimaryColors(vararg colors: Int) {
    }

    override fun a(): Boolean {
        return false
    }

    override fun a(refreshLayout: j, height: Int, maxDragHeight: Int) {
        messageView.visibility = View.INVISIBLE
        iconView.visibility = View.INVISIBLE
        loopView.visibility = View.VISIBLE
        loopView.playAnimation()
    }

    override fun b(refreshLayout: j, height: Int, maxDragHeight: Int) {
    }
}
