/*
 * Mirrors the view horizontally by giving it a negative horizontal scale when its resolved layout
 * direction is right-to-left.
 */
package com.aldenor.android.bach.common.widget

import android.content.Context
import android.support.v7.widget.AppCompatImageView
import android.util.AttributeSet
import android.view.View

/** An image view that, once enabled, draws its image mirrored in right-to-left layouts. */
class OppositeImageView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : AppCompatImageView(context, attrs) {

    fun enableOpposite() {
        // The direction is read only when this is called, so the scale is not updated if the
        // direction changes later unless this runs again; a left-to-right layout resets the scale
        // to 1.
        scaleX = if (layoutDirection == View.LAYOUT_DIRECTION_RTL) -1f else 1f
    }
}
