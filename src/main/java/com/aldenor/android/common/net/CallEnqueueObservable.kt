package com.aldenor.android.common.net

import com.aldenor.android.common.ErrorCode
import com.bytedance.common.utility.f
import com.bytedance.retrofit2.b_2
import com.bytedance.retrofit2.e
import com.bytedance.retrofit2.v
import io.reactivex.Observable
import io.reactivex.Observer
import io.reactivex.disposables.Disposable
import io.reactivex.exceptions.CompositeException
import io.reactivex.exceptions.Exceptions
import io.reactivex.plugins.RxJavaPlugins

internal class CallEnqueueObservable<T>(private val originalCall: b_2<T>) : Observable<T>() {
    override fun subscribeActual(observer: Observer<in T>) {
        // Each subscription works on the call returned by originalCall.f(), and disposal acts on
        // that call.
        val call = originalCall.f()
        val callback = CallEnqueueObserver(call, observer)
        // The observer gets the disposable before the request is started, so it can dispose before
        // any callback runs.
        observer.onSubscribe(callback)
        call.a(callback)
    }

    private class CallEnqueueObserver<T>(
        private val call: b_2<*>,
        private val observer: Observer<in T>
    ) : e<T>, Disposable {
        private var logId: String = ""
        private var completed = false

        override fun a(call: b_2<T>, response: v<T>) {
            if (call.e()) return

            try {
                val body = response.e()
                if(body is NetResponse) {
                    logId = body.id
                    // A failed status never reaches this observer as an error. Execution still
                    // falls through to onComplete below, so the observer completes without an
                    // item.
                    if (body.isSuccess) {
                        observer.onNext(body)
                    }
                    else {
                        // A failed status goes to the global error handler, not to the observer
                        RxJavaPlugins.onError(LavaException(body.status, body.statusMessage, body.id))
                    }
                }
                else {
                    observer.onNext(body)
                }
                if (!call.e()) {
                    completed = true
                    observer.onComplete()
                }
            } catch (t: Throwable) {
                // Anything thrown while reading the body or signalling the observer goes down the
                // failure path. completed records whether onComplete already ran.
                a(call, t)
            }
        }


        override fun a(call: b_2<T>, t: Throwable) {
            if (call.e()) return
            // The observer receives the converted error, while the original throwable is only
            // logged.
            val error = ErrorCode.fromThrowable(t)
            f.a("CallEnqueueObservable", "request failed", t)
            // Once onComplete has run, the observer must get no further signal, so the error goes
            // to the global handler.
            if (completed){
                RxJavaPlugins.onError(error)
            }
            else {

                if (!call.e()) {
                    try {
                        observer.onError(error)
                    } catch (inner: Throwable) {
                        // If the observer's onError throws, both errors are bundled and sent to
                        // the global handler.
                        Exceptions.b(inner)
                        RxJavaPlugins.onError(CompositeException(error, inner))
                    }
                }
            }
        }

        override fun dispose() {
            call.b()
        }

        override fun isDisposed(): Boolean {
            return call.e()
        }
    }
}
