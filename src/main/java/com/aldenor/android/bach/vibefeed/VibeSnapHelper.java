/*
 * Snaps a vertical RecyclerView so that, after a fast enough fling, an item's top edge lines up
 * with the list's top. Only flings snap: findTargetSnapPosition picks the topmost laid-out child
 * and either moves one item forward or stays on it, and createScroller smooth-scrolls to that
 * position. Once the target is laid out, the scroller asks calculateDistanceToFinalSnap for the
 * remaining offset. The RecyclerView saved on attach supplies the scroller's context and layout
 * manager, and one cached vertical OrientationHelper is shared by these steps.
 */
package com.aldenor.android.bach.vibefeed;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearSmoothScroller;
import android.support.v7.widget.OrientationHelper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SnapHelper;
import android.util.DisplayMetrics;
import android.view.View;

import com.aldenor.android.common.AppContextHolder;

public class VibeSnapHelper extends SnapHelper {

    private int snapThreshold = 0;
    private OrientationHelper verticalHelper;
    private RecyclerView recyclerView;

    /**
     * For example, a density of 2.75 gives 365.75, which the cast truncates to a threshold of 365
     * px/s.
     */
    public VibeSnapHelper() {
        // Minimum fling velocity, scaled by screen density, that triggers a snap.
        snapThreshold = (int) (AppContextHolder.INSTANCE.getDensity() * 133.0F);
    }

    @Override
    public void attachToRecyclerView(@Nullable RecyclerView recyclerView) throws IllegalStateException {
        // Kept for createScroller, which reads its context and current layout manager, so a fling
        // can only be served after this has run with a non-null view.
        this.recyclerView = recyclerView;
        super.attachToRecyclerView(recyclerView);
    }

    @Nullable
    @Override
    public View findSnapView(RecyclerView.LayoutManager layoutManager) {
        // Returning null means nothing snaps when a drag settles without a fling, so only
        // findTargetSnapPosition drives snapping.
        return null;
    }

    @Nullable
    @Override
    public int[] calculateDistanceToFinalSnap(@NonNull RecyclerView.LayoutManager layoutManager, @NonNull View targetView) {
        // Index 0 is x and stays 0. Index 1 is the child's decorated top relative to the list, so
        // scrolling by it brings that top to y 0: a target at top 640 gives {0, 640} and one at
        // -120 gives {0, -120}.
        int[] out = new int[2];
        out[0] = 0;
        if (layoutManager.canScrollVertically()) {
            out[1] = getVerticalHelper(layoutManager).getDecoratedStart(targetView);
        } else {
            out[1] = 0;
        }
        return out;
    }

    /**
     * Returns the child with the smallest decorated start, the highest one even if it is partly
     * scrolled off. On ties the earlier child wins because the comparison is strict, and null is
     * returned when there are no children.
     */
    private View findStartmostChild(RecyclerView.LayoutManager layoutManager, OrientationHelper helper) {
        int childCount = layoutManager.getChildCount();
        if (childCount == 0) {
            return null;
        }
        View closest = null;
        int cloestMinDistance = Integer.MAX_VALUE;
        for (int i = 0; i < childCount; i++) {
            View child = layoutManager.getChildAt(i);
            int childStart = helper.getDecoratedStart(child);
            if (childStart < cloestMinDistance) {
                cloestMinDistance = childStart;
                closest = child;
            }
        }
        return closest;
    }

    @Override
    public int findTargetSnapPosition(RecyclerView.LayoutManager layoutManager, int velocityX, int velocityY) {
        // Slow flings return NO_POSITION, which leaves RecyclerView to run its normal fling
        // instead of a snap; only the vertical speed is compared here.
        if ((Math.abs(velocityY)) <= snapThreshold) {
            return RecyclerView.NO_POSITION;
        }

        int itemCount = layoutManager.getItemCount();
        if (itemCount == 0) {
            return RecyclerView.NO_POSITION;
        }

        View centerView = null;
        // A layout manager that cannot scroll vertically leaves centerView null, so no snap target
        // is found.
        if (layoutManager.canScrollVertically()) {
            OrientationHelper verticalHelper = getVerticalHelper(layoutManager);
            centerView = findStartmostChild(layoutManager, verticalHelper);
        }
        
        if (centerView == null) {
            return RecyclerView.NO_POSITION;
        }

        final int centerPosition = layoutManager.getPosition(centerView);
        if (centerPosition == RecyclerView.NO_POSITION) {
            return RecyclerView.NO_POSITION;
        }

        // Positive velocity moves toward later items, so the next item becomes the target;
        // otherwise the topmost child itself is snapped back into full view. For example, with the
        // topmost child at position 4, velocityY 1200 gives 5 and -1200 gives 4.
        boolean forwardDirection;
        if (layoutManager.canScrollHorizontally()) {
            forwardDirection = velocityX > 0;
        } else {
            forwardDirection = velocityY > 0;
        }
        return forwardDirection ? centerPosition + 1 : centerPosition;
    }
    
    @Nullable
    @Override
    protected RecyclerView.SmoothScroller createScroller(RecyclerView.LayoutManager layoutManager) {
        // SnapHelper needs a ScrollVectorProvider to aim the scroller at a position; without one,
        // null is returned and the fling is not consumed.
        if (!(layoutManager instanceof RecyclerView.SmoothScroller.ScrollVectorProvider)) {
            return null;
        }
        return new LinearSmoothScroller(recyclerView.getContext()) {
            @Override
            protected void onTargetFound(View targetView, RecyclerView.State state, Action action) {
                // Runs once the target position is laid out; the remaining offset from
                // calculateDistanceToFinalSnap is covered with a decelerating curve.
                RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
                int[] snapDistances = calculateDistanceToFinalSnap(layoutManager, targetView);
                final int dx = snapDistances[0];
                final int dy = snapDistances[1];
                final int time = calculateTimeForDeceleration(Math.max(Math.abs(dx), Math.abs(dy)));
                // A zero distance gives a time of 0, so no action is set and the scroll ends where
                // it is.
                if (time > 0) {
                    action.update(dx, dy, time, mDecelerateInterpolator);
                }
            }

            @Override
            protected float calculateSpeedPerPixel(DisplayMetrics displayMetrics) {
                // This is milliseconds per pixel: at 480 dpi it is 0.0625, so a 1000 px snap takes
                // 63 ms linearly, which calculateTimeForDeceleration stretches to about 188 ms.
                return 30f / displayMetrics.densityDpi;
            }
        };
    }

    public OrientationHelper getVerticalHelper(@NonNull RecyclerView.LayoutManager layoutManager) {
        // Rebuilt whenever a different layout manager is passed in, since each helper is bound to
        // one layout manager.
        if (verticalHelper == null || verticalHelper.getLayoutManager() != layoutManager) {
            verticalHelper = OrientationHelper.createVerticalHelper(layoutManager);
        }
        return verticalHelper;
    }
}
