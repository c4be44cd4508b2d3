/*
 * Wraps one centred TTLoadingView in a FrameLayout and forwards animation calls to it only while
 * this container is visible and flagged valid. The valid flag turns true when XML inflation
 * finishes or when setIsViewValid is called, so a view built in code ignores the gated calls until
 * it is set. Visibility changes are copied to the child, and leaving the window stops the
 * animation.
 */
package com.bytedance.react.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class LoadingFlashView extends FrameLayout {
    private TTLoadingView mChildView;
    /**
     * Starts false and gates enableAnim, startAnim and ensureAnim.
     */
    private boolean mViewValid;

    public LoadingFlashView(Context context) {
        super(context);
        addChildView();
    }

    public LoadingFlashView(Context context, AttributeSet attrs) {
        super(context, attrs);
        addChildView();
    }

    public LoadingFlashView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        addChildView();
    }

    /**
     * Runs in each constructor, so the child exists before any other method here uses it.
     */
    protected void addChildView() {
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT,
            Gravity.CENTER);
        mChildView = new TTLoadingView(getContext());
        addView(mChildView, lp);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        mViewValid = true;
    }

    public void setIsViewValid(boolean isViewValid) {
        mViewValid = isViewValid;
    }

    /**
     * @param enable whether the child view may play its animation; ignored while hidden or invalid.
     */
    public void enableAnim(boolean enable) {
        if (getVisibility() == View.VISIBLE && mViewValid) {
            mChildView.enablePlayAnim(enable);
        }
    }

    @Deprecated
    public void startAnim() {
        if (getVisibility() == View.VISIBLE && mViewValid) {
            mChildView.setVisibility(VISIBLE);
        }
    }

    public void ensureAnim() {
        // Shows the child first so the animation it ensures is visible.
        if (getVisibility() == View.VISIBLE && mViewValid) {
            mChildView.setVisibility(VISIBLE);
            mChildView.ensureAnimation();
        }
    }

    public void stopAnim() {
        mChildView.stopAnimation();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Stops the animation whenever the view leaves the window, whatever the visibility or
        // valid flag.
        stopAnim();
    }

    public void setLoadingImageRes(int resId) {
        if (mChildView != null) {
            mChildView.setLoadingImageRes(resId);
        }
    }

    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
        // Keeps the child's visibility in step, so hiding the container also hides the child.
        mChildView.setVisibility(visibility);
    }
}
