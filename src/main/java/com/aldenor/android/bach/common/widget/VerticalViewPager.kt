/*
 * Turns horizontal paging into vertical paging. The page transformer cancels each page's
 * horizontal slide and moves the page vertically instead. Touch coordinates are swapped between
 * the axes and scaled to the view size, so a vertical drag reaches the pager as a horizontal one.
 */
package com.aldenor.android.bach.common.widget

import android.content.Context
import android.support.v4.view.ViewPager
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View

/**
 * A ViewPager paging up and down: pages are laid out along the vertical axis by a transformer and
 * touch events have their axes swapped before the pager sees them.
 */
class VerticalViewPager @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    ViewPager(context, attrs) {

    init {
        // True reverses the drawing order, so later pages are drawn first.
        setPageTransformer(true, VerticalTransformer())
        overScrollMode = View.OVER_SCROLL_NEVER
    }

    private class VerticalTransformer : ViewPager.PageTransformer {
        override fun transformPage(page: View, position: Float) {
            if (position < -1 || position > 1) {
                // Pages more than one page away from the current one are hidden.
                page.alpha = 0f
            } else {
                page.alpha = 1f
                // The pager shifts a page at position p by p widths horizontally. Adding -p widths
                // cancels that shift, and p heights places the page above or below instead.
                // Position 1, the next page, sits one full height below.
                page.translationX = page.width * -position
                page.translationY = page.height * position
            }
        }
    }

    /**
     * Maps the point proportionally: x becomes y / height * width and y becomes x / width *
     * height. On a 1000 x 2000 view, a touch at (250, 1000) becomes (500, 500). The event is
     * changed in place and then returned.
     */
    private fun swapXY(ev: MotionEvent): MotionEvent {
        val width = width.toFloat()
        val height = height.toFloat()
        // Before layout the size is zero, so the event is left unchanged rather than divided by
        // zero.
        if (width > 0 && height > 0) {
            ev.setLocation(ev.y / height * width, ev.x / width * height)
        }
        return ev
    }

    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        val intercepted = super.onInterceptTouchEvent(swapXY(ev))
        // The same event object continues on after the intercept check. Swapping a second time
        // restores the original coordinates exactly: (500, 500) maps back to (250, 1000).
        swapXY(ev)
        return intercepted
    }

    /**
     * Unlike onInterceptTouchEvent, this leaves the event in its swapped form.
     */
    override fun onTouchEvent(ev: MotionEvent): Boolean = super.onTouchEvent(swapXY(ev))
}
