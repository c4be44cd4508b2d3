/*
 * Lets the user drag the layout by touch, moving it through translationX and translationY so that
 * its frame stays strictly inside the screen size from display metrics. init records that size
 * and, once posted, the view's on-screen position. ACTION_DOWN stores the starting touch point and
 * translation. ACTION_MOVE then applies each axis only if the moved frame stays in bounds.
 * onMeasure lifts the view when a new height would push its bottom past the screen.
 */
package com.aldenor.android.bach.share.view

import android.content.Context
import android.support.constraint.ConstraintLayout
import android.util.AttributeSet
import android.view.MotionEvent

open class DraggableConstraintLayout : ConstraintLayout {

    companion object

    /**
     * Left and top limits for the on-screen position; nothing here changes them from 0.
     */
    private var minX = 0
    private var minY = 0
    private var screenWidth = 0
    private var screenHeight = 0
    private var downX = 0f
    private var downY = 0f
    private var downTransX = 0f
    private var downTransY = 0f
    /**
     * On-screen position read once after posting, including any translation present at that
     * moment.
     */
    private var screenX = 0
    private var screenY = 0

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        init()
    }

    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle) {
        init()
    }

    private fun init() {
        // Deferred with post so the position is read once the view is on screen rather than in the
        // constructor.
        post {
            val location: IntArray = IntArray(2) { 0 }
            getLocationOnScreen(location)
            screenX = location[0]
            screenY = location[1]
        }

        screenWidth = resources.displayMetrics.widthPixels
        screenHeight = resources.displayMetrics.heightPixels
    }

    override fun onTouchEvent(event: MotionEvent?): Boolean {
        event ?: return super.onTouchEvent(event)

        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                downX = event.rawX
                downY = event.rawY
                downTransX = this.translationX
                downTransY = this.translationY
                // Consuming ACTION_DOWN is what makes the later ACTION_MOVE events of the gesture
                // arrive here.
                return true
            }
            MotionEvent.ACTION_MOVE -> {
                // Raw screen coordinates are used because view-relative ones would shift as the
                // view itself moves.
                val xMove = downTransX + (event.rawX - downX)
                val yMove = downTransY + (event.rawY - downY)
                // Example: screenX 100, width 200, screenWidth 1080 accept only -100 < xMove <
                // 780; a rejected move leaves that axis where it was, without clamping.
                if ((xMove + screenX) > minX && (xMove + screenX + this.measuredWidth) < screenWidth) {
                    this.translationX = xMove
                }
                if ((yMove + screenY) > minY && (yMove + screenY + this.measuredHeight) < screenHeight) {
                    this.translationY = yMove
                }
                return true
            }
        }

        return super.onTouchEvent(event)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        // Example: screenHeight 2000, screenY 1500, height 600 and translationY 0 give 2100 >
        // 2000, so translationY becomes -100.
        if ((translationY + this.measuredHeight + screenY) > screenHeight) {
            translationY = screenHeight - measuredHeight.toFloat() - screenY
        }
    }
}
