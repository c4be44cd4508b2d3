/*
 * Maps any Unit input to the MediaDecryptObservable passed in at construction, so a finished step
 * is replaced by that fixed result.
 */
package com.aldenor.android.bach.share.lyricsvideo

import com.aldenor.android.bach.device.observable.MediaDecryptObservable
import io.reactivex.functions.Function

internal class DownloadResultMapper<T, R>(private val observable: MediaDecryptObservable)
    : Function<Unit, MediaDecryptObservable> {

    override fun apply(it: Unit): MediaDecryptObservable {
        return observable
    }

}
