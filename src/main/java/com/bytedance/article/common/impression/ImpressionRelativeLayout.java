/*
 * A RelativeLayout that reports its own on-screen presence by delegating lifecycle callbacks to an
 * ImpressionTracker created in every constructor. Attaching, fully or after a temporary detach,
 * starts listening for scrolls and checks visibility. Detaching stops listening and ends the
 * visible segment, unless a refreshImpression call marked the tracker dirty, in which case hiding
 * waits 300 ms. bindImpressionState points the tracker at the item's shared state and rechecks at
 * once.
 */
package com.bytedance.article.common.impression;

import android.content.Context;
import android.support.annotation.NonNull;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

public class ImpressionRelativeLayout extends RelativeLayout implements ImpressionHost {

    private ImpressionTracker tracker;

    public ImpressionRelativeLayout(Context context) {
        super(context);
        initTracker();
    }

    public ImpressionRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initTracker();
    }

    public ImpressionRelativeLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initTracker();
    }

    private void initTracker() {
        tracker = new ImpressionTracker(this);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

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
        // With a non-zero monitor level, the tracker uses window visibility changes only to start
        // or stop scroll listening.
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
