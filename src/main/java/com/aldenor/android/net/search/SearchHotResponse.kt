/*
 * Holds the hot-search list, where each entry is a HotSearch carrying only a keyword string; the
 * list starts empty.
 */
package com.aldenor.android.net.search

import com.aldenor.android.common.BaseInfo
import com.aldenor.android.common.net.BaseResponse

import java.util.ArrayList

open class SearchHotResponse() : BaseResponse() {
    var hotSearches: ArrayList<SearchHotResponse.HotSearch> = ArrayList()

    class HotSearch : BaseInfo {
        var keyword: String = ""
    }

}
