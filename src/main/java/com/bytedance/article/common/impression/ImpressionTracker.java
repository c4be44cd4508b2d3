/*
 * Decides when one host view is on screen and turns each transition into impression events on its
 * bound ImpressionState. Scrolls, attach, window visibility and state binding all lead to
 * checkVisibility, which tests the view's global visible rectangle against the screen, the root
 * view and an optional ratio. When the cached visible flag flips, notifyVisibility reports an
 * appearance after the state's delay, and the internal callback starts the state's timer. A hide
 * cancels a pending report and accumulates the segment. A detach after markDirty waits 300 ms, and
 * reattaching within that window cancels the hide.
 */
package com.bytedance.article.common.impression;

import android.annotation.TargetApi;
import android.graphics.Rect;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.view.View;
import android.view.ViewTreeObserver;

@TargetApi(Build.VERSION_CODES.CUPCAKE)
public class ImpressionTracker {

    private ImpressionState state;

    private @ImpressionManager.MonitorLevel
    int monitorLevel = 0;

    private Handler handler;

    private View view;
    /**
     * Set by markDirty and consumed by the next activate or deactivate.
     */
    private boolean dirty;

    private boolean attached;
    /**
     * The last visibility that was passed on; a check notifies only when this flips.
     */
    private boolean visible;

    private View rootView;

    private boolean scrollListening = false;
    /**
     * True while endRunnable is pending; until it runs or activate cancels it, deactivate returns
     * early.
     */
    private boolean delayScheduled;
    private int screenWidth;
    private int screenHeight;

    // this listener is executed when user scrolls
    private ViewTreeObserver.OnScrollChangedListener scrollListener = new ViewTreeObserver.OnScrollChangedListener() {
        @Override
        public void onScrollChanged() {
            checkVisibility();
        }
    };

    /** this runnable is executed once the state's delay has passed after the view became visible */
    private Runnable reportRunnable = new Runnable() {

        @Override
        public void run() {
            reportImpression();
        }
    };

    private Runnable endRunnable = new Runnable() {

        @Override
        public void run() {
            delayScheduled = false;
            deactivate();
        }
    };

    /** starts or stops the state's timer when the given view appears or disappears on the screen */
    private ImpressionCallback callback = new ImpressionCallback() {

        @Override
        public void onImpression(boolean visible) {
            // A non-reportable state never times anything, though its own callback and listener
            // still fire.
            if (state == null || !state.isReportable()) {
                return;
            }

            if (visible) {
                state.start();
            } else {
                state.accumulate();
            }
        }
    };

    public ImpressionTracker(@NonNull View view) {
        this.view = view;
        // Delayed reports and the 300 ms end both run on the main thread.
        handler = new Handler(Looper.getMainLooper());
        screenWidth = view.getResources().getDisplayMetrics().widthPixels;
        screenHeight = view.getResources().getDisplayMetrics().heightPixels;
    }

    private void checkVisibility() {
        // Runs only for a visible, parented view whose ancestors are all shown; otherwise nothing
        // changes, not even a switch to hidden.
        if (view.getVisibility() == View.VISIBLE
                && view.getParent() != null && view.isShown()) {
            // A disabled state freezes visible at its last value.
            if (!isEnabled()) {
                return;
            }

            Rect r = new Rect();
            boolean isVisible = view.getGlobalVisibleRect(r);
            if (isVisible) {
                int top = r.top;
                int bottom = r.bottom;
                int left = r.left;
                int right = r.right;
                // Cleared so getRootView fetches the root fresh for this check and reuses it in
                // the comparisons below.
                rootView = null;
                // The rectangle must overlap both the screen and the root view; with screenHeight
                // 1920, a rectangle whose top is 1950 counts as hidden even though
                // getGlobalVisibleRect returned true.
                isVisible = bottom > 0 && bottom > getRootView().getTop() && top < screenHeight && top < getRootView().getBottom()
                        && right > 0 && right > getRootView().getLeft() && left < screenWidth && left <= getRootView().getRight();
                if (isVisible) {
                    float ratio = 0;
                    if (state != null) {
                        ratio = state.visibleRatio;
                    }
                    // The smaller of the visible width and height fractions must exceed
                    // visibleRatio: a 400x200 view showing 400x90 gives min(1.0, 0.45) = 0.45,
                    // which fails a ratio of 0.5.
                    isVisible = !(ratio > 0) || ((Math.min((float) r.width() / view.getWidth(), (float) r.height() / view.getHeight())) > ratio);
                }
            }
            if (visible != isVisible) {
                visible = isVisible;
                notifyVisibility(visible);
            }
        }
    }

    private boolean isEnabled() {
        if (state != null) {
            return state.isActive();
        }
        // With no state bound, tracking is treated as enabled.
        return true;
    }

