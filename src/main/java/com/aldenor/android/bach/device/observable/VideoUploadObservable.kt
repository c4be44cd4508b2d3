/*
 * Wraps one video upload as an Observable that emits the UploadItem when the uploader reports
 * completion. subscribeActual stores the observer in emitter, configures a new TTVideoUploader
 * from the item's fields and starts it with this object as listener. onNotify maps the uploader's
 * codes: 1 records progress and posts an ItemResult, 2 marks the item failed through notifyError,
 * and 0 stores the video id in thumb and completes the stream. Each onNotify and onLog call also
 * passes a message to f.e.
 */
package com.aldenor.android.bach.device.observable

import com.aldenor.android.bach.device.result.ItemResult
import com.aldenor.android.common.ErrorCode
import com.aldenor.android.common.events.EventBus
import com.aldenor.android.db.UploadItem
import com.bytedance.common.utility.f
import com.ss.ttuploader.TTVideoInfo
import com.ss.ttuploader.TTVideoUploader
import com.ss.ttuploader.TTVideoUploaderListener
import io.reactivex.Observable
import io.reactivex.Observer
import io.reactivex.disposables.Disposables
import io.reactivex.exceptions.CompositeException
import io.reactivex.plugins.RxJavaPlugins

public class VideoUploadObservable(private val item: UploadItem) : Observable<UploadItem>(), TTVideoUploaderListener {
    /**
     * Each subscription overwrites this, and the uploader callbacks use whichever observer was
     * stored last.
     */
    private var emitter: Observer<in UploadItem>? = null

    override fun subscribeActual(observer: Observer<in UploadItem>?) {
        // Disposing has no effect on the running upload, because the disposable is empty.
        observer?.onSubscribe(Disposables.empty())

        try {
            this.emitter = observer

            val ttVideoUploader = TTVideoUploader()
            ttVideoUploader.setFileUploadDomain(this.item.ownerId)
            ttVideoUploader.setVideoUploadDomain(this.item.ownerName)
            ttVideoUploader.setAuthorization(this.item.title)
            ttVideoUploader.setUserKey(this.item.path)
            // With a null file, a null path reaches the uploader rather than failing here.
            ttVideoUploader.setPathName(this.item.file?.path)
            ttVideoUploader.setListener(this)
            ttVideoUploader.start()

        } catch (e: Throwable) {
            // Any exception during setup or start becomes an ErrorCode and follows the same
            // failure path as an upload error.
            this.notifyError(ErrorCode.fromThrowable(e))
        }
    }


    /**
     * Unlike the image uploader, completion is code 0 and info is non-null; any other code changes
     * nothing and only yields the unknown tag.
     */
    public override fun onNotify(what: Int, parameter: Long, info: TTVideoInfo) {
        val logTag = when (what) {
            1 -> {
                // parameter is kept in createTime and progress is set to 2 before a success
                // ItemResult is posted.
                this.item.createTime = parameter
                this.item.progress = 2
                val result = ItemResult(this.item)
                EventBus.post(result)
                "progress"
            }
            2 -> {
                // Progress 4 marks the failure before notifyError posts it and signals it.
                this.item.progress = 4
                this.notifyError(ErrorCode.operationFailed())
                "fail"
            }
            0 -> {
                if (emitter != null) {
                    // The uploaded video id is stored in thumb, then the item is emitted once and
                    // the stream completes.
                    this.item.thumb = info.mVideoId
                    emitter!!.onNext(item)
                    emitter!!.onComplete()
                } else {
                    this.notifyError(ErrorCode.operationFailed())
                }
                "complete"
            }
            else -> "unknown"
        }
        f.e("Media", "video upload progress [what:${logTag} parameter: $parameter , info:$info]")
    }


    /**
     * Only the code and the info text are forwarded; what is left out of the message.
     */
    public override fun onLog(what: Int, code: Int, info: String?) {
        f.e("Media", "video upload info [code: $code , info:$info]")
    }

    private fun notifyError(code: ErrorCode) {
        val result = ItemResult(this.item, code)
        EventBus.post(result)
        val observer = this.emitter
        if (observer != null) {
            // The failure is posted on EventBus first, then sent to the observer wrapped in a
            // CompositeException, or to RxJavaPlugins when no observer was stored.
            observer.onError(CompositeException(code))
        } else {
            RxJavaPlugins.onError(CompositeException(code))
        }
    }

}
