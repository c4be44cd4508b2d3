// Stand-in for SmartRefreshLayout 1.1 (not served): RefreshKernel (minified `i`), the layout handed to a header
// or footer when it is set up.
package com.scwang.smartrefresh.layout.a

interface i {
    fun getRefreshLayout(): j
}
