// Stand-in for SmartRefreshLayout 1.1 (not served): RefreshLayout under its minified name `j`
// (api.RefreshLayout names it too); SmartRefreshLayout implements it.
package com.scwang.smartrefresh.layout.a

interface j {
    fun finishRefresh(): j
    fun finishLoadMore(): j
    fun autoRefresh(): Boolean
}
