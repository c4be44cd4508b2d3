/*
 * A FrameLayout that holds a centred spinner, hidden at first, beside whatever children its layout
 * adds; startLoading and stopLoading toggle the spinner and clickability together.
 */
package com.aldenor.android.bach.user.widget

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.ProgressBar

/**
 * A confirm button (its label is a child in the layout) that shows a spinner and ignores clicks
 * while its request runs.
 */
class LoadingButton @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    FrameLayout(context, attrs) {

    private val progress = ProgressBar(context).apply { visibility = View.GONE }

    init {
        addView(progress, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER))
    }

    fun startLoading() {
        progress.visibility = View.VISIBLE
        // While non-clickable, the view performs no click from touches until stopLoading is
        // called.
        isClickable = false
    }

    fun stopLoading() {
        progress.visibility = View.GONE
        // Restores clickability even if the view was not clickable before startLoading.
        isClickable = true
    }
}
