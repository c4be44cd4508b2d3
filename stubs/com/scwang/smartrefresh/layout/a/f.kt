// Stand-in for SmartRefreshLayout 1.1 (not served): RefreshFooter (minified `f`); a(noMoreData) = setNoMoreData.
package com.scwang.smartrefresh.layout.a

interface f : h {
    fun a(noMoreData: Boolean): Boolean
}
