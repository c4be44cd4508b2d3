// Stand-in for SmartRefreshLayout 1.1 (com.scwang.smartrefresh, not served): a layout around one content view
// that refreshes when pulled down past its header's height (or on autoRefresh) and loads more when the content
// is scrolled to its end; it moves the header and footer through the RefreshState steps the library does.
// Minified members as the code calls them: g()=finishRefresh, h()=finishLoadMore, i()=autoRefresh,
// a(Boolean)=setEnableLoadMore, b(Boolean)=setEnableRefresh, c(Boolean)=setEnableAutoLoadMore,
// a(header), a(footer), a(refresh listener), a(load-more listener).
package com.scwang.smartrefresh.layout

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.util.AttributeSet
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.widget.FrameLayout
import com.scwang.smartrefresh.layout.a.f
import com.scwang.smartrefresh.layout.a.g
import com.scwang.smartrefresh.layout.a.i
import com.scwang.smartrefresh.layout.a.j
import com.scwang.smartrefresh.layout.constant.RefreshState
import com.scwang.smartrefresh.layout.constant.SpinnerStyle
import com.scwang.smartrefresh.layout.listener.OnLoadMoreListener
import com.scwang.smartrefresh.layout.listener.OnRefreshListener

open class SmartRefreshLayout @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    FrameLayout(context, attrs), j, i {

    var state = RefreshState.None
        private set
    private var header: g? = null
    private var footer: f? = null
    private var refreshListener: OnRefreshListener? = null
    private var loadMoreListener: OnLoadMoreListener? = null
    private var enableRefresh = true
    private var enableLoadMore = false
    private var enableAutoLoadMore = true
    private var noMoreData = false
    private var spinner = 0
    private var downY = 0f
    private var dragging = false
    private val touchSlop = ViewConfiguration.get(context).scaledTouchSlop
    private val defaultHeight = (60 * resources.displayMetrics.density).toInt()

    private val content: View?
        get() = (0 until childCount).map { getChildAt(it) }
            .firstOrNull { it !== header?.getView() && it !== footer?.getView() }

    override fun getRefreshLayout(): j = this

    private fun headerHeight() = header?.getView()?.height?.takeIf { it > 0 } ?: defaultHeight

    private fun maxDrag() = headerHeight() * 2

