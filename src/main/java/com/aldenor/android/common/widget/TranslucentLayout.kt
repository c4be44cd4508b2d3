/*
 * FrameLayout draws later children on top, so addContentView inserts at index 0, beneath every
 * overlap view, while addOverlapView appends above all of them.
 */
package com.aldenor.android.common.widget

import android.content.Context
import android.view.View
import android.widget.FrameLayout

/**
 * Root of every page drawn under a translucent status bar: the content view at the bottom, overlap
 * views above it, and, with auto padding, a top padding of the status bar's height.
 */
class TranslucentLayout(context: Context) : FrameLayout(context) {

    fun setAutoPadding(autoPadding: Boolean) {
        val res = resources
        // getIdentifier returns 0 when the platform has no such dimen, and then no padding is
        // added; turning auto padding off also resets the top to 0.
        val id = res.getIdentifier("status_bar_height", "dimen", "android")
        val top = if (autoPadding && id > 0) res.getDimensionPixelSize(id) else 0
        setPadding(paddingLeft, top, paddingRight, paddingBottom)
    }

    fun addContentView(view: View) {
        addView(view, 0)
    }

    fun addOverlapView(view: View) {
        addView(view)
    }
}
