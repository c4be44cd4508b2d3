package com.aldenor.android.bach.common.listener

import android.view.MotionEvent
import android.view.View

/**
 * A touch listener that shrinks a view slightly while it is pressed
 * and restores its size on release or cancel.
 * If a target view is given, that view is animated instead of the touched one.
 */
class ScaleTouchListener(private val targetView: View?) : View.OnTouchListener {
    /**
     * Always returns false so the view still gets clicks and other touch handling.
     */
    override fun onTouch(v: View?, event: MotionEvent?): Boolean {
        if (event == null || v == null) return false

        val view = targetView ?: v

        when (event.action) {
            // Shrinks to 95% over 200 ms; release restores the scale with the default duration.
            MotionEvent.ACTION_DOWN -> view.animate().scaleX(0.95f).scaleY(0.95f).setDuration(200).start()
            MotionEvent.ACTION_UP,
            MotionEvent.ACTION_CANCEL
            -> {
                view.animate().scaleX(1f).scaleY(1f).start()
            }
        }

        return false
    }
}
