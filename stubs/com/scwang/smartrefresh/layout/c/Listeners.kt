// Stand-ins for SmartRefreshLayout's listeners (com.scwang.smartrefresh 1.1, not served), under their minified
// names: `d` = OnRefreshListener (`a_`), `b` = OnLoadMoreListener (`a`).
package com.scwang.smartrefresh.layout.c

import com.scwang.smartrefresh.layout.a.j

interface d {
    fun a_(refreshLayout: j)
}

interface b {
    fun a(refreshLayout: j)
}
