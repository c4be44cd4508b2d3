// Stand-in for SmartRefreshLayout 1.1 (not served): OnLoadMoreListener under its minified name `b` (onLoadMore = a).
package com.scwang.smartrefresh.layout.c

import com.scwang.smartrefresh.layout.a.j
import com.scwang.smartrefresh.layout.listener.OnLoadMoreListener

fun interface b : OnLoadMoreListener {
    fun a(refreshLayout: j)
    override fun onLoadMore(refreshLayout: j) = a(refreshLayout)
}
