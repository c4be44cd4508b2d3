/*
 * Completes the track request with the list mapped by TasteBuilderRepository.toTracks. The cast
 * checks only ArrayList, not its element type.
 */
package com.aldenor.android.bach.tastebuilder.recommend

import com.aldenor.android.common.arch.Request
import com.aldenor.android.db.Track

import io.reactivex.functions.Consumer

import java.util.ArrayList

internal class TracksSuccessConsumer(private val request: Request<ArrayList<Track>>) : Consumer<Any> {
    override fun accept(t: Any?) {
        onSuccess(t as ArrayList<Track>)
    }

    fun onSuccess(it: ArrayList<Track>) {
        request.postSuccess(it)
    }
}
