// Stand-in for SmartRefreshLayout 1.1 (not served): the unminified name of RefreshLayout (`a.j`).
package com.scwang.smartrefresh.layout.api

typealias RefreshLayout = com.scwang.smartrefresh.layout.a.j
