/*
 * Runs the download-then-share flow for one feed video. setVideo supplies the id and VideoInfo,
 * and startDownload asks DownloadManager for the file and opens a progress dialog. MediaResult
 * events from EventBus then drive the progress ring, the finish animation or the error toast.
 * downloadOrShare shares the local file through ShareManager at once when the file exists;
 * otherwise it starts a download and sets shareAfterDownload, so the share runs when the finish
 * animation ends. The object registers on the bus when it is built and stays registered until
 * release() is called.
 */
package com.aldenor.android.bach.vibefeed

import android.animation.Animator
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.app.Activity
import android.app.Dialog
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.afollestad.materialdialogs.MaterialDialog
import com.aldenor.android.analyse.group.GroupShareEvent
import com.aldenor.android.bach.R
import com.aldenor.android.bach.device.DownloadManager
import com.aldenor.android.bach.device.result.MediaResult
import com.aldenor.android.common.AppContextHolder
import com.aldenor.android.common.ErrorCode
import com.aldenor.android.common.ToastUtil
import com.aldenor.android.common.events.EventBus
import com.aldenor.android.entities.VideoInfo
import com.aldenor.android.enums.QUALITY
import com.aldenor.android.share.logic.Platform
import com.aldenor.android.share.logic.ShareListener
import com.aldenor.android.share.logic.ShareManager
import com.aldenor.android.share.logic.content.FileContent
import com.ss.android.messagebus.Subscriber
import com.ss.android.messagebus.ThreadMode

