/*
 * A ConstraintLayout that lets two optional listeners replace its touch interception and its touch
 * handling. Each listener is set or cleared on its own. A cleared listener restores the default
 * for that step only.
 */
package com.aldenor.android.bach.common.widget

import android.content.Context
import android.support.constraint.ConstraintLayout
import android.util.AttributeSet
import android.view.MotionEvent

/**
 * A ConstraintLayout whose touch interception and handling can be taken over by listeners (the
 * player screens turn drags into seeking with them). Without a listener it behaves as usual.
 */
class InterceptableConstrainLayout @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : ConstraintLayout(context, attrs, defStyleAttr) {

    interface OnInterceptTouchEventListener {
        fun onInterceptTouchEvent(ev: MotionEvent): Boolean
    }

    interface OnTouchEventListener {
        fun onTouchEvent(ev: MotionEvent): Boolean
    }

    private var interceptListener: OnInterceptTouchEventListener? = null
    private var touchListener: OnTouchEventListener? = null

    /**
     * Passing null hands interception back to ConstraintLayout.
     */
    fun setOnInterceptTouchEventListener(listener: OnInterceptTouchEventListener?) {
        interceptListener = listener
    }

    fun setOnTouchEventListener(listener: OnTouchEventListener?) {
        touchListener = listener
    }

    /**
     * When a listener is set, its answer is used and super is never asked. Returning true takes
     * the rest of the gesture from the children and sends the next events to onTouchEvent.
     */
    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean =
        interceptListener?.onInterceptTouchEvent(ev) ?: super.onInterceptTouchEvent(ev)

    /**
     * Returning true from the listener consumes the event. Returning false passes it up to the
     * parent, and ConstraintLayout's own handling is skipped.
     */
    override fun onTouchEvent(event: MotionEvent): Boolean =
        touchListener?.onTouchEvent(event) ?: super.onTouchEvent(event)
}
