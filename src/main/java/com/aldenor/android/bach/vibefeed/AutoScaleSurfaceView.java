/*
 * A TextureView whose measured size comes from fit: setting the video size or the optional height
 * cap triggers a relayout, and onMeasure replaces the default size with the fitted one. fit is
 * shared with the poster view, so both end up the same size.
 */
package com.aldenor.android.bach.vibefeed;

import android.content.Context;
import android.util.AttributeSet;
import android.view.TextureView;

/**
 * The feed item's video surface: keeps the video's aspect ratio at the full width, and shrinks to
 * fit when that would be taller than the height available to it.
 */
public class AutoScaleSurfaceView extends TextureView {
    private int mAvailableHeight;
    private int videoWidth;
    private int videoHeight;

    public AutoScaleSurfaceView(Context context) {
        super(context);
    }

    public AutoScaleSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setMAvailableHeight(int height) {
        mAvailableHeight = height;
        requestLayout();
    }

    public int getMAvailableHeight() {
        return mAvailableHeight;
    }

    public void setVideoSize(int width, int height) {
        videoWidth = width;
        videoHeight = height;
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // A null result, from an unknown video size or a zero measured width, keeps the size super
        // measured.
        int[] size = fit(getMeasuredWidth(), videoWidth, videoHeight, mAvailableHeight);
        if (size != null) {
            setMeasuredDimension(size[0], size[1]);
        }
    }

    /**
     * The size showing content of contentWidth x contentHeight at width, no taller than
     * availableHeight (when set); null when the content size is unknown.
     */
    static int[] fit(int width, int contentWidth, int contentHeight, int availableHeight) {
        if (contentWidth <= 0 || contentHeight <= 0 || width <= 0) {
            return null;
        }
        // The long cast keeps width times content height from overflowing int before the division.
        // For example, width 1080 with 1920x1080 content gives 1080*1080/1920 = 607 after
        // truncation.
        int height = (int) ((long) width * contentHeight / contentWidth);
        if (availableHeight > 0 && height > availableHeight) {
            // Over the cap, height becomes the cap and width shrinks by the same ratio. For
            // example, 1080x1920 content at width 1080 would be 1920 tall; with 1500 available it
            // becomes 843x1500.
            width = (int) ((long) availableHeight * contentWidth / contentHeight);
            height = availableHeight;
        }
        return new int[]{width, height};
    }
}
