package com.aldenor.android.bach.common.datalog.paramenum.search

/**
 * Outcome of a search request, split by why no results came back.
 */
enum class SearchResultStatusEnum{
    success, // 有结果
    no_search_result, // 没有结果
    no_network, // 无网络
    server_exception // 服务异常
}
