/*
 * Hands out the shared IoToMainTransformer cast to the caller's element type.
 */
package com.aldenor.android.bach.common.utils

import io.reactivex.ObservableTransformer

object RxSchedulers {
    fun <T> getIoToMainTransformer(): ObservableTransformer<T, T> {
        return IoToMainTransformer.INSTANCE as ObservableTransformer<T, T>
    }
}
