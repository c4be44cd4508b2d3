/*
 * Decides, for each gesture, whether the pager or its vertically scrolling parent owns the touch.
 * Movement since ACTION_DOWN is summed per axis. On each move, the parent is barred from
 * intercepting while horizontal travel exceeds vertical travel divided by 1.5. Down and up reset
 * the totals, and setScrollingEnabled separately turns off the pager's own paging.
 */
package com.aldenor.android.bach.feed.widget

import android.content.Context
import android.support.v4.view.ViewPager
import android.util.AttributeSet
import android.view.MotionEvent
import kotlin.math.abs

/**
 * Custom view pager for a horizontal scrolling list nested in a vertically scrolling parent.
 */
class DiscoverySubListViewPager : ViewPager {
    var lastX = -1
    var lastY = -1

    var dealtXSum = 0
    var dealtYSum = 0

    private var scrollingEnabled = true

    constructor(context: Context) : this(context, null) {}
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {}

    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        val currX = ev.x.toInt()
        val currY = ev.y.toInt()
        when (ev.action) {
            MotionEvent.ACTION_DOWN -> {
                dealtXSum = 0
                dealtYSum = 0
                lastX = currX
                lastY = currY
                parent.requestDisallowInterceptTouchEvent(false)
            }
            MotionEvent.ACTION_UP -> {
                lastX = -1
                lastY = -1
                dealtXSum = 0
                dealtYSum = 0
                parent.requestDisallowInterceptTouchEvent(false)
            }
            MotionEvent.ACTION_MOVE -> {
                var offsetX = 0
                var offsetY = 0
                offsetX += abs(currX - lastX)
                offsetY += abs(currY - lastY)
                dealtXSum += offsetX
                dealtYSum += offsetY
                // Example: an X total of 20 and a Y total of 27 give 27 / 1.5 = 18, so 20 wins and
                // the parent may not intercept. With Y at 33 the limit is 22, and the parent can
                // take the gesture.
                if (dealtXSum.toDouble() > dealtYSum / 1.5) {
                    parent.requestDisallowInterceptTouchEvent(true)
                } else {
                    parent.requestDisallowInterceptTouchEvent(false)
                }
                lastX = currX
                lastY = currY
            }
        }
        return super.dispatchTouchEvent(ev)
    }

    override fun onTouchEvent(ev: MotionEvent?): Boolean {
        // When disabled, the event is not passed to ViewPager, so it never pages, while
        // dispatchTouchEvent still runs the intercept logic above.
        return scrollingEnabled && super.onTouchEvent(ev)
    }

    override fun onInterceptTouchEvent(ev: MotionEvent?): Boolean {
        return scrollingEnabled && super.onInterceptTouchEvent(ev)
    }

    fun setScrollingEnabled(enabled: Boolean) {
        this.scrollingEnabled = enabled
    }
}
