package com.aldenor.android.bach.common.widget.sliding

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.widget.FrameLayout
import java.util.concurrent.CopyOnWriteArrayList

/**
 * A panel that slides up from the bottom of its own bounds: its children move together; the slide
 * offset runs from 0 (collapsed: only panelHeight px show) to 1 (expanded: all of it shows), with
 * an anchored stop at anchorPoint. Dragging the panel moves it and settles at the nearest stop;
 * a scrollable view inside (setScrollableView) keeps its own drags while it can scroll up.
 */
class SlidingUpPanelLayout @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyle: Int = 0)
    : FrameLayout(context, attrs, defStyle) {

    enum class PanelState { EXPANDED, COLLAPSED, ANCHORED, HIDDEN, DRAGGING }

    interface PanelSlideListener {
        fun onPanelSlide(panel: View?, slideOffset: Float)
        fun onPanelStateChanged(panel: View?, previousState: PanelState?, newState: PanelState?)
    }

    private val listeners = CopyOnWriteArrayList<PanelSlideListener>()
    private val touchSlop = ViewConfiguration.get(context).scaledTouchSlop
    private var scrollableView: View? = null
    private var state = PanelState.COLLAPSED
    private var slideOffset = 0f
    private var downY = 0f
    private var downOffset = 0f
    private var dragging = false

    /** The px of the panel that show when collapsed. */
    var panelHeight = 0
        set(value) {
            field = value
            applyOffset()
        }

    /** The anchored stop, 0 to 1. */
    var anchorPoint = 1f
        set(value) {
            field = if (value > 0f && value <= 1f) value else 1f
        }

    var panelState: PanelState
        get() = state
        set(value) {
            if (value == PanelState.DRAGGING) return
            val offset = when (value) {
                PanelState.EXPANDED -> 1f
                PanelState.ANCHORED -> anchorPoint
                else -> 0f
            }
            moveTo(offset)
            setStateInternal(value)
        }

    fun addPanelSlideListener(listener: PanelSlideListener) {
        listeners.add(listener)
    }

    fun removePanelSlideListener(listener: PanelSlideListener) {
        listeners.remove(listener)
    }

    fun setScrollableView(view: View?) {
        scrollableView = view
    }

    private fun setStateInternal(newState: PanelState) {
        if (newState == state) return
        val previous = state
        state = newState
        for (l in listeners) l.onPanelStateChanged(this, previous, newState)
    }

    private fun moveTo(offset: Float) {
        slideOffset = offset.coerceIn(0f, 1f)
        applyOffset()
        for (l in listeners) l.onPanelSlide(this, slideOffset)
    }

    private fun slideRange(): Int = Math.max(0, height - panelHeight)

    private fun applyOffset() {
        val y = (1f - slideOffset) * slideRange()
        for (i in 0 until childCount) getChildAt(i).translationY = y
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)
        applyOffset()
    }

    private fun touchInPanel(ev: MotionEvent): Boolean = ev.y >= (1f - slideOffset) * slideRange()

    private fun scrollableCanScrollUp(): Boolean = scrollableView?.canScrollVertically(-1) == true

    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        when (ev.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                downY = ev.y
                downOffset = slideOffset
                dragging = false
            }
            MotionEvent.ACTION_MOVE -> {
                if (touchInPanel(ev) && Math.abs(ev.y - downY) > touchSlop && !scrollableCanScrollUp()) {
                    dragging = true
                }
            }
        }
        return dragging
    }

    override fun onTouchEvent(ev: MotionEvent): Boolean {
        when (ev.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                downY = ev.y
                downOffset = slideOffset
                return touchInPanel(ev)
            }
            MotionEvent.ACTION_MOVE -> {
                val range = slideRange()
                if (range > 0) {
                    dragging = true
                    setStateInternal(PanelState.DRAGGING)
                    moveTo(downOffset + (downY - ev.y) / range)
                }
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                if (dragging) {
                    dragging = false
                    val stops = listOf(0f to PanelState.COLLAPSED, anchorPoint to PanelState.ANCHORED, 1f to PanelState.EXPANDED)
                    val nearest = stops.minByOrNull { Math.abs(it.first - slideOffset) }!!
                    moveTo(nearest.first)
                    setStateInternal(nearest.second)
                }
            }
        }
        return true
    }
}
