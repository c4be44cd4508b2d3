/*
 * Moves an Observable's subscription work onto ThreadPools.limitScheduler and delivers its
 * emissions on the Android main thread, through one shared transformer instance.
 */
package com.aldenor.android.bach.common.utils

import com.aldenor.android.common.thread.ThreadPools
import io.reactivex.Observable
import io.reactivex.ObservableSource
import io.reactivex.ObservableTransformer
import io.reactivex.android.schedulers.AndroidSchedulers

internal class IoToMainTransformer<Upstream, Downstream> : ObservableTransformer<Upstream, Downstream> {

    companion object {
        /**
         * A single untyped instance is shared because the transformer holds no state.
         */
        val INSTANCE: ObservableTransformer<out Any, out Any> = IoToMainTransformer()
    }

    override fun apply(upstream: Observable<Upstream>): ObservableSource<Downstream> {
        // The unchecked cast holds only when callers use the same type for Upstream and
        // Downstream, since the element type is unchanged.
        return applySchedulers(upstream) as ObservableSource<Downstream>
    }

    fun applySchedulers(upstream: Observable<Upstream>): Observable<Upstream> {
        return upstream.subscribeOn(ThreadPools.limitScheduler)
            .observeOn(AndroidSchedulers.mainThread())
    }
}
