/*
 * Shows a tab title that animates its opacity and size whenever its selected state changes. The
 * view's own selection state drives it, so the tab layout only has to call setSelected.
 */
package com.aldenor.android.bach.common.widget

import android.content.Context
import android.support.v7.widget.AppCompatTextView
import android.view.Gravity

/**
 * The title of a tab: selecting it brings the text to full opacity and a larger scale, animated;
 * an unselected tab is dimmed.
 */
class AnimateTabView(context: Context) : AppCompatTextView(context) {
    init {
        gravity = Gravity.CENTER
        // A new title starts dimmed at full size, without animation, until it is first selected.
        alpha = UNSELECTED_ALPHA
    }

    override fun setSelected(selected: Boolean) {
        super.setSelected(selected)
        val scale = if (selected) SELECTED_SCALE else 1f
        // Each call starts a 150 ms animation from the current values, so quick toggles go
        // straight to the new state without jumping.
        animate().alpha(if (selected) 1f else UNSELECTED_ALPHA).scaleX(scale).scaleY(scale).setDuration(150).start()
    }

    private companion object {
        const val UNSELECTED_ALPHA = 0.5f
        const val SELECTED_SCALE = 1.1f
    }
}
