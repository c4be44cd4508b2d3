/*
 * A DrawerLayout that, while guideIntercept is true, claims every touch event for itself and
 * consumes it, so neither its children nor the drawer's own handling see the gesture.
 */
package com.aldenor.android.bach.playing

import android.content.Context
import android.support.v4.widget.DrawerLayout
import android.util.AttributeSet
import android.view.MotionEvent

class GuideInterceptDrawerLayout : DrawerLayout {
    var guideIntercept: Boolean = false

    constructor(context: Context) : this(context, null)
    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)
    constructor(context: Context, attrs: AttributeSet?, defStyles: Int) : super(context, attrs, defStyles)

    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        // Returning true here takes the gesture away from child views, so later events of it go to
        // onTouchEvent below.
        if (guideIntercept) {
            return true
        }
        return super.onInterceptTouchEvent(ev)
    }

    override fun onTouchEvent(ev: MotionEvent?): Boolean {
        if (guideIntercept) {
            return true
        }
        return super.onTouchEvent(ev)
    }
}
