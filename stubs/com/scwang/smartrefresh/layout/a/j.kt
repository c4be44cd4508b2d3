// Stand-in for SmartRefreshLayout's RefreshLayout interface (com.scwang.smartrefresh 1.1, not served), under
// its minified name `j`: what the refresh and load-more listeners receive.
package com.scwang.smartrefresh.layout.a

interface j
