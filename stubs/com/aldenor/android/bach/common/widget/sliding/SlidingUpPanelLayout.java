// Working replacement of the sliding-up panel library (not served): a layout whose last child is a
// panel sliding up over the others from its collapsed height (panelHeight) to the anchor point (a
// fraction of the slide range) or fully open; set by state or dragged, reporting the slide offset
// and the state changes to its listeners. Only the members the app calls.
package com.aldenor.android.bach.common.widget.sliding;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

public class SlidingUpPanelLayout extends ViewGroup {

    public enum PanelState { EXPANDED, COLLAPSED, ANCHORED, HIDDEN, DRAGGING }

    public interface PanelSlideListener {
        void onPanelSlide(View panel, float slideOffset);

        void onPanelStateChanged(View panel, PanelState previousState, PanelState newState);
    }

    private final List<PanelSlideListener> listeners = new ArrayList<>();
    private int panelHeight = 0;
    private float anchorPoint = 1f;
    private float slideOffset = 0f;
    private PanelState state = PanelState.COLLAPSED;
    private View scrollableView;
    private float downY;
    private float downOffset;
    private boolean dragging;

    public SlidingUpPanelLayout(Context context) {
        super(context);
    }

    public SlidingUpPanelLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SlidingUpPanelLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public int getPanelHeight() {
        return panelHeight;
    }

    public void setPanelHeight(int height) {
        panelHeight = height;
        requestLayout();
    }

    public float getAnchorPoint() {
        return anchorPoint;
    }

    public void setAnchorPoint(float anchorPoint) {
        if (anchorPoint > 0 && anchorPoint <= 1) {
            this.anchorPoint = anchorPoint;
        }
    }

    public void addPanelSlideListener(PanelSlideListener listener) {
        listeners.add(listener);
    }

    public void removePanelSlideListener(PanelSlideListener listener) {
        listeners.remove(listener);
    }

    public void setScrollableView(View view) {
        scrollableView = view;
    }

    public View getScrollableView() {
        return scrollableView;
    }

    public PanelState getPanelState() {
        return state;
    }

    public void setPanelState(PanelState newState) {
        // Null and DRAGGING are ignored here, where the library throws IllegalArgumentException.
        if (newState == null || newState == PanelState.DRAGGING) return;
        switch (newState) {
            case EXPANDED: setSlideOffset(1f); break;
            case ANCHORED: setSlideOffset(anchorPoint); break;
            // HIDDEN keeps panelHeight of the panel in view here, as COLLAPSED does; the library
            // slides the panel fully out of the layout.
            case HIDDEN: setSlideOffset(0f); break;
            default: setSlideOffset(0f); break;
        }
        // The state changes at once with no animation; the library, once laid out, slides smoothly
        // and reports the new state when the slide ends.
        changeState(newState);
    }

    private View panel() {
        return getChildCount() == 0 ? null : getChildAt(getChildCount() - 1);
    }

    private int slideRange() {
        return Math.max(0, getMeasuredHeight() - panelHeight);
    }

    private void setSlideOffset(float offset) {
        slideOffset = Math.max(0f, Math.min(1f, offset));
        requestLayout();
        for (PanelSlideListener l : new ArrayList<>(listeners)) {
            l.onPanelSlide(panel(), slideOffset);
        }
    }

    private void changeState(PanelState newState) {
        PanelState old = state;
        state = newState;
        if (old == newState) return;
        for (PanelSlideListener l : new ArrayList<>(listeners)) {
            l.onPanelStateChanged(panel(), old, newState);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        setMeasuredDimension(width, height);
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) continue;
            child.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int height = b - t;
        View panel = panel();
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) continue;
            if (child == panel) {
                // The panel's top: collapsed shows panelHeight of it, fully open shows all of it.
                int top = height - panelHeight - (int) (slideOffset * slideRange());
                child.layout(0, top, r - l, top + child.getMeasuredHeight());
            } else {
                // Other children get the full height; the library, unless it overlays its content,
                // shortens the main view by panelHeight so the collapsed panel sits below it.
                child.layout(0, 0, r - l, height);
            }
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        View panel = panel();
        if (panel == null) return false;
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downY = ev.getY();
            downOffset = slideOffset;
            dragging = false;
            return false;
        }
        if (ev.getActionMasked() == MotionEvent.ACTION_MOVE && ev.getY() >= panel.getTop()) {
            boolean scrolledContent = scrollableView != null && scrollableView.canScrollVertically(-1);
            if (!scrolledContent && Math.abs(ev.getY() - downY) > 16) {
                dragging = true;
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        View panel = panel();
        if (panel == null) return false;
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = ev.getY();
                downOffset = slideOffset;
                return ev.getY() >= panel.getTop();
            case MotionEvent.ACTION_MOVE: {
                int range = slideRange();
                if (range == 0) return true;
                dragging = true;
                changeState(PanelState.DRAGGING);
                setSlideOffset(downOffset + (downY - ev.getY()) / range);
                return true;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (dragging) {
                    // Settles at the nearest of collapsed, anchored and expanded.
                    float toCollapsed = slideOffset;
                    float toAnchor = Math.abs(slideOffset - anchorPoint);
                    float toExpanded = 1f - slideOffset;
                    if (toCollapsed <= toAnchor && toCollapsed <= toExpanded) setPanelState(PanelState.COLLAPSED);
                    else if (toAnchor <= toExpanded) setPanelState(PanelState.ANCHORED);
                    else setPanelState(PanelState.EXPANDED);
                }
                dragging = false;
                return true;
            default:
                return true;
        }
    }
}
