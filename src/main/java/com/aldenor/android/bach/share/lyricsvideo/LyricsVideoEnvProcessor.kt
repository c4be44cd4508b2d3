/*
 * Prepares the files a lyrics video needs: the track's media, plus background clips with cover
 * images in a cache directory. startDownload either uses media already marked complete, or starts
 * a download and follows it through MediaResult events on EventBus. Both paths meet in
 * downloadAndCopyBgs, which copies missing clips, writes their covers and reports to the Callback.
 * The two Disposable fields hold the background jobs, so the owner should call dispose to stop
 * them and drop the EventBus registration.
 */
package com.aldenor.android.bach.share.lyricsvideo

import android.app.Activity
import android.graphics.Bitmap
import com.aldenor.android.bach.R
import com.aldenor.android.bach.common.utils.BitmapSaver
import com.aldenor.android.bach.common.utils.FileUtils2
import com.aldenor.android.bach.device.DownloadManager
import com.aldenor.android.bach.device.observable.MediaDecryptObservable
import com.aldenor.android.bach.device.result.MediaResult
import com.aldenor.android.bach.videoeditor.VideoUtils
import com.aldenor.android.common.ErrorCode
import com.aldenor.android.common.events.EventBus
import com.aldenor.android.common.thread.ThreadPools
import com.aldenor.android.db.Media
import com.aldenor.android.enums.QUALITY
import com.bytedance.common.utility.f
import com.ss.android.messagebus.Subscriber
import com.ss.android.messagebus.ThreadMode
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer
import io.reactivex.q
import io.reactivex.a
import io.reactivex.b
import io.reactivex.d
import java.io.File
import java.util.concurrent.Callable

class LyricsVideoEnvProcessor(
    val activity: Activity,
    private val vid: String,
    private val trackId: String,
    val callback: Callback
) {

    private var downloadDisposable: Disposable? = null
    private var renderDisposable: Disposable? = null

    /**
     * These are drawable ids, not the raw ids in LyricsVideoPaths; saveCoverImagesSafely names its
     * files after these entries.
     */
    private val bgResIds = arrayOf(R.drawable.lyrics_poster_bg_1, R.drawable.lyrics_poster_bg_2)

    /**
     * Copies each missing raw background clip into the cache directory, then saves the drawable
     * covers. The Callable is passed to b with ThreadPools.limitScheduler and to a with the
     * main-thread scheduler, and its Disposable is kept for dispose.
     */
    fun prepareCoverImages() {
        renderDisposable = q.fromCallable(Callable {
            LyricsVideoPaths.bgResIds.forEach { resId ->
                val path = LyricsVideoPaths.getBgFilePath(activity, resId)
                if (!File(path).exists()) {
                    FileUtils2.copyRawResource(activity, resId, path)
                }
            }

            saveCoverImagesSafely()
        })
            .b(ThreadPools.limitScheduler)
            .a(AndroidSchedulers.mainThread())
            .d()
    }

    private fun saveCoverImagesSafely() {
        bgResIds.forEach { drawableId ->
            val dirPath = LyricsVideoPaths.getDirPath(activity)
            // For an entry named lyrics_poster_bg_1 this gives IMG_lyrics_poster_bg_1.webp in the
            // cache directory, the same path getCoverImagePath builds for a raw resource with that
            // entry name.
            val imageName = "IMG_${activity.resources.getResourceEntryName(drawableId)}.webp"
            val imagePath = "$dirPath$imageName"

            if (!File(imagePath).exists()) {
                FileUtils2.saveDrawableToFile(
                    dirPath,
                    drawableId,
                    imageName
                )
            }
        }
    }

    fun startDownload() {
        val media = DownloadManager.getOrCreateMedia(vid, 1)
        // Only status 3 with a file counts as already downloaded; any other state, including
        // status 3 with no file, starts a new download.
        if (media.status == 3 && media.file != null) {
            f.c("LyricsVideoFragEnvProcessor", "track already downloaded: ${media.file?.absolutePath}")
            downloadAndCopyBgs(media)
        } else {
            f.c("LyricsVideoFragEnvProcessor", "track not download, download now")
            callback.onProgress(0)
            EventBus.register(this)
            DownloadManager.downloadVideo(activity, trackId, vid, 1, QUALITY.higher)
        }
    }

    /**
     * Runs in UI mode for every MediaResult and ignores other vids. An error wins over any status.
     * Status 3 unregisters and moves on to the copy step, status 2 forwards progress, and other
     * statuses do nothing.
     */
    @Subscriber(mode = ThreadMode.UI)
    fun handleDownloadStatusChanged(event: MediaResult) {
        f.c("LyricsVideoFragEnvProcessor", "handleDownloadStatusChanged invoked, downloadStatus: ${event.media.status}")
        if (event.media.vid == vid) {
            if (event.error != ErrorCode.getOk()) {
                f.c("devtag", "track download error, event-err: ${event.error.code}")
                callback.onReset()
                callback.onResult(null, event.error)
            } else if (event.media.status == 3) {
                f.c("LyricsVideoFragEnvProcessor", "track download complete, filePath: ${event.media.file?.absolutePath}")
                // Unregistering before the copy step means later events for the same vid cannot
                // start that step again.
                EventBus.unregister(this)
                downloadAndCopyBgs(event.media)
            } else if (event.media.status == 2) {
                f.c("LyricsVideoFragEnvProcessor", "track downloading, filePath: ${event.media.file?.absolutePath}")
                callback.onProgress(event.media.progress)
            }
        }
    }

    private fun downloadAndCopyBgs(media: Media) {
        if (media.status == 3 && media.file != null) {
            val mediaObserver = DownloadManager.wrapMedia(media)
            downloadDisposable = q.fromCallable(Callable {
                LyricsVideoPaths.bgResIds.forEach { resId ->
                    val path = LyricsVideoPaths.getBgFilePath(activity, resId)
                    if (!File(path).exists()) {
                        FileUtils2.copyRawResource(activity, resId, path)
                        // The cover is a frame taken from the freshly copied clip, written as WEBP
                        // at quality 100 to the getCoverImagePath location; a clip that already
                        // existed gets no new cover.
                        val bgCover = VideoUtils.extractFrame(path)
                        BitmapSaver.writeBitmap(
                            bgCover,
                            File(LyricsVideoPaths.getCoverImagePath(activity, resId)),
                            Bitmap.CompressFormat.WEBP, 100
                        )
                    }
                }
            })
                .a(DownloadResultMapper<Unit, MediaDecryptObservable>(mediaObserver))
                .b(ThreadPools.limitScheduler)
                .a(AndroidSchedulers.mainThread())
                .a(Consumer<Media> { playerObserverMedia ->
                    callback.onReset()
                    // onReset always comes before onResult. Success passes the delivered media
                    // with ErrorCode.getOk(); failure passes null with a code built from the
                    // throwable.
                    callback.onResult(playerObserverMedia, ErrorCode.getOk())
                    downloadDisposable = null
                }, Consumer<Throwable> { e ->
                    callback.onReset()
                    callback.onResult(null, ErrorCode.fromThrowable(e))
                    downloadDisposable = null
                })
        }
    }

    /**
     * Either Disposable may be null if its job never started or has finished; the ?. calls skip
     * those.
     */
    fun dispose() {
        downloadDisposable?.dispose()
        renderDisposable?.dispose()

        EventBus.unregister(this)
    }

    interface Callback {
        fun onResult(media: Media?, errorCode: ErrorCode)
        fun onReset()
        fun onProgress(progress: Int)
    }

    companion object
}
