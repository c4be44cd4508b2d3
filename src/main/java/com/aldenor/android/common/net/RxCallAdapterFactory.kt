/*
 * Adapts network calls declared with RxJava return types. `get` inspects the declared return type:
 * for Completable, Observable, Flowable, Single or Maybe it returns a ResponseAdapter, and for
 * anything else it returns null. The adapter wraps the call in CallEnqueueObservable when `async`
 * is true, or in CallExecuteObservable otherwise. It subscribes that on the scheduler, then
 * converts the Observable to the declared type.
 */
package com.aldenor.android.common.net

import com.aldenor.android.common.thread.ThreadPools
import com.bytedance.retrofit2.b_2
import com.bytedance.retrofit2.CallAdapter
import com.bytedance.retrofit2.Retrofit
import com.bytedance.retrofit2.v
import io.reactivex.BackpressureStrategy
import io.reactivex.Completable
import io.reactivex.Flowable
import io.reactivex.Maybe
import io.reactivex.Observable
import io.reactivex.Scheduler
import io.reactivex.Single
import java.lang.annotation.Annotation
import java.lang.reflect.ParameterizedType
import java.lang.reflect.Type

class RxCallAdapterFactory private constructor(
        private val scheduler: Scheduler,
        private val async: Boolean
) : CallAdapter.Factory() {

    companion object {
        fun create(): RxCallAdapterFactory {
            // Since the constructor is private, this is the only way to build the factory, and it
            // always picks the limit scheduler with async false.
            return RxCallAdapterFactory(ThreadPools.limitScheduler, false)
        }
    }

    override fun get(returnType: Type, annotations: Array<out Annotation>, retrofit: Retrofit): CallAdapter<Observable<*>>? {
        val rawType = getRawType(returnType)
        // Completable has no type argument, so Void is used as the response type; `adapt` drops
        // the element through ignoreElements.
        if (rawType == Completable::class.java) {
            return ResponseAdapter(Void::class.java, this.scheduler, this.async, rawType) as CallAdapter<Observable<*>>
        }

        val isFlowable = rawType == Flowable::class.java
        val isSingle = rawType == Single::class.java
        val isMaybe = rawType == Maybe::class.java
        // Null means this factory declines the type, leaving it to another adapter factory.
        if (rawType != Observable::class.java && !isFlowable && !isSingle && !isMaybe) {
            return null
        }

        // This cast assumes a parameterized return type. For example, Observable<PreloadResponse>
        // gives PreloadResponse, while a raw Observable throws ClassCastException here.
        var observableType: Type = getParameterUpperBound(0, returnType as ParameterizedType)
        // When the element's raw class is v, its own first type argument becomes the response
        // type, so Single<v<Foo>> yields Foo.
        if (getRawType(observableType) == v::class.java) {
            if (observableType !is ParameterizedType) {
                throw IllegalStateException("Request must be parameterized as Request<Foo> or Request<? extends Foo>")
            }
            observableType = getParameterUpperBound(0, observableType)
        }

        return ResponseAdapter(observableType, this.scheduler, this.async, rawType) as CallAdapter<Observable<*>>
    }

    private class ResponseAdapter internal constructor(
            private val responseType: Type,
            private val scheduler: Scheduler?,
            private val async: Boolean,
            private val rawType: Class<*> = Observable::class.java
    ) : CallAdapter<Any> {

        // Single and Maybe methods get the one answer as their own type.
        override fun <R> adapt(call: b_2<R>): Any = when (rawType) {
            // singleOrError fails if the call emits no item or more than one.
            Single::class.java -> adaptCall(call).singleOrError()
            // singleElement completes empty when no item arrives.
            Maybe::class.java -> adaptCall(call).singleElement()
            Completable::class.java -> adaptCall(call).ignoreElements()
            // LATEST keeps only the newest item when the subscriber lags.
            Flowable::class.java -> adaptCall(call).toFlowable(BackpressureStrategy.LATEST)
            else -> adaptCall(call)
        }

        override fun responseType(): Type {
            return this.responseType
        }

        internal fun <R> adaptCall(call: b_2<R>): Observable<R> {
            var observable: Observable<R>
            observable = if (async) CallEnqueueObservable(call) else CallExecuteObservable(call)

            // A null scheduler leaves the call on the subscribing thread, though `create` never
            // passes null.
            if (scheduler != null) {
                return observable.subscribeOn(scheduler)
            }
            return observable
        }
    }
}
