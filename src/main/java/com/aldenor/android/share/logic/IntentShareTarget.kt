/*
 * Shares content through Android's system chooser by building an ACTION_SEND or
 * ACTION_SEND_MULTIPLE intent and starting it for a result from the host Activity or Fragment. On
 * Android N and later, files are exposed through a FileProvider whose authority is the package
 * name plus ".provider", and as plain file URIs on older versions. Every launch uses request code
 * 10001, which handleActivityResult checks before it reports success or cancel to the listener
 * under getPlatform(). Subclasses override that hook to label their results.
 */
package com.aldenor.android.share.logic

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Parcelable
import android.support.v4.app.Fragment
import android.support.v4.content.FileProvider

import com.aldenor.android.common.R
import com.aldenor.android.common.AppContextHolder
import com.aldenor.android.share.logic.content.FileContent
import com.aldenor.android.share.logic.content.ImageContent
import com.aldenor.android.share.logic.content.LinkContent
import com.aldenor.android.share.logic.content.TextContent

open class IntentShareTarget : PlatformHandler {

    companion object {

    }

    private val target: Any
    /**
     * Resolved once at construction from the application context, and the elvis fallback to an
     * empty string keeps the field non-null.
     */
    private val chooserTitle: String

    constructor(activity: Activity) {
        this.target = activity
        chooserTitle = AppContextHolder.getContext().getString(R.string.send_to) ?: ""
    }

    constructor(fragment: Fragment) {
        this.target = fragment
        chooserTitle = AppContextHolder.getContext().getString(R.string.send_to) ?: ""
    }

    /**
     * The request code used here must match the one checked in handleActivityResult, and starting
     * from a Fragment delivers the result to that fragment.
     */
    private fun launchIntent(intent: Intent) {
        when (target) {
            is Fragment -> target.startActivityForResult(intent, 10001)
            is Activity -> target.startActivityForResult(intent, 10001)
        }
    }

    override fun shareText(text: TextContent) {
        val intent = Intent()
        intent.action = Intent.ACTION_SEND
        intent.putExtra(Intent.EXTRA_TEXT, text.text)
        intent.type = "text/plain"

        val chooser = Intent.createChooser(intent, chooserTitle)
        launchIntent(chooser)
    }

    override fun shareLink(link: LinkContent) {
        val intent = Intent()
        intent.action = Intent.ACTION_SEND
        // The optional link text becomes the subject, while the URI is sent in string form as the
        // body text.
        if (link.text != null) {
            intent.putExtra(Intent.EXTRA_SUBJECT, link.text)
        }
        intent.putExtra(Intent.EXTRA_TEXT, link.uri.toString())
        intent.type = "text/plain"

        val chooser = Intent.createChooser(intent, chooserTitle)
        launchIntent(chooser)
    }

    override fun shareImages(photo: ImageContent) {
        val intent = Intent()
        // Only the files list is shared here, and any bitmaps on the content are not read.
        val images = photo.files ?: emptyList()
        val description = photo.desc

        if (description != null) {
            intent.putExtra(Intent.EXTRA_SUBJECT, description)
        }

        // Two or more files use SEND_MULTIPLE with a list of URIs and a generic image type, while
        // a single file uses SEND with one URI typed as JPEG.
        if (images.size > 1) {
            intent.action = Intent.ACTION_SEND_MULTIPLE
            // The read grant lets the receiving app open the provider URIs.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)

            val authority = "${AppContextHolder.getPackageName()}.provider"
            val files = arrayListOf<Parcelable>()
            images.forEach {
                // From Android N onward, handing file URIs to other apps throws an exception, so
                // content URIs from the FileProvider are used on those versions.
                files.add(if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    FileProvider.getUriForFile(AppContextHolder.getContext(), authority, it)
                } else {
                    Uri.fromFile(it)
                })
            }
            intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, files)
            intent.type = "image/*"
        } else {
            intent.action = Intent.ACTION_SEND
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)

            val authority = "${AppContextHolder.getPackageName()}.provider"
            val uri = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                FileProvider.getUriForFile(AppContextHolder.getContext(), authority, images[0])
            } else {
                Uri.fromFile(images[0])
            }
            intent.putExtra(Intent.EXTRA_STREAM, uri)
            intent.type = "image/jpeg"
        }

        val chooser = Intent.createChooser(intent, chooserTitle)
        launchIntent(chooser)
    }

    override fun shareFile(video: FileContent) {
        val authority = "${AppContextHolder.getPackageName()}.provider"
        val uri = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            FileProvider.getUriForFile(AppContextHolder.getContext(), authority, video.uri)
        } else {
            Uri.fromFile(video.uri)
        }

        val intent = Intent(Intent.ACTION_SEND)
        intent.putExtra(Intent.EXTRA_STREAM, uri)
        intent.type = "video/*"
        // Unlike the other shares, the chooser title here comes from share_to instead of the
        // cached send_to title.
        val title = AppContextHolder.getContext().getString(R.string.share_to)
        val chooser = Intent.createChooser(intent, title)
        launchIntent(chooser)
    }

    /**
     * Other result codes for 10001, and every other request code, are ignored.
     */
    override fun handleActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        if (requestCode == 10001) {
            when (resultCode) {
                Activity.RESULT_OK -> getCallback()?.onShareSuccess(getPlatform())
                Activity.RESULT_CANCELED -> getCallback()?.onShareCancel(getPlatform())
            }
        }
    }

    /**
     * Results from the base class are labelled WhatsApp unless a subclass overrides this.
     */
    open fun getPlatform(): Platform = Platform.WhatsApp
}
