/*
 * Casts each value it accepts to Throwable and forwards it to onError.
 */
package com.aldenor.android.bach.setting

import io.reactivex.functions.Consumer

internal class QualityErrorConsumer<T> : Consumer<T> {
    override fun accept(t: T) {
        onError(t as Throwable)
    }

    fun onError(e: Throwable) {
    }
}
