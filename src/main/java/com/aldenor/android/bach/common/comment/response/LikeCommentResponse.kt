/*
 * Response to likeComment, carrying likedComment as a string.
 */
package com.aldenor.android.bach.common.comment.response

import com.aldenor.android.common.net.BaseResponse

class LikeCommentResponse: BaseResponse() {
    var likedComment: String = ""  //  Like Comment Response
}
