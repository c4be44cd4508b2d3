/*
 * Turns a fetched share link into plain link content for a platform handler.
 */
package com.aldenor.android.share.logic

import android.net.Uri
import com.aldenor.android.share.logic.content.ItemLink
import com.aldenor.android.share.logic.content.LinkContent
import io.reactivex.functions.Consumer

internal class ShareLinkConsumer(private val handler: PlatformHandler, private val shareData: ShareContentDefaults) : Consumer<ShareLinkResponse> {
    override fun accept(t: ShareLinkResponse) {
        onLinkReady(t)
    }

    private fun onLinkReady(shareResponse: ShareLinkResponse) {
        // The cast assumes shareData is an ItemLink, which is the only case where ShareManager
        // builds this consumer. The fetched link replaces the item's own uri, and its text is
        // kept.
        handler.shareLink(LinkContent(Uri.parse(shareResponse.shareLink), (shareData as ItemLink).text))
    }
}
