/*
 * Receives each value from an RxJava error callback, casts it to Throwable and drops it.
 */
package com.aldenor.android.bach.setting

import io.reactivex.functions.Consumer

internal class IgnoreErrorConsumer<T> : Consumer<T> {
    override fun accept(t: T) {
        ignoreError(t as Throwable)
    }

    fun ignoreError(e: Throwable) {

    }
}
