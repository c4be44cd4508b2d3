/*
 * Makes the app bar follow nested scrolling more slowly by scaling scroll distances and fling
 * velocities by getFlingScale. When a drag ends without a fling, it snaps the bar fully open or
 * closed. The flinging flag carries the fact of a fling from onNestedPreFling to the next
 * onStopNestedScroll.
 */
package com.aldenor.android.bach.feed

import android.content.Context
import android.support.design.widget.AppBarLayout
import android.support.design.widget.CoordinatorLayout
import android.util.AttributeSet
import android.view.View

class DiscoveryAppbarBehavior :
    AppBarLayout.Behavior {

    private var flinging = false

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)
    constructor() : super()

    override fun onNestedPreScroll(
        coordinatorLayout: CoordinatorLayout,
        child: AppBarLayout,
        target: View,
        dx: Int,
        dy: Int,
        consumed: IntArray,
        type: Int
    ) {
        // slow down the vertical scroll by the fling scale
        var scrollDy: Int = dy
        // Steps of ±1 pass unchanged. Larger steps are scaled but kept at least one pixel in their
        // original direction: dy 10 gives 3, dy 2 gives 0.6, which truncates to 0 and becomes 1,
        // and dy -3 becomes -1.
        if (Math.abs(dy) > 1) {
            scrollDy = (dy * getFlingScale()).toInt().let { if (it == 0) Integer.signum(dy) else it }
        }

        super.onNestedPreScroll(coordinatorLayout, child, target, dx, scrollDy, consumed, type)
    }

    override fun onNestedPreFling(
        coordinatorLayout: CoordinatorLayout,
        child: AppBarLayout,
        target: View,
        velocityX: Float,
        velocityY: Float
    ): Boolean {
        // remember the fling and slow down its vertical velocity
        flinging = true
        return super.onNestedPreFling(
            coordinatorLayout,
            child,
            target,
            velocityX,
            velocityY * getFlingScale()
        )
    }

    override fun onStopNestedScroll(
        coordinatorLayout: CoordinatorLayout,
        abl: AppBarLayout,
        target: View,
        type: Int
    ) {
        super.onStopNestedScroll(coordinatorLayout, abl, target, type)

        // without a fling, expand or collapse depending on whether the offset passed the middle
        if (!flinging) {
            // Expands when less than half the range is scrolled away. With a range of 200, an
            // offset of -80 expands and -120 collapses.
            abl.setExpanded(Math.abs(topAndBottomOffset) < abl.totalScrollRange / 2)
        }
        // Reset after every stop, so one fling does not suppress snapping on later drags.
        flinging = false
    }

    private fun getFlingScale(): Float {
        return 0.3f
    }
}
