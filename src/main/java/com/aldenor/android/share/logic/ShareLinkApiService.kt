/*
 * Declares the annotated HTTP GET endpoint that fetches a share link for an item, sending its id,
 * type and extra parameters as query values.
 */
package com.aldenor.android.share.logic

import com.bytedance.retrofit2.http.GET
import com.bytedance.retrofit2.http.Query

import io.reactivex.q

interface ShareLinkApiService {

    @GET("/anote/v1/share_link")
    fun getCommentList(
            @Query("item_id") itemId: String,
            @Query("item_type") itemType: String,
            @Query("extra_params") extraParams: String
    ): q<ShareLinkResponse>
}
