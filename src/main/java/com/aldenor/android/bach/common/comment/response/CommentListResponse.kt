/*
 * Holds one page of comment-list results: the comments, plus cursor and hasMore for fetching the
 * next page.
 */
package com.aldenor.android.bach.common.comment.response

import com.aldenor.android.bach.common.info.CommentInfo
import com.aldenor.android.common.net.BaseResponse
import java.util.LinkedList

class CommentListResponse: BaseResponse() {
    var count: Int = 0
    var hasMore: Boolean = false
    var cursor: String = ""
    var comments: LinkedList<CommentInfo> = LinkedList()
}
