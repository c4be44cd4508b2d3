/*
 * Wraps one image upload as an Observable that emits the UploadItem once the uploader finishes.
 * Each subscription stores its observer in emitter, configures a new TTImageUploader from the
 * item's fields and starts it with this object as listener. Results then arrive through onNotify,
 * and progress and failures are also posted on EventBus as ItemResult. Every failure path goes
 * through notifyError, which reaches both the bus and the observer.
 */
package com.aldenor.android.bach.device.observable

import com.aldenor.android.bach.device.result.ItemResult
import com.aldenor.android.common.ErrorCode
import com.aldenor.android.common.events.EventBus
import com.aldenor.android.db.UploadItem
import com.ss.ttuploader.TTImageInfo
import com.ss.ttuploader.TTImageUploader
import com.ss.ttuploader.TTImageUploaderListener
import io.reactivex.Observable
import io.reactivex.Observer
import io.reactivex.disposables.Disposables
import io.reactivex.exceptions.CompositeException
import io.reactivex.plugins.RxJavaPlugins

class ImageUploadObservable(private val item: UploadItem) : Observable<UploadItem>(), TTImageUploaderListener {
    /**
     * This field is shared between subscribeActual and the uploader callbacks, and a later
     * subscription overwrites it, so callbacks go to the most recent observer.
     */
    private var emitter: Observer<in UploadItem>? = null

    override fun subscribeActual(observer: Observer<in UploadItem>?) {
        // Because the disposable is empty, disposing the subscription does not stop the upload or
        // detach the callbacks.
        observer?.onSubscribe(Disposables.empty())

        try {
            this.emitter = observer

            val ttImageUploader = TTImageUploader()
            ttImageUploader.setFileUploadDomain(this.item.ownerId)
            ttImageUploader.setImageUploadDomain(this.item.ownerName)
            ttImageUploader.setAuthorization(this.item.title)
            ttImageUploader.setUserKey(this.item.path)
            // With a null file, the uploader receives a one-element array holding null instead of
            // failing here.
            ttImageUploader.setFilePath(1, arrayOf<String?>(this.item.file?.path))
            ttImageUploader.setListener(this)
            ttImageUploader.start()

        } catch (e: Throwable) {
            // Any exception while configuring or starting becomes an ErrorCode and is reported
            // like an upload failure.
            this.notifyError(ErrorCode.fromThrowable(e))
        }
    }

    public override fun onNotify(what: Int, parameter: Long, info: TTImageInfo?) {
        // Callbacks without info are ignored whatever their code, and codes other than 1, 2 and 3
        // are ignored as well.
        if (info != null) {
            when (what) {
                1 -> {
                    //progress
                    this.item.createTime = parameter
                    this.item.progress = 2
                    val result = ItemResult(item)
                    EventBus.post(result)
                }
                2 -> {
                    //failed
                    this.item.progress = 4
                    this.notifyError(ErrorCode.operationFailed())
                }
                3 -> if (emitter != null) {
                    // On completion, the image URI from info goes into extra before the item is
                    // emitted and the stream completes.
                    this.item.extra = info.mImageUri
                    //complete
                    emitter!!.onNext(this.item)
                    emitter!!.onComplete()
                } else {
                    this.notifyError(ErrorCode.operationFailed())
                }
            }
        }
    }

    private fun notifyError(code: ErrorCode) {
        val result = ItemResult(this.item, code)
        EventBus.post(result)
        val observer = this.emitter
        if (observer != null) {
            // The ErrorCode is wrapped in a CompositeException before it reaches onError; with no
            // observer it goes to the global RxJava error handler instead.
            observer.onError(CompositeException(code))
        } else {
            RxJavaPlugins.onError(CompositeException(code))
        }
    }

}
