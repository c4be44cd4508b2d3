/*
 * Sets the offsets that RecyclerView places around each grid cell, so that neighbouring cells are
 * separated by a fixed horizontal and vertical spacing in GridLayoutManager and
 * StaggeredGridLayoutManager layouts. getItemOffsets finds the item's column from its adapter
 * position. It then splits the spacing across the span so every cell in a row loses the same width
 * while the gaps between cells add up to the full spacing. Flags set before layout choose whether
 * a leading header item is skipped and whether the layout is mirrored for RTL. In the non-RTL
 * branches they also choose whether the outer top and bottom edges get spacing. getSpanCount,
 * getOrientation and isLastRow read the layout manager again on every call.
 */
package com.aldenor.android.bach.feed.widget;

import android.graphics.Rect;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.View;

public class GridSpacingItemDecoration extends RecyclerView.ItemDecoration {
    private boolean hasHeader = false;
    private int horizontalSpacing;
    private boolean includeBottom = false;
    private boolean includeTop = false;
    private boolean isRtl;
    private int verticalSpacing;

    public GridSpacingItemDecoration(int spacing) {
        setSpacing(spacing);
    }

    public GridSpacingItemDecoration(int horizontalSpacing, int verticalSpacing) {
        this.horizontalSpacing = horizontalSpacing;
        this.verticalSpacing = verticalSpacing;
    }

    public void setSpacing(int spacing) {
        this.verticalSpacing = spacing;
        this.horizontalSpacing = spacing;
    }

    public void setHeaderEnabled(boolean hasHeader) {
        this.hasHeader = hasHeader;
    }

    public void setRtl(boolean rtl) {
        this.isRtl = rtl;
    }

    public void setIncludeTop(boolean includeTop) {
        this.includeTop = includeTop;
    }

    public void setIncludeBottom(boolean includeBottom) {
        this.includeBottom = includeBottom;
    }

    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int position = parent.getChildAdapterPosition(view);
        // With a header, position 0 keeps whatever offsets outRect already holds, and later
        // positions shift down by one so the first grid item lands in column 0.
        if (this.hasHeader) {
            if (position == 0) {
                return;
            }
            position--;
        }
        int column = position % getSpanCount(parent);
        // Orientation 1 is RecyclerView's vertical orientation, where the span runs across and
        // spacing is split horizontally; otherwise the same arithmetic is applied to top and
        // bottom.
        if (getOrientation(parent) == 1) {
            if (this.isRtl) {
                // Mirrored split: with spacing 30 and 3 spans, columns 0, 1 and 2 get left/right
                // of 30/10, 20/20 and 10/30, so outer edges and inner gaps are all 30. This branch
                // adds top spacing on the first row and bottom spacing on every row without
                // consulting includeTop or includeBottom.
                outRect.left = this.horizontalSpacing - ((this.horizontalSpacing * column) / getSpanCount(parent));
                outRect.right = ((column + 1) * this.horizontalSpacing) / getSpanCount(parent);
                if (position < getSpanCount(parent)) {
                    outRect.top = this.verticalSpacing;
                }
                outRect.bottom = this.verticalSpacing;
            } else {
                // With spacing 30 and 3 spans, columns 0, 1 and 2 get left/right of 0/20, 10/10
                // and 20/0, so each cell loses 20, outer edges get none and each inner gap is
                // 20+10 or 10+20, which is 30.
                outRect.left = (this.horizontalSpacing * column) / getSpanCount(parent);
                outRect.right = this.horizontalSpacing - (((column + 1) * this.horizontalSpacing) / getSpanCount(parent));
                if (this.includeTop && position < getSpanCount(parent)) {
                    outRect.top = this.verticalSpacing;
                }
                if (this.includeBottom && isLastRow(parent, position, getSpanCount(parent), parent.getAdapter().getItemCount())) {
                    outRect.bottom = this.verticalSpacing;
                }
                // Rows after the first get top spacing, which forms the gap between rows;
                // includeTop only controls the first row.
                if (position >= getSpanCount(parent)) {
                    outRect.top = this.verticalSpacing;
                }
            }
        } else if (this.isRtl) {
            outRect.top = this.verticalSpacing - ((this.verticalSpacing * column) / getSpanCount(parent));
            outRect.bottom = ((column + 1) * this.verticalSpacing) / getSpanCount(parent);
            if (position < getSpanCount(parent)) {
                outRect.left = this.horizontalSpacing;
            }
            outRect.right = this.horizontalSpacing;
        } else {
            // Horizontal orientation: the span runs top to bottom, so the per-column split moves
            // to top and bottom and the row spacing moves to left and right.
            outRect.top = (this.verticalSpacing * column) / getSpanCount(parent);
            outRect.bottom = this.verticalSpacing - (((column + 1) * this.verticalSpacing) / getSpanCount(parent));
            if (this.includeTop && position < getSpanCount(parent)) {
                outRect.left = this.horizontalSpacing;
            }
            if (this.includeBottom && isLastRow(parent, position, getSpanCount(parent), parent.getAdapter().getItemCount())) {
                outRect.right = this.horizontalSpacing;
            }
            if (position >= getSpanCount(parent)) {
                outRect.left = this.horizontalSpacing;
            }
        }
    }

    private int getSpanCount(RecyclerView parent) {
        RecyclerView.LayoutManager layoutManager = parent.getLayoutManager();
        if (layoutManager instanceof GridLayoutManager) {
            return ((GridLayoutManager) layoutManager).getSpanCount();
        }
        if (layoutManager instanceof StaggeredGridLayoutManager) {
            return ((StaggeredGridLayoutManager) layoutManager).getSpanCount();
        }
        return -1;
    }

    private int getOrientation(RecyclerView parent) {
        RecyclerView.LayoutManager layoutManager = parent.getLayoutManager();
        if (layoutManager instanceof GridLayoutManager) {
            return ((GridLayoutManager) layoutManager).getOrientation();
        }
        if (layoutManager instanceof StaggeredGridLayoutManager) {
            return ((StaggeredGridLayoutManager) layoutManager).getOrientation();
        }
        // Defaults to vertical when the layout manager is neither grid type.
        return 1;
    }

    private boolean isLastRow(RecyclerView recyclerView, int spanIndex, int spanCount, int itemCount) {
        RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
        if (layoutManager instanceof GridLayoutManager) {
            // a full last row counts as spanCount items
            int lastRowCount = itemCount % spanCount;
            // With 7 items and 3 spans the last row holds 1 item, so positions from 6 count; with
            // 6 items the full row means positions 3 to 5.
            if (spanIndex >= itemCount - (lastRowCount == 0 ? spanCount : lastRowCount)) {
                return true;
            }
        } else if (layoutManager instanceof StaggeredGridLayoutManager) {
            if (((StaggeredGridLayoutManager) layoutManager).getOrientation() == 1) {
                // Vertical staggered grids treat positions at or beyond the largest multiple of
                // spanCount not above itemCount as the last row; for example, 7 items and 3 spans
                // gives position 6.
                if (spanIndex >= itemCount - (itemCount % spanCount)) {
                    return true;
                }
            } else if ((spanIndex + 1) % spanCount == 0) {
                // Horizontal staggered grids flag each position that ends a group of spanCount,
                // for example 2, 5 and 8 for 3 spans.
                return true;
            }
        }
        return false;
    }
}
