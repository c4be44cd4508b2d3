/*
 * Turns a timer tick into a fallback response: the Long value is ignored, and the result always
 * carries the item's own uri as a string.
 */
package com.aldenor.android.share.logic

import com.aldenor.android.share.logic.content.ItemLink

class ShareLinkMapper(private val itemLink: ItemLink) : io.reactivex.functions.Function<Long, ShareLinkResponse> {

    override fun apply(value: Long): ShareLinkResponse {
        return mapToResponse(value)
    }

    fun mapToResponse(value: Long): ShareLinkResponse {
        return ShareLinkResponse(itemLink.uri.toString())
    }
}
