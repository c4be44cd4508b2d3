/*
 * Measures like a normal AsyncImageView, then replaces the result with the size
 * AutoScaleSurfaceView.fit computes from the content size and the height cap. Given the same
 * sizes, it measures exactly like the video surface.
 */
package com.aldenor.android.bach.vibefeed;

import android.content.Context;
import android.util.AttributeSet;

import com.aldenor.android.common.widget.image.AsyncImageView;

/**
 * The feed item's poster: sized like the video surface above it (the content's aspect ratio at the
 * full width, no taller than the height available).
 */
public class AutoScaleAsyncImageView extends AsyncImageView {
    private int mAvailableHeight;
    private int contentWidth;
    private int contentHeight;

    public AutoScaleAsyncImageView(Context context) {
        super(context);
    }

    public AutoScaleAsyncImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Zero or less means fit applies no height cap; requestLayout remeasures with the new value.
     */
    public void setMAvailableHeight(int height) {
        mAvailableHeight = height;
        requestLayout();
    }

    public int getMAvailableHeight() {
        return mAvailableHeight;
    }

    public void setContentSize(int width, int height) {
        contentWidth = width;
        contentHeight = height;
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Until setContentSize receives positive values, fit returns null and the size measured by
        // super stands.
        int[] size = AutoScaleSurfaceView.fit(getMeasuredWidth(), contentWidth, contentHeight, mAvailableHeight);
        if (size != null) {
            setMeasuredDimension(size[0], size[1]);
        }
    }
}
