/*
 * Decrypts a media file into a temporary file in the external cache and emits the media pointing
 * at the result. subscribeActual checks the file, passes media.encryptedKey through
 * com.ss.ttvideoengine.f.b.b and JniUtils.getEncryptionKey, then opens an AVDecrypterClient from
 * the source path to tempFile and starts it with this object registered as its listener. The two a
 * overrides receive the outcome: one reports operationFailed, the other emits a copy whose file is
 * tempFile, and both release the object passed to them.
 */
package com.aldenor.android.bach.device.observable

import cn.org.mediaedit.decrypter.AVDecrypterClient
import cn.org.mediaedit.decrypter.e
import com.aldenor.android.common.AppContextHolder
import com.aldenor.android.common.ErrorCode
import com.aldenor.android.db.Media
import com.bytedance.common.utility.f
import com.ss.ttvideoengine.JniUtils
import io.reactivex.Observable
import io.reactivex.Observer
import io.reactivex.disposables.Disposables
import io.reactivex.exceptions.CompositeException
import io.reactivex.plugins.RxJavaPlugins
import java.io.File

class MediaDecryptObservable(private val media: Media) : Observable<Media>(), e.a, e.b {
    /**
     * The name is media.vid plus _tmp.mp4, so vid abc gives abc_tmp.mp4, and two instances for the
     * same vid share one output path.
     */
    private val tempFile: File
    private var emitter: Observer<in Media>? = null
    /**
     * Assigned only on the decrypt path, and it stays held here while the decrypter runs.
     */
    private var decrypterClient: AVDecrypterClient? = null

    init {
        this.tempFile = File(AppContextHolder.getContext().getExternalCacheDir(), media.vid + "_tmp.mp4")
    }


    override fun subscribeActual(observer: Observer<in Media>?) {
        observer?.onSubscribe(Disposables.empty())
        this.emitter = observer
        val file = this.media.file
        // A null or missing file fails at once with the file-not-exist code, before any key
        // handling.
        if (file == null || !file.exists()) {
            this.notifyError(ErrorCode.getFileNotExist())
            return
        }
        // A failure reports the ErrorCode to the observer through onError.
        f.b("Decrypt", "mdeia:" + this.media.vid)
        // Only a non-empty encryptedKey starts decryption; otherwise the original media is emitted
        // as it is.
        if (this.media.encryptedKey != "") {
            val a = com.ss.ttvideoengine.f.b.b(this.media.encryptedKey)
            // A null result from the key conversion and an empty key from JniUtils both end as
            // operationFailed.
            if (a != null) {
                try {
                    val encryptionKey = JniUtils.getEncryptionKey(a)
                    if (encryptionKey.length > 0) {
                        this.decrypterClient = AVDecrypterClient()
                        this.decrypterClient?.setErrorListener(this)
                        this.decrypterClient?.setCompletedListener(this)
                        // Output goes to tempFile, and the result is emitted later from the a(e)
                        // override, not here.
                        this.decrypterClient?.open(file.getPath(), this.tempFile.getPath(), encryptionKey)
                        this.decrypterClient?.start()
                    } else {
                        this.notifyError(ErrorCode.operationFailed())
                    }
                } catch (e: Exception) {
                    this.notifyError(ErrorCode.fromThrowable(e))
                }

            } else {
                this.notifyError(ErrorCode.operationFailed())
            }
        } else {
            this.emitter?.onNext(this.media)
        }
    }

    /**
     * Reports operationFailed and then releases the passed object; what and extra play no part in
     * the reported code.
     */
    public override fun a(e: e?, what: Int, extra: Int): Boolean {
        this.notifyError(ErrorCode.operationFailed())
        if (e != null) {
            e.release()
        }
        return true
    }

    public override fun a(e: e?): Boolean {
        // The subscriber receives a copy whose file points at tempFile rather than at the source
        // file.
        var copy = this.media.copy()
        copy.file = tempFile
        if (e != null) {
            e.release()
        }
        if (emitter != null) {
            emitter!!.onNext(copy)
        }
        return true
    }

    private fun notifyError(code: ErrorCode) {
        val observer = this.emitter
        if (observer != null) {
            // Unlike the upload observables, this passes the ErrorCode itself to onError without a
            // CompositeException wrapper and posts nothing on EventBus.
            observer.onError(code)
        } else {
            RxJavaPlugins.onError(CompositeException(code))
        }
    }

}
