/*
 * Link content tied to an item and a platform. Its extraParams yields a channel parameter for some
 * platforms.
 */
package com.aldenor.android.share.logic.content

import android.net.Uri
import com.aldenor.android.share.logic.Platform

class ItemLink(
        val itemId: String,
        val itemType: ItemType,
        val platform: Platform,
        uri: Uri,
        text: String? = null
) : LinkContent(uri, text) {
    enum class ItemType {
        ALBUM, PLAYLIST, VIBE, TRACK
    }

    /**
     * Computed once, on first read. Facebook gives channel=facebook, while Instagramp or OS fall
     * to the else branch and yield an empty string.
     */
    val extraParams: String by lazy {
        val itemSource = when (platform) {
            Platform.Facebook -> "facebook"
            Platform.WhatsApp -> "whatsapp"
            Platform.CopyLink -> "copy"
            else -> ""
        }
        if (itemSource.isEmpty()) {
            ""
        } else {
            "channel=$itemSource"
        }
    }
}
