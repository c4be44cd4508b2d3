/*
 * Makes the layout square by handing one dimension's measure spec to RelativeLayout as both width
 * and height. A styleable boolean, read once in the constructors, picks the side: width when true,
 * which is the default, and height when false.
 */
package com.aldenor.android.bach.share.view

import android.content.Context
import android.util.AttributeSet
import android.widget.RelativeLayout
import com.aldenor.android.bach.R

class SquareRelativeLayout : RelativeLayout {
    private var square = true

    constructor(context: Context) : super(context) {
        readAttributes(null)
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        readAttributes(attrs)
    }

    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle) {
        readAttributes(attrs)
    }

    /**
     * Read attributes
     */
    private fun readAttributes(attrs: AttributeSet?) {
        // Without attributes, such as when the one-argument constructor is used, the width-driven
        // default stays.
        if (attrs == null) {
            return
        }

        val a = context.obtainStyledAttributes(attrs, R.styleable.SquareRelativeLayout)

        // Index 0 is the first entry of the SquareRelativeLayout styleable, and a missing
        // attribute leaves square at true.
        square = a.getBoolean(0, true)

        a.recycle()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        if (square) {
            super.onMeasure(widthMeasureSpec, widthMeasureSpec)
        } else {
            super.onMeasure(heightMeasureSpec, heightMeasureSpec)
        }
    }
}
