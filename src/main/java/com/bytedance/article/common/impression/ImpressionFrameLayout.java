/*
 * A FrameLayout that hands its lifecycle to an ImpressionTracker built in each constructor. Window
 * attach and temporary reattach start tracking, detach and temporary detach end it, and window
 * visibility and size changes are forwarded so the tracker can recheck. ImpressionManager binds
 * the item's state through bindImpressionState, and refreshImpression only marks the tracker
 * dirty, so the next detach waits 300 ms before the view counts as hidden.
 */
package com.bytedance.article.common.impression;

import android.content.Context;
import android.support.annotation.NonNull;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

public class ImpressionFrameLayout extends FrameLayout implements ImpressionHost {

    private ImpressionTracker tracker;

    public ImpressionFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initTracker();
    }

    public ImpressionFrameLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initTracker();
    }

    private void initTracker() {
        tracker = new ImpressionTracker(this);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        // The tracker ignores these sizes and rereads the display metrics.
        tracker.updateScreenSize(w, h, oldw, oldh);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        tracker.attach();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        tracker.detach();
    }

    @Override
    public void onStartTemporaryDetach() {
        super.onStartTemporaryDetach();
        // Handled exactly like a full detach, so a temporary detach can end a visible segment.
        tracker.temporaryDetach();
    }

    @Override
    public void onFinishTemporaryDetach() {
        super.onFinishTemporaryDetach();
        tracker.temporaryAttach();
    }


    @Override
    protected void onVisibilityChanged(@NonNull View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        if (tracker != null) {
            tracker.onVisibilityChanged(visibility);
        }
    }

    @Override
    public void bindImpressionState(ImpressionState state) {
        tracker.bindState(state);
    }

    @Override
    public void refreshImpression() {
        tracker.markDirty();
    }
}
