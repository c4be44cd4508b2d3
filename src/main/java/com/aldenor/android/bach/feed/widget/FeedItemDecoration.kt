/*
 * Computes left, right and top spacing for each item of a vertical grid feed. Full span items take
 * full spacing on each side unless a tag turns a side off. An item starting a row gets full left
 * and half right spacing, the row's last item the reverse, and any other item half on both sides.
 * Top spacing applies only with DiscoveryFeedAdapter, follows the previous item's view type, and
 * uses a per-position cache so a row shares one top offset.
 */
package com.aldenor.android.bach.feed.widget

import android.graphics.Rect
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.OrientationHelper
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.StaggeredGridLayoutManager
import android.view.View
import com.aldenor.android.bach.R
import com.aldenor.android.bach.feed.FeedItemType
import com.aldenor.android.bach.feed.adapter.DiscoveryFeedAdapter
import com.aldenor.android.common.AppContextHolder

/**
 * Spacing for feed items in a vertical list or grid.
 * Full span items get the spacing on both sides unless disabled by view tags,
 * grid columns share half of the spacing between them.
 * Horizontal is not supported now
 */
class FeedItemDecoration(private val spacing: Int) : RecyclerView.ItemDecoration() {

    /**
     * Top offset last computed for each adapter position, read back by the next item when it ends
     * a row of the same view type.
     */
    private val topOffsetByPosition = HashMap<Int, Int>()

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        val position = parent.getChildAdapterPosition(view)
        val spanCount = getSpanCount(parent)
        val orientation = getLayoutOrientation(parent)

        // We only support Vertical orientation right now.
        if (orientation != OrientationHelper.VERTICAL) {
            return
        }

        if (isFullSpan(parent, position)) {
            outRect.left = if (isLeftSpaceDisabled(view)) 0 else spacing
            outRect.right = if (isRightSpaceDisabled(view)) 0 else spacing
        } else if (isRightColumn(parent, position, spanCount)) {
            outRect.left = spacing
            outRect.right = spacing / 2
        } else if (isLeftColumn(parent, position, spanCount)) {
            outRect.left = spacing / 2
            outRect.right = spacing
        } else {
            outRect.left = spacing / 2
            outRect.right = spacing / 2
        }

        applyTopOffset(parent, position, outRect, spanCount)
    }

    private fun applyTopOffset(view: RecyclerView, position: Int, rect: Rect, spanCount: Int) {
        val adapter = view.adapter
        if (adapter !is DiscoveryFeedAdapter) {
            return
        }
        val currentType = adapter.getItemViewType(position)
        // Position 0, NO_POSITION (-1) and title items keep the top value already in outRect.
        if (position <= 0 || currentType == FeedItemType.TITLE.ordinal) {
            return
        }
        val previousPosition = position - 1
        val previousType = adapter.getItemViewType(previousPosition)

        rect.top = when {
            previousType == FeedItemType.TITLE.ordinal -> AppContextHolder.dp2px(20F)
            previousType == currentType -> AppContextHolder.dp2px(30F)
            else -> AppContextHolder.dp2px(50F)
        }

        // The item ending a row copies the top of the item before it when both share a type, so
        // the row lines up. After a title, position 1 gets 20 dp, and position 2 would get 30 dp
        // but takes 20 dp instead.
        if (isLeftColumn(view, position, spanCount)
            && currentType == previousType
            && topOffsetByPosition[previousPosition] != null) {
            rect.top = topOffsetByPosition[previousPosition]!!
        }
        topOffsetByPosition[position] = rect.top
    }

    private fun isLeftSpaceDisabled(view: View): Boolean {
        // Only the exact string "false" disables the side; no tag or any other value keeps the
        // spacing.
        return view.getTag(R.id.discovery_item_left_space) == "false"
    }

    private fun isRightSpaceDisabled(view: View): Boolean {
        return view.getTag(R.id.discovery_item_right_space) == "false"
    }

    private fun getSpanCount(view: RecyclerView): Int {
        var layoutManager = view.layoutManager
        // Returns -1 for other layout managers; this value never reaches a modulo, because the
        // column checks return false for non-grid managers first.
        return when (layoutManager) {
            is GridLayoutManager -> layoutManager.spanCount
            is StaggeredGridLayoutManager -> layoutManager.spanCount
            else -> -1
        }
    }

    private fun getLayoutOrientation(view: RecyclerView): Int {
        var layoutManager = view.layoutManager
        return when (layoutManager) {
            is GridLayoutManager -> layoutManager.orientation
            is StaggeredGridLayoutManager -> layoutManager.orientation
            else -> OrientationHelper.VERTICAL
        }
    }

    /**
     * True when the item ends a row, as computed by isRightColumnInGrid; full span items are
     * excluded first.
     */
    private fun isLeftColumn(view: RecyclerView, index: Int, spanCount: Int): Boolean {
        if (isFullSpan(view, index)) {
            return false
        }
        var layoutManager = view.layoutManager
        return when (layoutManager) {
            is GridLayoutManager -> isRightColumnInGrid(layoutManager, index, spanCount)
            else -> false
        }
    }

    private fun isFullSpan(view: RecyclerView, index: Int): Boolean {
        val layoutManager = view.layoutManager
        return when (layoutManager) {
            is GridLayoutManager -> (layoutManager.spanSizeLookup.getSpanSize(index) == layoutManager.spanCount)
            else -> false
        }
    }

    /**
     * True when the item starts a row, as computed by isLeftColumnInGrid; only a GridLayoutManager
     * qualifies.
     */
    private fun isRightColumn(view: RecyclerView, index: Int, spanCount: Int): Boolean {
        var layoutManager = view.layoutManager
        return when (layoutManager) {
            is GridLayoutManager -> isLeftColumnInGrid(layoutManager, index, spanCount)
            else -> false
        }
    }

    private fun isLeftColumnInGrid(layoutManager: GridLayoutManager, index: Int, spanCount: Int): Boolean {
        val spanSizeLookup = layoutManager.spanSizeLookup
        // Is full span
        if (spanSizeLookup.getSpanSize(index) == layoutManager.spanCount) {
            return true
        }
        var itemsBeforeCurrent = 0
        // Sums the span sizes of every earlier position on each call, so cost grows with the
        // position. The modulo assumes earlier rows are filled without gaps.
        for (i in 0 until index) {
            val spanSize = spanSizeLookup.getSpanSize(i)
            itemsBeforeCurrent += spanSize
        }
        return itemsBeforeCurrent % spanCount == 0
    }

    private fun isRightColumnInGrid(layoutManager: GridLayoutManager, index: Int, spanCount: Int): Boolean {
        val spanSizeLookup = layoutManager.spanSizeLookup
        // Is full span
        if (spanSizeLookup.getSpanSize(index) == layoutManager.spanCount) {
            return true
        }
        var itemsBeforeCurrent = 0
        for (i in 0 until index) {
            val spanSize = spanSizeLookup.getSpanSize(i)
            itemsBeforeCurrent += spanSize
        }
        return (itemsBeforeCurrent + 1) % spanCount == 0
    }
}
