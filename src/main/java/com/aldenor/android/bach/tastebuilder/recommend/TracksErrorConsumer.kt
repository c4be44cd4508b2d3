/*
 * Forwards a failure from the recommended-tracks stream to its request by casting the value to
 * Throwable and posting it with no data.
 */
package com.aldenor.android.bach.tastebuilder.recommend

import com.aldenor.android.common.arch.Request
import com.aldenor.android.db.Track

import io.reactivex.functions.Consumer

import java.util.ArrayList

internal class TracksErrorConsumer(private val request: Request<ArrayList<Track>>) : Consumer<Any> {
    override fun accept(t: Any?) {
        onError(t as Throwable)
    }

    fun onError(it: Throwable) {
        request.postException(null, it)
    }
}
