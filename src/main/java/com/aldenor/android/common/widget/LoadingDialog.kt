/*
 * The content is built in code: a vertical layout with the spinner above a text line that starts
 * as the common_loading string. setLoadingState takes View.VISIBLE, INVISIBLE or GONE, and GONE
 * also frees the line's space.
 */
package com.aldenor.android.common.widget

import android.app.Dialog
import android.content.Context
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import com.aldenor.android.common.R

/**
 * A plain dialog showing a spinner while work is running, with a state line under it.
 */
class LoadingDialog(context: Context) : Dialog(context) {
    private val stateView = TextView(context).apply { setText(R.string.common_loading) }

    init {
        setContentView(LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            addView(ProgressBar(context))
            addView(stateView)
        })
    }

    /** Shows or hides the state line (a View visibility). */
    fun setLoadingState(visibility: Int) {
        stateView.visibility = visibility
    }
}
