/*
 * Sets its bottom padding from the screen size in display metrics. When the layout spans the full
 * screen height, the space between top and bottom padding is then two thirds of the screen height.
 * configure runs from each constructor after the superclass constructor, so paddingTop already
 * holds any value set through attributes.
 */
package com.aldenor.android.bach.share.view

import android.content.Context
import android.util.AttributeSet
import android.widget.RelativeLayout

class PagerLayout : RelativeLayout {

    companion object {
    }

    private var pagerWidth: Int = 0

    constructor(context: Context) : super(context) {
        configure(context)
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        configure(context)
    }

    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle) {
        configure(context)
    }

    private fun configure(context: Context) {
        val screenHeight = context.resources.displayMetrics.heightPixels
        val screenWidth = context.resources.displayMetrics.widthPixels
        val pagerHeight = screenHeight * 2 / 3
        // Two thirds of the screen width, truncated by integer division.
        pagerWidth = screenWidth * 2 / 3

        // Example: screenHeight 1920 and paddingTop 60 give pagerHeight 1280 and a bottom padding
        // of 1920 - 1280 - 60 = 580.
        val bottom = screenHeight - pagerHeight - paddingTop
        // setPadding is called only when the bottom padding actually changes.
        if (bottom != paddingBottom) {
            this.setPadding(paddingLeft, paddingTop, paddingRight, bottom)
        }
    }
}
