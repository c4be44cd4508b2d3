// Stand-in for SmartRefreshLayout 1.1 (not served): OnRefreshListener under its minified name `d` (onRefresh = a_).
package com.scwang.smartrefresh.layout.c

import com.scwang.smartrefresh.layout.a.j
import com.scwang.smartrefresh.layout.listener.OnRefreshListener

fun interface d : OnRefreshListener {
    fun a_(refreshLayout: j)
    override fun onRefresh(refreshLayout: j) = a_(refreshLayout)
}
