/*
 * Lets the user drag the layout by touch inside a bounding rectangle in screen pixels, by changing
 * translationX and translationY. The rectangle defaults to the screen size from display metrics,
 * and setLayoutBounds can replace it. init records the untranslated on-screen origin after
 * posting, and bounds checks compare the origin plus a translation against the rectangle.
 * ACTION_DOWN stores the starting touch point and translation. ACTION_MOVE applies each axis only
 * when the moved frame stays strictly inside, and subclasses can override the horizontal test.
 * onMeasure keeps the bottom edge above the lower bound after a size change.
 */
package com.aldenor.android.bach.share.view

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.widget.LinearLayout

import com.aldenor.android.common.AppContextHolder
import com.bytedance.common.utility.f

open class DraggableLinearLayout : LinearLayout {

    companion object {
    }

    /**
     * Bounds are screen coordinates; left and top stay 0 until setLayoutBounds is called.
     */
    protected var mDraggableLeft: Int = 0
    protected var mDraggableTop: Int = 0
    protected var mDraggableRight: Int = 0
    protected var mDraggableBottom: Int = 0

    private var mDownRawX = 0f
    private var mDownRawY = 0f
    private var mStartTranslationX = 0f
    private var mStartTranslationY = 0f
    /**
     * mOriginX plus translationX gives the current on-screen left edge; the same holds vertically.
     */
    protected var mOriginX = 0
    protected var mOriginY = 0

    constructor(context: Context) : super(context) {
        init()
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        init()
    }

    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle) {
        init()
    }

    private fun init() {
        // On-screen position without the current translation
        post {
            val location: IntArray = IntArray(2) { 0 }
            getLocationOnScreen(location)
            // Example: a view drawn at x 300 with translationX 40 gives mOriginX 260.
            mOriginX = location[0] - this.translationX.toInt()
            mOriginY = location[1] - this.translationY.toInt()
        }

        mDraggableRight = resources.displayMetrics.widthPixels
        mDraggableBottom = resources.displayMetrics.heightPixels
    }

    override fun onTouchEvent(event: MotionEvent?): Boolean {
        event ?: return super.onTouchEvent(event)

        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                mDownRawX = event.rawX
                mDownRawY = event.rawY
                mStartTranslationX = this.translationX
                mStartTranslationY = this.translationY
                // Consuming ACTION_DOWN is what makes the later ACTION_MOVE events of the gesture
                // arrive here.
                return true
            }
            MotionEvent.ACTION_MOVE -> {
                // Start translation plus finger travel in raw screen coordinates, so the view
                // follows the finger even though it moves under it.
                val newTransX = mStartTranslationX + (event.rawX - mDownRawX)
                val newTransY = mStartTranslationY + (event.rawY - mDownRawY)
                // A rejected move leaves that axis where it was, without clamping to the edge.
                if (isWithinHorizontalBounds(newTransX)) {
                    this.translationX = newTransX
                }
                if ((newTransY + mOriginY > mDraggableTop && newTransY + mOriginY + measuredHeight < mDraggableBottom)) {
                    this.translationY = newTransY
                }
                return true
            }
        }

        return super.onTouchEvent(event)
    }

    /**
     * Comparisons are strict: with mOriginX 0, left 0, width 300 and right 1080, only translations
     * strictly between 0 and 780 pass.
     */
    protected open fun isWithinHorizontalBounds(newTransX: Float) =
        (mOriginX + newTransX > mDraggableLeft && mOriginX + newTransX + measuredWidth < mDraggableRight)

    /**
     * Replaces the drag rectangle and repositions the view: translationX becomes
     * AppContextHolder.dp2px(40f) whatever the bounds are, and translationY puts the top edge on
     * the new top bound.
     */
    fun setLayoutBounds(left: Int, top: Int, right: Int, bottom: Int) {
        mDraggableLeft = left
        mDraggableTop = top
        mDraggableRight = right
        mDraggableBottom = bottom
        f.c("DraggableConstraintLayout", "left: $mDraggableLeft, top: $mDraggableTop, right: $mDraggableRight, bottom: $mDraggableBottom")
        translationX = AppContextHolder.dp2px(40f).toFloat()
        // Example: top 200 and mOriginY 150 give translationY 50; called before the posted origin
        // read, mOriginY is still 0 and translationY equals top.
        translationY = mDraggableTop.toFloat() - mOriginY
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        // Example: bottom bound 1800, mOriginY 1400, height 500 and translationY 0 give 1900 >
        // 1800, so translationY becomes -100.
        if ((translationY + measuredHeight + mOriginY) > mDraggableBottom) {
            translationY = mDraggableBottom - measuredHeight.toFloat() - mOriginY
        }
    }
}