    private View getRootView() {
        if (rootView == null) {
            rootView = view.getRootView();
        }
        return rootView;
    }

    public void updateScreenSize(int w, int h, int oldw, int oldh) {
        screenWidth = view.getResources().getDisplayMetrics().widthPixels;
        screenHeight = view.getResources().getDisplayMetrics().heightPixels;
    }

    private void startScrollListening() {
        if (!scrollListening) {
            scrollListening = true;
            view.getViewTreeObserver().addOnScrollChangedListener(scrollListener);
        }
    }

    private void stopScrollListening() {
        if (scrollListening) {
            scrollListening = false;
            view.getViewTreeObserver().removeOnScrollChangedListener(scrollListener);
        }
    }

    /**
     * attach and temporaryAttach do the same work, as do detach and temporaryDetach.
     */
    public void attach() {
        startScrollListening();
        activate();
    }

    public void detach() {
        stopScrollListening();
        deactivate();
    }

    public void temporaryDetach() {
        stopScrollListening();
        deactivate();
    }

    public void temporaryAttach() {
        startScrollListening();
        activate();
    }


    private void activate() {
        attached = true;
        // Cancelling the pending end means a quick detach and reattach after markDirty never
        // reports the view as hidden.
        handler.removeCallbacks(endRunnable);
        delayScheduled = false;
        // Clearing dirty here means a refresh delays only a detach that comes before the next
        // attach.
        dirty = false;
        // Only a hidden view is rechecked; a visible one keeps its running segment.
        if (!visible) {
            checkVisibility();
        }
    }

    private void deactivate() {
        attached = false;
        if (delayScheduled) {
            return;
        }
        handler.removeCallbacks(endRunnable);
        if (dirty) {
            // When endRunnable fires, it calls deactivate again with dirty already false, which
            // hides the view unless activate ran in between.
            handler.postDelayed(endRunnable, 300);
            dirty = false;
            delayScheduled = true;
        } else {
            if (visible) {
                visible = false;
                notifyVisibility(visible);
            }
        }
    }

    public void onVisibilityChanged(int visibility) {
        // With level 0, window visibility changes of this view or an ancestor can show or hide it
        // directly; other levels only toggle scroll listening.
        if (visibility == View.VISIBLE && view.isShown()) {
            startScrollListening();
            if (monitorLevel == 0) {
                if (!visible) {
                    checkVisibility();
                }
            }
        } else {
            stopScrollListening();
            if (monitorLevel == 0) {
                if (visible) {
                    visible = false;
                    notifyVisibility(visible);
                }
            }
        }
    }

    /** @param visible flag indicating whether the given item is on the screen */
    private void notifyVisibility(boolean visible) {
        if (!isEnabled()) {
            return;
        }
        // Dropping the pending report first means a view hidden before its delay elapses never
        // reports an appearance.
        handler.removeCallbacks(reportRunnable);
        if (state == null || !visible) {
            if (state != null) {
                if (state.callback != null) {
                    state.callback.onImpression(visible);
                }
            }
            if (callback != null) {
                callback.onImpression(visible);
            }
        } else {
            // A delay of 0 reports synchronously; otherwise reportRunnable runs after state.delay
            // ms.
            if (state.delay == 0) {
                reportImpression();
            } else {
                handler.postDelayed(reportRunnable, state.delay);
            }
        }
    }

    private void reportImpression() {
        if (state != null) {
            if (state.callback != null) {
                state.callback.onImpression(true);
            }
            if (state.listener != null) {
                // true on the first call for this state, false after that.
                state.listener.onImpression(!state.notified);
                state.notified = true;
            }
            if (callback != null) {
                callback.onImpression(true);
            }
            // The state is disabled and visible reset, so later checks skip this view entirely.
            if(!state.isReportable() && state.listener == null && state.callback == null) {
                // nothing left to notify, stop tracking this state
                state.setEnabled(false);
                visible = false;
            }
        }
    }

    public void bindState(ImpressionState state) {
        // Rebinding first closes the old state: if the view was visible, the old callback and the
        // internal callback see a hide, accumulating into the old state before the field switches.
        if (this.state != state) {
            if (visible) {

                // tell the previous state that the view is no longer visible
                if(this.state != null && this.state.callback != null) {
                    this.state.callback.onImpression(false);
                }
                callback.onImpression(false);
                visible = false;
            }

            this.state = state;

            // Copied at bind time, so later changes to the state's level do not reach this
            // tracker.
            monitorLevel = state != null ? state.monitorLevel : 0;
        }
        // Runs even when the same state is rebound, so a rebind acts as a recheck.
        checkVisibility();
    }

    public void markDirty() {
        // Only delays the next deactivate; it triggers no check by itself.
        dirty = true;
    }
}
