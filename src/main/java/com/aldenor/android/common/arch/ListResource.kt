package com.aldenor.android.common.arch

class ListResource<Result: Any>(
        data: List<Result>? = null
) : Resource<List<Result>>(data){
    /**
     * Starts at "0", the cursor for the first page; hasMore stays false until a response sets it.
     */
    var cursor: String = "0"
    var offset = 0
    var hasMore = false
    var refreshing = false
    /** The total is offset (the account's loaders name it so; the homepage reads offset). */
    var totalNum: Int get() = offset; set(value) { offset = value }
    var list: List<Result>?
        get() = data
        set(value) { data = value }
}
