// Stand-in for SmartRefreshLayout (com.scwang.smartrefresh 1.1, not served): a layout showing one content
// view (its first child, or the one set with `a(view, w, h)`), with refresh and load-more switches and
// listeners. Load-more runs when a list content is scrolled to its end while load-more is on, until
// `h()` finishes it; the pull-down gesture is not rebuilt. Minified members as the code calls them.
package com.scwang.smartrefresh.layout

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import com.scwang.smartrefresh.layout.a.j
import com.scwang.smartrefresh.layout.c.b
import com.scwang.smartrefresh.layout.c.d

class SmartRefreshLayout @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    FrameLayout(context, attrs), j {
    private var refreshEnabled = true
    private var loadMoreEnabled = false
    private var loadingMore = false
    private var refreshListener: d? = null
    private var loadMoreListener: b? = null
    private val endWatcher = object : RecyclerView.OnScrollListener() {
        override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
            if (loadMoreEnabled && !loadingMore && !recyclerView.canScrollVertically(1)) {
                loadingMore = true
                loadMoreListener?.a(this@SmartRefreshLayout)
            }
        }
    }

    override fun onFinishInflate() {
        super.onFinishInflate()
        (getChildAt(0) as? RecyclerView)?.addOnScrollListener(endWatcher)
    }

    /** setEnableLoadMore */
    fun a(enabled: Boolean): j = apply { loadMoreEnabled = enabled }

    /** setEnableRefresh */
    fun b(enabled: Boolean): j = apply { refreshEnabled = enabled }

    /** isEnableLoadMore */
    fun k(): Boolean = loadMoreEnabled

    /** setOnRefreshListener */
    fun a(listener: d): j = apply { refreshListener = listener }

    /** setOnLoadMoreListener */
    fun a(listener: b): j = apply { loadMoreListener = listener }

    /** finishLoadMore */
    fun h(): j = apply { loadingMore = false }

    /** finishRefresh after a delay in milliseconds: without the pull gesture no refresh is running. */
    @Suppress("UNUSED_PARAMETER")
    fun b(delay: Int): j = this

    /** setRefreshContent: the view replaces the current content, sized by width and height. */
    fun a(content: View, width: Int, height: Int): j = apply {
        for (i in childCount - 1 downTo 0) {
            (getChildAt(i) as? RecyclerView)?.removeOnScrollListener(endWatcher)
            removeViewAt(i)
        }
        (content as? RecyclerView)?.addOnScrollListener(endWatcher)
        addView(content, LayoutParams(width, height))
    }
}
