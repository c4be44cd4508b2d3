/*
 * A RecyclerView whose nested scrolling its page switches on and off.
 */
package com.aldenor.android.bach.common.widget

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.util.AttributeSet

/** A list whose nested scrolling (with the header above it) is switched on and off by its page. */
class NoNestedRecyclerView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : RecyclerView(context, attrs) {
    fun setNestedEnable(enable: Boolean) {
        // When this is false, scrolling the list no longer drives a header that cooperates with
        // it.
        isNestedScrollingEnabled = enable
    }
}
