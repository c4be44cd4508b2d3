/*
 * Runs a call synchronously inside subscribeActual, so the subscribing thread blocks until
 * call.a() returns, then turns the result into RxJava events. Each subscription takes a fresh call
 * from originalCall.f(), wrapped in CallDisposable. Unlike CallEnqueueObservable, a failed
 * NetResponse status reaches the observer's onError and ends without onComplete.
 */
package com.aldenor.android.common.net

import com.aldenor.android.common.ErrorCode
import com.bytedance.common.utility.f
import com.bytedance.retrofit2.b_2
import io.reactivex.Observable
import io.reactivex.Observer
import io.reactivex.exceptions.CompositeException
import io.reactivex.exceptions.Exceptions
import io.reactivex.plugins.RxJavaPlugins

class CallExecuteObservable<T>(private val originalCall: b_2<T>) : Observable<T>() {
    override fun subscribeActual(observer: Observer<in T>) {
        val call = originalCall.f()
        val disposable = CallDisposable(call)
        observer.onSubscribe(disposable)
        var completed = false
        try {
            val response = call.a()
            // If call.e() is true after the call returns, neither an item nor a terminal event is
            // emitted.
            if (!call.e()) {
                val body = response.e()
                if(body is NetResponse) {
                    disposable.requestId2 = body.id
                    if (body.isSuccess) {
                        observer.onNext(body)
                    }
                    else {
                        try {
                            observer.onError(LavaException(
                                body.status,
                                body.statusMessage,
                               body.id))
                        } catch (inner: Throwable) {
                            Exceptions.throwIfFatal(inner)
                            // Only the observer's own failure reaches the global handler here,
                            // without the LavaException.
                            RxJavaPlugins.onError(inner)
                        }
                        return
                    }
                }
                else {
                    observer.onNext(body)
                }
            }

            if (!call.e()) {
                completed = true
                observer.onComplete()
            }
        } catch (t: Throwable) {
            // Fatal errors propagate out of subscribeActual before any conversion.
            Exceptions.throwIfFatal(t)
            val error = ErrorCode.fromThrowable(t)
            f.a("CallExecuteObservable", "request failed", t)
            // An exception from onComplete arrives with completed true, so it goes to
            // RxJavaPlugins rather than becoming a second terminal event.
            if (completed) {
                RxJavaPlugins.onError(error)
            } else {
                if (!call.e()) {
                    try {
                        observer.onError(error)
                    } catch (inner: Throwable) {
                        Exceptions.throwIfFatal(inner)
                        RxJavaPlugins.onError(CompositeException(error, inner))
                    }

                }
            }
        }
    }
}
