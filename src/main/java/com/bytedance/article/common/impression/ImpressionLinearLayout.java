/*
 * The LinearLayout counterpart that tracks its own impressions. Each constructor creates an
 * ImpressionTracker for this view, and every attach, detach, temporary detach, visibility and size
 * callback is passed on after the superclass runs. bindImpressionState swaps the state the tracker
 * reports into and closes any visible segment of the previous state. refreshImpression marks the
 * tracker dirty, so a following detach is delayed rather than immediate.
 */
package com.bytedance.article.common.impression;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.support.annotation.NonNull;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

public class ImpressionLinearLayout extends LinearLayout implements ImpressionHost {

    private ImpressionTracker tracker;

    public ImpressionLinearLayout(Context context) {
        super(context);
        initTracker();
    }

    public ImpressionLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initTracker();
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public ImpressionLinearLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initTracker();
    }

    private void initTracker() {
        tracker = new ImpressionTracker(this);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        // The tracker does not use the width and height arguments; it takes the screen bounds from
        // the display metrics.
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
        // Reattachment cancels any pending delayed end and rechecks visibility if the view was
        // hidden.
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
