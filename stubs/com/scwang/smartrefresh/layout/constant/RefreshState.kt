// Stand-in for SmartRefreshLayout 1.1 (com.scwang.smartrefresh, not served): the states a refresh layout moves through.
package com.scwang.smartrefresh.layout.constant

/**
 * Lacks the library's released and two-level states, such as RefreshReleased and TwoLevel.
 */
enum class RefreshState {
    None, PullDownToRefresh, PullUpToLoad, PullDownCanceled, PullUpCanceled, ReleaseToRefresh, ReleaseToLoad,
    Refreshing, Loading, RefreshFinish, LoadFinish
}
