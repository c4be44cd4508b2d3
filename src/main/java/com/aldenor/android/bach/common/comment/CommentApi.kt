/*
 * Declares the comment HTTP endpoints. Each method maps its arguments onto query parameters or
 * form fields and returns the parsed response typed by q. commentDetail and getCommentList call
 * the same list path: commentDetail asks by reply_id and group_id, while getCommentList pages with
 * cursor and count.
 */
package com.aldenor.android.bach.common.comment

import com.aldenor.android.bach.common.comment.response.CommentListResponse
import com.aldenor.android.bach.common.comment.response.CreateCommentResponse
import com.aldenor.android.bach.common.comment.response.DeleteCommentResponse
import com.aldenor.android.bach.common.comment.response.LikeCommentResponse
import com.bytedance.retrofit2.http.Field
import com.bytedance.retrofit2.http.FormUrlEncoded
import com.bytedance.retrofit2.http.GET
import com.bytedance.retrofit2.http.Header
import com.bytedance.retrofit2.http.POST
import com.bytedance.retrofit2.http.Query
import io.reactivex.q

interface CommentApi {
    @GET("/anote/v1/comment/list")
    fun commentDetail(@Query("reply_id") replyId: String, @Query("group_id") groupId: String): q<CommentListResponse>

    @FormUrlEncoded
    @POST("/anote/v1/comment/delete")
    fun deleteComment(@Field("comment_id") commentId: String, @Field("reply_id") replyId: String? = ""): q<DeleteCommentResponse>

    @FormUrlEncoded
    @POST("/anote/v1/comment/like")
    fun likeComment(@Field("comment_id") commentId: String, @Field("reply_id") replyId: String? = "", @Field("group_id") groupId: String, @Field("type") type: String): q<LikeCommentResponse>

    @GET("/anote/v1/comment/list")
    fun getCommentList(@Query("group_id") groupId: String?, @Query("cursor") cursor: String, @Query("count") count: String): q<CommentListResponse>

    @FormUrlEncoded
    @POST("/anote/v1/comment/post")
    fun createComment(@Field("group_id") groupId: String?,
                      @Field("group_type") groupType: String? = "0",
                      @Field("text") text: String,
                      @Field("reply_id") replyId: String? = null,
                      @Field("reply_to_reply_id") replyToReplyId: String? = "",
                      @Field("reply_to_user_id") replyToUserId: String? = "",
                      @Header("x-anote-request_id") requestId: String): q<CreateCommentResponse>

    companion object
}
