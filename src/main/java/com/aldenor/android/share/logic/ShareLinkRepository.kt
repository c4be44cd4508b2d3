/*
 * Requests a share link for an item through a lazily created API service and combines that request
 * with a timed fallback. Both the fallback and the error item hold the item's own uri string, so
 * callers get a usable link either way. Results are observed on the Android main thread.
 */
package com.aldenor.android.share.logic

import com.aldenor.android.common.net.ApiFactory
import com.aldenor.android.share.logic.content.ItemLink

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.q

import java.util.concurrent.TimeUnit

object ShareLinkRepository {

    /**
     * ApiFactory builds the service on first access, not when the object is loaded.
     */
    private val apiServiceLazy: Lazy<ShareLinkApiService> = lazy {
        ApiFactory.create(ShareLinkApiService::class.java)
    }

    private val apiService: ShareLinkApiService
        get() = apiServiceLazy.value

    fun fetchShareLink(itemLink: ItemLink): q<ShareLinkResponse> =
            apiService
                    .getCommentList(itemLink.itemId, itemLink.itemType.name, itemLink.extraParams)
                    // after 2 seconds the timer yields a response holding the item's own uri
                    .ambWith(q.timer(2L, TimeUnit.SECONDS).map(ShareLinkMapper(itemLink)))
                    .take(1L)
                    .onErrorReturnItem(ShareLinkResponse(itemLink.uri.toString()))
                    .observeOn(AndroidSchedulers.mainThread())

}
