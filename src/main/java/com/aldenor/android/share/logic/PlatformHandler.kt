/*
 * Defines the contract every share target implements: one entry point per content kind, plus a
 * hook for activity results. Subclasses report outcomes to the listener they read back through
 * getCallback.
 */
package com.aldenor.android.share.logic

import android.content.Intent
import com.aldenor.android.share.logic.content.FileContent
import com.aldenor.android.share.logic.content.ImageContent
import com.aldenor.android.share.logic.content.LinkContent
import com.aldenor.android.share.logic.content.TextContent

abstract class PlatformHandler {
    /**
     * Null until setCallback runs. ShareManager sets itself here before each share call.
     */
    private var callback: ShareListener? = null

    fun setCallback(callback: ShareListener) {
        this.callback = callback
    }

    fun getCallback(): ShareListener? = callback

    abstract fun shareLink(content: LinkContent)
    abstract fun shareImages(content: ImageContent)
    abstract fun shareText(content: TextContent)
    abstract fun shareFile(content: FileContent)
    abstract fun handleActivityResult(requestCode: Int, resultCode: Int, data: Intent?)

}
