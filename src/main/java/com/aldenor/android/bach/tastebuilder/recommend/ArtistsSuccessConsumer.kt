/*
 * Completes the artist request from a successful response, posting the response's artists together
 * with its log id.
 */
package com.aldenor.android.bach.tastebuilder.recommend

import com.aldenor.android.common.arch.Request
import com.aldenor.android.entities.BoostArtist
import com.aldenor.android.net.tastebuilder.ArtistsResponse

import io.reactivex.functions.Consumer

internal class ArtistsSuccessConsumer(private val request: Request<ArrayList<BoostArtist>>) : Consumer<Any> {
    override fun accept(t: Any?) {
        // Any value that is not an ArtistsResponse fails this cast with a ClassCastException.
        onSuccess(t as ArtistsResponse)
    }

    fun onSuccess(it: ArtistsResponse) {
        request.postResultWithLogId(it.artists, it.statusInfo.logId)
    }
}
