/*
 * The view may be null; data and pos identify the row without it.
 */
package com.aldenor.android.common.widget

import android.view.View

/** Told when a row of a track list is tapped: its view, its item and its position. */
interface TrackClickListener<T> {
    fun onItemClick(v: View?, data: T, pos: Int)
}
