/*
 * Shares text, links, photos and videos through a Facebook ShareDialog hosted by the Activity or
 * Fragment passed to the constructor. Each share builds the matching Facebook content model and
 * adds the item's extra text as a hashtag when it is present. It then registers this object as the
 * dialog's callback through one shared CallbackManager and shows the dialog. Results arrive only
 * when the host forwards its activity results into handleActivityResult, where the CallbackManager
 * routes them to onSuccess, onCancel or onError, and each of those notifies the listener with
 * Platform.Facebook.
 */
package com.aldenor.android.share.logic

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.support.v4.app.Fragment

import com.aldenor.android.common.R
import com.aldenor.android.common.AppContextHolder
import com.aldenor.android.common.ToastUtil
import com.aldenor.android.share.logic.content.FileContent
import com.aldenor.android.share.logic.content.ImageContent
import com.aldenor.android.share.logic.content.LinkContent
import com.aldenor.android.share.logic.content.TextContent
import com.facebook.CallbackManager
import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.share.Sharer
import com.facebook.share.model.ShareHashtag
import com.facebook.share.model.ShareLinkContent
import com.facebook.share.model.SharePhoto
import com.facebook.share.model.SharePhotoContent
import com.facebook.share.model.ShareVideo
import com.facebook.share.model.ShareVideoContent
import com.facebook.share.widget.ShareDialog

class FacebookShareTarget : PlatformHandler, FacebookCallback<Sharer.Result> {

    /**
     * One manager serves the whole object, and every dialog registers with it, so a forwarded
     * result reaches whichever dialog is pending.
     */
    private val callbackManager: CallbackManager = CallbackManager.Factory.create()
    /**
     * Holds either an Activity or a Fragment, and createDialog branches on this runtime type.
     */
    private val target: Any
    private val title = AppContextHolder.getAppName()

    constructor(activity: Activity) {
        this.target = activity
    }

    constructor(fragment: Fragment) {
        this.target = fragment
    }

    /**
     * A new dialog is built for each share, and the else branch cannot be reached through the two
     * constructors, which only store an Activity or a Fragment.
     */
    private fun createDialog(): ShareDialog {
        val dialog = when (target) {
            is Activity -> ShareDialog(target)
            is Fragment -> ShareDialog(target)
            else -> throw IllegalStateException("Unsupport type")
        }
        return dialog
    }

    override fun shareText(text: TextContent) {
        // Plain text is sent as link content whose quote carries the text, with no content URL
        // set.
        val builder = ShareLinkContent.Builder()
                .setQuote(text.text)

        val shareText = text.getExtraText()
        if (shareText != null) {
            builder.setShareHashtag(ShareHashtag.Builder().setHashtag(shareText).build())
        }

        val dialog = createDialog()
        dialog.registerCallback(callbackManager, this)
        dialog.show(builder.build())
    }

    override fun shareLink(link: LinkContent) {
        val builder = ShareLinkContent.Builder()
                .setContentUrl(link.uri)
                .setQuote(link.text)

        val shareText = link.getExtraText()
        if (shareText != null) {
            builder.setShareHashtag(ShareHashtag.Builder().setHashtag(shareText).build())
        }

        val dialog = createDialog()
        dialog.registerCallback(callbackManager, this)
        dialog.show(builder.build())
    }

    override fun shareImages(photo: ImageContent) {
        val builder = SharePhotoContent.Builder()

        // Files and bitmaps can both be present, and all of them go into one photo content, files
        // first, while a null list is skipped.
        photo.files?.forEach {
            builder.addPhoto(SharePhoto.Builder().setImageUrl(Uri.fromFile(it)).setUserGenerated(true).build())
        }
        photo.bitmaps?.forEach {
            builder.addPhoto(SharePhoto.Builder().setBitmap(it).setUserGenerated(true).build())
        }

        val shareText = photo.getExtraText()
        if (shareText != null) {
            builder.setShareHashtag(ShareHashtag.Builder().setHashtag(shareText).build())
        }

        // When canShow is false, the user gets a toast asking them to install the app first, and
        // no listener callback fires.
        if (ShareDialog.canShow(SharePhotoContent::class.java)) {
            val dialog = createDialog()
            dialog.registerCallback(callbackManager, this)
            dialog.show(builder.build(), ShareDialog.Mode.AUTOMATIC)
        } else {
            ToastUtil.showMessage(R.string.download_app_first)
        }
    }

    override fun shareFile(video: FileContent) {
        val builder = ShareVideoContent.Builder()

        // The video is referenced by a local file URI built from the content's uri file.
        val shareVideo = ShareVideo.Builder()
                .setLocalUrl(Uri.fromFile(video.uri))
                .build()
        builder.setContentTitle(video.title)
        builder.setContentDescription(video.desc)

        if (video.preview != null) {
            builder.setPreviewPhoto(SharePhoto.Builder().setUserGenerated(true).setImageUrl(Uri.fromFile(video.uri)).build())
        }

        builder.setVideo(shareVideo)

        val shareText = video.getExtraText()
        if (shareText != null) {
            builder.setShareHashtag(ShareHashtag.Builder().setHashtag(shareText).build())
        }

        if (ShareDialog.canShow(SharePhotoContent::class.java)) {
            val dialog = createDialog()
            dialog.registerCallback(callbackManager, this)
            dialog.show(builder.build(), ShareDialog.Mode.AUTOMATIC)
        } else {
            ToastUtil.showMessage(R.string.download_app_first)
        }
    }

    /**
     * Hosts must call this from their own activity-result handling, or none of the callbacks below
     * ever run.
     */
    override fun handleActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        callbackManager.onActivityResult(requestCode, resultCode, intent)
    }

    override fun onSuccess(result: Sharer.Result?) {
        handleSuccess(result)
    }

    /**
     * The result object is not inspected, so any success is reported as Platform.Facebook.
     */
    fun handleSuccess(result: Sharer.Result?) {
        getCallback()?.onShareSuccess(Platform.Facebook)
    }

    override fun onCancel() {
        getCallback()?.onShareCancel(Platform.Facebook)
    }

    override fun onError(error: FacebookException?) {
        com.bytedance.common.utility.f.d("Facebook", error?.message, error)
        // The error, which may be null, is passed to the listener unchanged.
        getCallback()?.onShareError(Platform.Facebook, error)
    }
}
