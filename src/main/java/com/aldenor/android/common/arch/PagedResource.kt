/*
 * Resource with paging state: cursor starting at "0", pageIndex 0, isHasMore false until set.
 */
package com.aldenor.android.common.arch

class PagedResource<Result:Any>(
        data: Result? = null
) : Resource<Result>(data) {
    var cursor: String = "0"
    var pageIndex = 0
    var isHasMore = false
}
