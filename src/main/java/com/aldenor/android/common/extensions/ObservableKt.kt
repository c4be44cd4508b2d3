/*
 * Moves an Observable's downstream emissions onto the Android main thread.
 */
package com.aldenor.android.common.extensions

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers

fun <T> Observable<T>.observeOnMain(): Observable<T> {
    return observeOn(AndroidSchedulers.mainThread())
}
