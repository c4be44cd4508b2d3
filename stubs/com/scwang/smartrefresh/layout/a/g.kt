// Stand-in for SmartRefreshLayout 1.1 (not served): RefreshHeader (minified `g`).
package com.scwang.smartrefresh.layout.a

interface g : h
