/*
 * Handler that delivers a request's outcome to observers on the looper of the thread that created
 * it; building one on a thread without a looper throws at the !!. The post methods set error and
 * logId on the calling thread, then send a message. handleMessage bumps version, stores the result
 * and notifies every registered observer. Each observer's lastSeenVersion makes it receive a given
 * version at most once.
 */
package com.aldenor.android.common.arch

import android.os.Handler
import android.os.Looper
import android.os.Message
import android.support.annotation.MainThread
import android.util.SparseArray
import com.aldenor.android.common.CallRecord
import com.aldenor.android.common.ErrorCode
import com.aldenor.android.common.net.LavaException
import com.bytedance.common.utility.f
import io.reactivex.disposables.Disposable

class Request<T> : Handler(Looper.myLooper()!!) {

    companion object {
        /**
         * The only message code handleMessage acts on.
         */
        private const val MSG_RESULT = 100100
    }

    enum class Stage {
        Init, Done, Progress
    }

    @Volatile
    private var result: T? = null
    /**
     * Set while notifyObservers loops; a nested call made during that loop returns at once.
     */
    private var dispatching: Boolean = false;
    private val observers: SparseArray<RequestObserver<T>> = SparseArray()
    val config: CallRecord = CallRecord.newRecord()
    private var state: Stage = Stage.Init
    var logId: String = ""
    /**
     * -1 until the first result; onResult raises it to 0, which beats an observer's starting
     * lastSeenVersion of -1.
     */
    private var version = -1
    private var error: ErrorCode = ErrorCode.getOk()

    /**
     * Resets error so an earlier failure is not reported with this result.
     */
    fun postSuccess(result: T?) {
        error = ErrorCode.getOk()
        postResult(result)
    }

    fun postResultWithLogId(result: T?, logId: String) {
        error = ErrorCode.getOk()
        this.logId = logId
        postResult(result)
    }

    fun postError(result: T?, error: ErrorCode) {
        this.error = error
        postResult(result)
    }

    /**
     * A LavaException brings its own id and error; any other throwable is mapped by
     * ErrorCode.fromThrowable and leaves logId as it was.
     */
    fun postException(result: T?, exception: Throwable) {
        when (exception) {
            is LavaException -> {
                logId = exception.id
                error = exception.error
            }
            else -> {
                this.error = ErrorCode.fromThrowable(exception)
            }
        }
        postResult(result)
    }

    fun logDisposable(disposable: Disposable) {
        f.b("ArchRequest", disposable.javaClass.name + "@" + Integer.toHexString(System.identityHashCode(disposable)))
    }

    private fun postResult(result: T?) {
        // Always goes through the queue, so even on the looper thread delivery waits until the
        // current message finishes.
        this.sendMessage(obtainMessage(MSG_RESULT, result))
    }

    override fun handleMessage(msg: Message) {
        when (msg.what) {
            MSG_RESULT -> {
                onResult(msg.obj as T)
            }
        }
        super.handleMessage(msg)
    }

    /**
     * Example: version 2 and lastSeenVersion 1 delivers and records 2; a second pass at version 2
     * returns early.
     */
    private fun deliver(observer: RequestObserver<T>) {
        if (observer.lastSeenVersion >= version) {
            return
        }
        observer.lastSeenVersion = version
        if ((error != ErrorCode.getOk())) {
            f.a("ArchRequest", "request failed", error)
        }
        // Observers get the result alongside the error, so a failed post may still carry data.
        observer.onResult(result, error)
    }

    private fun notifyObservers() {
        if (dispatching) {
            return
        }
        dispatching = true
        val count = observers.size()
        for (index in 0 until count) {
            val key = observers.keyAt(index)
            val i = observers.get(key, null)
            if (i == null) {
                observers.remove(key)
            } else {
                deliver(i)
            }
        }

        dispatching = false
    }

    @MainThread
    fun addObserver(observer: RequestObserver<T>) {
        // Keyed by serialNumber, so adding the same observer twice keeps one entry. An observer
        // added after a result does not get it until the next result is posted.
        observers.put(observer.serialNumber, observer)
    }

    /**
     * Incrementing before notifying makes every registered observer stale by one, so each gets the
     * new result once.
     */
    private fun onResult(result: T) {
        version++
        this.result = result
        notifyObservers()
    }
}
