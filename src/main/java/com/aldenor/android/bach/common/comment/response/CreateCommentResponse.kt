/*
 * Response to createComment, carrying createdComment as a string.
 */
package com.aldenor.android.bach.common.comment.response

import com.aldenor.android.common.net.BaseResponse

class CreateCommentResponse: BaseResponse() {
    var createdComment: String = ""
}