    override fun onFinishInflate() {
        super.onFinishInflate()
        (content as? RecyclerView)?.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                if (dy > 0 && enableAutoLoadMore && !recyclerView.canScrollVertically(1)) loadMore()
            }
        })
    }

    fun setRefreshHeader(header: g): SmartRefreshLayout {
        this.header?.let { removeView(it.getView()) }
        this.header = header
        addView(header.getView(), LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.TOP))
        header.getView().translationY = -headerHeight().toFloat()
        header.a(this as i, headerHeight(), maxDrag())
        return this
    }

    fun setRefreshFooter(footer: f): SmartRefreshLayout {
        this.footer?.let { removeView(it.getView()) }
        this.footer = footer
        addView(footer.getView(), LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM))
        footer.a(this as i, defaultHeight, defaultHeight * 2)
        return this
    }

    fun setOnRefreshListener(listener: OnRefreshListener) = apply {
        refreshListener = listener
    }

    fun setOnLoadMoreListener(listener: OnLoadMoreListener) = apply {
        loadMoreListener = listener
        enableLoadMore = true
    }

    fun setEnableRefresh(enabled: Boolean) = apply {
        enableRefresh = enabled
    }

    fun setEnableLoadMore(enabled: Boolean) = apply {
        enableLoadMore = enabled
    }

    fun setEnableAutoLoadMore(enabled: Boolean) = apply {
        enableAutoLoadMore = enabled
    }

    fun setNoMoreData(noMore: Boolean) = apply {
        noMoreData = noMore
        footer?.a(noMore)
    }

    private fun moveState(newState: RefreshState) {
        val old = state
        if (old == newState) return
        state = newState
        header?.a(this, old, newState)
        footer?.a(this, old, newState)
    }

    private fun moveSpinner(offset: Int, isDragging: Boolean) {
        spinner = offset
        val h = headerHeight()
        header?.let {
            it.getView().translationY = (offset - h).toFloat()
            if (it.getSpinnerStyle() != SpinnerStyle.FixedFront) content?.translationY = offset.toFloat()
            it.a(isDragging, offset.toFloat() / h, offset, h, maxDrag())
        }
    }

    override fun autoRefresh(): Boolean {
        if (!enableRefresh || state != RefreshState.None) return false
        moveState(RefreshState.PullDownToRefresh)
        moveState(RefreshState.ReleaseToRefresh)
        startRefresh()
        return true
    }

    private fun startRefresh() {
        header?.b(this, headerHeight(), maxDrag())
        moveSpinner(headerHeight(), false)
        moveState(RefreshState.Refreshing)
        header?.a(this as j, headerHeight(), maxDrag())
        refreshListener?.onRefresh(this)
    }

    override fun finishRefresh(): j {
        if (state != RefreshState.Refreshing) return this
        val delay = header?.a(this, true) ?: 0
        moveState(RefreshState.RefreshFinish)
        postDelayed({
            if (state == RefreshState.RefreshFinish) {
                moveSpinner(0, false)
                moveState(RefreshState.None)
            }
        }, delay.toLong())
        return this
    }

    private fun loadMore() {
        if (!enableLoadMore || noMoreData || state != RefreshState.None) return
        moveState(RefreshState.Loading)
        footer?.let {
            it.b(this, defaultHeight, defaultHeight * 2)
            it.a(this as j, defaultHeight, defaultHeight * 2)
        }
        loadMoreListener?.onLoadMore(this)
    }

    override fun finishLoadMore(): j {
        if (state != RefreshState.Loading) return this
        footer?.a(this, true)
        moveState(RefreshState.LoadFinish)
        moveState(RefreshState.None)
        return this
    }

    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        when (ev.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                downY = ev.y
                dragging = false
            }
            MotionEvent.ACTION_MOVE -> {
                val dy = ev.y - downY
                val atTop = content?.canScrollVertically(-1) != true
                val atEnd = content?.canScrollVertically(1) != true
                if (dy > touchSlop && atTop && enableRefresh && state == RefreshState.None) {
                    dragging = true
                } else if (dy < -touchSlop && atEnd) {
                    loadMore()
                }
            }
        }
        return dragging
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (!dragging) return super.onTouchEvent(event)
        when (event.actionMasked) {
            MotionEvent.ACTION_MOVE -> {
                val offset = ((event.y - downY) / 2).toInt().coerceIn(0, maxDrag())
                moveState(if (offset >= headerHeight()) RefreshState.ReleaseToRefresh else RefreshState.PullDownToRefresh)
                moveSpinner(offset, true)
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                dragging = false
                if (state == RefreshState.ReleaseToRefresh) {
                    startRefresh()
                } else {
                    moveState(RefreshState.PullDownCanceled)
                    moveSpinner(0, false)
                    moveState(RefreshState.None)
                }
            }
        }
        return true
    }

    fun g(): j = finishRefresh()
    fun h(): j = finishLoadMore()
    fun i(): Boolean = autoRefresh()
    fun a(enabled: Boolean): SmartRefreshLayout = setEnableLoadMore(enabled)
    fun b(enabled: Boolean): SmartRefreshLayout = setEnableRefresh(enabled)
    fun c(enabled: Boolean): SmartRefreshLayout = setEnableAutoLoadMore(enabled)
    fun a(header: g): SmartRefreshLayout = setRefreshHeader(header)
    fun a(footer: f): SmartRefreshLayout = setRefreshFooter(footer)
    fun a(listener: com.scwang.smartrefresh.layout.c.d): SmartRefreshLayout = setOnRefreshListener(listener)
    fun a(listener: com.scwang.smartrefresh.layout.c.b): SmartRefreshLayout = setOnLoadMoreListener(listener)
}
