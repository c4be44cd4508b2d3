package com.aldenor.android.share.logic

import com.aldenor.android.common.net.ApiFactory
import com.aldenor.android.share.logic.content.ItemLink

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.q

import java.util.concurrent.TimeUnit

object ShareLinkRepository {

    private val apiServiceLazy: Lazy<ShareLinkApiService> = lazy {
        ApiFactory.create(ShareLinkApiService::class.java)
    }

    private val apiService: ShareLinkApiService
        get() = apiServiceLazy.value

    /**
     * The request races a 2-second timer that yields the item's own uri.
     */
    fun fetchShareLink(itemLink: ItemLink): q<ShareLinkResponse> =
            apiService
                    .getCommentList(itemLink.itemId, itemLink.itemType.name, itemLink.getExtraParams())
                    // after 2 seconds the timer yields a response holding the item's own uri
                    .b(q.a(2L, TimeUnit.SECONDS).c(ShareLinkMapper(itemLink)))
                    .a(1L)
                    .b(ShareLinkResponse(itemLink.uri.toString()))
                    .a(AndroidSchedulers.mainThread())

}
