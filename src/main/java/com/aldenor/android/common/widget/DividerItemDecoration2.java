/*
 * getItemOffsets reserves room below each qualifying row, and onDraw paints the drawable into that
 * room. Both ask hasDivider, so offsets and drawing always agree on which rows get a divider. The
 * filter receives adapter positions, not child indexes.
 */
package com.aldenor.android.common.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * A divider under the rows of a vertical list; with a filter, only under the positions it accepts.
 * The drawable starts as the theme's list divider.
 */
public class DividerItemDecoration2 extends RecyclerView.ItemDecoration {

    public interface DividerFilter {
        boolean shouldDrawDivider(int position);
    }

    private final DividerFilter filter;
    private Drawable drawable;

    public DividerItemDecoration2(Context context) {
        this(context, null);
    }

    public DividerItemDecoration2(Context context, DividerFilter filter) {
        this.filter = filter;
        // A theme without listDivider leaves the drawable null, which turns dividers off entirely
        // until setDrawable supplies one.
        TypedArray a = context.obtainStyledAttributes(new int[]{android.R.attr.listDivider});
        drawable = a.getDrawable(0);
        a.recycle();
    }

    public Drawable getDrawable() {
        return drawable;
    }

    public void setDrawable(Drawable drawable) {
        this.drawable = drawable;
    }

    private boolean hasDivider(View child, RecyclerView parent) {
        int position = parent.getChildAdapterPosition(child);
        // NO_POSITION marks a child with no adapter position, such as one being removed during an
        // animation; such a child gets neither space nor a divider.
        return drawable != null && position != RecyclerView.NO_POSITION
                && (filter == null || filter.shouldDrawDivider(position));
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        if (hasDivider(view, parent)) {
            outRect.set(0, 0, 0, drawable.getIntrinsicHeight());
        } else {
            outRect.set(0, 0, 0, 0);
        }
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        int left = parent.getPaddingLeft();
        int right = parent.getWidth() - parent.getPaddingRight();
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            if (!hasDivider(child, parent)) {
                continue;
            }
            RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
            // The divider starts below the bottom margin, where the inset lies, and follows
            // translationY so it moves with animated rows. With bottom 100, margin 8, translation
            // 0 and intrinsic height 2, it is painted from 108 to 110.
            int top = child.getBottom() + params.bottomMargin + Math.round(child.getTranslationY());
            drawable.setBounds(left, top, right, top + drawable.getIntrinsicHeight());
            drawable.draw(c);
        }
    }
}