class DownloadShareController(
    private val context: Activity,
    private val shareMgr: ShareManager,
    private val listener: DownloadListener
) {
    /**
     * The three view fields are assigned together, and only in showProgressDialog.
     * handleDownloadStatusChanged checks mCircleView before it touches any of them, so events that
     * arrive before the first dialog is built are dropped.
     */
    private lateinit var mCircleView: CircleProgressBar
    private lateinit var mTvHint: TextView
    private lateinit var mIvFinish: ImageView
    private var dialog: Dialog? = null
    /**
     * Set by downloadOrShare after startDownload returns, whatever path that call took. It is read
     * and cleared once in onAnimationEnd, and it is also cleared by release and
     * clearShareAfterDownload.
     */
    private var shareAfterDownload = false

    var videoId: String = ""
        private set
    var videoInfo: VideoInfo? = null
        private set

    interface DownloadListener {
        fun onDownloadComplete(id: String)

        fun onShareEvent(shareEvent: GroupShareEvent, id: String, type: VideoInfo)

        /**
         * With this default of false, startDownload shows the already-downloaded toast when the
         * file exists. The value returned by the call in the finish animation is ignored.
         */
        fun shouldDownload(id: String, type: VideoInfo): Boolean {
            return false
        }
    }

    init {
        // Subscribes handleDownloadStatusChanged to the bus; only release() unregisters it.
        EventBus.register(this)
    }

    fun setVideo(id: String, info: VideoInfo) {
        this.videoId = id
        this.videoInfo = info
    }

    /**
     * Checks run in order. With no network the method stops with a toast, and with an existing
     * media file it stops without downloading; only after both checks is a download requested. A
     * null file from getOrCreateMedia counts as missing.
     */
    fun startDownload() {
        if (!AppContextHolder.isNetworkAvailable()) {
            ToastUtil.showMessage(R.string.no_network_line)
            return
        }
        this.videoInfo?.let { info ->
            getOrCreateMedia(info).file?.let {
                if (it.exists()) {
                    if (!listener.shouldDownload(videoId, info)) {
                        ToastUtil.showMessage(R.string.download_status_downloaded)
                    }
                    return
                }
            }
        }
        this.videoInfo?.let {
            // onDownloadComplete is invoked before downloadVideo runs, whether or not the request
            // then succeeds.
            listener.onDownloadComplete(videoId)
            // A true result opens the progress dialog that later MediaResult events update; false
            // only shows the failure toast.
            if (DownloadManager
                    .downloadVideo(context, videoId, it.vid, 2, QUALITY.higher)
            ) {
                showProgressDialog()
            } else {
                ToastUtil.showMessage(R.string.common_dowload_apk_failed)
            }
        }
    }

    private fun showProgressDialog() {
        // Each call inflates a fresh layout and replaces the three view fields and the dialog
        // reference. The findViewById results are forced non-null, so a layout without these ids
        // throws here.
        val inflate =
            LayoutInflater.from(context).inflate(R.layout.dl_progress_view, null as ViewGroup?, false)
        mCircleView = inflate.findViewById<CircleProgressBar>(R.id.cycleProgressBar)!!
        mTvHint = inflate.findViewById<TextView>(R.id.tvHint)!!
        mIvFinish = inflate.findViewById<ImageView>(R.id.ivFinish)!!
        dialog = MaterialDialog.Builder(context).customView(inflate, false).build().apply {
            // Back can close the dialog, but a tap outside it cannot.
            setCancelable(true)
            setCanceledOnTouchOutside(false)

            var attributes = window?.attributes
            // Window size scales with density: at density 2.0 it is 180 by 200, and at 3.0 it is
            // 270 by 300.
            attributes?.width = (AppContextHolder.getDensity() * 90).toInt()
            attributes?.height = (AppContextHolder.getDensity() * 100).toInt()
            window?.attributes = attributes
            show()
        }
    }

    /**
     * An event is ignored when no video is set, when no dialog has been built yet, or when the
     * event's vid differs from the current video's vid.
     */
    @Subscriber(mode = ThreadMode.UI)
    fun handleDownloadStatusChanged(event: MediaResult) {
        val info = event.media
        val current = videoInfo ?: return
        if (!::mCircleView.isInitialized) return
        if (current.vid != info.vid) {
            return
        }
        // A negative progress value leaves the ring unchanged, but the status is still handled.
        if (info.progress >= 0) {
            mCircleView.setProgress(info.progress)
        }
        // Status 3 runs the finish animation and 4 runs the error path; any other status only
        // updates progress.
        when (info.status) {
            3 -> showFinishAnimation()
            4 -> showDownloadError(event.error)
            else -> {
            }
        }
    }

    private fun showDownloadError(errCode: ErrorCode) {
        // Only the permission-denied code gets its own message; every other error code shows the
        // no-network text.
        ToastUtil.showMessage(if (errCode == ErrorCode.getPermissionDenied()) R.string.download_no_perms else R.string.no_network_line)
        dialog?.dismiss()
    }

    private fun showFinishAnimation() {
        mIvFinish.visibility = View.VISIBLE
        // Both scale axes grow from 0 to 1 together over 1200 ms with the elastic interpolator.
        // The hint text changes as soon as the animation starts, not when it ends.
        val animList = arrayOf(
            ObjectAnimator.ofFloat(mIvFinish, "scaleX", *floatArrayOf(0.0f, 1.0f)),
            ObjectAnimator.ofFloat(mIvFinish, "scaleY", *floatArrayOf(0.0f, 1.0f))
        )
        val animatorSet = AnimatorSet()
        animatorSet.playTogether(*animList)
        animatorSet.interpolator = ElasticInterpolator()
        animatorSet.duration = 1200
        animatorSet.addListener(object : Animator.AnimatorListener {
            override fun onAnimationStart(animation: Animator) {
            }

            // The dialog closes first. The flag is cleared before shareToInstagram runs, so a
            // later animation end does not share again.
            override fun onAnimationEnd(animation: Animator) {
                dialog?.dismiss()
                if (videoInfo != null) {
                    listener.shouldDownload(videoId, videoInfo!!)
                }
                if (shareAfterDownload) {
                    shareAfterDownload = false
                    shareToInstagram()
                }
            }

            override fun onAnimationCancel(animation: Animator) {
            }

            override fun onAnimationRepeat(animation: Animator) {
            }
        })
        animatorSet.start()
        mTvHint.setText(R.string.vibes_saved)
    }

    /**
     * Nothing happens when no videoInfo is set; with an existing file the share runs at once.
     */
    fun downloadOrShare() {
        val info = this.videoInfo ?: return
        if (getOrCreateMedia(info).file?.exists() == true) {
            shareToInstagram()
        } else {
            startDownload()
            shareAfterDownload = true
        }
    }

    private fun shareToInstagram() {
        videoInfo?.let {
            // The callback reads videoInfo and videoId when each event fires, not when sharing
            // began, so a setVideo call in between changes what onShareEvent reports.
            shareMgr.setCallback(object : ShareListener {
                override fun onShareEvent(groupShareEvent: GroupShareEvent) {
                    if (videoInfo != null) {
                        listener.onShareEvent(groupShareEvent, videoId, videoInfo!!)
                    }
                }

                override fun onShareSuccess(platform: Platform) {
                    ToastUtil.showMessage(R.string.share_success)
                }

                override fun onShareCancel(platform: Platform) {
                    // A cancel on Platform.Instagramp shows no toast; a cancel on any other
                    // platform does.
                    if (platform != Platform.Instagramp) {
                        ToastUtil.showMessage(R.string.share_cancel)
                    }
                }

                override fun onShareError(platform: Platform, exception: Exception?) {
                    ToastUtil.showMessage(R.string.share_fail)
                }
            })
            // When the media file is null nothing is shared, although the callback above has
            // already been set.
            getOrCreateMedia(it).file?.let { file ->
                shareMgr.share(FileContent(file), Platform.Instagramp)
            }
        }
    }

    fun release() {
        EventBus.unregister(this)
        shareAfterDownload = false
        // sRetryCount lives in the companion, so this call resets it for every instance.
        sRetryCount = 0
    }

    fun clearShareAfterDownload() {
        shareAfterDownload = false
    }

    /**
     * Media records are looked up by the video's vid with 2 as the second argument, the same value
     * startDownload passes to downloadVideo.
     */
    private fun getOrCreateMedia(videoInfo: VideoInfo) =
        DownloadManager.getOrCreateMedia(videoInfo.vid, 2)

    companion object {
        private var sRetryCount = 0
    }
}
