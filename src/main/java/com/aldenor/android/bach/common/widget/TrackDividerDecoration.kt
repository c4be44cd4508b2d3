/*
 * Reserves a strip above every row except the first and paints it. getItemOffsets and onDraw both
 * use adapter position > 0 as the test, so the painted strip always falls exactly in the gap that
 * was opened.
 */
package com.aldenor.android.bach.common.widget

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.support.v7.widget.RecyclerView
import android.view.View
import com.aldenor.android.common.AppContextHolder

/** The thin line between the rows of a track list (none above the first row). */
class TrackDividerDecoration : RecyclerView.ItemDecoration() {
    /**
     * Half a density-independent pixel, never below 1 px: density 3.0 gives 1.5, truncated to 1,
     * and density 1.0 gives 0, raised to 1.
     */
    private val height = Math.max(1, (0.5f * AppContextHolder.getApp().resources.displayMetrics.density).toInt())
    private val paint = Paint().apply { color = 0x1AFFFFFF }

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        // Position 0 gets no gap, and neither does a view without an adapter position
        // (RecyclerView reports -1 for it).
        outRect.top = if (parent.getChildAdapterPosition(view) > 0) height else 0
    }

    override fun onDraw(c: Canvas, parent: RecyclerView, state: RecyclerView.State) {
        for (i in 0 until parent.childCount) {
            val child = parent.getChildAt(i)
            if (parent.getChildAdapterPosition(child) > 0) {
                // Fills from child.top - height to child.top, which is the space getItemOffsets
                // opened. It uses the child's layout bounds and ignores any translation.
                c.drawRect(child.left.toFloat(), (child.top - height).toFloat(), child.right.toFloat(), child.top.toFloat(), paint)
            }
        }
    }
}
