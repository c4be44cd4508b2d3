package com.aldenor.android.bach.common.datalog.paramenum.search

/**
 * Says how the user reached or moved through a search result list.
 */
enum class SearchToListEnterMethodEnum{
    click,// 点击入口
    slide,// 上下滑
    load,// 加载更多
    refresh,// 下拉刷新
    open // 打开详情页
}
