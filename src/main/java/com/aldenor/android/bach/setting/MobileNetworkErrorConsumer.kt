/*
 * Casts each value it accepts to Throwable and hands it to onError; a non-Throwable value throws.
 */
package com.aldenor.android.bach.setting

import io.reactivex.functions.Consumer

internal class MobileNetworkErrorConsumer<T> : Consumer<T> {
    override fun accept(t: T) {
        onError(t as Throwable)
    }

    fun onError(e: Throwable) {

    }
}
