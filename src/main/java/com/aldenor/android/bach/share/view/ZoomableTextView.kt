/*
 * A TextView that gets smaller each time it is measured at or above its max height, and that
 * shears the canvas before TextView draws.
 */
package com.aldenor.android.bach.share.view

import android.content.Context
import android.graphics.Canvas
import android.util.AttributeSet
import android.util.TypedValue
import android.widget.TextView

/**
 * TextView that shrinks its text once it reaches its max height and skews the canvas before drawing.
 */
class ZoomableTextView : TextView {
    private var skewX: Float = 0.toFloat()
    private var skewY: Float = 0.toFloat()


    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        init()
    }

    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle) {
        init()
    }

    private fun init() {
    }

    /**
     * Each pass that reaches maxHeight takes mTextSizeStep pixels off the text. setTextSize asks
     * for a new layout, so later passes can shrink it again: 40px becomes 30, then 20, then 10,
     * and stops there because 10 is not greater than the step.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {

        super.onMeasure(widthMeasureSpec, heightMeasureSpec)

        //Judge whether the text needs to be scaled
        if (maxHeight > 0 && this.measuredHeight >= maxHeight && textSize > mTextSizeStep) {
            setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize - mTextSizeStep)
        }
    }

    override fun onDraw(canvas: Canvas) {

        // The skew is applied before super draws, so all text is sheared by skewX and skewY. With
        // both at 0, drawing is unchanged.
        canvas?.skew(skewX, skewY)
        super.onDraw(canvas)
    }

    /**
     * The pixel amount removed per shrink in onMeasure.
     */
    private var mTextSizeStep = 10
    private var mScaleSteps = 2
    private var mMaxTextSize = 50

}
