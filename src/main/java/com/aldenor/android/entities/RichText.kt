/*
 * A read-only rich-text segment with text, item type and item id; the companion names the plain,
 * track and user types.
 */
package com.aldenor.android.entities

import com.aldenor.android.common.BaseInfo

class RichText : BaseInfo {

    val itemType: String = ""
    val text: String = ""
    val itemId: String = ""
    override fun getInfoId(): String {
        return super.getInfoId()
    }

    companion object {
        const val TYPE_PLAIN = "plain"
        const val TYPE_TRACK = "track"
        const val TYPE_USER = "user"
    }
}
