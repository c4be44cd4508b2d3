/*
 * Response to deleteComment, carrying deletedComment as a string.
 */
package com.aldenor.android.bach.common.comment.response

import com.aldenor.android.common.net.BaseResponse

class DeleteCommentResponse: BaseResponse() {
    var deletedComment: String = ""
}
