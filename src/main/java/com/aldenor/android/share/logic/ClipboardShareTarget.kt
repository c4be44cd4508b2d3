/*
 * Copies shared text or links to the system clipboard and reports each copy to the handler's
 * callback as Platform.CopyLink. Both constructors capture a Context up front, and later copies
 * use that context's clipboard service and content resolver.
 */
package com.aldenor.android.share.logic

import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.support.v4.app.Fragment

import com.aldenor.android.common.R
import com.aldenor.android.share.logic.content.FileContent
import com.aldenor.android.share.logic.content.ImageContent
import com.aldenor.android.share.logic.content.LinkContent
import com.aldenor.android.share.logic.content.TextContent

class ClipboardShareTarget : PlatformHandler {

    private val context: Context
    private val appName: String

    constructor(activity: Activity) {
        context = activity
        appName = activity.applicationContext.getString(R.string.app_name)
    }

    constructor(fragment: Fragment) {
        // The fragment must already be attached, because context!! throws when it has no context.
        context = fragment.context!!
        appName = fragment.context!!.getString(R.string.app_name)
    }

    override fun shareText(text: TextContent) {
        val clip = ClipData.newPlainText("text", text.text)
        copyToClipboard(context, clip)
    }

    override fun shareLink(link: LinkContent) {
        // newUri is given the content resolver so it can look up the link's MIME type for the clip
        // description.
        val clip = ClipData.newUri(context.contentResolver, "URI", link.uri)
        copyToClipboard(context, clip)
    }

    override fun shareImages(photo: ImageContent) {

    }

    override fun shareFile(video: FileContent) {

    }

    override fun handleActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {

    }

    private fun copyToClipboard(context: Context, data: ClipData) {
        val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE)
        // The success callback below runs whether or not this type check passed.
        if (clipboard is ClipboardManager) {
            clipboard.setPrimaryClip(data)
        }
        getCallback()?.onShareSuccess(Platform.CopyLink)
    }
}
