/*
 * Forwards a failure from the artist-list stream to its request by casting the value to Throwable
 * and posting it with no data.
 */
package com.aldenor.android.bach.tastebuilder.recommend

import com.aldenor.android.common.arch.Request
import com.aldenor.android.entities.BoostArtist

import io.reactivex.functions.Consumer

internal class ArtistsErrorConsumer(private val request: Request<ArrayList<BoostArtist>>) : Consumer<Any> {
    override fun accept(t: Any?) {
        onError(t as Throwable)
    }

    fun onError(it: Throwable) {
        request.postException(null, it)
    }
}
