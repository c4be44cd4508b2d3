/*
 * Sets spacing around each item of an artist page in a RecyclerView. In vertical layouts,
 * full-span items get the full spacing on each side unless their view is tagged to drop it. Other
 * grid items share the spacing so the outer edges and the inner gaps come out equal.
 * applySectionOffsets then adds vertical gaps chosen by the ArtistBlockAdapter view type. It
 * caches album top offsets by position so the item ending a row can copy the offset of the item
 * before it.
 */
package com.aldenor.android.bach.artist.decoration

import android.graphics.Rect
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.StaggeredGridLayoutManager
import android.view.View
import android.widget.LinearLayout
import com.aldenor.android.bach.R
import com.aldenor.android.bach.artist.ArtistBlockType
import com.aldenor.android.bach.artist.adapter.ArtistBlockAdapter
import com.aldenor.android.common.AppContextHolder

class ArtistItemDecoration(private val spacing: Int) :
    RecyclerView.ItemDecoration() {

    /**
     * Top offsets given to album items, keyed by adapter position; entries are only added or
     * overwritten, so a row-end lookup reads whatever the earlier item last received.
     */
    private val topOffsets = HashMap<Int, Int>()

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        val position = parent.getChildAdapterPosition(view)
        val spanCount = getSpanCount2(parent)

        if (getOrientation2(parent) == LinearLayout.VERTICAL) {
            if (isFullSpan(parent, position)) {
                outRect.left = if (isLeftSpaceDisabled(view)) 0 else spacing
                outRect.right = if (isRightSpaceDisabled(view)) 0 else spacing
            } else {
                // With spacing 16 and two spans, the left item gets 16 left and 8 right and the
                // right item gets 8 left and 16 right, so the middle gap is also 16.
                if (isRowStart(parent, position, spanCount)) {
                    outRect.left = spacing
                    outRect.right = spacing / 2
                } else if (isRowEnd(parent, position, spanCount)) {
                    outRect.left = spacing / 2
                    outRect.right = spacing
                } else {
                    // This branch covers middle items and every StaggeredGridLayoutManager item,
                    // since the row checks return false for anything but GridLayoutManager.
                    outRect.left = spacing / 2
                    outRect.right = spacing / 2
                }
            }
        }

        applySectionOffsets(parent, position, outRect, spanCount)
    }

    private fun applySectionOffsets(view: RecyclerView, i: Int, rect: Rect, spanCount: Int) {
        val adapter = view.adapter as? ArtistBlockAdapter ?: return
        val viewType = adapter.getItemViewType(i)

        if (viewType == ArtistBlockType.ALBUM.ordinal) {
            val prevI = i - 1
            val prevVT = adapter.getItemViewType(prevI)
            rect.top = if (prevVT == ArtistBlockType.LONG_TITLE.ordinal) 0 else AppContextHolder.dp2px(20f)
            // Items closing a row reuse the top offset of the previous album item in that row
            if (isRowEnd(view, i, spanCount) && viewType == prevVT) {
                // Example: a row-start album after a LONG_TITLE block gets 0, and the album ending
                // that row follows an album, so it would get 20dp; it copies the 0 instead and
                // both sit level. If nothing was stored for the previous position, the computed
                // value stays.
                topOffsets[prevI]?.let { offset ->
                    rect.top = offset
                }
            }
            // Stored after any reuse, so a later item in the row copies the same value.
            topOffsets[i] = rect.top
        } else if (viewType == ArtistBlockType.ARTISTS.ordinal) {
            rect.bottom = AppContextHolder.dp2px(23f)
        }
    }

    private fun isLeftSpaceDisabled(view: View): Boolean {
        return view.getTag(R.id.artist_item_left_space) == "false"
    }

    private fun isRightSpaceDisabled(view: View): Boolean {
        return view.getTag(R.id.artist_item_right_space) == "false"
    }

    /**
     * The -1 for managers without spans never matters, because the row checks bypass non-grid
     * managers.
     */
    private fun getSpanCount2(view: RecyclerView?): Int {
        return when (val layoutManager = view?.layoutManager) {
            is GridLayoutManager -> layoutManager.spanCount
            is StaggeredGridLayoutManager -> layoutManager.spanCount
            else -> -1
        }
    }

    /**
     * Other layout managers count as vertical, so their items fall to the half-spacing branch.
     */
    private fun getOrientation2(view: RecyclerView?): Int {
        return when (val layoutManager = view?.layoutManager) {
            is GridLayoutManager -> layoutManager.orientation
            is StaggeredGridLayoutManager -> layoutManager.orientation
            else -> LinearLayout.VERTICAL
        }
    }

    private fun isRowEnd(view: RecyclerView?, pos: Int, spanCount: Int): Boolean {
        if (isFullSpan(view, pos)) {
            return false
        }
        return when (val layoutManager = view?.layoutManager) {
            is GridLayoutManager -> {
                isRowEndInGrid(layoutManager, pos, spanCount)
            }
            else -> {
                false
            }
        }
    }

    private fun isFullSpan(view: RecyclerView?, pos: Int): Boolean {
        return when (val layoutManager = view?.layoutManager) {
            is GridLayoutManager -> {
                layoutManager.spanSizeLookup.getSpanSize(pos) == layoutManager.spanCount
            }
            else -> {
                false
            }
        }
    }

    private fun isRowStart(view: RecyclerView?, pos: Int, spanCount: Int): Boolean {
        return when (val layoutManager = view?.layoutManager) {
            is GridLayoutManager -> {
                isRowStartInGrid(layoutManager, pos, spanCount)
            }
            else -> {
                false
            }
        }
    }

    private fun isRowEndInGrid(manager: GridLayoutManager, pos: Int, spanCount: Int): Boolean {
        val spanLookup = manager.spanSizeLookup
        if (spanLookup.getSpanSize(pos) == manager.spanCount) {
            return true
        }
        var spanSize = 0
        for (idx in 0 until pos) {
            spanSize += spanLookup.getSpanSize(idx)
        }
        // This assumes the item takes one span: with spanCount 3 and five earlier single-span
        // items (sum 5), (5+1)%3 is 0, so the item ends its row.
        return (spanSize + 1) % spanCount == 0
    }

    private fun isRowStartInGrid(manager: GridLayoutManager, pos: Int, spanCount: Int): Boolean {
        val spanLookup = manager.spanSizeLookup
        if (spanLookup.getSpanSize(pos) == manager.spanCount) {
            return true
        }
        var spanSize = 0
        for (idx in 0 until pos) {
            spanSize += spanLookup.getSpanSize(idx)
        }
        // A multiple of spanCount means the item begins a row; in a 2-span grid after a full-span
        // header of size 2, position 1 sums to 2 and starts a row.
        return spanSize % spanCount == 0
    }
}
